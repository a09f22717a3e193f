/*
 * Runs the shared playlist screen tests on Audio219761, whose list should show six rows.
 */
package com.mivorio.dev341420.app698346;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio219761Test extends PlaylistScreenTest<Audio219761> {
	@Override
	Class<Audio219761> screenClass() {
		return Audio219761.class;
	}

	@Override
	int rowCount() {
		return 6;
	}
}
