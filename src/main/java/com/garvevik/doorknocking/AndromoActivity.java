package com.garvevik.doorknocking;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the action bar's title and its up button,
 * and loads the ad again a little after the screen opens.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    // Called with the action bar's colours once they are known; -1 means unknown.
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (!isToolbarEnabled()) actionBar.hide();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    // The menu is already inflated by the caller; the flag asks for a search action, which no screen has.
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class NavigationHelper {
        // Whether the activity names a parent to go up to.
        public boolean canNavigateUp(Activity activity, String navigationStyle) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
