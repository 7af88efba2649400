// Stand-in for the Facebook SDK 3.x LoginButton: a plain button reading "Log in with Facebook".
// A click opens the active Session (a new one if there is none or it is closed) for the stand-in
// user described in Session; OPENED then reaches the StatusCallback of the activity's
// UiLifecycleHelper.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
    private Fragment mFragment;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setText("Log in with Facebook");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.openActiveSession(findActivity());
            }
        });
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
    }

    private Activity findActivity() {
        if (mFragment != null && mFragment.getActivity() != null) {
            return mFragment.getActivity();
        }
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
