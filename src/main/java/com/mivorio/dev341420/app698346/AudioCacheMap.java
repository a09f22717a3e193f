package com.mivorio.dev341420.app698346;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's records, keyed by track URI: state, downloaded flag and file path. Thread
 * safe; AudioCacheLoader and AudioCacheSaver turn it into JSON and back.
 */
class AudioCacheMap {
	interface DeleteListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/** The cache file that every screen makes current. */
	static final String CURRENT_FILE = "audio_cache.dat";

	AudioCacheMonitor.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<>();
	private final Map<String, String> paths = new HashMap<>();

	AudioCacheMap(DeleteListener listener) {
		this.deleteListener = listener;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The track is downloaded and kept. */
	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	/** The cached file of a key; a name that is no key is taken as a file in the cache directory. */
	synchronized String getPath(String key) {
		String path = paths.get(key);
		if (path != null) {
			return path;
		}
		return key != null && key.length() > 0 ? new File(getDirectory(), key).getPath() : "";
	}

	synchronized void setPath(String key, String path) {
		paths.put(key, path);
		item(key).fileName = new File(path).getName();
	}

	/** A file in the cache directory for the key; the prefix keeps equal names of other hosts apart. */
	String createPath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getPath();
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev341420.app698346/cache/audio").getPath();
	}

	void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			item(key).state = state;
		}
		AudioCacheMonitor.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	synchronized void setProgress(String key, int progress) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).pinned = downloaded;
	}

	/** A copy of the key's record, or an empty one. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		CacheItem copy = CacheItem.empty();
		if (item != null) {
			copy.state = item.state;
			copy.pinned = item.pinned;
			copy.fileName = item.fileName;
			copy.progress = item.progress;
		}
		return copy;
	}

	/**
	 * Takes in the other map's records, which win. A file of this map that the other map no
	 * longer uses for the same key is deleted, and the delete listener hears of it.
	 */
	void merge(AudioCacheMap other) {
		Map<String, String> dropped = new HashMap<>();
		synchronized (other) {
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
					String key = entry.getKey();
					String oldPath = paths.get(key);
					String newPath = other.paths.get(key);
					if (oldPath != null && newPath != null && !oldPath.equals(newPath)) {
						dropped.put(key, oldPath);
					}
					items.put(key, entry.getValue());
					if (newPath != null) {
						paths.put(key, newPath);
					}
				}
			}
		}
		for (Map.Entry<String, String> entry : dropped.entrySet()) {
			File file = new File(entry.getValue());
			if (file.exists()) {
				boolean deleted = file.delete();
				if (deleteListener != null) {
					deleteListener.onFileDeleted(entry.getKey(), entry.getValue(), deleted);
				}
			}
		}
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
				.put("path", paths.get(entry.getKey())));
		}
		return json;
	}

	synchronized void readJson(JSONObject json) throws JSONException {
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject record = json.getJSONObject(key);
			CacheItem item = item(key);
			item.state = CacheItem.CacheState.valueOf(record.getString("state"));
			item.pinned = record.getBoolean("pinned");
			if (record.has("path")) {
				setPath(key, record.getString("path"));
			}
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
