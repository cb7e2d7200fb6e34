/*
 * Connects the activity's top bar and tab strip to an EventListener. The back button, font-size
 * button, calendar sub-menu and tabs report clicks through it, and the answer from tabSelected
 * decides whether a tab is highlighted. The constructor looks up the views once, mostly by
 * resource name. The search bar, size button, separators and custom controls are null-checked, but
 * the back button, calendar menu views, tab strip, tab labels and connection strip are used
 * directly, so the layout must contain them. The class also slides a search bar, toggles control
 * visibility, inflates custom controls into one container and shows a coloured connection strip
 * that changes after three seconds. It creates a Handler and touches views, so it belongs on the
 * UI thread.
 */
package ru.rensalor.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.ui.helper.Animator;
import ru.rensalor.ui.helper.CustomFontHelper;

public class ActionBar
{
    /**
     * The first three methods are plain notifications. tabSelected instead returns whether the
     * clicked tab should become highlighted.
     */
    public interface EventListener
    {
        public void backPressed();
        public void fontSizeChanged( int type_from, int type_to );
        public void calendarMenuSelected( String type );

        public boolean tabSelected( String tag );
    }

    private EventListener listener = null;

    // Duration of the search bar show/hide animation
    private static final int SEARCH_BAR_ANIMATION_DURATION = 500;

    /**
     * These type codes are read by showControl and controlAvailable. Any other value is ignored by
     * showControl and gives false from controlAvailable.
     */
    public static final int CONTROL_BACK = 0;
    public static final int CONTROL_FONT_SIZE = 1;

    public static final int CONTROL_CUSTOM = 32;
    public static final int FONT_SIZE_SMALL = 1;
    public static final int FONT_SIZE_NORMAL = 2;
    public static final int FONT_SIZE_BIG = 3;
    public static final int SEARCH_ARTICLE = 0;
    public static final int SEARCH_ARCHIVE = 1;
    public static final int SEARCH_NPD = 2;


    // views
    private Activity activity;
    private ViewGroup connection_notification = null;
    private ViewGroup search_bar = null;
    private ViewGroup custom_controls = null;
    private EditText search_box = null;
    private View back_button = null;
    private View back_button_separator = null;
    private View size_show = null;
    private View size_show_separator = null;
    private RadioGroup search_group = null;
    private View search_icon = null;
    private ViewGroup layoutCalendarSelection;
    private TextView tvAll;
    private TextView tvPopular;
    private TextView tvMy;

    private View trPopular;
    private View trAll;
    private View trMy;

    /**
     * Runs the delayed second step of the connection strip. Each new notification clears its
     * pending steps.
     */
    private Handler handler = new Handler();

    // custom font
    private Typeface fontRegular;
    private Typeface fontBold;


    public ActionBar( Activity _activity, EventListener _listener )
    {
        activity = _activity;
        listener = _listener;

        connection_notification = (ViewGroup)activity.findViewById(activity.getResources().getIdentifier("connection_notification", "id", activity.getPackageName()));

        // createFromAsset is not guarded here, so a missing font asset makes the constructor fail.
        String strFont = _activity.getResources().getString(R.string.font_roman);
        fontRegular = Typeface.createFromAsset(_activity.getAssets(), strFont );

        String strFontBold = _activity.getResources().getString(R.string.font_bold);
        fontBold = Typeface.createFromAsset(_activity.getAssets(), strFontBold );

        // The fonts are loaded first because initMenuBar and initTabsButtons apply fontRegular to
        // their labels.
        initMenuBar();
        initCustomControls();
        initTabsButtons();
    }


    public void deselectAllTabs()
    {
        ViewGroup tabs_buttons = (ViewGroup)activity.findViewById(activity.getResources().getIdentifier("tabs_buttons", "id", activity.getPackageName()));
        int count = tabs_buttons.getChildCount();
        for(int i = 0; i < count; i ++)
        {
            tabs_buttons.getChildAt(i).setSelected(false);
        }
    }


    /**
     * An out-of-range pos leaves every tab deselected. For example, with 3 tab buttons, pos 5
     * highlights none.
     */
    public void selectTab( int pos )
    {
        Menu.hideAll();

        deselectAllTabs();

        ViewGroup tabs_buttons = (ViewGroup)activity.findViewById(activity.getResources().getIdentifier("tabs_buttons", "id", activity.getPackageName()));
        if(pos < tabs_buttons.getChildCount())
        {
            tabs_buttons.getChildAt(pos).setSelected(true);
        }
    }


    /**
     * Slides the search bar down from one own height above on show. On hide, it slides up and is
     * set GONE only when the animation ends. A layout without a search bar has nothing to slide.
     */
    public void showSearchBar( boolean show )
    {
        Menu.hideAll();

        // Slides down from one full bar height above its place (−1 of its own height) to its
        // laid-out position.
        if(search_bar != null && show)
        {
            search_bar.setVisibility(View.VISIBLE);

            // Animation
            Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0
            );

            animation.setDuration(SEARCH_BAR_ANIMATION_DURATION);
            search_bar.startAnimation( animation );
        }
        else if(search_bar != null)
        {
            // Animation
            Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1
            );

            animation.setDuration(SEARCH_BAR_ANIMATION_DURATION);
            animation.setAnimationListener(
                new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // The bar is hidden only when the slide ends, so it stays visible while it
                        // moves up. Clearing the animation drops the leftover transform.
                        search_bar.setVisibility(View.GONE);
                        search_bar.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                }
            );

            search_bar.startAnimation( animation );
        }

        if(search_icon != null)
        {
            // The search icon's selected state follows the show flag even when there is no search
            // bar.
            search_icon.setSelected( show );
        }
    }


    public void hideKeyboard()
    {
        // Hide the keyboard
        if(search_box != null)
        {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService( Activity.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( search_box.getWindowToken(), 0 );
        }
    }


    public void showControl( int type, boolean show )
    {
        switch( type )
        {
            case CONTROL_BACK:
                if(back_button != null)
                {
                    // INVISIBLE rather than GONE keeps the control's space, so the other bar items
                    // do not shift when it toggles. The separator is toggled only when its button
                    // exists.
                    back_button.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                    if(back_button_separator != null) back_button_separator.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
                break;

            case CONTROL_FONT_SIZE:
                if(size_show != null)
                {
                    size_show.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                    if(size_show_separator != null) size_show_separator.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
                break;

            case CONTROL_CUSTOM:
                if(custom_controls != null)
                {
                    custom_controls.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
                break;
        }
    }


    /**
     * A control counts as available only while it is VISIBLE. INVISIBLE, GONE, a missing view or
     * an unknown type all give false.
     */
    public boolean controlAvailable( int type )
    {
        boolean available = false;

        switch( type )
        {
            case CONTROL_BACK:
                if(back_button != null)
                {
                    available = back_button.getVisibility() == View.VISIBLE;
                }
                break;

            case CONTROL_FONT_SIZE:
                if(size_show != null)
                {
                    available = size_show.getVisibility() == View.VISIBLE;
                }
                break;

            case CONTROL_CUSTOM:
                if(custom_controls != null)
                {
                    available = custom_controls.getVisibility() == View.VISIBLE;
                }
                break;
        }

        return( available );
    }


    public void showConnectionNotification( final boolean connected )
    {
        // getDimension already returns pixels, scaled for density.
        float action_bar_height = activity.getResources().getDimension(activity.getResources().getIdentifier("action_bar_height", "dimen", activity.getPackageName()));

        float height;
        String color;

        if(connected)
        {
            // The connected strip is 1 dp tall. On a density-2 screen that is 2 px, against the
            // full bar height used when disconnected. Both colours are about 59% opaque.
            height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            color = "#9600FF00";
        }
        else
        {
            // action_bar_height is already in pixels from getDimension.
            height = action_bar_height;
            color = "#96FF0000";
        }

        // The strip is made visible before the fade-in, or the alpha animation would not show.
        connection_notification.setVisibility(View.VISIBLE);

        connection_notification.setBackgroundColor( Color.parseColor(color) );
        // This changes the existing layout params in place, so requestLayout is needed for the new
        // height to take effect.
        connection_notification.getLayoutParams().height = (int)height;
        connection_notification.requestLayout();
        connection_notification.invalidate();

        Animator.animateAlpha(connection_notification, 500, 0, 0, 1);

        // A newer state drops the delayed step of the older one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                // When disconnected, after 3 s the full-height red strip shrinks to a 1 dp red
                // line that stays. When connected, the green line is hidden instead.
                if(!connected)
                {
                    float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
                    connection_notification.getLayoutParams().height = (int)height;
                    connection_notification.requestLayout();
                    connection_notification.invalidate();

                    Animator.animateAlpha(connection_notification, 200, 0, 0, 1);
                }
                else
                {
                    connection_notification.setVisibility(View.GONE);
                    Animator.animateAlpha(connection_notification, 200, 0, 1, 0);
                }
            }
        }, 3000 );
    }


    public View addCustomControl( int resource )
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Earlier contents are removed first, so the container holds one set of controls at a
        // time.
        custom_controls.removeAllViews();
        // With attachToRoot true, inflate returns the container itself rather than the new
        // layout's top view. The container's visibility is unchanged, so callers show it with
        // showControl(CONTROL_CUSTOM).
        View controls = inflater.inflate( resource, custom_controls, true );
        // Applies the named font only to the container's direct TextView children.
        CustomFontHelper.set( activity, custom_controls, "font_custom_action_bar_controls" );

        return( controls );
    }


    protected void initMenuBar()
    {
        // back button
        back_button = activity.findViewById(activity.getResources().getIdentifier("back_button", "id", activity.getPackageName()));
        back_button_separator = activity.findViewById(activity.getResources().getIdentifier("back_button_separator", "id", activity.getPackageName()));
        back_button.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(listener != null) listener.backPressed();
            }
        } );

        search_bar = (ViewGroup)activity.findViewById(activity.getResources().getIdentifier("search_bar", "id", activity.getPackageName()));

        // font size menu
        size_show = activity.findViewById(activity.getResources().getIdentifier("size_show", "id", activity.getPackageName()));
        size_show_separator = activity.findViewById(activity.getResources().getIdentifier("size_show_separator", "id", activity.getPackageName()));
        if(size_show != null)
        {
            size_show.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The menu is sized from the action bar height, 2.5 and 2 times it. For
                    // example, 48 px gives 120 and 96.
                    float page_width = activity.getResources().getDimension(activity.getResources().getIdentifier("action_bar_height", "dimen", activity.getPackageName()));
                    Menu.showFontRight( (int)(page_width * 2.5), (int)(page_width * 2), listener );
                }
            } );
        }

        layoutCalendarSelection = (ViewGroup)activity.findViewById(R.id.layout_calendar_selection);
        tvPopular = (TextView)activity.findViewById(R.id.tvPopular);
        tvAll = (TextView)activity.findViewById(R.id.tvAll);
        tvMy = (TextView)activity.findViewById(R.id.tvMy);

        trPopular = activity.findViewById(R.id.tr_popular);
        trAll = activity.findViewById(R.id.tr_all);
        trMy = activity.findViewById(R.id.tr_my);

        tvPopular.setTypeface(fontRegular);
        tvAll.setTypeface(fontRegular);
        tvMy.setTypeface(fontRegular);

        // add under lines to calendar menu buttons
        tvPopular.setPaintFlags(tvPopular.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvAll.setPaintFlags(tvAll.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvMy.setPaintFlags(tvMy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Each label gets its own listener instance; the listener uses the clicked view and its
        // tag, so one class serves all three.
        tvPopular.setOnClickListener(new CalendarMenuSelectedListener());
        tvAll.setOnClickListener(new CalendarMenuSelectedListener());
        tvMy.setOnClickListener(new CalendarMenuSelectedListener());
    }


    protected void initCustomControls()
    {
        custom_controls = (ViewGroup)activity.findViewById(activity.getResources().getIdentifier("custom_controls", "id", activity.getPackageName()));
        // Custom controls start GONE. showControl later switches them between VISIBLE and
        // INVISIBLE only.
        if(custom_controls != null) custom_controls.setVisibility(View.GONE);
    }


    protected void initTabsButtons()
    {
        ViewGroup tabs_buttons = (ViewGroup)activity.findViewById(activity.getResources().getIdentifier("tabs_buttons", "id", activity.getPackageName()));
        int count = tabs_buttons.getChildCount();
        for(int i = 0; i < count; i ++)
        {
            // A final copy of i so each click handler keeps its own tab index.
            final int pos = i;

            View tabBtn = tabs_buttons.getChildAt(i);
            tabBtn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each tab button must carry a tag. Without a listener, or when it returns
                        // false, the highlight stays as it was.
                        if(listener != null && listener.tabSelected(v.getTag().toString()))
                        {
                            selectTab(pos);
                        }
                    }
                }
            );
        }

        // add under lines to tabs buttons
        TextView tvNews = (TextView)activity.findViewById(R.id.tvNews);
        TextView tvCalendar = (TextView)activity.findViewById(R.id.tvCalendar);
        TextView tvInfo = (TextView)activity.findViewById(R.id.tvInfo);

        tvNews.setTypeface(fontRegular);
        tvCalendar.setTypeface(fontRegular);
        tvInfo.setTypeface(fontRegular);

        // OR-ing the flag adds the underline and keeps the existing paint flags.
        tvNews.setPaintFlags(tvNews.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvCalendar.setPaintFlags(tvCalendar.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvInfo.setPaintFlags(tvInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Expects each calendar label to sit in a parent whose child at index 1 is its arrow, for
     * example a row holding the text and then the arrow. The label's tag string is what the
     * listener receives.
     */
    class CalendarMenuSelectedListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            deselectAllMenuButtons();
            selectTab( (TextView)v, ((ViewGroup)v.getParent()).getChildAt(1) );

            if(listener != null)
            {
                listener.calendarMenuSelected( v.getTag().toString() );
            }
        }
    }

    /**
     * Resets all three calendar items to grey, regular, still-underlined text, and hides their
     * arrows, so exactly one can be highlighted afterwards.
     */
    private void deselectAllMenuButtons()
    {
        tvPopular.setTextColor(Color.parseColor("#AAAAAA"));
        tvAll.setTextColor(Color.parseColor("#AAAAAA"));
        tvMy.setTextColor(Color.parseColor("#AAAAAA"));

        tvPopular.setTypeface(fontRegular);
        tvAll.setTypeface(fontRegular);
        tvMy.setTypeface(fontRegular);

        tvPopular.setPaintFlags(tvPopular.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvAll.setPaintFlags(tvAll.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvMy.setPaintFlags(tvMy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        trPopular.setVisibility(View.GONE);
        trAll.setVisibility(View.GONE);
        trMy.setVisibility(View.GONE);
    }

    /**
     * Unlike selectTab(int), which marks a tab button selected, this overload styles one calendar
     * item as white bold text and shows its arrow.
     */
    private void selectTab(TextView menuText, View arrowDown)
    {
        menuText.setTextColor(Color.WHITE);
        menuText.setTypeface(fontBold);
        menuText.setPaintFlags(menuText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        arrowDown.setVisibility(View.VISIBLE);
    }

    public void showCalendarMenu(boolean show)
    {
        // GONE rather than INVISIBLE, so the hidden menu takes no space in the bar.
        layoutCalendarSelection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void selectCalendarTab(int position)
    {
        deselectAllMenuButtons();

        // 0 is popular, 1 is all and 2 is my. Any other position leaves every item deselected.
        switch(position)
        {
            case 0:
                selectTab(tvPopular, trPopular);
                break;

            case 1:
                selectTab(tvAll, trAll);
                break;

            case 2:
                selectTab(tvMy, trMy);
                break;

            default:
                //no such tab
                break;
        }
    }
}
