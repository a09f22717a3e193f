/*
 * Loads one cache file per intent on the IntentService worker thread. read copies the whole
 * private file into memory, decodes it as UTF-8 JSON into a new AudioCacheMap, and onHandleIntent
 * registers that map with AudioCacheService under the file name. Each intent ends in a local
 * broadcast whose action is the prefix plus LOADED, FILE_NOT_FOUND or ERROR, carrying the file
 * name and the merge flag.
 */
package com.mivorio.dev341420.app698346;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and then tells the cache service.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_FILENAME = "com.mivorio.dev341420.app698346.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev341420.app698346.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.mivorio.dev341420.app698346.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException {
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, read);
			}
			// The map gets no delete listener, so files deleted by a later merge into it are
			// reported to no one.
			AudioCacheMap map = new AudioCacheMap(null);
			map.readJson(new JSONObject(bytes.toString("UTF-8")));
			return map;
		} catch (JSONException e) {
			// Malformed JSON, or a record without state or pinned, is rethrown as IOException so
			// callers catch one type.
			throw new IOException("Unreadable cache file " + fileName, e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCacheMap(fileName, read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		// The merge flag is passed back unchanged, false when absent; this service does not act on
		// it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
