/*
 * Runs a drop-down font-size menu inside one host ViewGroup passed to init(), and keeps the chosen
 * size under the font_size key of the app preferences. init() stores the activity, the inflater
 * and the host in static fields, writes the normal size, picks the tablet or phone margin offset
 * and makes a tap on the host close the menu. showFontRight() inflates and positions the menu,
 * then initFontDialog() wires its three buttons. Each button stores its size, calls hideAll() and
 * reports the change to the caller's listener, while the static shown flag tracks whether the menu
 * is open.
 */
package ru.rensalor.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import ru.rensalor.ui.helper.CustomFontHelper;
import ru.pelnevia.magazine3.MyApplication;

/**
 * Утилитный класс для выпадающих меню
 */

public class Menu {
    public static final int LOGIN = 1;
    private static Activity activity;
    private static LayoutInflater inflater;
    private static ViewGroup layout;
    /**
     * Set by showFontRight() and cleared only by hideAll(); shown() reports it.
     */
    private static boolean shown = false;
    /**
     * Subtracted from both right margins in showFontRight(); it is 6 on tablets and 11 otherwise.
     */
    private static int margin_delta;

    public static void init(Activity activity, ViewGroup layout) {
        Menu.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Menu.layout = layout;

        // Every init() resets the stored font size to normal, so a choice made earlier does not
        // outlive the next init().
        SharedPreferences shared_settings = activity.getSharedPreferences(
                activity.getResources().getString(activity.getResources().getIdentifier("app_preferences", "string", activity.getPackageName())),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_settings.edit();
        editor.putInt("font_size", ActionBar.FONT_SIZE_NORMAL);
        editor.commit();


        margin_delta = MyApplication.isTablet() ? 6 : 11;
        // Taps that reach the host itself, outside the menu content, close the menu.
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Menu.hideAll();
            }
        });
    }

    public static boolean shown() {
        return shown;
    }

    public static void hideAll() {
        shown = false;
        // Window tokens are read while the children are still attached, which is why the keyboard
        // is hidden before removeAllViews(); a detached view no longer has a token.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (int i = 0, childCount = layout.getChildCount(); i < childCount; ++i) {
            View child = layout.getChildAt(i);
            imm.hideSoftInputFromWindow(child.getWindowToken(), 0);
        }
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /**
     * Makes the same write as init() and commits synchronously, so a later initFontDialog() finds
     * the normal size.
     */
    public static void resetFont() {
        SharedPreferences shared_settings = activity.getSharedPreferences(
                activity.getResources().getString(activity.getResources().getIdentifier("app_preferences", "string", activity.getPackageName())),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_settings.edit();
        editor.putInt("font_size", ActionBar.FONT_SIZE_NORMAL);
        editor.commit();
    }

    public static void showFontRight(int pointer_margin, int dialog_margin, ActionBar.EventListener listener) {
        shown = true;
        layout.removeAllViews();
        // The layout is resolved by name at run time; getIdentifier returns 0 when menu_font does
        // not exist, and then nothing is inflated or made visible.
        int resource_id = activity.getResources().getIdentifier("menu_font", "layout", activity.getPackageName());
        if (resource_id != 0) {
            // The casts need the first two children of the returned group to carry FrameLayout
            // params, or a ClassCastException is thrown. Both children are pinned to the right
            // edge, with the caller's margin minus margin_delta; on a phone, a pointer_margin of
            // 40 gives a rightMargin of 29.
            ViewGroup view = (ViewGroup) CustomFontHelper.inflate(inflater, resource_id, layout, true);
            ((FrameLayout.LayoutParams) view.getChildAt(0).getLayoutParams()).gravity = Gravity.RIGHT;
            ((ViewGroup.MarginLayoutParams) view.getChildAt(0).getLayoutParams()).rightMargin = pointer_margin - margin_delta;
            ((FrameLayout.LayoutParams) view.getChildAt(1).getLayoutParams()).gravity = Gravity.RIGHT;
            ((ViewGroup.MarginLayoutParams) view.getChildAt(1).getLayoutParams()).rightMargin = dialog_margin - margin_delta;
            initFontDialog(listener);
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the buttons up through the activity, so it only works after showFontRight has inflated
     * menu_font into the host. Each stored size selects its button; any other stored value
     * selects none.
     */
    protected static void initFontDialog(final ActionBar.EventListener listener) {
        final View small = activity.findViewById(activity.getResources().getIdentifier("font_button_small", "id", activity.getPackageName()));
        final View normal = activity.findViewById(activity.getResources().getIdentifier("font_button_norm", "id", activity.getPackageName()));
        final View big = activity.findViewById(activity.getResources().getIdentifier("font_button_big", "id", activity.getPackageName()));

        SharedPreferences shared_settings = activity.getSharedPreferences(
                activity.getResources().getString(activity.getResources().getIdentifier("app_preferences", "string", activity.getPackageName())),
                Context.MODE_PRIVATE);
        // Read once when the dialog opens, and every handler below passes it as the previous size;
        // with SMALL stored, a tap on big reports fontSizeChanged(SMALL, BIG).
        final int type = shared_settings.getInt("font_size", ActionBar.FONT_SIZE_NORMAL);
        if (type == ActionBar.FONT_SIZE_SMALL)
            small.setSelected(true);
        else if (type == ActionBar.FONT_SIZE_NORMAL)
            normal.setSelected(true);
        else if (type == ActionBar.FONT_SIZE_BIG)
            big.setSelected(true);
        // One editor is shared by all three handlers, and each commit() writes synchronously
        // before the menu closes.
        final SharedPreferences.Editor editor = shared_settings.edit();

        // Each handler stores its size, marks only its own button as selected, closes the menu and
        // then notifies the listener, so listener must not be null.
        small.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.putInt("font_size", ActionBar.FONT_SIZE_SMALL);
                editor.commit();
                small.setSelected(true);
                normal.setSelected(false);
                big.setSelected(false);
                Menu.hideAll();
                listener.fontSizeChanged(type, ActionBar.FONT_SIZE_SMALL);
            }
        });

        normal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.putInt("font_size", ActionBar.FONT_SIZE_NORMAL);
                editor.commit();
                small.setSelected(false);
                normal.setSelected(true);
                big.setSelected(false);
                Menu.hideAll();
                listener.fontSizeChanged(type, ActionBar.FONT_SIZE_NORMAL);
            }
        });

        big.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.putInt("font_size", ActionBar.FONT_SIZE_BIG);
                editor.commit();
                small.setSelected(false);
                normal.setSelected(false);
                big.setSelected(true);
                Menu.hideAll();
                listener.fontSizeChanged(type, ActionBar.FONT_SIZE_BIG);
            }
        });
    }

    /**
     * Builds the fixed greeting followed by a comma, a line break, and the stored first and middle
     * names joined by a space; missing names read as empty strings, so with neither stored the
     * result ends in a comma, a newline and a space.
     */
    private static String getUserHelloString() {
        String message = "Здравствуйте";
        SharedPreferences shared_settings = activity.getSharedPreferences(
                activity.getResources().getString(activity.getResources().getIdentifier("app_preferences", "string", activity.getPackageName())),
                Context.MODE_PRIVATE);
        message += ",\n" + shared_settings.getString("first_name", "") + " " + shared_settings.getString("middle_name", "");
        return message;
    }
}
