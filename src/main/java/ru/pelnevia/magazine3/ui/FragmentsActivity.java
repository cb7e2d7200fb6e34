/*
 * A single activity hosts three tabs: news, calendar and info. Each tab keeps its own stack of
 * fragments, and currentTabStack says which stack is active. The tab handlers choose the top of
 * the selected stack, or a new root fragment, and pass it to switchFragment. switchFragment hides
 * the visible fragment, shows or adds the next one, and pushes newly added fragments onto the
 * active stack. onBackPressed pops that stack or asks to exit. last_fragment always points at the
 * visible fragment, which receives font and calendar-menu events from the custom ActionBar, for
 * which this activity is the listener.
 */
package ru.pelnevia.magazine3.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.connection.ConnectionChangeReceiver;
import ru.rensalor.ui.fragment.Fragment;
import ru.rensalor.ui.helper.CustomFontHelper;
import ru.rensalor.ui.widget.ActionBar;
import ru.rensalor.ui.widget.AlertDialog;
import ru.rensalor.ui.widget.Menu;
import ru.rensalor.ui.widget.Notification;
import ru.rensalor.utils.Connection;
import ru.pelnevia.magazine3.MyApplication;
import ru.pelnevia.magazinecatalog.debug.H;
import ru.pelnevia.magazinecatalog.debug.Logger;
import ru.pelnevia.magazinecatalog.fragments.CalendarFragment;
import ru.pelnevia.magazinecatalog.fragments.InfoFragment;
import ru.pelnevia.magazinecatalog.fragments.NewsListFragment;
import ru.pelnevia.magazinecatalog.fragments.NewsSwipeFragment;
import ru.pelnevia.magazinecatalog.model.NewsItem;
import ru.pelnevia.magazinecatalog.utils.MobileJService;

/**
 * The activity class.
 */
public class FragmentsActivity
    extends FragmentActivity
    implements ActionBar.EventListener {
  

  private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  /**
   * True between onStart and onPause/onStop. downloadDemoAccess reads it through isRunning.
   */
  private boolean mRunning = false;
  
  /**
   * The bottom element is the tab's root fragment and the top element is the fragment that tab
   * shows. The other two stacks follow the same rule.
   */
  private Stack<Fragment> newsStack = new Stack<Fragment>();
  private final static String NEWS_STACK = "newsStack";
  
  private Stack<Fragment> calendarStack = new Stack<Fragment>();
  private final static String CALENDAR_STACK = "calendarStack";
  
  private Stack<Fragment> infoStack = new Stack<Fragment>();
  private final static String INFO_STACK = "infoStack";
  
  /**
   * Holds one of the three stack-key constants. onBackPressed compares it against literal strings
   * that must stay equal to those constants.
   */
  private String currentTabStack = NEWS_STACK;
  
  private ActionBar action_bar = null;
  private Fragment last_news_fragment  = null;
  /**
   * The fragment currently on screen. switchFragment hides it when the next fragment appears.
   */
  private Fragment last_fragment  = null;
  private NewsItem newsItem;
  private List<NewsItem> newsList;
  private int newsListPos;
  private View layout_bottom;
  private View pbAwaiting;
  private boolean imgOverlayShow = false;  

  /** {@inheritDoc} */
  @SuppressLint("NewApi")
@Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    CustomFontHelper.setChild(this, findViewById(getResources().getIdentifier("main_layout", "id", getPackageName())));
    
    
    MyApplication.setDisplay(getWindowManager().getDefaultDisplay());
    AlertDialog.init(this, (ViewGroup)findViewById(getResources().getIdentifier("dialogs", "id", getPackageName())));
    Notification.init(this, (ViewGroup)findViewById(R.id.notifications));
    Menu.init(this, (ViewGroup)findViewById(getResources().getIdentifier("menus", "id", getPackageName())));
    // isTablet always returns false, so the activity is always locked to portrait.
    if(!MyApplication.isTablet()){
     this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // On API 11 and later the platform action bar is hidden because the custom ActionBar widget is
    // used instead. Any failure here is ignored.
    try {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		getActionBar().hide();

        }

	} catch (Exception e) {
	}
    layout_bottom = findViewById(R.id.bottom);
    pbAwaiting = findViewById(R.id.progess);
    pbAwaiting.setVisibility(View.GONE);
    // Must run after the views are looked up. init creates the ActionBar, and startMain switches
    // fragments, which touches layout_bottom.
    init();
    GCMRegistrar.register(this, SENDER_ID);
  }

  @Override
  public void backPressed() {
    onBackPressed();
  }

	@Override
	public void onBackPressed() {
		// When a menu is open, back only closes the menus.
		if(Menu.shown()){
			Menu.hideAll();
		} else {
			// A calendar fragment in events mode just leaves events mode and consumes the press
			// without popping. Any other fragment has its action-bar controls reset first.
			if(last_fragment instanceof CalendarFragment){
				if (((CalendarFragment) last_fragment).isEventsMode()) {
					((CalendarFragment) last_fragment).setEventsMode(false);
				
					return;
				}
			} else {
				resetActionBar();
			}
			
			Stack<Fragment> tempFs = null;
			if (currentTabStack.equals("newsStack")) {
				tempFs = newsStack;
			} else if (currentTabStack.equals("calendarStack")) {
				tempFs = calendarStack;
			} else if (currentTabStack.equals("infoStack")) {
				tempFs = infoStack;
			}

			// With only the root left, or no stack matching the key, the user is asked whether to
			// exit. Example: a news stack of [list, swipe] has size 2, so swipe is popped and
			// removed, and list is shown and becomes last_fragment.
			if (tempFs==null || tempFs.size() == 1) {
				AlertDialog.show(AlertDialog.TYPE_OK_CANCEL_NEW,
						"Вы действительно хотите выйти?");
			} else {
				Fragment currFragment = null;
				try {
					// If pop throws, the last shown fragment is the one removed.
					currFragment = tempFs.pop();
				} catch (EmptyStackException ese) {
					currFragment = last_fragment;
				} catch (NullPointerException npe) {
					currFragment = last_fragment;
				}
				// The bottom bar is shown again because switchFragment hides it for
				// NewsSwipeFragment.
				layout_bottom.setVisibility(View.VISIBLE);
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.setCustomAnimations(R.anim.fade_in, R.anim.slide_out_right);
				ft.remove(currFragment);
				ft.show(tempFs.peek());
				last_fragment = tempFs.peek();
				ft.commit();
				// Runs the transaction right away, so the fragment state is current before the
				// next back press or tab switch.
				getSupportFragmentManager().executePendingTransactions();
			}	
		}
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStart runs after onCreate has built action_bar. The receiver gets it so connectivity
    // changes can be shown, and an offline start shows the notification straight away.
    ConnectionChangeReceiver.setActionBar(action_bar);
    if(!Connection.online(this)){
	 if(action_bar!=null){
    	action_bar.showConnectionNotification(false);
	 }
    }
    
    mRunning = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    mRunning = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    mRunning = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only fragments in the news stack are rebuilt after a configuration change, each by a
    // detach/attach pass.
    for(int i = 0; i < newsStack.size(); i++){
     restartFragment(newsStack.get(i));
    }
    if(!MyApplication.isTablet()) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }
  
  @Override
  public void fontSizeChanged(int type_from, int type_to) {
   if(last_fragment != null){
    last_fragment.setFontSize(type_from, type_to);
   }
  }
  
  
  
  @Override
  public boolean tabSelected(String id) {
    // The ActionBar reports tab ids "new", "calendar" and "info". Unknown ids change nothing but
    // still return true.
    if(id.equals("new")){
      switchTabToNews();
    } else if(id.equals("calendar")){
      switchTabToCalendar();
    } else if(id.equals("info")){
     switchTabToInfo();
    }
    return true;
  }

  public void showMagazine(View view) {
    // The view's tag must be an Integer, or the cast throws.
    showMagazine((Integer) view.getTag());
  }

  /**
   * Show the list fragment for the press item.
   *
   * @param id press item id.
   */
  public void showMagazine(Integer id) {
    showListFragment(id);
  }

  public void showSubscribeDialog(View mView) {
    Menu.hideAll();
  }
  /**
   * Fetches the recommendation page through MobileJService off the UI thread; without a page
   * (offline or a failed request) no mail is started. The response must contain "<body>", because
   * indexOf returns -1 otherwise and substring(-1) throws. The HTML from the body onward becomes
   * the mail text for an ACTION_SENDTO mailto intent.
   */
  public void sendRecommendMail(View v){
	  final String recUrl=getResources().getString(R.string.reccomend_url);
	  new AsyncTask<Void, Void, String>() {
	   @Override
	   protected String doInBackground(Void... params) {
	 return new MobileJService().readRawString(recUrl);
	   }

	   @Override
	   protected void onPostExecute(String response) {
	 if(response==null) return;
     Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"));
     
     String onlyBody=response.substring(response.indexOf("<body>"));
     emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Рекомендую "+getResources().getString(R.string.app_name_long));
     emailIntent.putExtra(Intent.EXTRA_TEXT , Html.fromHtml(onlyBody));
     startActivity(emailIntent);
	   }
	  }.execute();

     }
  
  public void showShareDialog(View v) {
	  
	  // The tag must be a list of exactly two strings, title then text. Any other shape returns
	  // without sharing. Example: ["Budget", url] gives the subject "<app_name_long>: Budget" and
	  // the body url.
	  @SuppressWarnings("unchecked")
		List<String> data = (List<String>) v.getTag();
	   if(data==null) return;
	   if(data.size()!=2) return;
	   
    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("text/plain");
    String title=getResources().getString(getResources().getIdentifier("app_name_long", "string", getPackageName()))+": "+data.get(0);
    share.putExtra(Intent.EXTRA_SUBJECT, title);
    share.putExtra(Intent.EXTRA_TEXT, data.get(1));
    startActivity(Intent.createChooser(share, getString(getResources().getIdentifier("caption_share", "string", getPackageName()))));
  }

  /**
   * Detaching and attaching rebuilds the fragment's view. restart is called only after
   * executePendingTransactions, so the new view already exists.
   */
  public void restartCurrentFragment(){
    if(last_fragment != null){
    	
     FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
     ft.detach(last_fragment);
     ft.attach(last_fragment);
     ft.commit();
     getSupportFragmentManager().executePendingTransactions();
     last_fragment.restart();
    }
  }
  
  public void restartFragment(Fragment currentFragment){
    if(currentFragment != null){
     FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
     ft.detach(currentFragment);
     ft.attach(currentFragment);
     ft.commit();
     getSupportFragmentManager().executePendingTransactions();
     currentFragment.restart();
    }
  }

  /**
   * Select the first tab and detach the current fragment.
   *
   * @param magazine_id the magazine id.
   */
  protected void showListFragment(Integer magazine_id) {
	// Selects the first tab, resets the menu font and detaches the visible fragment. last_fragment
	// still refers to it afterwards.
	if(action_bar!=null){
      action_bar.selectTab(0);
	}
    Menu.resetFont();
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.setCustomAnimations(getResources().getIdentifier("fade_in", "anim", this.getPackageName()), getResources().getIdentifier("fade_out", "anim", this.getPackageName()));
    if(last_fragment != null){
    	ft.detach(last_fragment);
    }
    ft.commit();
    getSupportFragmentManager().executePendingTransactions();
  }

  protected void showProgress(boolean flag) {
    pbAwaiting.setVisibility(flag ? View.VISIBLE : View.GONE);
  }

  protected void init() {
    // In debuggable builds, assembles a version label from versionName/versionCode and the
    // timestamp of classes.dex inside the APK. A failure of either lookup is ignored and leaves
    // the label as far as it got.
    if (H.debuggable()) {
      String build = "";
      try {
        PackageManager manager = getPackageManager();
        PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
        build = "v" + info.versionName + " (b" + info.versionCode + ")";
        
      } catch (PackageManager.NameNotFoundException e) {
      }
      try{
       ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), 0);
       ZipFile zf = new ZipFile(ai.sourceDir);
       ZipEntry ze = zf.getEntry("classes.dex");
       long time = ze.getTime();
       zf.close();
       build += " " + SimpleDateFormat.getInstance().format(new Date(time));
      } catch (Exception e){
       
      }
    }

    // Must exist before startMain, because switchFragment calls resetActionBar on it.
    action_bar = new ActionBar(this, this);

    startMain();
  }

  private void startMain() {
    switchTabToNews();
    action_bar.selectTab(0);
  }

  protected void downloadPermissions() {
    downloadDemoAccess();
  }

  /**
   * Selects the first tab only while the activity is between onStart and onPause/onStop.
   */
  private void downloadDemoAccess() {
    if(isRunning()) {
      action_bar.selectTab(0);
    }
  }

  /**
   * A fragment is pushed only when it is not yet added, so returning to a tab shows its existing
   * top without pushing it again. Example: the first calendar visit adds a new CalendarFragment
   * and pushes it. Going back to news shows the news top with no push.
   */
  public void switchFragment(Fragment nextFragment, Fragment currFragment) {
	  resetActionBar();
	  FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	  ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	  ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out);
	  // The swipe view hides the bottom tab area, and every other fragment shows it.
	  if(nextFragment instanceof NewsSwipeFragment){
		  layout_bottom.setVisibility(View.GONE);
	  } else {
	    layout_bottom.setVisibility(View.VISIBLE);
	  }
	  
	  if(currFragment!=null)ft.hide(currFragment);

	  last_fragment=nextFragment;
	  nextFragment.setActionBar(action_bar);
	  if (nextFragment.isAdded()) {
		  ft.show(nextFragment);
	  } else {
		  // Every fragment added here uses the same tag, so the tag does not single out one
		  // fragment.
		  ft.add(R.id.main, nextFragment, "archive_fragment");
		  // The news check is separate from the calendar/info chain. Because the key holds one
		  // value, only one stack receives the push.
		  if (currentTabStack.equals(NEWS_STACK))
			  newsStack.push(nextFragment);
		  if (currentTabStack.equals(CALENDAR_STACK))
			  calendarStack.push(nextFragment);
		  else if (currentTabStack.equals(INFO_STACK))
			  infoStack.push(nextFragment);
	  }
	
	  ft.commit();
	  getSupportFragmentManager().executePendingTransactions();
  
  }
  /**
   * Hides the custom, back and font-size controls and the calendar menu, then each fragment switch
   * or back press starts from that state.
   */
  private void resetActionBar() {
	  action_bar.showControl(ActionBar.CONTROL_CUSTOM, false);
	  action_bar.showControl(ActionBar.CONTROL_BACK, false);
	  action_bar.showControl(ActionBar.CONTROL_FONT_SIZE, false);
	  action_bar.showCalendarMenu(false);
  }

  /**
   * Reuses the top of the news stack, or creates the root NewsListFragment on the first visit. The
   * calendar and info switches follow the same rule.
   */
  public void switchTabToNews() {
	    currentTabStack = NEWS_STACK;
	    Fragment tempFr;
	    if (newsStack.isEmpty()) {
	      tempFr = new NewsListFragment();
	    } else {
	      tempFr = newsStack.peek();
	    }
	    switchFragment(tempFr,  last_fragment);
  }  
  
  public void switchTabToCalendar() {
	    currentTabStack = CALENDAR_STACK;
	    Fragment tempFr;
	    if (calendarStack.isEmpty() ) {
		     tempFr = new CalendarFragment();
		 } else {
		     tempFr = calendarStack.peek();
		 }
	    tempFr.setActionBar(action_bar);
	    switchFragment(tempFr,  last_fragment);
  }
  public void switchTabToInfo() {
	    currentTabStack = INFO_STACK;
	    Fragment tempFr = null;
	    if (infoStack.isEmpty()) {
		     tempFr = new InfoFragment();
		 } else {
		     tempFr = infoStack.peek();
		 }
	    switchFragment(tempFr,  last_fragment);
 }

/**
 * Multiplies by display density and rounds to the nearest whole pixel. Example: 11 at density 1.5
 * gives 16.5 + 0.5 = 17.0, so the result is 17.
 */
public int dpToPixels(int input) {
	final float scale = getResources().getDisplayMetrics().density;
	return (int) (input * scale + 0.5f);
}




  /**
   * Reuses last_news_fragment while it is still added. Otherwise it adds a new NewsListFragment
   * with its own tag and pushes it onto the news stack. last_fragment is left unchanged.
   */
  public void switchFragmentToNewsTablet() {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    ft.setCustomAnimations(getResources().getIdentifier("fade_in", "anim", this.getPackageName()), getResources().getIdentifier("fade_out", "anim", this.getPackageName()));
    if(last_news_fragment != null && last_news_fragment.isAdded()){
     ft.show(last_news_fragment);
    } else {
     Fragment newFragment = new NewsListFragment();   
     last_news_fragment = newFragment;
     ft.add(R.id.main, newFragment, "law_fragment");
     newsStack.push(newFragment);
    }
 
    ft.commit();
    getSupportFragmentManager().executePendingTransactions();
  }
  
  /**
   * Stores the list and position, which the swipe fragment reads back through getNewsList and
   * getNewsListPos. The news stack is forced active so the new fragment is pushed there. The
   * bitmap is set after switchFragment, so the fragment is already added.
   */
  public void switchFragmentToNewsItem(List<NewsItem> newsItems, int newsPos, Fragment nlFragment, Bitmap leftBitmap){
   newsList = newsItems;
   newsListPos = newsPos;
   currentTabStack = NEWS_STACK;
   Fragment tempFr = new NewsSwipeFragment();
   switchFragment(tempFr, nlFragment);
   if(leftBitmap!=null){
	  ((NewsSwipeFragment)tempFr).setLeftBitmap(leftBitmap); 
   }
  }
  
  /**
   * Divides by scaledDensity, so the result follows the user's font scale.
   */
  public static float pixelsToSp(Context context, float px) {
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return px/scaledDensity;
	}
  
  /**
   * Divides by densityDpi/160 and ignores font scale. Example: at 480 dpi the factor is 3, so
   * 90 px gives 30 dp.
   */
  public static float pixelsToDp(float px, Context context) {
	  return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
  
  public List<NewsItem> getNewsList() {
	return newsList;
  }

public void setNewsList(List<NewsItem> newsList) {
	this.newsList = newsList;
}



public int getNewsListPos() {
	return newsListPos;
}

public void setNewsListPos(int newsListPos) {
	this.newsListPos = newsListPos;
}

/**
 * Supplies empty zero-size views as tab content, so the tab host draws nothing of its own.
 */
class TabFactory implements TabHost.TabContentFactory
  {
    private final Context mContext;
    public TabFactory(Context context) {
    	mContext = context;
    }
    
    @Override
    public View createTabContent(String tag)
    {
        View v = new View(mContext);
        v.setMinimumWidth(0);
        v.setMinimumHeight(0);
        return v;
    }
  }

public boolean isRunning() {
	return mRunning;
}

public void setRunning(boolean mRunning) {
	this.mRunning = mRunning;
}

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Override
public ActionMode startActionMode(ActionMode.Callback callback) {
	   Logger.log("actionTEST");
	return super.startActionMode(callback);
}


@Override
public boolean onCreateOptionsMenu(android.view.Menu menu) {
	return super.onCreateOptionsMenu( menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	return super.onOptionsItemSelected(item);
}

public boolean isImgOverlayShow() {return imgOverlayShow;}
public void setImgOverlayShow(boolean imgOverlayShow) {this.imgOverlayShow = imgOverlayShow;}

@Override
public void calendarMenuSelected(String tag) {
	if(last_fragment instanceof CalendarFragment){
		((CalendarFragment)last_fragment).calendarMenuSelected(tag);
	}
	
}


public void showInstallCalendarToast(){
	Toast.makeText(this, "Пожалуйста, установите Каледнарь Google для использования данной функции", Toast.LENGTH_LONG).show();
	}
public void showMarketNotInstalled(){
	Toast.makeText(this, "Пожалуйста, установите приложение Google Play Store для использования данной функции", Toast.LENGTH_LONG).show();
}



}
