package com.dalnorio.book4time.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.dalnorio.book4time.R;
import com.dalnorio.book4time.model.CreditCardAuth;
import com.dalnorio.book4time.utils.rest.ActiveModel;

/**
 * Showing the web view for adding credit card information; this is a fragment
 * so that it can be shared between screens
 *
 */
public class WebviewFragment extends Fragment {

    private String mAuthUrl;

    private ActiveModel.ActiveModelInterface mListener;
    private CreditCardAuth mAuthModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);

        WebView browser = (WebView) v.findViewById(R.id.cc_auth_webview);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setWebViewClient(new MyWebViewClient());

        // setAuthUrl must be called before the view is created, otherwise a null URL is loaded.
        browser.loadUrl(mAuthUrl);

        // The model is assigned before this method returns. onLoadResource, which reads it, runs
        // only after loading starts.
        mAuthModel = new CreditCardAuth();
        // The listener is read here, so setListener must come first. A later call does not reach
        // this model.
        mAuthModel.setListener(mListener);

        FlurryAgent.logEvent(getString(R.string.flurry_event_loaded_cc_auth_wv));

        return v;
    }

    public void setAuthUrl(String url) {
        // Quotes contained in the url string are removed here
        mAuthUrl = (url.contains("\"")) ? url.replaceAll("\"", "") : url;
    }

    public void setListener(ActiveModel.ActiveModelInterface listener) {
        mListener = listener;
    }

    /**
     * This is a custom WebViewClient to be able to listen to when a resource is loaded
     * and act accordingly;
     *
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            // Call the model to get the Auth Token
            mAuthModel.getAuth(url);
            super.onLoadResource(view, url);
        }
    }
}
