package com.mivorio.dev341420.app698346;

import android.content.Context;

/** The player settings the screens read when they start. */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.mivorio.dev341420.app698346.PodcastPreferences", Context.MODE_PRIVATE)
			.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
