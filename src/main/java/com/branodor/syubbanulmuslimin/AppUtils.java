/*
 * Finds the application's label resource and turns a string resource into its text for the current
 * locale.
 */
package com.branodor.syubbanulmuslimin;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppUtils {

	private AppUtils() {
	}

	/** The string resource id of the application label. */
	public static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameRes) {
		return context.getString(appNameRes);
	}
}
