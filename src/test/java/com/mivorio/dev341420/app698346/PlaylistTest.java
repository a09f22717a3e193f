/*
 * Checks Playlist and AudioItem under Robolectric. It covers wrap-around and shuffled navigation,
 * source and track-order comparison, item lookups, the expandable check on resource arrays, and an
 * AudioItem's round trip through a Bundle written to a Parcel. Each test builds its lists with the
 * five-track helper.
 */
package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a list of a.wav through e.wav, passing the same name array for the first three expand
	 * arguments. The fourth array gives types, so index 4 is the live entry.
	 */
	private static Playlist playlist(String id) {
		String[] files = {"a.wav", "b.wav", "c.wav", "d.wav", "e.wav"};
		return new Playlist.PlaylistExpander(id, "Five").expand(files, files, files,
			new String[]{"asset", "asset", "file", "file", "live"}).build();
	}

	@Test
	public void advanceAndPreviousWrapAroundAndFollowTheShuffledOrder() {
		Playlist list = playlist("x/1");
		// From index 4, the last one, a manual advance wraps to 0 and previous wraps back to 4.
		list.setCurrentIndex(4);
		assertTrue(list.isLast());
		list.advance(Playlist.TrackAdvance.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(4, list.getCurrentIndex());

		list.setCurrentIndex(2);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		Set<Integer> visited = new HashSet<>();
		// In shuffle mode, five manual advances must visit each index once and end at 2, where
		// they began, so the shuffled order runs through every track.
		for (int i = 0; i < 5; i++) {
			visited.add(list.getCurrentIndex());
			list.advance(Playlist.TrackAdvance.MANUAL);
		}
		assertEquals(5, visited.size());
		assertEquals(2, list.getCurrentIndex());
		// A previous followed by an advance must cancel out in the shuffled order as well.
		list.previous();
		list.advance(Playlist.TrackAdvance.MANUAL);
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void sameSourceSameTracksAndLookups() {
		Playlist one = playlist("x/1");
		Playlist copy = playlist("x/1");
		assertTrue(one.isSameSource(copy));
		assertTrue(one.matches(copy));
		assertFalse(one.isSameSource(null));
		assertFalse(one.isSameSource(playlist("x/2")));
		copy.setCurrentIndex(0);
		copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// A shuffle may leave the order unchanged, so it is retried up to 20 times rather than in
		// an unbounded loop.
		for (int i = 0; i < 20 && one.hasSameTracks(copy); i++) {
			copy.shuffle();
		}
		assertFalse(one.hasSameTracks(copy));
		assertFalse(one.matches(copy));

		// indexOf accepts a file name or an item. An unknown item gives -1, and getItem past the
		// end gives null.
		assertEquals(3, one.indexOf("d.wav"));
		assertEquals(2, one.indexOf(one.getItem(2)));
		assertEquals(-1, one.indexOf(AudioItem.empty()));
		assertNull(one.getItem(5));
		assertFalse(one.isCurrentIndex(-1));
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(one.getItem(0), null));
	}

	@Test
	public void onlyAFeedEntryMakesAListExpandable() {
		// The first pair of resource arrays is expected to be expandable and the second pair not.
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio219761_track_types, R.array.Audio219761_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio219796_track_types, R.array.Audio219796_track_files));
	}

	@Test
	public void anAudioItemCrossesABundle() {
		// Index 4 is the live-typed track, so the final assertion shows that the type survives the
		// round trip.
		AudioItem item = playlist("x/1").getItem(4);
		item.artist = "Someone";
		Bundle bundle = new Bundle();
		bundle.putParcelable("item", item);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at the end, so it must be rewound before the Bundle
		// is read back.
		parcel.setDataPosition(0);
		Bundle back = Bundle.CREATOR.createFromParcel(parcel);
		// Without AudioItem's class loader, the rebuilt Bundle cannot resolve the class when it
		// unparcels the item.
		back.setClassLoader(AudioItem.class.getClassLoader());
		AudioItem read = back.getParcelable("item");
		assertTrue(read.matches(item));
		assertEquals("Someone", read.artist);
		assertTrue(read.type.isLiveStream());
	}
}
