/*
 * Repeats a Runnable on the main thread every INTERVAL_MS until stop; the first tick comes one
 * interval after start, not at once.
 */
package com.mivorio.dev341420.app698346;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick twice a second on the main thread until stopped. */
class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// Drops a chain already running, so calling start twice never doubles the ticks.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(repeat);
	}
}
