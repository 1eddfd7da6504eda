package se.evrato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvato.R;

/**
 * ImageView sized by a ratio. It shows a placeholder background until an image with a real size is
 * set, then a border background.
 */
public class FixedAspectRatioImageView extends ImageView {

	private float mAspectRatio = 0;
	private int mBgPlaceholder;
	private int mBgBorder;

	public FixedAspectRatioImageView(Context context) {
		super(context);
	}

	public FixedAspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		handleAttrs(attrs);
	}

	public FixedAspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		handleAttrs(attrs);
	}

	private void handleAttrs(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.FixedAspectRatioImageView);

		// Ratio is given as "width:height"
		String ratio = a.getString(R.styleable.FixedAspectRatioImageView_img_ratio);
		if (ratio != null) {
			String[] parts = ratio.split(":");
			if (parts != null && parts.length == 2) {
				// "4:3" gives 1.33. A non-numeric part throws NumberFormatException.
				mAspectRatio = Float.valueOf(parts[0]) / Float.valueOf(parts[1]);
			}
		}

		mBgPlaceholder = a.getResourceId(R.styleable.FixedAspectRatioImageView_bg_placeholder, 0);
		if (mBgPlaceholder != 0) {
			setBackgroundResource(mBgPlaceholder);
		}
		mBgBorder = a.getResourceId(R.styleable.FixedAspectRatioImageView_bg_border_only, 0);
		a.recycle();
		// The super constructor may have set the layout's image before the border was read, so
		// the background is chosen again for it.
		setImageDrawable(getDrawable());
	}

	/**
	 * Takes effect at the next measure pass; no layout is requested here.
	 */
	public void setRatio(float ratio) {
		mAspectRatio = ratio;
	}

	/**
	 * A null drawable, or one with an intrinsic width of 0 or less, counts as no image and
	 * restores the placeholder.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0) {
			if (mBgBorder != 0) {
				setBackgroundResource(mBgBorder);
			}
		} else {
			if (mBgPlaceholder != 0) {
				setBackgroundResource(mBgPlaceholder);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// Height is forced EXACTLY, so the ratio wins over wrap_content and the parent's limit.
		// Without a ratio the view measures as a plain ImageView.
		super.onMeasure(widthMeasureSpec, mAspectRatio > 0
				? MeasureSpec.makeMeasureSpec(Math.round((width / mAspectRatio)),
						MeasureSpec.EXACTLY) : heightMeasureSpec);
	}
}
