/*
 * Runs the shared playlist screen tests on Audio219818, whose list should show six rows.
 */
package com.mivorio.dev341420.app698346;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio219818Test extends PlaylistScreenTest<Audio219818> {
	@Override
	Class<Audio219818> screenClass() {
		return Audio219818.class;
	}

	@Override
	int rowCount() {
		return 6;
	}
}
