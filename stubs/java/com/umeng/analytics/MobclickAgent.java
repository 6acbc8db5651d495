/*
 * Stand-in for Umeng's analytics SDK (not served by any registry here; analytics services are not
 * rebuilt): the page-visit calls the screens make, doing nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
