/*
 * Holds a playlist's tracks and current index and moves through them either in list order or in a
 * shuffled order kept as an array of item positions. AudioService drives it through
 * setCurrentIndex, advance, previous and isLast, and writes playbackState for the list rows to
 * read. PlaylistExpander builds a Playlist from parallel resource arrays, downloading the RSS feed
 * of each FEED entry. PlaylistFile saves a playlist as JSON in app-private storage and rebuilds it
 * after load. Both helpers keep a volatile state that another thread may set to cancelled.
 */
package com.mivorio.dev341420.app698346;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the play order and the shuffle and repeat
 * modes. The id is the screen's storage key, whose folder part is the screen's asset folder.
 */
class Playlist {

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum TrackAdvance { MANUAL }

	enum PlaylistSource { AUTOMATIC }

	/**
	 * Static and shared by every playlist; refresh swaps in a new instance.
	 */
	static Random random = new Random();

	String id, name, folder, ownerClassName;
	PlaylistSource source;
	Object flags, options, extras;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	/** Play order while shuffling: positions of items. */
	private int[] order;
	/** Whether a play order has been made; a list that comes in shuffling makes one when first moved. */
	private boolean shuffled;
	/**
	 * -1 means no current track, and getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// The folder is everything before the last slash of the id: radio/jazz/list gives
		// radio/jazz. An id with no slash, or one starting with a slash, gives an empty folder.
		this.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : "";
		// The order starts as the identity 0 to size-1, so it matches list order until shuffle
		// runs.
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	boolean isSameSource(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	boolean matches(Object other) {
		return other instanceof Playlist && isSameSource((Playlist) other) && hasSameTracks((Playlist) other);
	}

	/** The same tracks in the same play order. */
	boolean hasSameTracks(Playlist other) {
		// The same items in a different shuffle order count as different tracks.
		if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** A new play order; the current track comes first so that playback goes on from it. */
	void shuffle() {
		shuffled = true;
		// Fisher–Yates shuffle of the whole order array, using the shared random.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Then the current track's entry is swapped to the front: with order [2,0,3,1] and current
		// 3 it becomes [3,0,2,1]. With no current track (-1) nothing matches and the order stays
		// as shuffled.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/**
	 * In list order this is the index itself; when shuffling it is the index's place in order, and
	 * the order is made on first use. It is -1 when there is no current track.
	 */
	private int orderPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		if (!shuffled) {
			shuffle();
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int atOrderPosition(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/** True when the current track is the last one of the play order. */
	boolean isLast() {
		// Four tracks in list order with current 3 give true. An empty list with no current track
		// also counts as last, since -1 equals size - 1.
		return orderPosition() == items.size() - 1;
	}

	/** Moves to the previous track of the play order, from the first to the last. */
	void previous() {
		if (!items.isEmpty()) {
			int position = orderPosition();
			// The first position, or no current track (-1), wraps to the last: with 4 tracks,
			// position 0 goes to position 3.
			currentIndex = atOrderPosition(position <= 0 ? items.size() - 1 : position - 1);
		}
	}

	/** Moves to the next track of the play order, from the last to the first. */
	void advance(TrackAdvance advance) {
		if (!items.isEmpty()) {
			int position = orderPosition();
			// The last position, or no current track, wraps to position 0: with 4 tracks, position
			// 3 goes to 0 and -1 also goes to 0.
			currentIndex = atOrderPosition(position < 0 || position >= items.size() - 1 ? 0 : position + 1);
		}
	}

	/** True when an entry of the arrays is a feed that must be fetched to list its tracks. */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		// Only indexes present in both arrays are checked; entries past the shorter array are
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.FEED) {
				return true;
			}
		}
		return false;
	}

	/** Starts a new shuffle sequence before the service's list is brought in line. */
	static void refresh() {
		random = new Random();
	}

	/** Builds a playlist from the four parallel arrays, fetching the feeds among them. */
	static class PlaylistExpander {
		/**
		 * PENDING until build starts, RUNNING while reading, DONE when finished or failed,
		 * CANCELLED once cancel is called from any thread.
		 */
		private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

		String storageKey;
		String ownerClassName;
		PlaylistSource source;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		Object flags, options, extras;
		private final String name;
		private String[] files = new String[0], titles, descriptions, types;
		/**
		 * volatile, so that a cancel on one thread is seen by build and readFeed looping on
		 * another.
		 */
		private volatile int state = PENDING;

		PlaylistExpander(Context context) {
			this.name = null;
		}

		PlaylistExpander(String id, String name) {
			this.storageKey = id;
			this.name = name;
		}

		PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** The playlist, or null when a feed could not be read or the expander was cancelled. */
		Playlist build() {
			// A cancel before build starts makes it return null at once.
			if (state == CANCELLED) {
				return null;
			}
			state = RUNNING;
			List<AudioItem> items = new ArrayList<>();
			try {
				// titles, descriptions and types are indexed in step with files, so each must be
				// at least as long as files. A cancel stops the loop between entries.
				for (int i = 0; i < files.length && state != CANCELLED; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
					if (type == AudioItem.TrackType.FEED) {
						// A FEED entry adds one track per enclosure, so from here on the playlist
						// indexes no longer match the array indexes.
						readFeed(files[i], items);
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				state = DONE;
				return null;
			}
			// A cancel during the last entry is caught here, so a cancelled build never yields a
			// playlist.
			if (state == CANCELLED) {
				return null;
			}
			state = DONE;
			// The storage key becomes the playlist id, and with it the asset folder.
			Playlist playlist = new Playlist(storageKey, items);
			playlist.name = name;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.flags = flags;
			playlist.options = options;
			playlist.extras = extras;
			return playlist;
		}

		/** Adds one remote track for each item of an RSS feed that has an enclosure. */
		private void readFeed(String feedUrl, List<AudioItem> items) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String title = null, description = null, enclosure = null;
				boolean inItem = false;
				// Cancel is checked on every parser event, so a long feed stops early once
				// cancelled, and build then returns null.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state != CANCELLED; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							inItem = true;
							// The fields are reset for each item, so a missing title or
							// description is null rather than the previous item's.
							title = description = enclosure = null;
						} else if (inItem && "title".equals(tag)) {
							title = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							description = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							// Only the enclosure's url attribute is kept.
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						// Items without an enclosure have nothing to play and are skipped.
						if (enclosure != null) {
							items.add(new AudioItem(title, description, enclosure, AudioItem.TrackType.REMOTE));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		boolean isRunning() {
			return state == RUNNING;
		}

		boolean isPending() {
			return state == PENDING;
		}

		boolean isCancelled() {
			return state == CANCELLED;
		}

		void cancel() {
			state = CANCELLED;
		}
	}

	/** A playlist saved as JSON, with its save time, in the app's private files. */
	static class PlaylistFile {
		enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		volatile FileState state = FileState.IDLE;
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String fileName) throws IOException {
			state = FileState.LOADING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1 && state != FileState.CANCELLED; ) {
					bytes.write(buffer, 0, read);
				}
				if (state == FileState.CANCELLED) {
					// A cancelled load returns without error and leaves json unset, so getPlaylist
					// has nothing to build from.
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp is unreadable: getLong throws, and the catch below
				// turns that into an IOException.
				timestamp = json.getLong("timestamp");
				state = FileState.DONE;
			} catch (JSONException e) {
				throw new IOException("Unreadable playlist file " + fileName, e);
			} finally {
				// Any exception that escapes while LOADING, from opening or parsing the file,
				// leaves the state FAILED.
				if (state == FileState.LOADING) {
					state = FileState.FAILED;
				}
			}
		}

		void save(Context context, String fileName) throws IOException {
			state = FileState.SAVING;
			try {
				JSONArray tracks = new JSONArray();
				// playlist must be given through the one-argument constructor before save is
				// called.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("url", item.url).put("type", item.type.name()).put("album", item.album)
						.put("artist", item.artist).put("year", item.year));
				}
				// org.json drops keys whose value is null, and getPlaylist reads those back as
				// null through optString with a null fallback. The shuffle order is not stored.
				JSONObject out = new JSONObject().put("timestamp", System.currentTimeMillis())
					.put("id", playlist.id).put("name", playlist.name).put("owner", playlist.ownerClassName)
					.put("source", playlist.source != null ? playlist.source.name() : null)
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = FileState.DONE;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Unable to write playlist file " + fileName, e);
			} finally {
				// IOExceptions from opening or writing the file pass through, and this marks the
				// save FAILED.
				if (state == FileState.SAVING) {
					state = FileState.FAILED;
				}
			}
		}

		/** The playlist read by load, or the one given to be saved. */
		Playlist getPlaylist(Context context) {
			// Builds the playlist from the loaded JSON once and caches it, so later calls return
			// the same object.
			if (playlist == null && json != null) {
				JSONArray tracks = json.optJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; tracks != null && i < tracks.length(); i++) {
					JSONObject track = tracks.optJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
						track.optString("url", null), AudioItem.TrackType.valueOf(track.optString("type")));
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				playlist = new Playlist(json.optString("id", null), items);
				playlist.name = json.optString("name", null);
				playlist.ownerClassName = json.optString("owner", null);
				String source = json.optString("source", null);
				playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
				playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				// With no stored order, a reloaded shuffling playlist makes a new order when it
				// first moves.
				playlist.currentIndex = json.optInt("currentIndex", -1);
			}
			return playlist;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		boolean hasFailed() {
			return state == FileState.FAILED;
		}

		boolean isLoading() {
			return state == FileState.LOADING;
		}

		boolean isSaving() {
			return state == FileState.SAVING;
		}
	}
}
