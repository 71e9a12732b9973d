/*
 * Runs the app's screens under Robolectric with one real player and one real cache service, and
 * dispatches every started service intent itself. setUp starts a loopback HttpServer and installs
 * a JVM-wide ProxySelector that routes localhost port 8080 to it. It also sets up the media
 * shadows and creates and binds both services; tearDown undoes all of this in reverse order.
 * launch, recreate, pick and choose each end with pump, which alternates between idling the main
 * looper and running the next started service until the queue is empty. Intents and server
 * requests are recorded in lists that tests read afterwards, so setUp must run before any other
 * call and tearDown after the last.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs screens the way the device does, for ScreensTest: each screen is started from its launcher entry,
 * binds a real AudioService and AudioCacheService, and every service it starts is run here (pump).
 * The track arrays point at http://localhost:8080; those requests go through a proxy selector to an
 * HttpServer on an ephemeral 127.0.0.1 port, so the tests never need port 8080.
 */
final class ScreenHarness {
	/**
	 * Launcher entries are matched by this prefix plus a dot plus the screen name.
	 */
	static final String PACKAGE = "com.almevio.mamamookpop";
	/**
	 * Served for every path ending in /7.html; ScreensTest expects the info dialog to show the
	 * last field as the song on air and to cite 3 and 5 as listener counts.
	 */
	static final String LISTENERS_PAGE = "<html><body>3,1,10,100,5,128,Song on air</body></html>";

	final Application app = RuntimeEnvironment.getApplication();
	/** Every intent that reached the player, in order. */
	final List<Intent> playerIntents = new ArrayList<>();
	/** Every intent that reached a playlist manager, in order. */
	final List<Intent> managerIntents = new ArrayList<>();
	/** Started services this harness does not run (SetRingtoneService). */
	final List<Intent> otherServices = new ArrayList<>();
	/** Paths the server was asked for. */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Used only for the status page; every other response is 200. Volatile because the server
	 * thread reads it.
	 */
	volatile int statusCode = 200;
	/**
	 * Number of items each generated feed holds; a test may raise it before asking for a refresh.
	 */
	volatile int episodes = 2;

	AudioService audio;
	AudioCacheService cache;
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private ServiceController<FileDownloader> downloader;
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private HttpServer server;
	private ProxySelector previousProxies;
	/**
	 * One counter for all dispatched services, incremented before each onStartCommand, so the
	 * first start id is 1.
	 */
	private int startId;

	void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		previousProxies = ProxySelector.getDefault();
		// The default selector is shared by the whole JVM, so the previous one is kept and put
		// back in tearDown.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only host localhost with port 8080 is sent to the proxy; any other host or port,
				// including localhost on another port, connects directly.
				boolean local = "localhost".equals(uri.getHost()) && uri.getPort() == 8080;
				return Collections.singletonList(local ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});

		// Every data source plays 10 s and is prepared at once; asset descriptors are told apart by offset.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Asset descriptors share one file, so the offset is what tells them apart; tagFirstTone
		// builds the same "asset@" key to attach metadata to one tone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Background work of AsyncTasks runs at once; their results still arrive through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Only create() runs here; start commands arrive later through run, like on a device.
		audioController = Robolectric.buildService(AudioService.class).create();
		audio = audioController.get();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cache = cacheController.get();
		// Binding the player with any intent, and the cache with its START intent, connects these two.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent("com.almevio.mamamookpop.audio.action.START")));
		// The cache binder is returned only for binds made with an intent equal to this one, so
		// the action and component must match.
		Intent cacheStart = new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, new ComponentName(app, AudioCacheService.class),
				cache.onBind(cacheStart));
	}

	void tearDown() {
		// Screens are destroyed newest first, and those already destroyed are skipped so destroy
		// never runs twice.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> screen = screens.get(i);
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		if (downloader != null) {
			downloader.destroy();
		}
		// Both services are created together in setUp, so this one check covers the audio
		// controller too; it is null when setUp failed early.
		if (cacheController != null) {
			cacheController.destroy();
			audioController.destroy();
		}
		ProxySelector.setDefault(previousProxies);
		if (server != null) {
			server.stop(0);
		}
	}

	/** The screen's MAIN/LAUNCHER entry, as the manifest declares it. */
	Intent launcher(String screen) {
		// setPackage limits the query to this app's own activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			// For example, screen "Audio504105" matches the activity name PACKAGE +
			// ".Audio504105".
			if (entry.activityInfo.name.equals(PACKAGE + "." + screen)) {
				// The copy keeps the MAIN action and LAUNCHER category, and the class name makes
				// the intent explicit so the activity can be built from it.
				return new Intent(main).setClassName(app, entry.activityInfo.name);
			}
		}
		throw new AssertionError("no launcher entry for " + screen);
	}

	/** Starts the screen from its launcher entry and lets it load its playlist and connect. */
	Activity launch(String screen) throws ClassNotFoundException {
		return launch(launcher(screen));
	}

	Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible; pump then runs the
		// services the screen started meanwhile.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		pump();
		return controller.get();
	}

	/** Rotates the most recently launched screen; returns the new instance. */
	Activity recreate() {
		ActivityController<? extends Activity> controller = screens.get(screens.size() - 1);
		// After recreate the controller holds the new instance, which get() returns below.
		controller.recreate();
		pump();
		return controller.get();
	}

	/** Runs the main looper and every service started meanwhile, until nothing is left to do. */
	void pump() {
		// Each round idles the looper first, so messages posted by the previous service are
		// handled before the next intent is taken; more than 200 chained starts counts as a loop.
		for (int round = 0; round < 200; round++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			run(next);
		}
		throw new AssertionError("the services keep starting each other");
	}

	/** Pumps until the condition holds (downloads run on threads of their own); 10 s at most. */
	void pumpUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Wall-clock deadline. Each pass pumps, and the 10 ms sleep gives download threads time to
		// post their results back.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what + " within 10 s");
			}
			Thread.sleep(10);
		}
	}

	private void run(Intent intent) {
		// An intent without a component gets an empty name and ends up in otherServices.
		String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			playerIntents.add(intent);
			// The intent is recorded before the player handles it, so the list stays in dispatch
			// order.
			audio.onStartCommand(intent, 0, ++startId);
		} else if (name.equals(AudioCacheService.class.getName())) {
			cache.onStartCommand(intent, 0, ++startId);
		} else if (name.equals(FileDownloader.class.getName())) {
			// Created on the first download intent and kept, so later intents reach the same
			// instance; tearDown destroys it only if it exists.
			if (downloader == null) {
				downloader = Robolectric.buildService(FileDownloader.class).create();
			}
			downloader.get().onStartCommand(intent, 0, ++startId);
		} else if (name.endsWith("_PlaylistManager")) {
			managerIntents.add(intent);
			runIntentService(name, intent);
		} else if (name.equals(AudioCacheLoader.class.getName())
				|| name.equals(AudioCacheSaver.class.getName()) || name.equals(AudioCacheUpdater.class.getName())) {
			runIntentService(name, intent);
		} else {
			otherServices.add(intent);
		}
	}

	@SuppressWarnings("unchecked")
	private static void runIntentService(String name, Intent intent) {
		try {
			// A fresh IntentService is built for each intent, and handleIntent runs its work
			// synchronously on the test thread.
			Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The rows the list shows, laid out in a tall list so that every row has a view. */
	List<View> rows(Activity screen) {
		// 480 by 4000 px; rows that do not fit in that height get no view and come back as null.
		LinearLayoutManager layout = layOut(screen, 4000);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < layout.getItemCount(); i++) {
			rows.add(layout.findViewByPosition(i));
		}
		return rows;
	}

	/** Lays the list out this high (px), as the window would. */
	LinearLayoutManager layOut(Activity screen, int height) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// EXACTLY specs force this size whatever the layout params say.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return (LinearLayoutManager) list.getLayoutManager();
	}

	/** "title | description" of each row. */
	List<String> rowTexts(Activity screen) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(screen)) {
			// A missing view yields the text "null" in the joined string.
			texts.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
		}
		return texts;
	}

	/** The row's long-press menu: the screen's own entries, then the adapter's. */
	ContextMenu contextMenu(Activity screen, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Through createContextMenu, both the row and the screen add their entries to this
		// builder.
		rows(screen).get(position).createContextMenu(menu);
		return menu;
	}

	/** Picks the entry of this group from the row's long-press menu. */
	void pick(Activity screen, int position, int group) {
		ContextMenu menu = contextMenu(screen, position);
		MenuItem item = null;
		// If several entries share the group, the last one is picked.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				item = menu.getItem(i);
			}
		}
		assertNotNull("row " + position + " has no entry of group " + group + ": " + groups(menu), item);
		// Delivered straight to the screen's handler, then the services it starts are run.
		screen.onContextItemSelected(item);
		pump();
	}

	static List<Integer> groups(Menu menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** The options menu as the toolbar holds it. */
	Menu options(Activity screen) {
		// Idled first because the toolbar menu may only be filled by posted work.
		ShadowLooper.idleMainLooper();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		return toolbar.getMenu();
	}

	/** Selects an options-menu item (also one inside a submenu) the way a tap does. */
	void choose(Activity screen, int id) {
		Menu menu = options(screen);
		assertNotNull("no options item " + screen.getResources().getResourceEntryName(id), menu.findItem(id));
		// performIdentifierAction also finds items nested in submenus.
		menu.performIdentifierAction(id, 0);
		pump();
	}

	/** What Settings.System.canWrite answers: the app-op decides. */
	void canWriteSettings(boolean allowed) {
		// MODE_ERRORED makes the write-settings check answer false, and MODE_ALLOWED makes it
		// true.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	static String text(View parent, int id) {
		TextView view = parent.findViewById(id);
		// Returns null when the view is absent, otherwise the text converted from a CharSequence.
		return view == null ? null : String.valueOf(view.getText());
	}

	static boolean shown(View parent, int id) {
		View view = parent.findViewById(id);
		// isShown also requires every ancestor to be visible, so a visible view inside a hidden
		// parent counts as not shown.
		return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// Only the path is recorded; any query string is dropped.
		requests.add(path);
		int code = 200;
		String type = "audio/mpeg";
		byte[] body;
		if (path.endsWith("/7.html")) {
			code = statusCode;
			type = "text/html";
			body = LISTENERS_PAGE.getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/feed.xml")) {
			type = "application/rss+xml";
			// For example, /a/b/feed.xml gives the folder /a/b, so the episodes point at
			// /a/b/episode1.mp3, /a/b/episode2.mp3 and so on.
			String folder = path.substring(0, path.lastIndexOf('/'));
			StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss><channel><title>Feed</title>");
			for (int i = 1; i <= episodes; i++) {
				feed.append("<item><title>Episode ").append(i).append("</title><description>Feed episode ").append(i)
						.append("</description><enclosure url=\"http://localhost:8080").append(folder).append("/episode").append(i)
						.append(".mp3\" type=\"audio/mpeg\"/></item>");
			}
			body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
		} else {
			// Any other path gets a short body sent as audio/mpeg with status 200.
			body = "ID3 not really audio".getBytes(StandardCharsets.US_ASCII);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		// Headers carry the exact body length and must be sent before the body is written.
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
