/*
 * Walks the activities the package manager returns for a MAIN/LAUNCHER query limited to this
 * package, building each with Robolectric. For each one it waits for its list, prints the rows and
 * the now-playing line, taps row 0 and prints the result. All screens share one host and its audio
 * service, and the host is shut down only after the last screen is destroyed.
 */
package com.mivorio.dev341420.app698346;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host here: every launcher screen of the manifest in turn,
 * printing what it shows; then plays each screen's first row. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	@SuppressWarnings("unchecked")
	public void startTheLauncherScreens() throws Exception {
		AndroidHost host = new AndroidHost();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// Unchecked cast: each launcher activity is expected to be an AppCompatActivity.
			Class<? extends AppCompatActivity> type = (Class<? extends AppCompatActivity>) Class.forName(info.activityInfo.name);
			ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(type).setup();
			AppCompatActivity screen = controller.get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// One deadline per screen: up to 10 s for the list, then up to 5 s more for playback.
			long end = System.currentTimeMillis() + 10000;
			// A list counts as ready when it has rows and either more than five of them or arrays,
			// found by the class's simple name, that Playlist.isExpandable rejects, so a feed list
			// is waited on until it has been expanded. The deadline ends the wait either way.
			host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
				&& (list.getAdapter().getItemCount() > 5 || !Playlist.isExpandable(screen,
					screen.getResources().getIdentifier(type.getSimpleName() + "_track_types", "array", screen.getPackageName()),
					screen.getResources().getIdentifier(type.getSimpleName() + "_track_files", "array", screen.getPackageName())))
				|| System.currentTimeMillis() > end);
			AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
			System.out.println("== " + screen.getSupportActionBar().getTitle() + " (" + type.getSimpleName() + ")");
			for (int i = 0; i < adapter.getItemCount(); i++) {
				AudioItem item = (AudioItem) adapter.getItem(i);
				System.out.println("  " + (i + 1) + ". " + item.title + " [" + item.type.word + "] " + item.url);
			}
			TextView nowPlaying = (TextView) screen.findViewById(R.id.track_title);
			System.out.println("  now playing: " + nowPlaying.getText());
			((AudioListAdapter.ItemClickListener) screen).onItemClick(0);
			host.waitFor(() -> host.audio.isPlaying() || System.currentTimeMillis() > end + 5000);
			System.out.println("  tapped row 1, now playing: " + nowPlaying.getText() + " ("
				+ ((TextView) screen.findViewById(R.id.time_total)).getText() + ")");
			// Each screen is torn down before the next is built, so only one activity is bound to
			// the shared player at a time.
			controller.pause().stop().destroy();
		}
		host.shutdown();
	}
}
