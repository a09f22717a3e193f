/*
 * Runs the shared playlist screen tests on Audio219796, whose list should show four rows.
 */
package com.mivorio.dev341420.app698346;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio219796Test extends PlaylistScreenTest<Audio219796> {
	@Override
	Class<Audio219796> screenClass() {
		return Audio219796.class;
	}

	@Override
	int rowCount() {
		return 4;
	}
}
