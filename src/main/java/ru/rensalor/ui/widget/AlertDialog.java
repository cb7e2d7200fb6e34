/*
 * Shows messages inside one host ViewGroup passed to init(), rather than in a separate dialog
 * window. init() stores the activity, an inflater and the host in static fields that every show()
 * variant reads, so init() must run first. Each show empties the host, inflates a layout looked up
 * by name, wires the buttons and makes the host visible; the button handlers hide and empty it
 * again. The int type is a bit mask that picks the caption, the button labels and the OK
 * behaviour.
 */
package ru.rensalor.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.ui.helper.CustomFontHelper;

public class AlertDialog {
    /**
     * Each flag is a distinct power of two, so callers combine them with |; for example TYPE_ERROR
     * | TYPE_ERROR_CLOSE | TYPE_OK_CANCEL is 2 + 4 + 16 = 22, and initDialog tests each bit with
     * &.
     */
    public static final int TYPE_WARNING = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_ERROR_CLOSE = 4;
    public static final int TYPE_MESSAGE = 8;
    public static final int TYPE_OK_CANCEL = 16;
    public static final int TYPE_IMAGE = 32;
    public static final int TYPE_OK_CANCEL_NEW = 64;
    public static final int TYPE_EXTRA_DOC_ACTION = 128;
    /**
     * These are shared by both show paths and the button handlers; a second init() sends every
     * later dialog to the new activity and host.
     */
    private static Activity activity;
    private static LayoutInflater inflater;
    private static ViewGroup layout;

    public static void init(Activity activity, ViewGroup layout) {
        AlertDialog.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.layout = layout;
    }

    /**
     * Uses the dialog_image layout, which has no buttons, so a tap on the image itself is the only
     * dismissal wired here.
     */
    public static void show(Bitmap image) {
        layout.removeAllViews();
        View view = CustomFontHelper.inflate(inflater,
                activity.getResources().getIdentifier("dialog_image", "layout", activity.getPackageName()), layout, true);
        ImageView imageview = (ImageView) view.findViewById(activity.getResources()
                .getIdentifier("image", "id", activity.getPackageName()));
        imageview.setImageBitmap(image);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.setVisibility(View.GONE);
                layout.removeAllViews();
            }
        });
        layout.setVisibility(View.VISIBLE);
    }

    public static void show(final int type, String msg) {
        initDialog(type, msg, null, null);
    }

    public static void show(final int type, String msg, View.OnClickListener okListener) {
        initDialog(type, msg, okListener, null);
    }

    public static void show(final int type, String msg, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        initDialog(type, msg, okListener, cancelListener);
    }

    /**
     * Returns the inflated view, though the show overloads ignore it.
     */
    private static View initDialog(final int type, String msg, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        layout.removeAllViews();
        View view = CustomFontHelper.inflate(inflater,
                activity.getResources().getIdentifier("dialog_simple", "layout", activity.getPackageName()), layout, true);

        TextView caption = (TextView) view.findViewById(activity.getResources()
                .getIdentifier("caption", "id", activity.getPackageName()));
        TextView message = (TextView) view.findViewById(activity.getResources()
                .getIdentifier("message", "id", activity.getPackageName()));
        Button cancel = (Button) view.findViewById(activity.getResources()
                .getIdentifier("cancel", "id", activity.getPackageName()));
        Button ok = (Button) view.findViewById(activity.getResources()
                .getIdentifier("ok", "id", activity.getPackageName()));
        final View underline = view.findViewById(R.id.dialog_line);

        CustomFontHelper.set(activity, cancel, "font_buy_button");
        CustomFontHelper.set(activity, ok, "font_buy_button");

        // Only one caption is set, in this priority: warning, then error, then message, so a mask
        // of 3 (warning plus error) gets the warning caption. With none of these bits set, the
        // caption keeps the layout's text.
        if ((type & TYPE_WARNING) != 0)
            caption.setText("Предупреждение");
        else if ((type & TYPE_ERROR) != 0)
            caption.setText("Ошибка");
        else if ((type & TYPE_MESSAGE) != 0)
            caption.setText("Сообщение");

        if ((type & TYPE_ERROR_CLOSE) != 0)
            cancel.setText("Выйти");

        // Only the three branches below make OK visible. When several of them match, each
        // setOnClickListener replaces the one before, so the last matching branch decides what OK
        // does; for 16 | 128 the TYPE_EXTRA_DOC_ACTION handler wins.
        if ((type & TYPE_OK_CANCEL) != 0) {
            ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    layout.setVisibility(View.GONE);
                    layout.removeAllViews();
                    // The activity is finished before the caller's listener runs, so okListener
                    // still executes, but against a finishing activity.
                    if ((type & TYPE_ERROR_CLOSE) != 0)
                        activity.finish();
                    if (okListener != null) okListener.onClick(v);
                }
            });
        }

        if ((type & TYPE_OK_CANCEL_NEW) != 0) {
            ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // This OK variant finishes the activity without hiding or clearing the host
                    // first.
                    activity.finish();
                    if (okListener != null) okListener.onClick(v);
                }
            });
            underline.setVisibility(View.GONE);
            caption.setVisibility(View.GONE);
            cancel.setText("ОТМЕНА");
        }

        if ((type & TYPE_EXTRA_DOC_ACTION) != 0) {
            ok.setText("Открыть");
            ok.setVisibility(View.VISIBLE);
            ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    layout.setVisibility(View.GONE);
                    layout.removeAllViews();
                    if (okListener != null) okListener.onClick(v);
                }
            });
            underline.setVisibility(View.GONE);
            caption.setVisibility(View.GONE);
            cancel.setText("Переслать по e-mail");
        }

        message.setText(msg);
        // Cancel is wired for every type: it hides and empties the host, then calls cancelListener
        // if one was given. TYPE_ERROR_CLOSE only changes cancel's label here; finishing the
        // activity belongs to the TYPE_OK_CANCEL OK handler.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layout.setVisibility(View.GONE);
                layout.removeAllViews();
                if (cancelListener != null) cancelListener.onClick(v);
            }
        });
        layout.setVisibility(View.VISIBLE);
        return view;
    }
}
