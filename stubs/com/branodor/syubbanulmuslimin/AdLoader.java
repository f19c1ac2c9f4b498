package com.branodor.syubbanulmuslimin;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader. The original loads banner ads from an ad network that is not part of
 * this project, so this version loads nothing: the ad container is left empty.
 */
public final class AdLoader {

	private AdLoader() {
	}

	/** Would load a banner into container; the container stays empty. */
	public static void loadAd(Activity activity, LinearLayout container) {
	}

	/** Would refresh the loaded ads; there are none. */
	public static void refresh() {
	}
}
