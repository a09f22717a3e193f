package com.mivorio.dev341420.app698346;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this app: it shows no ads. The banner's
 * container stays hidden.
 */
final class AdManager {

	private AdManager() {
	}

	static void showBanner(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	static void resume() {
	}
}
