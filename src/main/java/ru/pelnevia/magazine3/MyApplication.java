/*
 * Process-wide holder that runs before any activity. onCreate sets up the debug helpers, opens the
 * database adapters, reads the press id and device id and works out a tablet flag, all into static
 * fields that other classes read through static getters. Those getters return null until onCreate
 * has run. authorized reads the login session from shared preferences through the application
 * instance stored there.
 */
package ru.pelnevia.magazine3;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import ru.telrador.calendar.uvtd.R;
import ru.pelnevia.magazinecatalog.db.CalendarEventDBAdapter;
import ru.pelnevia.magazinecatalog.db.CalendarRubricDBAdapter;
import ru.pelnevia.magazinecatalog.db.DBAdapter;
import ru.pelnevia.magazinecatalog.db.NewsDBAdapter;
import ru.pelnevia.magazinecatalog.debug.H;
import ru.pelnevia.magazinecatalog.debug.Logger;

public class MyApplication extends Application {
 
 /**
  * The three adapters are opened once in onCreate and shared by every caller of the static
  * getters.
  */
 private static NewsDBAdapter ndb;
 private static CalendarRubricDBAdapter crdb;
 private static CalendarEventDBAdapter cedb;

 /**
  * Set in the constructor, so getContext works even before onCreate has run.
  */
 private static MyApplication instance;

 /**
  * Set only in onCreate, so authorized throws a NullPointerException if it is called before that.
  */
 private static MyApplication application;
 private static String pressId;
 private static Display display;
 private static boolean tablet = true;
 private static String udid;

 public MyApplication(){
  instance = this;
 }
 
 public static Context getContext(){
  return instance;
 }

 public static String getPressId() {
  return pressId;
 }

 public void setPressId(String pressId) {
  this.pressId = pressId;
 }

 @SuppressLint("NewApi")
 public void onCreate(){
  super.onCreate();

  application = this;
  
  H.init(this);
  Logger.init(this);

  // Opens and closes a DBAdapter once before the three table adapters below are opened and kept
  // open.
  DBAdapter dba = new DBAdapter(this);
  dba.open().close();

  ndb = new NewsDBAdapter(this).open();
  crdb = new CalendarRubricDBAdapter(this).open();
  cedb = new CalendarEventDBAdapter(this).open();
  // The press id comes from a string resource at startup; setPressId can overwrite it later.
  pressId = getResources().getString(R.string.magazine_id);

  // Masking screenLayout leaves only the size class. The switch clears the flag for small, normal
  // and large screens, and other size classes keep the default true.
  int screenSize = getResources().getConfiguration().screenLayout &
         Configuration.SCREENLAYOUT_SIZE_MASK;

 switch(screenSize) {
     case Configuration.SCREENLAYOUT_SIZE_LARGE:

          tablet=false;
          break;
     case Configuration.SCREENLAYOUT_SIZE_NORMAL:
          tablet=false;
          break;
     case Configuration.SCREENLAYOUT_SIZE_SMALL:
          tablet=false;
          break;
 }
 


  if(getResources().getIdentifier("tablet_stub", "layout", getPackageName()) == 0){
   tablet = false;
  }
  // This block reassigns tablet unconditionally, so the final value depends only on the physical
  // diagonal. Example: 1080x1920 px at 480 dpi gives 2.25 x 4 inches, a diagonal of about 4.59, so
  // the flag is false.
  try { 

        // Compute screen size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float screenWidth  = dm.widthPixels / dm.xdpi;
        float screenHeight = dm.heightPixels / dm.ydpi;
        double size = Math.sqrt(Math.pow(screenWidth, 2) +
                                Math.pow(screenHeight, 2));

        // Tablet devices should have a screen size of at least 6 inches
        tablet = size >= 6;
       } catch(Throwable t) {
        Logger.error("Failed to compute screen size"+t);
        tablet = false;
       }
  // Caches the ANDROID_ID secure setting for getUDID.
  udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
 }
 
 public void onTerminate(){
	  super.onTerminate();
	  ndb.close();
	 }
 
 /**
  * Always returns false, whatever the tablet flag holds, so FragmentsActivity always locks
  * portrait orientation.
  */
 public static boolean isTablet(){
  return false;
 }
 
 public static String getUDID(){
  return udid;
 }
 
 public static void setDisplay(Display d){
  display = d;
 }
 public static Display getDefaultDisplay(){
  return display;
 }
 public static float getDpWidth() {
  return 4000.0f;
 }
 /**
  * The preferences file name is itself looked up as the app_preferences string resource. The user
  * counts as authorized only when a non-empty user_session value is stored, so a missing key means
  * not authorized.
  */
 public static boolean authorized(){
  String pref = application.getResources().getString(application.getResources().getIdentifier("app_preferences", "string", application.getPackageName()));
  
  SharedPreferences settings = application.getSharedPreferences(pref, 0);
  
  return !settings.getString("user_session", "").equals(""); 
 }

 public static NewsDBAdapter getNdb() {
  return ndb;
 }

 public static CalendarRubricDBAdapter getCrdb() {
	  return crdb;
	 }

	public static CalendarEventDBAdapter getCedb() {
		return cedb;
	}

	public static void setCedb(CalendarEventDBAdapter cedb) {
		MyApplication.cedb = cedb;
	}


}
