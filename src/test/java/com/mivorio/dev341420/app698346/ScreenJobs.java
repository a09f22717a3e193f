package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The jobs of a playlist screen, run through each screen's own code as Robolectric starts it;
 * a subclass names the screen and what its arrays hold.
 */
public abstract class ScreenJobs<A extends MivorioActivity> {
	final AndroidHost host = new AndroidHost();
	ActivityController<A> controller;
	A screen;

	abstract Class<A> screenClass();

	/** Rows once the list is complete: feeds are expanded into their episodes. */
	abstract int rowCount();

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.shutdown();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	A open() throws Exception {
		controller = Robolectric.buildActivity(screenClass()).setup();
		screen = controller.get();
		host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rowCount());
		list().measure(0, 0);
		list().layout(0, 0, 1000, 3000);
		return screen;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsRowsAndControls() throws Exception {
		open();
		assertNotNull(list().getChildAt(0).findViewById(R.id.title));
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
	}
}
