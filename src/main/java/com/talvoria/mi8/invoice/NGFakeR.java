/*
 * Looks up resource ids by type and name in the app's own package at run time, rather than through
 * generated constants.
 */
package com.talvoria.mi8.invoice;

import android.app.Activity;
import android.content.Context;

public class NGFakeR {
	private String packageName;
	private Context context;

	public NGFakeR(Activity activity) {
		this.context = activity.getApplicationContext();
		packageName = context.getPackageName();
	}

	public NGFakeR(Context context) {
		this.context = context;
		packageName = context.getPackageName();
	}

	/**
	 * Returns 0 when no resource of that type and name exists.
	 */
	public int getId(String defType, String id) {
		return context.getResources().getIdentifier(id, defType, packageName);
	}

	public static int getId(Context context, String defType, String id) {
		return context.getResources().getIdentifier(id, defType, context.getPackageName());
	}
}
