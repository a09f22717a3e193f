/*
 * Runs the shared playlist screen tests on Audio219832, whose list should show four rows.
 */
package com.mivorio.dev341420.app698346;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio219832Test extends PlaylistScreenTest<Audio219832> {
	@Override
	Class<Audio219832> screenClass() {
		return Audio219832.class;
	}

	@Override
	int rowCount() {
		return 4;
	}
}
