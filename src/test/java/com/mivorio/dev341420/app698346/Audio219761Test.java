package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio219761Test {
	private final AndroidHost host = new AndroidHost();
	private ActivityController<Audio219761> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.shutdown();
	}

	private Audio219761 open() throws Exception {
		controller = Robolectric.buildActivity(Audio219761.class).setup();
		Audio219761 screen = controller.get();
		host.waitFor(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == 6);
		return screen;
	}

	@Test
	public void opensWithTheFeedExpandedIntoRowsAndTheControls() throws Exception {
		Audio219761 screen = open();
		RecyclerView list = screen.recyclerView;
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		assertEquals("Morning Bell", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Episode Two", ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(5)).title);
		assertNotNull(screen.findViewById(R.id.play));
		assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
