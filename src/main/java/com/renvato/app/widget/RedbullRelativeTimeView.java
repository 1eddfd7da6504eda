/*
 * A text view that shows a timestamp formatted by TimeUtil, parsing the result as HTML and
 * swapping each bold style span for a span that draws in a typeface loaded from assets. The
 * typeface is cached in a static weak reference under a class lock. Spans therefore share one
 * instance while any of them still holds it, and it is loaded again after it has been collected.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;

import com.renvato.R;
import com.renvato.app.util.TimeUtil;

import java.lang.ref.WeakReference;

import se.evrato.widget.BetterTextView;

public class RedbullRelativeTimeView extends BetterTextView {

    public RedbullRelativeTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RedbullRelativeTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedbullRelativeTimeView(Context context) {
        super(context);
    }

    public void setTime(long serverTime) {
        // Html.fromHtml turns markup such as bold tags into StyleSpans, which apply() then
        // converts.
        setText(RedbullBoldSpan.apply(getContext(), Html.fromHtml(TimeUtil.formatDate(getContext(), serverTime))));
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }

    public static class RedbullBoldSpan extends TypefaceSpan {

        private Typeface mRedbullBold;
        private static WeakReference<Typeface> sRedbullBold;

        public RedbullBoldSpan(Context c) {
            // The family name given to super plays no part in drawing, because both update methods
            // set the typeface directly.
            super("redbullbold");
            synchronized (RedbullBoldSpan.class) {
                // The instance field holds a strong reference, keeping the cached typeface alive
                // as long as any span exists.
                mRedbullBold = sRedbullBold != null ? sRedbullBold.get() : null;
                if (mRedbullBold == null) {
                    mRedbullBold = Typeface.createFromAsset(c.getApplicationContext().getAssets(), c.getApplicationContext().getString(R.string.font__DinMedium));
                    sRedbullBold = new WeakReference<Typeface>(mRedbullBold);
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the paint's whole typeface, so other style settings on it are not combined.
            ds.setTypeface(mRedbullBold);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(mRedbullBold);
        }

        public static final CharSequence apply(Context context, CharSequence input) {
            // Null, non-Spannable or empty input is returned unchanged.
            if (input != null && input instanceof Spannable && ((Spannable) input).length() != 0) {
                // Spans are changed on a fresh copy, so the input object is left as it was.
                Spannable spannable = new SpannableString(input);
                StyleSpan[] styles = spannable.getSpans(0, spannable.length(), StyleSpan.class);
                for (StyleSpan s : styles) {
                    int style = s.getStyle();
                    // Any style with the bold bit set qualifies, including bold-italic; the whole
                    // StyleSpan is then removed.
                    if ((style & Typeface.BOLD) != 0) {
                        int start = spannable.getSpanStart(s);
                        int end = spannable.getSpanEnd(s);
                        // Start and end are -1 when the span is no longer attached.
                        if (start != -1 && end != -1) {
                            spannable.setSpan(new RedbullBoldSpan(context), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        spannable.removeSpan(s);
                    }
                }
                return spannable;
            }
            return input;
        }
    }
}
