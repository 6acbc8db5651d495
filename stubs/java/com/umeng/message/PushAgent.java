/*
 * Stand-in for Umeng's push SDK (not served by any registry here; push services are not rebuilt):
 * the start-up call the screens make, doing nothing.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static final PushAgent INSTANCE = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return INSTANCE;
	}

	public void onAppStart() {
	}
}
