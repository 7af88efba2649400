/*
 * Shows one of three static documents (terms, privacy policy or FAQ), picked by an integer intent
 * extra, and logs an analytics event naming the document loaded. The analytics session is opened
 * in onStart and closed in onStop.
 */
package com.dalnorio.book4time;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class PolicyViewerActivity extends Activity {
    public static final String INTENT_EXTRA_KEY = "policy_intent_key";
    /**
     * Callers put one of these values under INTENT_EXTRA_KEY.
     */
    public static final int INTENT_KEY_TERMS = 0;
    public static final int INTENT_KEY_POLICY = 1;
    public static final int INTENT_KEY_FAQ = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra shows the terms.
        int key = this.getIntent().getIntExtra(INTENT_EXTRA_KEY, INTENT_KEY_TERMS);
        switch (key) {
            case INTENT_KEY_TERMS:
                setContentView(R.layout.activity_terms);
                FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_terms));
                break;
            case INTENT_KEY_POLICY:
                setContentView(R.layout.activity_privacy_policy);
                FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_privacy));
                break;
            case INTENT_KEY_FAQ:
                setContentView(R.layout.activity_faq);
                FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_faq));
                break;
            // Any other value sets no layout and logs no event, leaving the screen empty.
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
