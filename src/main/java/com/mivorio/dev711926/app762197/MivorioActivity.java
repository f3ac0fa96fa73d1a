package com.mivorio.dev711926.app762197;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import com.flurry.android.a;

/**
 * The frame of the app's screens: content view, action bar title and Up arrow, toolbar colours
 * and analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's content view; called from onCreate before the screen looks up views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate, so the views exist before the screen's own onCreate
        // code looks them up.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A screen with no parent class present shows no Up arrow.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The screen's onCreate has built its content (and inflated its controls) by now, so the
     * toolbar colours can be handed to it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1: no contrast colour, so the toolbar theme supplies it.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!a.a()) {
            a.a(getApplicationContext(), new AppLaunchListener());
        }
        // Logged on every start, so coming back to a screen counts again; onStop ends the session.
        Analytics.logPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The screens inflate their own menu and then call this; the frame adds no items of its own,
     * whatever the flag says, and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addFrameItems) {
        // Always true: the menu is shown even when the screen adds no items.
        return true;
    }

    /**
     * Toolbar colours for the screen's own views; -1 means no colour (the contrast colour then
     * comes from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int color, int contrastColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens that Up would lead to. */
    public String[] getParentClassNamesArray() {
        // Empty by default, so a screen shows no Up arrow unless it names parents.
        return new String[0];
    }

    /** Whether Up leads anywhere; the action bar shows the Up arrow only then. */
    protected boolean isParentReachable() {
        return new NavigationHelper().isParentReachable(this, null);
    }

    static class NavigationHelper {
        NavigationHelper() {
        }

        /**
         * True when a class named in the screen's getParentClassNamesArray() exists. The style
         * name does not change the answer.
         */
        boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                // A null array counts as no parent.
                return false;
            }
            for (String name : names) {
                try {
                    // Only the class's presence is tested. Class.forName also initialises the
                    // class it finds.
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app; try the next one.
                }
            }
            return false;
        }
    }
}
