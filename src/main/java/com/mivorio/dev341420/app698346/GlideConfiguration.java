/*
 * Configures Glide through its module hook to decode images as ARGB_8888; it registers no
 * components.
 */
package com.mivorio.dev341420.app698346;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(android.content.Context context, GlideBuilder builder) {
		// Preferring ARGB_8888 keeps full colour and alpha, using four bytes per pixel.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
