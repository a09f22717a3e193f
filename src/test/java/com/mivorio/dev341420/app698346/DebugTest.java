package com.mivorio.dev341420.app698346;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugTest extends ScreenJobs<Audio219796> {
	@Override Class<Audio219796> screenClass() { return Audio219796.class; }
	@Override int rowCount() { return 4; }

	@Test
	public void debug() throws Exception {
		open();
		list().getChildAt(0).performClick();
		for (int i = 0; i < 20; i++) { host.runStartedServices(); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
		System.out.println("DEBUG state=" + host.audio.getPlaybackState() + " pl=" + host.audio.getPlaylist() + " text=" + host.audio.getNowPlayingText() + " title=" + text(R.id.track_title));
	}
}
