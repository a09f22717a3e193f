/*
 * Reads the label resource id from the app's ApplicationInfo and resolves any resource id to its
 * text.
 */
package com.mivorio.dev341420.app698346;

import android.content.Context;

/** The app's name. */
final class AppUtils {

	private AppUtils() {
	}

	static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static CharSequence getName(Context context, int resId) {
		return context.getText(resId);
	}
}
