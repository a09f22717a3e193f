package com.mivorio.dev341420.app698346;

import android.content.Context;

/** The player settings the screens read when they start. */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The app has one player: it streams what is not bundled or cached. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
