/*
 * Builds TextViews whose look comes from layout attributes, a default style or a text appearance,
 * and whose font can be a file in the app's assets named by the view's tag. Each constructor and
 * setTextAppearance hand the view to Style, which reads View, TextView and TextAppearance
 * attribute arrays and funnels them into one four-array applyStyle. That method gathers values
 * into locals in a fixed order (appearance first, then TextView attributes, then View attributes),
 * and only afterwards pushes them onto the view. Loaded fonts are kept in the shared static map,
 * so views naming the same asset reuse one Typeface.
 */
package se.evrato.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Map;

import se.evrato.collections.SoftHashMap;

public class CustomFontTextView extends TextView {

	/**
	 * Keyed by the asset path exactly as written in a view's tag, and shared by all views of this
	 * class.
	 */
	static final Map<String, Typeface> sTypefaces = new SoftHashMap<String, Typeface>();

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Styling runs only outside the layout editor preview, where isInEditMode is false; in the
		// preview the view keeps the plain TextView look.
		if (!isInEditMode())
		{
			Style.applyStyle(this, attrs, defStyle);
		}
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
		{
			Style.applyStyle(this, attrs, 0);
		}
	}

	public CustomFontTextView(Context context) {
		super(context);
		if (!isInEditMode())
		{
			Style.applyStyle(this, null, 0);
		}
	}

	/**
	 * Returns the Typeface for an asset path, loading it once and serving later calls from
	 * sTypefaces. A null path gives null without touching the map.
	 */
	public static final Typeface getTypeface(Context context, String font) {

		Typeface tf = null;
		if (font != null)
		{
			tf = sTypefaces.get(font);
			// Loading happens only when the path has no entry at all; an entry stored with a null
			// value returns null without another load.
			if (tf == null && !sTypefaces.containsKey(font))
			{
				try
				{
					tf = Typeface.createFromAsset(context.getAssets(), font);
					sTypefaces.put(font, tf);
				}
				catch (Exception e)
				{
					// A missing or unreadable asset is logged and gives null; nothing is stored,
					// so the next call with the same path tries the asset again.
					e.printStackTrace();
					tf = null;
				}

			}
		}
		return tf;
	}

	/**
	 * All three attribute arrays are read from the style resid alone, so that style may also carry
	 * View and TextView attributes such as a tag font, gravity or clickable.
	 */
	@Override
	public void setTextAppearance(Context context, int resid) {
		Style.applyTextAppearance(this, resid);
	}

	/**
	 * Static helpers that work on any TextView, not only CustomFontTextView; the private
	 * constructor keeps the class from being instantiated.
	 */
	public static final class Style {

		private Style() {
		}

		/**
		 * Applies only the style that the theme attribute defStyle points to, with no layout
		 * attributes.
		 */
		public static final void applyStyle(TextView tv, int defStyle) {
			applyStyle(tv, null, defStyle);
		}

		/**
		 * Reads View and TextView attributes from attrs, with the style that the theme attribute
		 * defStyle names as the fallback. Both arrays are recycled before returning.
		 */
		public static final void applyStyle(TextView tv, AttributeSet attrs, int defStyle) {
			TypedArray viewAttrs = tv.getContext().getTheme()
					.obtainStyledAttributes(attrs, AndroidStylable.getIntArray("View"), defStyle, 0);
			TypedArray textViewAttrs = tv.getContext().getTheme()
					.obtainStyledAttributes(attrs, AndroidStylable.getIntArray("TextView"), defStyle, 0);
			applyStyle(tv, viewAttrs, textViewAttrs);
			viewAttrs.recycle();
			textViewAttrs.recycle();
		}

		/**
		 * The style resid is passed as defStyleRes with no AttributeSet and no theme attribute, so
		 * every value comes from that style or the theme.
		 */
		public static final void applyTextAppearance(TextView tv, int resid) {
			TypedArray viewAttrs = tv.getContext().getTheme()
					.obtainStyledAttributes(null, AndroidStylable.getIntArray("View"), 0, resid);
			TypedArray textViewAttrs = tv.getContext().getTheme()
					.obtainStyledAttributes(null, AndroidStylable.getIntArray("TextView"), 0, resid);
			TypedArray appearanceAttrs = tv.getContext().getTheme()
					.obtainStyledAttributes(null, AndroidStylable.getIntArray("TextAppearance"), 0, resid);
			applyStyle(tv, viewAttrs, textViewAttrs, appearanceAttrs);
			viewAttrs.recycle();
			textViewAttrs.recycle();
			appearanceAttrs.recycle();
		}

		public static final void applyStyle(TextView tv, TypedArray viewAttrs, TypedArray textViewAttrs) {
			TypedArray appearanceAttrs = null;
			// A result of -1 means there is no textAppearance attribute; the appearance array then
			// stays null and the four-array method skips that pass.
			int id = textViewAttrs.getResourceId(AndroidStylable.getInt("TextView_textAppearance"), -1);
			if (id != -1)
			{
				appearanceAttrs = tv.getContext().obtainStyledAttributes(id, AndroidStylable.getIntArray("TextAppearance"));
			}
			applyStyle(tv, viewAttrs, textViewAttrs, appearanceAttrs);
			if (appearanceAttrs != null)
			{
				// Recycled here, after the four-array call has finished reading it, because this
				// method obtained it; the caller owns and recycles the other two arrays.
				appearanceAttrs.recycle();
			}
		}

		/**
		 * Any array may be null. Later passes overwrite earlier ones, so a TextView attribute
		 * beats the same one in the text appearance: textSize 14sp in the appearance and 18sp on
		 * the view leaves 18sp.
		 */
		public static final void applyStyle(TextView tv, TypedArray viewAttrs, TypedArray textViewAttrs,
				TypedArray appearanceAttrs) {
			int shadowcolor = 0x00000000;
			float dx = 0, dy = 0, r = 0;
			int lineSpacingExtra = 0;
			float lineSpacingMultiplier = 1.f;

			// These start from the view's current flags, so when an array lacks one of them,
			// setting it at the end changes nothing.
			boolean focusable = tv.isFocusable();
			boolean clickable = tv.isClickable();
			boolean longClickable = tv.isLongClickable();

			int textHighlightColor = 0;
			ColorStateList textColor = null, textHintColor = null, textLinkColor = null;
			// In pixels; applied whenever either text array is present. Without a size attribute
			// it is the view's current size, which the platform already set.
			int textSize = Math.round(tv.getTextSize());
			// A value of -1 marks typeface and style as unset; values from the appearance pass
			// become the defaults for the TextView pass.
			int typeface = -1;
			int style = -1;

			String tag = null;

			int N, i, index;

			if (appearanceAttrs != null)
			{
				N = appearanceAttrs.getIndexCount();
				for (i = 0; i < N; i++)
				{
					index = appearanceAttrs.getIndex(i);
					if (index == AndroidStylable.getInt("TextAppearance_textColorHighlight"))
					{
						textHighlightColor = appearanceAttrs.getColor(index, textHighlightColor);
					}
					else if (index == AndroidStylable.getInt("TextAppearance_textColor"))
					{
						textColor = appearanceAttrs.getColorStateList(index);
					}
					else if (index == AndroidStylable.getInt("TextAppearance_textColorHint"))
					{
						textHintColor = appearanceAttrs.getColorStateList(index);
					}
					else if (index == AndroidStylable.getInt("TextAppearance_textColorLink"))
					{
						textLinkColor = appearanceAttrs.getColorStateList(index);
					}
					else if (index == AndroidStylable.getInt("TextAppearance_textSize"))
					{
						textSize = appearanceAttrs.getDimensionPixelSize(index, textSize);
					}
					else if (index == AndroidStylable.getInt("TextAppearance_typeface"))
					{
						typeface = appearanceAttrs.getInt(index, -1);
					}
					else if (index == AndroidStylable.getInt("TextAppearance_textStyle"))
					{
						style = appearanceAttrs.getInt(index, -1);
					}
				}
			}

			if (textViewAttrs != null)
			{
				N = textViewAttrs.getIndexCount();
				for (i = 0; i < N; i++)
				{
					index = textViewAttrs.getIndex(i);
					if (index != 0)
					{
						// Gravity, text scale, enabled and all-caps are set on the view at once,
						// unlike the values gathered in locals and applied after the loops.
						if (index == AndroidStylable.getInt("TextView_gravity"))
						{
							tv.setGravity(textViewAttrs.getInt(index, tv.getGravity()));
						}
						else if (index == AndroidStylable.getInt("TextView_textScaleX"))
						{
							tv.setTextScaleX(textViewAttrs.getFloat(index, tv.getScaleX()));
						}
						else if (index == AndroidStylable.getInt("TextView_shadowColor"))
						{
							// The four shadow values are gathered separately and applied together
							// after the loops.
							shadowcolor = textViewAttrs.getInt(index, 0);
						}
						else if (index == AndroidStylable.getInt("TextView_shadowDx"))
						{
							dx = textViewAttrs.getFloat(index, 0);
						}
						else if (index == AndroidStylable.getInt("TextView_shadowDy"))
						{
							dy = textViewAttrs.getFloat(index, 0);
						}
						else if (index == AndroidStylable.getInt("TextView_shadowRadius"))
						{
							r = textViewAttrs.getFloat(index, 0);
						}
						else if (index == AndroidStylable.getInt("TextView_enabled"))
						{
							boolean enabled = textViewAttrs.getBoolean(index, tv.isEnabled());
							tv.setEnabled(enabled);
						}
						else if (index == AndroidStylable.getInt("TextView_textColorHighlight"))
						{
							textHighlightColor = textViewAttrs.getColor(index, textHighlightColor);
						}
						else if (index == AndroidStylable.getInt("TextView_textColor"))
						{
							textColor = textViewAttrs.getColorStateList(index);
						}
						else if (index == AndroidStylable.getInt("TextView_textColorHint"))
						{
							textHintColor = textViewAttrs.getColorStateList(index);
						}
						else if (index == AndroidStylable.getInt("TextView_textColorLink"))
						{
							textLinkColor = textViewAttrs.getColorStateList(index);
						}
						else if (index == AndroidStylable.getInt("TextView_textSize"))
						{
							textSize = textViewAttrs.getDimensionPixelSize(index, textSize);
						}
						else if (index == AndroidStylable.getInt("TextView_typeface"))
						{
							typeface = textViewAttrs.getInt(index, typeface);
						}
						else if (index == AndroidStylable.getInt("TextView_textStyle"))
						{
							style = textViewAttrs.getInt(index, style);
						}
						else if (index == AndroidStylable.getInt("TextView_lineSpacingExtra"))
						{
							lineSpacingExtra = textViewAttrs.getDimensionPixelSize(index, lineSpacingExtra);
						}
						else if (index == AndroidStylable.getInt("TextView_lineSpacingMultiplier"))
						{
							lineSpacingMultiplier = textViewAttrs.getFloat(index, lineSpacingMultiplier);
						}
						else if (index == AndroidStylable.getInt("TextView_textAllCaps"))
						{
							boolean allCaps = textViewAttrs.getBoolean(index, false);
							tv.setAllCaps(allCaps);
						}
					}
				}
			}

			if (viewAttrs != null)
			{
				N = viewAttrs.getIndexCount();
				for (i = 0; i < N; i++)
				{
					index = viewAttrs.getIndex(i);
					if (index != 0)
					{
						if (index == AndroidStylable.getInt("View_focusable"))
						{
							focusable = viewAttrs.getBoolean(index, focusable);
						}
						else if (index == AndroidStylable.getInt("View_clickable"))
						{
							clickable = viewAttrs.getBoolean(index, clickable);
						}
						else if (index == AndroidStylable.getInt("View_longClickable"))
						{
							longClickable = viewAttrs.getBoolean(index, longClickable);
						}
						else if (index == AndroidStylable.getInt("View_tag"))
						{
							tag = viewAttrs.getString(index);
						}
					}
				}
			}

			// Colors, size and font are set only when an appearance or TextView array exists; a
			// null color list or a highlight of 0 counts as unset and leaves the view's value
			// alone.
			if (appearanceAttrs != null || textViewAttrs != null)
			{

				if (textColor != null)
				{
					tv.setTextColor(textColor);
				}

				if (textHintColor != null)
				{
					tv.setHintTextColor(textHintColor);
				}

				if (textLinkColor != null)
				{
					tv.setLinkTextColor(textLinkColor);
				}

				if (textHighlightColor != 0)
				{
					tv.setHighlightColor(textHighlightColor);
				}

				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

				// The view tag names a font asset; it wins over the typeface attribute
				Typeface tf = getTypeface(tv.getContext(), tag);

				if (tf != null)
				{
					tv.setTypeface(tf, style);
				}
				else
				{

					// Maps the typeface enum: 1 is sans serif, 2 serif and 3 monospace; any other
					// value, including -1 for unset, leaves tf null, and that null is what gets
					// passed on.
					switch (typeface)
					{
					case 1:
						tf = Typeface.SANS_SERIF;
						break;
					case 2:
						tf = Typeface.SERIF;
						break;
					case 3:
						tf = Typeface.MONOSPACE;
						break;
					}

					tv.setTypeface(tf, style);
				}

			}

			if (textViewAttrs != null)
			{
				// A shadow color of 0 counts as no shadow, so offsets or a radius without a color
				// draw nothing new.
				if (shadowcolor != 0)
				{
					tv.setShadowLayer(r, dx, dy, shadowcolor);
				}

				// Line spacing is always reset when a TextView array exists; without the
				// attributes it becomes 0 extra pixels and a multiplier of 1.
				tv.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);
			}

			// Only a View array changes the focus and click flags; these setters run even when the
			// values are unchanged.
			if (viewAttrs != null)
			{
				tv.setFocusable(focusable);
				tv.setClickable(clickable);
				tv.setLongClickable(longClickable);
			}
		}
	}
}
