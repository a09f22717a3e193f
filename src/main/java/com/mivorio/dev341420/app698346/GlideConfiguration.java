package com.mivorio.dev341420.app698346;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void a (GlideBuilder builder) {
		// Decoded bitmaps favour the 32-bit ARGB_8888 format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
