/*
 * Robolectric tests for how AspectRatioImageView measures itself with adjust set to width|height.
 * A 100x200 bitmap, with its density matched to the display, gives a 1:2 drawable. Each test then
 * measures the view under AT_MOST specs and checks that the result is the largest 1:2 size that
 * fits the bounds, with padding added back.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs on the JVM under Robolectric, so the view measures with real framework code and no device.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void adjustingBothSidesKeepsTheDrawableRatioWithinTheBounds() {
		// A set-up Activity supplies the resources, theme and display metrics the view and
		// drawable need.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
		// Without this the bitmap would be scaled by its own density, and the intrinsic size might
		// differ from 100x200 pixels.
		drawable.setTargetDensity(activity.getResources().getDisplayMetrics());
		view.setImageDrawable(drawable);
		// 5 px on each side takes 10 px from each 310 bound, leaving the 300x300 that the comment
		// below uses.
		view.setPadding(5, 5, 5, 5);

		view.measure(MeasureSpec.makeMeasureSpec(310, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(310, MeasureSpec.AT_MOST));

		// bounds 300x300 inside the padding: the 1:2 drawable scales by min(3, 1.5) to 150x300
		assertEquals(160, view.getMeasuredWidth());
		// 300 scaled drawable height plus 10 padding. The width 160 is likewise 150 plus 10.
		assertEquals(310, view.getMeasuredHeight());
	}

	@Test
	public void aReferenceViewThatNoAncestorHoldsLeavesTheSpecBounds() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.referenceView, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
		drawable.setTargetDensity(activity.getResources().getDisplayMetrics());
		view.setImageDrawable(drawable);
		// attached: the walk up from the view ends at the window's root, which is no View
		activity.setContentView(view);

		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));

		assertEquals(150, view.getMeasuredWidth());
		// The same as a view without referenceView or widthRatio under these specs, because there
		// is no padding here.
		assertEquals(300, view.getMeasuredHeight());
	}
}
