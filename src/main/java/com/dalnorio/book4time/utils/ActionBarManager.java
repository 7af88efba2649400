/*
 * Wraps the action bar views of one activity. The constructor looks the views up by id, wires the
 * navigation click handler and hides the optional action icons and cart counter. The setters then
 * change text, colours, icons, listeners and visibility on those same views. Because the views are
 * found in the activity's current layout, the manager must be created after a layout holding all
 * these ids has been set.
 */
package com.dalnorio.book4time.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnorio.book4time.R;

/**
 * Tracks state of the action bar to provide a single point of control/modification.
 */
public class ActionBarManager {
    /**
     * Kept only to reach resources when turning colour resource ids into colour values.
     */
    private final Activity mContainer;
    private final LinearLayout mBackground;
    private final ImageView mNavButton;
    private final ImageView mIcon;
    private final TextView mTitle;
    private final ImageView mPrimaryAction;
    private final ImageView mSecondaryAction;
    private final TextView mCartCounter;

    /**
     * findViewById searches the activity's current content, so a layout missing any of these ids
     * yields null and the setup calls below fail.
     */
    public ActionBarManager(Activity container, String title, View.OnClickListener navAction) {
        mContainer = container;
        mBackground = (LinearLayout) container.findViewById(R.id.actionbar_bg);
        mNavButton = (ImageView) container.findViewById(R.id.actionbar_actionNav);
        mIcon = (ImageView) container.findViewById(R.id.actionbar_icon);
        mTitle = (TextView) container.findViewById(R.id.actionbar_title);
        mPrimaryAction = (ImageView) container.findViewById(R.id.actionbar_actionIconPrimary);
        mSecondaryAction = (ImageView) container.findViewById(R.id.actionbar_actionIconSecondary);
        mCartCounter = (TextView) container.findViewById(R.id.actionbar_actionPrimaryCartCounter);

        // The nav button and the icon share one listener, so tapping either runs the same
        // navigation.
        mNavButton.setOnClickListener(navAction);
        mIcon.setOnClickListener(navAction);
        mTitle.setText(title);
        // INVISIBLE keeps the space of these views in the layout, unlike the GONE used by the
        // action hide methods below.
        mPrimaryAction.setVisibility(View.INVISIBLE);
        mSecondaryAction.setVisibility(View.INVISIBLE);
        mCartCounter.setVisibility(View.INVISIBLE);
    }

    //==============================================================================================
    // Setters
    //==============================================================================================

    public void setBackgroundColour(int colourId) {
        // colourId is a colour resource id, not a colour value; it is resolved to ARGB through the
        // activity's resources.
        mBackground.setBackgroundColor( mContainer.getResources().getColor(colourId) );
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitleColour(int colourId) {
        mTitle.setTextColor( mContainer.getResources().getColor(colourId) );
    }

    public void setNavButtonIcon(int iconResource) {
        mNavButton.setImageResource(iconResource);
    }

    public void setIcon(int iconResource) {
        mIcon.setImageResource(iconResource);
    }

    /**
     * Replaces the listener set by the constructor on both views, keeping them in step.
     */
    public void setNavAction(View.OnClickListener action) {
        mNavButton.setOnClickListener(action);
        mIcon.setOnClickListener(action);
    }

    public void setPrimaryAction(int iconResource, View.OnClickListener action) {
        mPrimaryAction.setImageResource(iconResource);
        mPrimaryAction.setOnClickListener(action);
        mPrimaryAction.setVisibility(View.VISIBLE);
    }

    public void setSecondaryAction(int iconResource, View.OnClickListener action) {
        mSecondaryAction.setImageResource(iconResource);
        mSecondaryAction.setOnClickListener(action);
        mSecondaryAction.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the icon from layout so neighbouring views can take its space; a later
     * setPrimaryAction shows it again with a new icon and listener.
     */
    public void hidePrimaryAction() {
        mPrimaryAction.setOnClickListener(null);
        mPrimaryAction.setVisibility(View.GONE);
    }

    public void hideSecondaryAction() {
        mSecondaryAction.setOnClickListener(null);
        mSecondaryAction.setVisibility(View.GONE);
    }

    /**
     * The count is shown as plain decimal text, e.g. 3 becomes "3", with no cap or extra
     * formatting.
     */
    public void showCartCounter(int count) {
        mCartCounter.setText(String.valueOf(count));
        mCartCounter.setVisibility(View.VISIBLE);
    }

    /**
     * Uses INVISIBLE, unlike the action hide methods, so the counter's space stays reserved.
     */
    public void hideCartCounter() {
        mCartCounter.setVisibility(View.INVISIBLE);
    }
}
