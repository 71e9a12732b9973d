/*
 * Runs the given tick every 500 ms on the main looper until stop(). A running flag, together with
 * removeCallbacks, ends the self-reposting loop. The first tick comes one interval after start(),
 * not at once.
 */
package com.almevio.mamamookpop;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(). The activities use it to
 * blink the current-time label while paused.
 */
public class AutoHideBlinker {
	static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// The flag check ends the loop even when a run is already queued as stop() is called.
			if(running){
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public AutoHideBlinker(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing when already running. */
	public void start() {
		if(running){
			return;
		}
		running = true;
		handler.postDelayed(loop, INTERVAL_MS);
	}

	/** Stops ticking; safe when not running. */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
