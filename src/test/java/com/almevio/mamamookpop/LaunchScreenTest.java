/*
 * The order of steps matters: both services are created and their binders registered before the
 * activity is set up, because setup is where the screen binds to them. Services the screen starts
 * are then drained one by one, running each IntentService synchronously and idling the looper in
 * between so their broadcasts land. The list is measured and laid out by hand, since rows exist
 * only after layout, and the shown texts are collected into one printed report. The activity is
 * torn down before the services.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way its host does: resolves the launcher entry named by -Dscreen (default
 * Audio504105) from the manifest's MAIN/LAUNCHER activities, creates, starts and resumes it, and
 * prints what the screen shows.
 *
 *     mvn -B -q test -Dtest=LaunchScreenTest -Dscreen=Audio504105
 */
@RunWith( RobolectricTestRunner.class )
public class LaunchScreenTest {

	@Test
	public void launchesTheNamedScreen() throws Exception {
		// The screen name comes from a system property, so the same test can launch any launcher
		// entry.
		String screen = System.getProperty( "screen", "Audio504105" );
		Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
				.setPackage( RuntimeEnvironment.getApplication().getPackageName() );
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities( launcher, 0 );
		String className = null;
		// The last matching entry wins; matching on "." plus the name keeps a name from matching
		// the tail of a longer class name.
		for ( ResolveInfo entry : entries ) {
			if ( entry.activityInfo.name.endsWith( "." + screen ) ) {
				className = entry.activityInfo.name;
			}
		}
		assertNotNull( "no launcher entry " + screen, className );
		// As the host does, a bind reaches the running service, and started services run.
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AudioService> player = Robolectric.buildService( AudioService.class ).create();
		ServiceController<AudioCacheService> cache = Robolectric.buildService( AudioCacheService.class ).create();
		// From here on, binding with this action reaches the already created service's binder
		// instead of a new instance.
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent(
				new Intent( "com.almevio.mamamookpop.audio.action.START", null, app, AudioService.class ),
				new ComponentName( app, AudioService.class ), player.get().onBind( null ) );
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent(
				new Intent( "com.almevio.mamamookpop.AudioCache.action.START", null, app, AudioCacheService.class ),
				new ComponentName( app, AudioCacheService.class ), cache.get().onBind( null ) );
		Intent intent = new Intent( launcher ).setClassName( app, className );
		// setup creates, starts and resumes the activity, and makes it visible.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity( Class.forName( className ).asSubclass( Activity.class ), intent ).setup();
		Activity activity = controller.get();
		// Each pass takes the next started service; IntentService subclasses are built and
		// handleIntent runs them on this thread, while other services are skipped. The loop keeps
		// polling, so services started while handling are also run.
		for ( Intent started; ( started = shadowOf( app ).getNextStartedService() ) != null; ) {
			Class<?> service = Class.forName( started.getComponent().getClassName() );
			if ( IntentService.class.isAssignableFrom( service ) ) {
				Robolectric.buildIntentService( service.asSubclass( IntentService.class ), started ).create().handleIntent();
			}
			// Idling after each service delivers its queued broadcasts before the next one runs.
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();

		RecyclerView list = activity.findViewById( R.id.recycler );
		// Fixed 1080 by 4000 exact sizes make the RecyclerView create rows; only rows that fit
		// this height become children.
		list.measure( View.MeasureSpec.makeMeasureSpec( 1080, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 4000, View.MeasureSpec.EXACTLY ) );
		list.layout( 0, 0, 1080, 4000 );
		StringBuilder out = new StringBuilder( "== " + className + " ==\ntitle: " + activity.getTitle() + "\n" );
		for ( int i = 0; i < list.getChildCount(); i++ ) {
			View row = list.getChildAt( i );
			out.append( "row " ).append( i ).append( ": " ).append( text( row, R.id.row_title ) )
					.append( " | " ).append( text( row, R.id.row_description ) ).append( "\n" );
		}
		SeekBar seekBar = activity.findViewById( R.id.seekbar );
		out.append( "now playing: " ).append( text( activity.getWindow().getDecorView(), R.id.track_title ) )
				.append( "\ncontrols: " ).append( shown( activity, R.id.play ) ? "play" : "pause" )
				.append( ", time " ).append( text( activity.getWindow().getDecorView(), R.id.time_current ) )
				.append( " / " ).append( text( activity.getWindow().getDecorView(), R.id.time_total ) )
				.append( ", seek bar " ).append( seekBar.getProgress() ).append( "/" ).append( seekBar.getMax() ).append( "\n" );
		System.out.print( out );
		// The only assertion: the screen must have shown at least one row.
		assertTrue( list.getChildCount() > 0 );
		// The local broadcast manager outlives the test: the screen and the services let go of it.
		controller.pause().stop().destroy();
		player.destroy();
		cache.destroy();
	}

	/**
	 * Returns an empty string when the id is not in that view, so the report still prints for
	 * layouts without it.
	 */
	private static String text( View parent, int id ) {
		TextView view = parent.findViewById( id );
		return view == null ? "" : String.valueOf( view.getText() );
	}

	/**
	 * A missing view counts as not shown.
	 */
	private static boolean shown( Activity activity, int id ) {
		View view = activity.findViewById( id );
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
