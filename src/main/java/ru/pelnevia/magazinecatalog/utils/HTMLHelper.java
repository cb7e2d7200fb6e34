/*
 * Makes links in a text view clickable but not underlined: Linkify marks addresses as link spans,
 * then each is swapped for one that draws without underline.
 */
package ru.pelnevia.magazinecatalog.utils;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Helpers for HTML text shown in text views.
 */
public class HTMLHelper {

    public static void stripUnderlines(TextView textView) {
        Linkify.addLinks(textView, Linkify.ALL);
        SpannableString s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // Read before removeSpan, after which the span has no position; the replacement keeps
            // this range and URL.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }

    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Runs after super, which sets link colour and underline, so only the underline is
            // undone.
            ds.setUnderlineText(false);
        }
    }
}
