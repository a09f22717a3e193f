package com.mivorio.dev341420.app698346;

import java.util.Locale;

/** Track times as the controls show them. */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss". */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
