/*
 * Checks how AspectRatioImageView measures a 200x100 image. aspectResize picks which side is
 * derived from the other, or says that both must fit. widthRatio, taken as a share of the width of
 * the ancestor named by ratioParent, caps the size. When no such ancestor exists, no cap applies.
 */
package com.mivorio.dev341420.app698346;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * The activity is the context for every view, and its window gives the uncapped case a root
	 * with no widget_frame.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view showing a 200x100 image. */
	private AspectRatioImageView view(String resize, String widthRatio) {
		// Every case points ratioParent at widget_frame, so cases differ only in aspectResize and
		// widthRatio.
		AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.aspectResize, resize)
			.addAttribute(R.attr.widthRatio, widthRatio)
			.addAttribute(R.attr.ratioParent, "@android:id/widget_frame")
			.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	/**
	 * Width is exact and height is only an upper bound, so the height is left for the view to work
	 * out.
	 */
	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void sizesOneSideFromTheOtherOrFitsBoth() {
		AspectRatioImageView heightFromWidth = view("width", "1");
		// A fixed width of 300 on a 2:1 image gives a height of 300*100/200 = 150, well inside the
		// 1000 bound.
		measure(heightFromWidth, 300, 1000);
		assertEquals(150, heightFromWidth.getMeasuredHeight());

		AspectRatioImageView widthFromHeight = view("height", "1");
		// A height fixed at 150 gives a width of 150*200/100 = 300.
		widthFromHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
		assertEquals(300, widthFromHeight.getMeasuredWidth());

		AspectRatioImageView both = view("width|height", "1");
		// Fitting both sides in 400x300: width 400 gives height 200, which fits under 300, so the
		// result is 400x200.
		measure(both, 400, 300);
		assertEquals(400, both.getMeasuredWidth());
		assertEquals(200, both.getMeasuredHeight());
	}

	@Test
	public void theRatioParentCapsTheSizeAndAMissingOneDoesNot() {
		AspectRatioImageView capped = view("width|height", "0.5");
		FrameLayout parent = new FrameLayout(activity);
		// This id matches ratioParent, so the search finds this frame.
		parent.setId(android.R.id.widget_frame);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
		parent.addView(capped);
		// 0.5 of the parent's 400 caps the width at 200, and the 2:1 shape then gives a height of
		// 100.
		measure(capped, 400, 300);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());

		// No ancestor has the id: the search ends at the window's root without capping.
		AspectRatioImageView uncapped = view("width|height", "0.5");
		// The view becomes the content under the activity's window, where no ancestor has
		// widget_frame.
		activity.setContentView(uncapped);
		measure(uncapped, 400, 300);
		assertEquals(400, uncapped.getMeasuredWidth());
	}
}
