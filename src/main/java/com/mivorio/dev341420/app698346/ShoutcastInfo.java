package com.mivorio.dev341420.app698346;

/** What a live stream's status page (/7.html) tells of the stream. */
class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Not 0 while the stream is on the air. */
	int serverStatus;
	int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String songTitle = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The song now playing, shown under the track's title. */
	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads the page's body: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE; the song title may hold commas itself.
	 */
	static ShoutcastInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			throw new IllegalArgumentException("Not a status page");
		}
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.serverStatus = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.songTitle = fields[6].trim();
		return info;
	}
}
