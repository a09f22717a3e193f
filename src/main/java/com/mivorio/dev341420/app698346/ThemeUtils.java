package com.mivorio.dev341420.app698346;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the app's themes. */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme names; 0 when it is unset. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The primary colour of a theme. */
	static int wrapTheme(Context context, int themeRes) {
		return resolveColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
	}

	/** Black or white, whichever reads better on the colour. */
	static int getContrastColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** Halfway from the theme colour to the accent: dimmer than the accent on that background. */
	static int getDimmedColor(int themeColor, int accentColor) {
		return Color.argb(Color.alpha(accentColor),
			(Color.red(themeColor) + Color.red(accentColor)) / 2,
			(Color.green(themeColor) + Color.green(accentColor)) / 2,
			(Color.blue(themeColor) + Color.blue(accentColor)) / 2);
	}

	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}
}
