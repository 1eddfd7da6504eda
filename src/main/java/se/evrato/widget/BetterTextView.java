/*
 * A text view that takes its font from a layout attribute and does its own upper-casing by
 * installing itself as its transformation method. init reads the all-caps flag and the font name
 * from the styled attributes, recycles the array, and applies the typeface through getTypeface. It
 * then registers this object, so all displayed text passes through getTransformation.
 */
package se.evrato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import com.renvato.R;

public class BetterTextView extends CustomFontTextView implements TransformationMethod {

    /**
     * Read by getTransformation each time text is shown; stays off when the attribute is absent.
     */
    protected boolean mAllCaps = false;

    public BetterTextView(final Context pContext) {
        super(pContext);
        init(null);
    }

    public BetterTextView(final Context pContext, final AttributeSet pAttrs) {
        super(pContext, pAttrs);
        init(pAttrs);
    }

    public BetterTextView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        init(pAttrs);
    }

    private void init(final AttributeSet pAttrs) {
        String font = null;
        if (pAttrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(pAttrs, R.styleable.BetterTextView, 0, 0);
            mAllCaps = typedArray.getBoolean(R.styleable.BetterTextView_textAllCaps, mAllCaps);
            font = typedArray.getString(R.styleable.BetterTextView_font);
            typedArray.recycle();
        }
        if (font != null) {
            setTypeface(getTypeface(getContext(), font));
        }
        // Installed in every constructor path, even without attributes, so later setAllCaps calls
        // still take effect.
        setTransformationMethod(this);
    }

    @Override
    public void setAllCaps(final boolean pAllCaps) {
        // Replaces TextView's own all-caps handling: only the flag changes and the text is set
        // again, so that it is transformed anew, and this transformation stays installed.
        mAllCaps = pAllCaps;
        setText(getText());
    }

    @Override
    public CharSequence getTransformation(final CharSequence pCharSequence, final View pView) {
        // Upper-cases with the locale of the current resource configuration; a null sequence or a
        // false flag returns the text unchanged.
        return pCharSequence != null && mAllCaps ? pCharSequence.toString().toUpperCase(getContext().getResources().getConfiguration().locale) : pCharSequence;
    }

    @Override
    public void onFocusChanged(final View pView, final CharSequence pCharSequence, final boolean pFocused, final int pDirection, final Rect pPreviouslyFocusedRect) {
    }

}
