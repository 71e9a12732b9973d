package com.almevio.mamamookpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	private static final String[] SCREENS = { "504105", "504108", "504111", "504113", "504114", "504116",
			"504117", "504118", "504119", "504120", "504122" };

	private final Context context = new ContextThemeWrapper( RuntimeEnvironment.getApplication(), R.style.AppTheme );

	/** Each screen's four arrays are parallel, and its bundled tracks open from its asset folder with an ID3 tag. */
	@Test
	public void playlistsArraysAreParallelAndBundledTracksOpen() throws Exception {
		Resources res = context.getResources();
		for ( String screen : SCREENS ) {
			String[] files = array( res, screen, "track_files" );
			String[] types = array( res, screen, "track_types" );
			assertEquals( screen, files.length, array( res, screen, "track_titles" ).length );
			assertEquals( screen, files.length, array( res, screen, "track_descriptions" ).length );
			assertEquals( screen, files.length, types.length );
			boolean hasFeed = screen.equals( "504105" ) || screen.equals( "504114" );
			assertEquals( screen, hasFeed, Arrays.asList( types ).contains( "feed" ) );
			int assets = 0;
			for ( int i = 0; i < files.length; i++ ) {
				if ( files[i].contains( "://" ) ) {
					assertTrue( files[i], files[i].startsWith( "http://localhost:8080/" ) );
					continue;
				}
				assertEquals( files[i], "file", types[i] );
				String path = "Audio" + screen + "/playlist_944053_495624_" + screen + "/" + files[i];
				// Left open: under Robolectric on Java 17, close() fails unless java.base/java.io is opened to the tests.
				AssetFileDescriptor afd = context.getAssets().openFd( path );
				byte[] head = new byte[3];
				InputStream in = afd.createInputStream();
				assertEquals( path, 3, in.read( head ) );
				assertArrayEquals( path, "ID3".getBytes( "US-ASCII" ), head );
				assets++;
			}
			assertEquals( screen, 2, assets );
		}
		assertEquals( 0, res.getStringArray( R.array.activity_000_classes ).length );
	}

	/** audio_main, the music controls put into its stub, and the options menu hold the views and items the screens cast. */
	@Test
	public void layoutsAndMenuHoldWhatTheScreensUse() {
		View main = LayoutInflater.from( context ).inflate( R.layout.audio_main, null );
		assertTrue( main.findViewById( R.id.toolbar ) instanceof Toolbar );
		assertTrue( main.findViewById( R.id.recycler ) instanceof RecyclerView );
		assertTrue( main.findViewById( R.id.contentAdLayout ) instanceof LinearLayout );
		ViewStub stub = ( ViewStub )main.findViewById( R.id.music_controls );
		stub.setLayoutResource( R.layout.music_controls );
		stub.setInflatedId( View.NO_ID );
		stub.inflate();
		assertTrue( main.findViewById( R.id.music_controls ) instanceof LinearLayout );
		for ( int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat } ) {
			ImageButton button = ( ImageButton )main.findViewById( id );
			assertNotNull( button.getDrawable() );
			assertNotNull( button.getContentDescription() );
		}
		assertTrue( main.findViewById( R.id.seekbar ) instanceof SeekBar );
		assertEquals( context.getString( R.string.no_track ), ( ( TextView )main.findViewById( R.id.track_title ) ).getText().toString() );

		MenuBuilder menu = new MenuBuilder( context );
		new SupportMenuInflater( context ).inflate( R.menu.audio_list_options_menu, menu );
		MenuItemImpl refresh = ( MenuItemImpl )menu.findItem( R.id.refresh );
		assertTrue( refresh.getActionView() instanceof ProgressBar );
		assertTrue( refresh.hasCollapsibleActionView() );
		assertTrue( menu.findItem( R.id.shuffle_mode ).getSubMenu().findItem( R.id.shuffle_mode_on ).isCheckable() );
		assertTrue( menu.findItem( R.id.repeat_mode ).getSubMenu().findItem( R.id.repeat_mode_all ).isCheckable() );
	}

	private static String[] array( Resources res, String screen, String kind ) {
		int id = res.getIdentifier( "Audio" + screen + "_" + kind, "array", "com.almevio.mamamookpop" );
		assertTrue( screen + " " + kind, id != 0 );
		return res.getStringArray( id );
	}
}
