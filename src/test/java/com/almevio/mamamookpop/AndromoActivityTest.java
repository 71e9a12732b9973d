package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
    static String[] parents;

    public static class TestActivity extends AndromoActivity
    {
        private static ParentChecker parentChecker;
        int swatchColor = 0;
        int swatchCalls = 0;

        @Override
        protected void setContentView()
        {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isParentReachable()
        {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor)
        {
            swatchColor = toolbarColor;
            swatchCalls++;
        }
    }

    private TestActivity start()
    {
        TestActivity.parentChecker = new AndromoActivity.ParentChecker();
        return Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        parents = null;
    }

    @Test
    public void installsToolbarTitleAndMenuWithoutUpWhenNoParent()
    {
        TestActivity activity = start();
        ActionBar actionBar = activity.getSupportActionBar();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(actionBar);

        activity.setToolbarTitle(R.string.app_name);

        assertEquals(activity.getString(R.string.app_name), String.valueOf(toolbar.getTitle()));
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Ends the screen's onCreateOptionsMenu(Menu) as the screens do, without recursing into it.
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        // The toolbar's colour (colorPrimary) is reported once, after onCreate.
        assertEquals(1, activity.swatchCalls);
        assertEquals(0xFF3F51B5, activity.swatchColor);
        // Up with no parent only closes the screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upGoesToFirstDeclaredParentOtherThanItself()
    {
        parents = new String[] { TestActivity.class.getName(), "NoSuchActivity", "Audio504105" };
        TestActivity activity = start();

        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.almevio.mamamookpop.Audio504105", intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentCheckerNeedsMaterialStyleAndKeepsItsAnswer()
    {
        parents = new String[] { "Audio504105" };
        TestActivity activity = start();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();

        assertFalse(new AndromoActivity.ParentChecker().isReachable(activity, "holo"));
        assertTrue(checker.isReachable(activity, "material"));
        parents = new String[0];
        assertTrue(checker.isReachable(activity, "material"));
    }

    @Test
    public void themeHelpersReadToolbarThemeAndAppLabel()
    {
        TestActivity activity = start();
        int toolbarTheme = ThemeUtils.resolveResourceId(activity, R.attr.toolbar_theme);
        assertTrue(toolbarTheme != 0);

        int text = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(activity, toolbarTheme));
        assertEquals(0xFFFFFFFF, text);
        int inactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(activity, toolbarTheme), text);
        assertTrue(android.graphics.Color.alpha(inactive) < 0xFF);
        assertEquals(0xFF3F51B5, ThemeUtils.resolveColor(activity, R.attr.colorPrimary));

        int label = ThemeColors.getDefaultColor(activity);
        assertEquals(activity.getString(R.string.app_name), ThemeColors.getLabel(activity, label));
    }
}
