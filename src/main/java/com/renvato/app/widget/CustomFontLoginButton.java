/*
 * A login button that styles its own text from layout attributes, the theme and style resources,
 * and can load a font file from the app's assets. Each constructor passes its attributes to
 * Style.applyStyle. Style reads the View, TextView and TextAppearance styleables through
 * AndroidStylable into local values. Text appearance values are read first and TextView values
 * override them, then the result is applied to the view. When a View tag string is present it is
 * used as an asset path for getTypeface, whose static cache is shared by all instances.
 * setTextAppearance is routed through Style as well.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.facebook.widget.LoginButton;

import java.util.Map;

import se.evrato.collections.SoftHashMap;
import se.evrato.widget.AndroidStylable;

public class CustomFontLoginButton extends LoginButton {
    /**
     * Static cache of loaded typefaces keyed by asset path, shared by every instance and every
     * Style call. A load that throws is never stored, so the same path is tried again on the next
     * call.
     */
    final static Map<String, Typeface> sTypefaces = new SoftHashMap<String, Typeface>();
    
    /**
     * defStyle is passed on as the defStyleAttr of both obtainStyledAttributes calls in
     * Style.applyStyle.
     */
    public CustomFontLoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Styling is skipped in edit mode, so layout previews show the plain superclass button
        // without asset or theme lookups.
        if (!isInEditMode())
            Style.applyStyle(this, attrs, defStyle);
    }

	public CustomFontLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            Style.applyStyle(this, attrs, 0);
    }

	/**
	 * With null attributes and a zero default style, the arrays Style reads contain only what the
	 * current theme supplies.
	 */
	public CustomFontLoginButton(Context context) {
        super(context);
        if (!isInEditMode())
            Style.applyStyle(this, null, 0);
    }

    /**
     * Returns null for a null path, which makes applyStyle fall back to the typeface enum value
     * instead of a custom font.
     */
    static public final Typeface getTypeface(Context context, String font) {
        if (font == null)
            return null;

        Typeface typeface = sTypefaces.get(font);
        // The containsKey check tells a cached null value apart from a path that has never been
        // loaded, so a stored null is not loaded again.
        if ((typeface == null) && (!sTypefaces.containsKey(font))) {
            try {
                // The path is resolved relative to the app's assets folder, for example a tag of
                // fonts/x.ttf loads assets/fonts/x.ttf.
                typeface = Typeface.createFromAsset(context.getAssets(), font);
                sTypefaces.put(font, typeface);
            } catch (Exception e) {
                // Load errors are only printed, and the method then returns null, so the caller
                // uses the standard typeface selection.
                e.printStackTrace();
            }
        }
        return typeface;
    }

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    public static final class Style {
        private Style() {
        }

        /**
         * Applies the attributes in a style to a TextView
         * 
         * @param tv
         *            The TextView.
         * @param attr
         *            The theme attribute that holds the style, or 0.
         */
        static public final void applyStyle(TextView tv, int attr) {
            applyStyle(tv, null, attr);
        }

        /**
         * Both arrays are resolved from the same attributes and default style, so a value set in
         * XML overrides the style, and the style overrides the theme.
         */
        static public final void applyStyle(TextView tv, AttributeSet attrs, int defStyleAttr) {

            // Obtain the different styleables for themes, styles and attributes
            TypedArray _viewAttrs = tv.getContext().getTheme().obtainStyledAttributes(attrs, AndroidStylable.getIntArray("View"), defStyleAttr, 0);
            TypedArray _textViewAttrs = tv.getContext().getTheme().obtainStyledAttributes(attrs, AndroidStylable.getIntArray("TextView"), defStyleAttr, 0);

            // Apply the styles & recycle
            applyStyle(tv, _viewAttrs, _textViewAttrs);
            // TypedArrays must be recycled once the four-argument applyStyle has read them, and
            // must not be touched after this point.
            _viewAttrs.recycle();
            _textViewAttrs.recycle();
        }

        /**
         * Applies a text appearance defined by a style
         * 
         * @param tv
         *            View to apply the style to
         * @param textAppearance
         *            Style
         */
        static public final void applyTextAppearance(TextView tv, int textAppearance) {

            // Obtain the styleable for textappearance in different types
            TypedArray _viewAttrs = tv.getContext().getTheme().obtainStyledAttributes(null, AndroidStylable.getIntArray("View"), 0, textAppearance);
            // The style resource is passed as defStyleRes with no attributes and no default
            // attribute, so values come from that style and the theme.
            TypedArray _textViewAttrs = tv.getContext().getTheme().obtainStyledAttributes(null, AndroidStylable.getIntArray("TextView"), 0,
                    textAppearance);
            // Passing all three arrays straight on skips the textAppearance lookup in the
            // three-argument overload, so a textAppearance item inside this style is not followed.
            TypedArray _texAppAttrs = tv.getContext().getTheme().obtainStyledAttributes(null, AndroidStylable.getIntArray("TextAppearance"), 0, textAppearance);

            // Apply the style
            applyStyle(tv, _viewAttrs, _textViewAttrs, _texAppAttrs);

            // Recycle the attributes
            _viewAttrs.recycle();
            _textViewAttrs.recycle();
            _texAppAttrs.recycle();
        }

        static public final void applyStyle(TextView tv, TypedArray viewAttrs, TypedArray textViewAttrs) {
            // Get the text appearance attributes if defined
            TypedArray textAppAttrs = null;
            // -1 marks a missing textAppearance reference, and in that case only the TextView and
            // View arrays are applied.
            int textAppearance = textViewAttrs.getResourceId(AndroidStylable.getInt("TextView_textAppearance"), -1);
            if (textAppearance != -1) {
                // The referenced style is resolved against the TextAppearance styleable only,
                // giving the lowest-priority text values.
                textAppAttrs = tv.getContext().obtainStyledAttributes(textAppearance, AndroidStylable.getIntArray("TextAppearance"));
            }

            // Apply styles
            applyStyle(tv, viewAttrs, textViewAttrs, textAppAttrs);
            // Only the array this method obtained is recycled; the caller still owns the other
            // two.
            if (textAppAttrs != null)
                textAppAttrs.recycle();
        }


        /**
         * Applies the attributes in a style to a TextView
         * 
         * @param tv
         *            The TextView.
         * @param viewAttrs
         *            The View attributes
         * @param textViewAttrs
         *            The TextView attributes
         * @param textAppAttrs
         *            The text appearance attributes
         */
        static public final void applyStyle(TextView tv, TypedArray viewAttrs, TypedArray textViewAttrs, TypedArray textAppAttrs) {

            // All values that we are interested in
            boolean focusable = tv.isFocusable();
            // Focus and click flags start from the view's current state, so a flag absent from
            // viewAttrs is written back unchanged.
            boolean clickable = tv.isClickable();
            boolean longClickable = tv.isLongClickable();
            int textColorHighlight = 0;
            ColorStateList textColor = null;
            ColorStateList textColorHint = null;
            ColorStateList textColorLink = null;
            // Used as pixels when no size attribute is found, so a view styled without textSize
            // ends up at 15 px, not 15 sp.
            int textSize = 15;
            // -1 means unset for both typeface and textStyle. Values 1 to 3 select a built-in
            // family further down.
            int typeface = -1;
            int textStyle = -1;
            String tag = null;
            int shadowcolor = 0;
            float shadowDx = 0.0f;
            float shadowDy = 0.0f;
            float shadowRadius = 0.0f;
            float lineSpacingMultiplier = 1.f;
            int lineSpacingExtra = 0;

            // Gather info from text appearance first
            if (textAppAttrs != null) {
                // getIndexCount and getIndex visit only attributes that actually have a value, so
                // defaults above survive for everything else.
                for (int i = 0, n = textAppAttrs.getIndexCount(); i < n; i++) {
                    int attr = textAppAttrs.getIndex(i);
                    if (attr == AndroidStylable.getInt("TextAppearance_textColorHighlight"))
                        textColorHighlight = textAppAttrs.getColor(attr, textColorHighlight);
                    else if (attr == AndroidStylable.getInt("TextAppearance_textColor"))
                        textColor = textAppAttrs.getColorStateList(attr);
                    else if (attr == AndroidStylable.getInt("TextAppearance_textColorHint"))
                        textColorHint = textAppAttrs.getColorStateList(attr);
                    else if (attr == AndroidStylable.getInt("TextAppearance_textColorLink"))
                        textColorLink = textAppAttrs.getColorStateList(attr);
                    else if (attr == AndroidStylable.getInt("TextAppearance_textSize"))
                        textSize = textAppAttrs.getDimensionPixelSize(attr, textSize);
                    else if (attr == AndroidStylable.getInt("TextAppearance_typeface"))
                        typeface = textAppAttrs.getInt(attr, -1);
                    else if (attr == AndroidStylable.getInt("TextAppearance_textStyle"))
                        textStyle = textAppAttrs.getInt(attr, -1);
                }
            }

            // TextView will always overwrite the text appearance settings
            if (textViewAttrs != null) {
                // Runs after the text appearance loop, so any attribute present in both arrays
                // ends up with the TextView value.
                int n = textViewAttrs.getIndexCount();
                for (int i = 0; i < n; i++) {
                    int attr = textViewAttrs.getIndex(i);

                    // First set the standard attributes
                    if (attr == 0)

                        // ... do nothing...
                        continue;

                    // Gravity
                    else if (attr == AndroidStylable.getInt("TextView_gravity"))
                        tv.setGravity(textViewAttrs.getInt(attr, tv.getGravity()));

                    // Text scale X
                    else if (attr == AndroidStylable.getInt("TextView_textScaleX"))
                        tv.setTextScaleX(textViewAttrs.getFloat(attr, tv.getScaleX()));

                    // Shadows
                    else if (attr == AndroidStylable.getInt("TextView_shadowColor"))
                        shadowcolor = textViewAttrs.getInt(attr, 0);
                    else if (attr == AndroidStylable.getInt("TextView_shadowDx"))
                        shadowDx = textViewAttrs.getFloat(attr, 0);
                    else if (attr == AndroidStylable.getInt("TextView_shadowDy"))
                        shadowDy = textViewAttrs.getFloat(attr, 0);
                    else if (attr == AndroidStylable.getInt("TextView_shadowRadius"))
                        shadowRadius = textViewAttrs.getFloat(attr, 0);

                    // Enabled
                    else if (attr == AndroidStylable.getInt("TextView_enabled"))
                        tv.setEnabled(textViewAttrs.getBoolean(attr, tv.isEnabled()));
                    else if (attr == AndroidStylable.getInt("TextView_textColorHighlight"))
                        textColorHighlight = textViewAttrs.getColor(attr, textColorHighlight);
                    else if (attr == AndroidStylable.getInt("TextView_textColor"))
                        textColor = textViewAttrs.getColorStateList(attr);
                    else if (attr == AndroidStylable.getInt("TextView_textColorHint"))
                        textColorHint = textViewAttrs.getColorStateList(attr);
                    else if (attr == AndroidStylable.getInt("TextView_textColorLink"))
                        textColorLink = textViewAttrs.getColorStateList(attr);
                    else if (attr == AndroidStylable.getInt("TextView_textSize"))
                        textSize = textViewAttrs.getDimensionPixelSize(attr, textSize);
                    else if (attr == AndroidStylable.getInt("TextView_typeface"))
                        typeface = textViewAttrs.getInt(attr, typeface);
                    else if (attr == AndroidStylable.getInt("TextView_textStyle"))
                        textStyle = textViewAttrs.getInt(attr, textStyle);
                    else if (attr == AndroidStylable.getInt("TextView_lineSpacingExtra"))
                        lineSpacingExtra = textViewAttrs.getDimensionPixelSize(attr, lineSpacingExtra);
                    else if (attr == AndroidStylable.getInt("TextView_lineSpacingMultiplier"))
                        lineSpacingMultiplier = textViewAttrs.getFloat(attr, lineSpacingMultiplier);
                    else if (attr == AndroidStylable.getInt("TextView_textAllCaps"))
                        tv.setAllCaps(textViewAttrs.getBoolean(attr, false));
                }
            }

            // View attributes touch only focus, click and the tag string; the tag later doubles as
            // the custom font path.
            if (viewAttrs != null) {
                int n = viewAttrs.getIndexCount();
                for (int i = 0; i < n; i++) {
                    int attr = viewAttrs.getIndex(i);
                    if (attr == 0)
                        continue;
                    else if (attr == AndroidStylable.getInt("View_focusable"))
                        focusable = viewAttrs.getBoolean(attr, focusable);
                    else if (attr == AndroidStylable.getInt("View_clickable"))
                        clickable = viewAttrs.getBoolean(attr, clickable);
                    else if (attr == AndroidStylable.getInt("View_longClickable"))
                        longClickable = viewAttrs.getBoolean(attr, longClickable);
                    else if (attr == AndroidStylable.getInt("View_tag"))
                        tag = viewAttrs.getString(attr);
                }
            }

            // Actually apply all the attributes
            if ((textAppAttrs != null) || (textViewAttrs != null)) {

                // Apply the different colors
                if (textColor != null)
                    tv.setTextColor(textColor);
                // Colors stay unchanged unless a value was found in one of the arrays.
                if (textColorHint != null)
                    tv.setHintTextColor(textColorHint);
                if (textColorLink != null)
                    tv.setLinkTextColor(textColorLink);
                // A highlight of 0 is treated as unset, so a transparent highlight color is never
                // applied here.
                if (textColorHighlight != 0)
                    tv.setHighlightColor(textColorHighlight);

                // Set text size
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                // Typeface
                Typeface font = getTypeface(tv.getContext(), tag);
                // A custom font loaded from the tag takes precedence over the typeface enum, and
                // textStyle is applied on top of it.
                if (font != null)
                    tv.setTypeface(font, textStyle);
                else {
                    // Maps the typeface enum: 1 sans, 2 serif, 3 monospace. For example typeface 2
                    // gives Typeface.SERIF, while -1 or any other value leaves font null.
                    switch (typeface) {
                    case 1: // sans
                        font = Typeface.SANS_SERIF;
                        break;

                    case 2: // serif
                        font = Typeface.SERIF;
                        break;

                    case 3: // monospace
                        font = Typeface.MONOSPACE;
                        break;
                    }
                    tv.setTypeface(font, textStyle);
                }
            }

            // The shadow is set only for a non-zero color. Line spacing is rewritten whenever
            // TextView attributes exist, and falls back to extra 0 and multiplier 1.
            if (textViewAttrs != null) {
                if (shadowcolor != 0)
                    tv.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowcolor);
                tv.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
            }

            // The three flags are written together, each keeping its earlier value when the style
            // did not set it.
            if (viewAttrs != null) {
                tv.setFocusable(focusable);
                tv.setClickable(clickable);
                tv.setLongClickable(longClickable);
            }
        }
    }

    // Some overridden methods to allow custom styles in code
    @Override
    public void setTextAppearance(Context context, int resid) {
        // Routes appearance changes through Style so that a tag in the style resource can select
        // an asset font and the View flags in it take effect.
        Style.applyTextAppearance(this, resid);
    }
    
    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
