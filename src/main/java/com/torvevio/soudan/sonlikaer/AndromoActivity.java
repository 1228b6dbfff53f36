/*
 * Gives all screens the same lifecycle. onCreate asks the subclass for its layout, installs the
 * toolbar as the action bar when enabled, shows the up arrow for screens with a reachable parent,
 * and logs a view event. onPostCreate passes the theme's primary colour to onToolbarSwatchReady
 * and schedules onDelayedAdLoad after AD_DELAY_MILLIS on a handler that onDestroy empties. Up
 * relaunches the first entry of getParentClassNamesArray with CLEAR_TOP and finishes this screen.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view and toolbar, hands it the theme's
 * colours once its onCreate has run, and leads up to the app's first screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final long AD_DELAY_MILLIS = 2000;

    /**
     * Built while the activity is constructed, on the main thread, so the delayed callback runs
     * there too.
     */
    private final Handler handler = new Handler();

    /**
     * A screen is reachable from its parent when it is not the first of the app's screens, which
     * is the one that up leads to.
     */
    static class ParentLookup
    {
        boolean isReachable(AndromoActivity activity, String style)
        {
            String[] names = activity.getParentClassNamesArray();
            // With names {"Home", "List"}, every screen except the package's Home class is
            // reachable; with one or no names, none is.
            return names != null && names.length > 1
                    && !activity.getClass().getName().equals(activity.getPackageName() + "." + names[0]);
        }
    }

    /**
     * Sets the screen's layout, which holds the toolbar with the id toolbar.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called after onCreate with the toolbar's colour and the status bar's; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int primaryColor, int statusBarColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, which looks for the toolbar in this layout.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
            }
        }

        // Read after setSupportActionBar so that a toolbar installed above gets the up arrow;
        // without one, this is the theme's action bar and may be null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The status bar colour is always -1 here, meaning none.
        onToolbarSwatchReady(ThemeUtils.getColorAttrValue(this, R.attr.colorPrimary), -1);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The callback can fire after finish() but before onDestroy; this check skips it
                // then.
                if (!isFinishing())
                {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy()
    {
        // A null token removes every pending callback and message, so onDelayedAdLoad never runs
        // on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
        else
        {
            setTitle(resId);
        }
    }

    /**
     * For screens that inflate their own menu: it is shown only when show is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        // The base call decides first; show can only hide a menu that would otherwise appear.
        return super.onCreateOptionsMenu(menu) && show;
    }

    /**
     * Runs a while after the screen is created, once the first ad had time to load.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent intent = new Intent();
            intent.setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);
            // CLEAR_TOP brings back an existing instance of the first screen and closes the
            // screens above it; finish then removes this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
