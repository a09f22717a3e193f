/*
 * Runs each ringtone request on the IntentService worker thread. onHandleIntent reads the track,
 * folder and sound type from extras named with PREFIX, copy() writes the audio into the public
 * folder for that type, and the file is added to the media store and made the system default. The
 * result goes out as one local broadcast, whose action starts as ERROR and becomes RINGTONE_SET
 * only after every step has passed.
 */
package com.mivorio.dev341420.app698346;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder of a sound type and makes it the system's default sound of
 * that type; then sends RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev341420.app698346.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra the type is TYPE_RINGTONE, which also makes copy() pick the Ringtones
		// folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Set to ERROR first so that any exception caught below leaves the failure action in
		// place.
		String action = PREFIX + "ERROR";
		try {
			File dest = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, dest.getName());
			// A track with no title is listed under its file name.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : dest.getName());
			// Each of the three known types sets exactly one flag; any other type sets none, while
			// copy() still puts its file under Ringtones.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(dest));
			action = PREFIX + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(action);
		// The intent now carries a category, so a receiver matches only if its filter lists
		// CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent on success and on failure alike, so a caller always hears one of the two actions.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** The track's audio, from the app's assets, the download cache or the web, in the type's folder. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm types get their own public folders; every other value goes to
		// Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// If the folder cannot be made, opening the output file below throws and the request ends
		// as ERROR.
		dir.mkdirs();
		File dest = new File(dir, new File(item.url).getName());
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.CURRENT_FILE);
		InputStream in;
		// Bundled assets come first, looked up under the folder when one is given; then a cache
		// entry whose file still exists; otherwise the network.
		if (item.isAsset()) {
			in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
		} else if (cache != null && cache.isCached(item.url) && new File(cache.getPath(item.url)).exists()) {
			in = new FileInputStream(cache.getPath(item.url));
		} else {
			in = new URL(item.url).openStream();
		}
		// The chosen source is passed into the try so it is closed along with the output, even
		// when a read or write fails.
		try (InputStream source = in; OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = source.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
		}
		return dest;
	}
}
