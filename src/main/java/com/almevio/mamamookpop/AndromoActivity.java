/*
 * Gives every audio screen the same startup and Up navigation. onCreate sets up the cache
 * settings, asks the subclass for its layout, installs the toolbar as the support action bar, and
 * turns on the Up arrow when isParentReachable allows it. onPostCreate then reports the toolbar's
 * solid colour through onToolbarSwatchReady. On Up, findParentClassName walks
 * getParentClassNamesArray in order and starts the first declared activity it finds, and this
 * screen then finishes. Subclasses change this by overriding the hook methods, whose defaults show
 * no Up arrow and list no parents.
 */
package com.almevio.mamamookpop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every audio screen: installs the toolbar as the support action bar, shows the Up arrow
 * when a parent screen can be reached, and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen, in the given navigation style, can reach a parent screen. Each screen
     * class holds one static instance, so the answer is kept here and no activity is referenced.
     */
    public static class ParentChecker
    {
        /**
         * Null until the first isReachable call, then fixed: later calls return that first answer
         * whatever activity or style they pass.
         */
        private Boolean reachable;

        public boolean isReachable(Activity activity, String navigationStyle)
        {
            if (reachable == null)
            {
                // All three must hold. A style other than material gives false without calling
                // findParentClassName, and a material screen whose list holds no declared activity
                // also gives false.
                reachable = "material".equals(navigationStyle)
                        && activity instanceof AndromoActivity
                        && ((AndromoActivity) activity).findParentClassName() != null;
            }

            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cache directory is known app-wide from the first screen on.
        CacheSettings.init(getApplicationContext());

        // The layout must be set before R.id.toolbar is looked up below, or findViewById returns
        // null.
        setContentView();

        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }

        // The default isParentReachable returns false, so the Up arrow appears only in screens
        // that override it.
        if (isParentReachable())
        {
            ActionBar actionBar = getSupportActionBar();

            // With no action bar installed this is null and the Up arrow is skipped.
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The only swatch source is the toolbar's own solid colour. It is reported here, after the
        // subclass onCreate, when the music controls stub can already be inflated. The text colour
        // stays -1: the subclass reads it from the toolbar theme.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (isToolbarEnabled() && toolbar != null)
        {
            Drawable background = toolbar.getBackground();

            // A background that is not a ColorDrawable, or is missing, skips the callback
            // entirely.
            if (background instanceof ColorDrawable)
            {
                onToolbarSwatchReady(((ColorDrawable) background).getColor(), -1);
            }
        }
    }

    /**
     * Sets the screen's layout. Called from onCreate, right after super.onCreate.
     */
    protected abstract void setContentView();

    public void setToolbarTitle(int titleRes)
    {
        // Sets both the activity title and the action bar title; with no action bar, only the
        // activity title changes.
        setTitle(titleRes);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu). Returns true so that the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        // The inflater and flag are not used; the result is whatever onCreateOptionsMenu(Menu)
        // returns.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Detail screens never look for a parent; they only finish.
            String parent = isDetailActivity() ? null : findParentClassName();

            if (parent != null)
            {
                // CLEAR_TOP with SINGLE_TOP brings an existing parent forward and closes the
                // screens above it, instead of stacking a second copy of the parent.
                startActivity(new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }

            // Runs even when no parent was found, so Up then acts like Back.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when a deferred ad initialisation finishes. No ad network is built in, so it is not
     * called.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called after onCreate once the toolbar colour is known. -1 means unknown: use the toolbar
     * theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    /**
     * The class names of the screens this one may go Up to, in order of preference.
     */
    public String[] getParentClassNamesArray()
    {
        // An empty list makes findParentClassName return null.
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        // String.valueOf turns a null title into the text null.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    /**
     * Returns the fully qualified name of the first parent entry that is a declared activity other
     * than this one, or null.
     */
    String findParentClassName()
    {
        for (String name : getParentClassNamesArray())
        {
            if (name == null || name.length() == 0)
            {
                continue;
            }

            // A bare name is read as relative to the application package: with package p, Foo
            // becomes p.Foo. A name that contains a dot is used as it is.
            String className = name.indexOf('.') < 0 ? getPackageName() + "." + name : name;

            // The screen's own class is skipped, so Up never restarts this same screen.
            if (className.equals(getClass().getName()))
            {
                continue;
            }

            try
            {
                // Throws NameNotFoundException for a class not declared as an activity, and the
                // loop then moves on to the next name.
                getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
                return className;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not a declared activity
            }
        }

        return null;
    }
}
