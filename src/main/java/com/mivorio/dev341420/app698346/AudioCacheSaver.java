/*
 * Saves one cache file per intent. onStartCommand first puts the service in the foreground with a
 * download notification. onHandleIntent then takes the map AudioCacheService holds for the file
 * name, writes its JSON into the private file and sends a local broadcast ending in SAVED or ERROR
 * with the file name. write and startForeground are static so AudioCacheUpdater reuses them.
 */
package com.mivorio.dev341420.app698346;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the map registered for a cache file to that file in the app's private files. */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.mivorio.dev341420.app698346.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 0x5a7e;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE truncates the file, so records missing from the map are gone once the write
		// completes.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("Unable to write cache file " + fileName, e);
		}
	}

	/** Started as a foreground service, it shows this while it writes. */
	static void startForeground(Service service, int id) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setOnlyAlertOnce(true).build();
		service.startForeground(id, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs for each start request, before the intent is queued for the worker thread.
		startForeground(this, NOTIFICATION_ID);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		// A file with no registered map is left untouched and reported as ERROR.
		if (map != null) {
			try {
				write(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// The notification is removed after each intent, even when more intents are still queued.
		stopForeground(true);
	}
}
