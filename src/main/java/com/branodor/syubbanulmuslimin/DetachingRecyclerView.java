/*
 * Drops its adapter whenever the view is taken off the window, so a detached list keeps no
 * adapter.
 */
package com.branodor.syubbanulmuslimin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView subclass that removes its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true recycles the current item views. Nothing restores the adapter on reattach,
		// so it must be set again.
		this.swapAdapter(null, true);
	}
}
