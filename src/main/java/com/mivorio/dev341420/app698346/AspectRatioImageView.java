/*
 * Sizes an ImageView so its box keeps the drawable's proportions. The constructor reads which
 * sides to derive and an optional ancestor id with width and height fractions. onMeasure first
 * caps the available width and height at those fractions of that ancestor's size, then works out
 * the box from the drawable's intrinsic size and passes EXACTLY specs to ImageView. With no
 * drawable, no resize flag or a non-positive intrinsic size, the incoming specs go to ImageView
 * unchanged.
 */
package com.mivorio.dev341420.app698346;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	// Flags of the resize-to-ratio attribute
	private static final int RESIZE_WIDTH = 1;
	/**
	 * Bit flags: an attribute value of 3 sets both, which makes onMeasure fit the whole image
	 * inside the available box.
	 */
	private static final int RESIZE_HEIGHT = 2;

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final double widthRatio, heightRatio;
	private final int ratioParentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int ratios = a.getInt(R.styleable.AspectRatioImageView_aspectResize, 0);
		// With the default of 0, neither flag is set and onMeasure always falls through to plain
		// ImageView measuring.
		useWidthRatio = (ratios & RESIZE_WIDTH) == RESIZE_WIDTH;
		useHeightRatio = (ratios & RESIZE_HEIGHT) == RESIZE_HEIGHT;
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		// Both fractions default to 1, and the check in onMeasure treats 1 and 1 as "no cap", even
		// when ratioParent is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		// This can go negative when the padding is larger than the spec size, for example with an
		// UNSPECIFIED spec of size 0.
		double widthSpecSize = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;  // available width
		double heightSpecSize = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;  // available height


		if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// see if parent has defined width/height as exact values, if so we'll use those values

			View parent = (View) this.getParent();
			// Walks up the ancestors until one has the matching id; the loop ends when a parent is
			// not a View, as at the root.
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is
						// used, which is 0 before it has been measured.
						int parentMeasuredWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
						int parentMeasuredHeight = layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight();

						// Example: ancestor width 400, widthRatio 0.5 and padding 20 give a target
						// of 180.
						double parentTargetWidth = parentMeasuredWidth * widthRatio - paddingHorizontal; // minus padding
						double parentTargetHeight = parentMeasuredHeight * heightRatio - paddingVertical; // minus padding

						// The cap only ever shrinks the available size, and a target of 0 or less
						// is ignored.
						if (parentTargetWidth > 0 && widthSpecSize > parentTargetWidth) {
							widthSpecSize = parentTargetWidth;
						}
						if (parentTargetHeight > 0 && heightSpecSize > parentTargetHeight) {
							heightSpecSize = parentTargetHeight;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				// Gets the image intrinsic dimensions, retrieved from the drawable.
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// This picks the largest scale that fits both sides: an available 300x300 with
					// a 200x100 image gives min(1.5, 3) = 1.5, so the box is 300x150 plus padding.
					double ratio = Math.min(
						Math.abs(widthSpecSize / intrinsicWidth),
						Math.abs(heightSpecSize / intrinsicHeight)
					);

					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// values.
					int width = (int) (intrinsicWidth * ratio + 0.5) + paddingHorizontal;
					int height = (int) (intrinsicHeight * ratio + 0.5) + paddingVertical;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else { // No intrinsic values for the image.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			}
			else if (useWidthRatio) {
				// Gets the image intrinsic width, retrieved from the drawable.
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The height comes from the available width: width 300 and a 200x100 image
					// give 150, plus vertical padding, while the width spec passes through
					// unchanged.
					int height = (int) (0.5 + widthSpecSize * d.getIntrinsicHeight() / intrinsicWidth) + paddingVertical;

					int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightSpec);
				}
				else { // No intrinsic width for the image.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			}
			else if (useHeightRatio) {
				// Gets the image intrinsic height, retrieved from the drawable.
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// This mirrors the width case, deriving the width from the available height at
					// the image's aspect ratio.
					int width = (int) (0.5 + heightSpecSize * d.getIntrinsicWidth() / intrinsicHeight) + paddingHorizontal;
					int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					super.onMeasure(widthSpec, heightMeasureSpec);
				}
				else { // No intrinsic height for the image.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// normal mode
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else { // the drawable is null.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}


}
