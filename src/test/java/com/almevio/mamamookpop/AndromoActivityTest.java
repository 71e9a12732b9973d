/*
 * Robolectric tests of AndromoActivity's Up navigation. They use a TestActivity whose parent list
 * comes from the static parents array, or from the activity_000_classes resource when that is
 * null, and whose reachability check asks a fresh ParentChecker with "material". Each test sets
 * parents before start(), and tearDown clears the static so one test's list does not leak into the
 * next.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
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
    /**
     * Static because Robolectric creates TestActivity itself, so a test can only hand it data
     * through statics.
     */
    static String[] parents;

    public static class TestActivity extends AndromoActivity
    {
        /**
         * Static for the same reason. start() replaces it with a new checker on every launch, so
         * no answer carries over between tests.
         */
        private static ParentChecker parentChecker;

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
            // Delegates to the base class's inflater overload and passes false as its last
            // argument.
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }
    }

    private TestActivity start()
    {
        TestActivity.parentChecker = new AndromoActivity.ParentChecker();
        // setup() runs create, start and resume, so the action bar and its Up option are ready
        // when it returns.
        return Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        parents = null;
    }

    @Test
    public void upWithoutParentOnlyClosesTheScreen()
    {
        TestActivity activity = start();

        // Here the parent list comes from the activity_000_classes resource, and the test expects
        // no Up arrow from it.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Ends the screen's onCreateOptionsMenu(Menu) as the screens do, without recursing into it.
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        // Up with no parent only closes the screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
        // No activity is started; finishing alone handles Up.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upGoesToFirstDeclaredParentOtherThanItself()
    {
        // The activity's own class name and an unknown name must be skipped. The expected target
        // shows that a bare name is looked up in the app's package.
        parents = new String[] { TestActivity.class.getName(), "NoSuchActivity", "Audio504105" };
        TestActivity activity = start();

        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.almevio.mamamookpop.Audio504105", intent.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP brings an existing parent forward instead of stacking
        // a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentCheckerNeedsMaterialStyleAndKeepsItsAnswer()
    {
        parents = new String[] { "Audio504105" };
        TestActivity activity = start();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();

        // A checker asked with "holo" reports the parent unreachable even though a parent is
        // declared.
        assertFalse(new AndromoActivity.ParentChecker().isReachable(activity, "holo"));
        assertTrue(checker.isReachable(activity, "material"));
        parents = new String[0];
        // Still true after the list is emptied, because the checker keeps its first answer.
        assertTrue(checker.isReachable(activity, "material"));
    }
}
