/*
 * Debug switch: init reads whether the installed package is debuggable, and debuggable answers
 * that for Logger and the push registration.
 */
package ru.pelnevia.magazinecatalog.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class H {
	private static boolean debuggable = false;

	public static void init(Context context) {
		debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean debuggable() {
		return debuggable;
	}
}
