/*
 * Checks TimeFormatter's switch from m:ss to h:mm:ss at exactly one hour, and AutoHideBlinker's
 * main-looper tick.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {
	@Test
	public void timeFormatterSwitchesToHoursAtOneHour() {
		// A negative time is expected to print as 0:00.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:03", TimeFormatter.format(36123000));
	}

	@Test
	public void blinkerTicksEvery500MsOnceThoughStartedTwiceAndStopsCleanly() {
		final int[] ticks = { 0 };
		AutoHideBlinker blinker = new AutoHideBlinker(new Runnable() {
			@Override
			public void run() {
				ticks[0]++;
			}
		});
		// Stopping a blinker that never started must do nothing.
		blinker.stop();
		blinker.start();
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Two starts still tick once per 500 ms: 1000 ms gives 2 ticks, not 4.
		assertEquals(2, ticks[0]);
		blinker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(2, ticks[0]);
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After a restart, the first tick comes 500 ms later.
		assertEquals(3, ticks[0]);
	}
}
