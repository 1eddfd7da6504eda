/*
 * An edit text that passes its attributes and default style to CustomFontTextView.Style, skipping
 * this in the layout editor's edit mode, to get the same font handling as the text views.
 * getTypeface turns a font asset path into a Typeface, checking CustomFontTextView's shared map
 * first. setTextAppearance goes through the same style helper instead of EditText's own.
 */
package se.evrato.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomFontEditText extends EditText {

	public CustomFontEditText(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
	    super(pContext, pAttrs, pDefStyle);
	    if (!CustomFontEditText.this.isInEditMode()) {
	    	CustomFontTextView.Style.applyStyle(this, pAttrs, pDefStyle);
	    }
	 }
	
	public CustomFontEditText(final Context pContext, final AttributeSet pAttrs) {
	    super(pContext, pAttrs);
	    if (!CustomFontEditText.this.isInEditMode()) {
	    	CustomFontTextView.Style.applyStyle(this, pAttrs, 0);
	    }
	 }
	
	public CustomFontEditText(final Context pContext) {
		super(pContext);
	    if (!CustomFontEditText.this.isInEditMode()) {
	    	CustomFontTextView.Style.applyStyle(this, null, 0);
	    }
	}
	
	public static final Typeface getTypeface(final Context ctx, final String font)
	{
		Typeface ret = null;
		if (font != null)
		{
			ret = CustomFontTextView.sTypefaces.get(font);
			// A key mapped to null counts as a known miss and returns null without reading assets;
			// a failed load is printed and also gives null.
			if (ret == null && !CustomFontTextView.sTypefaces.containsKey(font))
			{
				try
				{
					ret = Typeface.createFromAsset(ctx.getAssets(), font);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}

	@Override
	public void setTextAppearance(final Context pContext, final int pStyleResId) {
		CustomFontTextView.Style.applyTextAppearance(this, pStyleResId);
	}

}
