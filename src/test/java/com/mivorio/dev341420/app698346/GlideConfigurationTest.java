/*
 * Checks that the Glide singleton built for the application decodes with PREFER_ARGB_8888, reading
 * Glide's private decodeFormat field through reflection with setAccessible.
 */
package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
		// Glide.get builds the instance on its first call for this application.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		Field field = Glide.class.getDeclaredField("decodeFormat");
		field.setAccessible(true);
		// Glide's own default is PREFER_RGB_565.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
	}
}
