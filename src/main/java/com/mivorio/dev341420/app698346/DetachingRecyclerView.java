/*
 * Detaches the RecyclerView from its adapter whenever the view leaves its window, so a removed
 * list no longer keeps its adapter or item views attached.
 */
package com.mivorio.dev341420.app698346;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView (Context context) {
		super(context);
	}

	public DetachingRecyclerView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true recycles the existing item views while the adapter is set to null.
		swapAdapter(null, true);
	}
}
