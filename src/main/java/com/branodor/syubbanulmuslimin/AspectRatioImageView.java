package com.branodor.syubbanulmuslimin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, within the measure spec and
 * optionally within a scaled ancestor view.
 */
public class AspectRatioImageView
	extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Get attributes from XML
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: bit value 1 adjusts width, 2 adjusts height, and 3 adjusts
		// both.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// NO_ID means no reference view. Ratios default to 1, and 1:1 also skips the ancestor lookup
		// below.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int origWidthMeasureSpec, int origHeightMeasureSpec) {
		// Calculate padding
		int pl = this.getPaddingLeft();
		int pr = this.getPaddingRight();
		int pt = this.getPaddingTop();
		int pb = this.getPaddingBottom();
		int horizontalPadding = (pl + pr);
		int verticalPadding = (pt + pb);

		// Use parent width and height as first guesses for the maximum bounds that the imageview may
		// occupy (subtracting padding)
		double maxImageViewWidth = MeasureSpec.getSize(origWidthMeasureSpec) - horizontalPadding;
		double maxImageViewHeight = MeasureSpec.getSize(origHeightMeasureSpec) - verticalPadding;

		// If the user has set a view to use as a reference to determine the maximum bounds that the
		// imageview may occupy
		if ((referenceViewId != View.NO_ID) && !((widthRatio == 1) && (heightRatio == 1)))
		{
			// (It may be one of the ancestors, so keep traversing upward in the heirarchy until found)
			ViewParent parent = this.getParent();
			// Stops at the first ancestor with the matching id. If none matches, the bounds stay
			// at the spec sizes.
			while (parent instanceof View) {
				View view = (View)parent;
				if (view.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A positive layout size wins over the measured size. For example,
						// lp.width 400, widthRatio 0.5 and padding 20 give 180.
						double newMaxWidth = (((lp.width > 0)? lp.width: view.getMeasuredWidth()) * widthRatio) - horizontalPadding;
						double newMaxHeight = (((lp.height > 0)? lp.height: view.getMeasuredHeight()) * heightRatio) - verticalPadding;
						// Bounds only shrink, and only to positive values.
						if ((newMaxWidth > 0) && (maxImageViewWidth > newMaxWidth))
							maxImageViewWidth = newMaxWidth;
						if ((newMaxHeight > 0) && (maxImageViewHeight > newMaxHeight))
							maxImageViewHeight = newMaxHeight;
					}
					break;
				}
				else {
					parent = view.getParent();
				}
			}
		}

		// Manage the imageview
		Drawable drawable = this.getDrawable();
		// Without a drawable there is no ratio to keep.
		if (drawable == null) {
			super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
		}
		else if (adjustWidth && adjustHeight) {
			// Adjust both dimensions
			double drawableWidth = drawable.getIntrinsicWidth();
			double drawableHeight = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1. Those fall back to ImageView's own
			// measuring.
			if ((drawableWidth > 0) && (drawableHeight > 0)) {
				// Calculate how much we need to scale up/down the image so that it occupies the maximum
				// possible size without overflowing
				double widthScale = maxImageViewWidth / drawableWidth;
				double heightScale = maxImageViewHeight / drawableHeight;
				// The smaller scale keeps both sides inside the bounds. Bounds 300x300 and a
				// 100x200 drawable give min(3, 1.5) = 1.5, so 150x300 plus padding.
				double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));

				// Convert to an integral number of pixels
				int w = ((int)((scale * drawableWidth) + 0.5) + horizontalPadding);
				int h = ((int)((scale * drawableHeight) + 0.5) + verticalPadding);

				// Commit results
				super.onMeasure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
			else {
				super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
			}
		}
		else if (adjustWidth) {
			double drawableWidth = drawable.getIntrinsicWidth();
			if (drawableWidth > 0) {
				// Height per unit of width. A 200x100 drawable with a 300px width bound gives a
				// height of 150 plus vertical padding. The width keeps its original spec.
				double ratio = drawable.getIntrinsicHeight() / drawableWidth;

				// Calculate how much we need to scale up/down the image so that it occupies the maximum
				// possible width without overflowing
				int height = (int)(0.5 + (maxImageViewWidth * ratio));
				super.onMeasure(
					origWidthMeasureSpec,
					MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY));
			}
			else {
				super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
			}
		}
		else if (adjustHeight) {
			double drawableHeight = drawable.getIntrinsicHeight();
			if (drawableHeight > 0) {
				// Width per unit of height. The height keeps its original spec.
				double ratio = drawable.getIntrinsicWidth() / drawableHeight;

				// Calculate how much we need to scale up/down the image so that it occupies the maximum
				// possible height without overflowing
				int w = (int)(0.5 + (maxImageViewHeight * ratio));
				super.onMeasure(
					MeasureSpec.makeMeasureSpec(w + horizontalPadding, MeasureSpec.EXACTLY),
					origHeightMeasureSpec);
			}
			else {
				super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
			}
		}
		else {
			super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
		}
	}
}
