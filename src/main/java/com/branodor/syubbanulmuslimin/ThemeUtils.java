/*
 * Each helper reads a single theme attribute through obtainStyledAttributes on the given context,
 * so the value comes from whatever theme that context carries, including one laid over it by
 * createThemedContext. Colour lookups share getColor, which takes the value to return when the
 * theme leaves the attribute unset. Every TypedArray is recycled before the value is returned, so
 * no caller owns one.
 */
package com.branodor.syubbanulmuslimin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour the theme attribute gives, or 0 when the theme does not set it. */
	public static int resolveColor(Context context, @AttrRes int attr) {
		return getColor(context, attr, 0);
	}

	/** The resource id the theme attribute gives, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context context, @AttrRes int attr) {
		// A one-element attribute array makes index 0 of the TypedArray the requested attribute.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int resId = values.getResourceId(0, 0);
		// The TypedArray must not be read after recycle, so its value is copied into resId first.
		values.recycle();
		return resId;
	}

	/** The context with the style laid over its theme. */
	public static Context createThemedContext(Context context, @StyleRes int style) {
		return new ContextThemeWrapper(context, style);
	}

	public static int getPrimaryTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or fallback when the theme does not set one. */
	public static int getSecondaryTextColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * Holds both colour lookups: resolveColor passes 0 as the fallback, and getSecondaryTextColor
	 * passes the caller's value.
	 */
	private static int getColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
