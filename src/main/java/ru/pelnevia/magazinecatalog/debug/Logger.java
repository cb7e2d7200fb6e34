/*
 * Static logging helpers: messages go to the verbose log, tagged with the package name and a fixed
 * prefix, only when H.debuggable() returns true, so init should run first or the tag stays empty.
 */
package ru.pelnevia.magazinecatalog.debug;

import android.content.Context;
import android.util.Log;

public class Logger {
	private static String prefix = "---> ";
	private static String package_name = "";
	public static void init(Context context){
		package_name = context.getPackageName();
	}
	
	public static void log(String message) {
		if (H.debuggable())
			Log.v(package_name, prefix + message);
	}
	
	public static void error(String message){
		if (H.debuggable()){
			Log.v(package_name, prefix + " --ERROR-- " + message);
			new Exception().printStackTrace(System.out);
		}
	}
	
	public static void logBigMsg(String msg) {
		int maxLogSize = 1000;
		// Splits the text into 1000-character chunks, so 2500 characters log as 0-1000, 1000-2000
		// and 2000-2500.
		for(int i = 0; i <= msg.length() / maxLogSize; i++) {
		    int start = i * maxLogSize;
		    int end = (i+1) * maxLogSize;
		    end = end > msg.length() ? msg.length() : end;
		    Logger.log(msg.substring(start, end));
		}
	}
}
