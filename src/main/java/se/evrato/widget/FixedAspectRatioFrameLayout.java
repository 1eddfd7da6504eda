package se.evrato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renvato.R;

/**
 * FrameLayout whose height follows its measured width at a ratio given in XML.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
	private float mAspectRatio = 0;

	public FixedAspectRatioFrameLayout(Context context) {
		super(context);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		handleAttrs(attrs);
	}

	public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		handleAttrs(attrs);
	}

	private void handleAttrs(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.FixedAspectRatioFrameLayout);

		// Ratio is given as "width:height"
		String ratio = a.getString(R.styleable.FixedAspectRatioFrameLayout_ratio);
		if (ratio != null) {
			String[] parts = ratio.split(":");
			if (parts != null && parts.length == 2) {
				// "16:9" gives 16 / 9 ≈ 1.78. Text without exactly one colon leaves the ratio at
				// 0.
				mAspectRatio = Float.valueOf(parts[0]) / Float.valueOf(parts[1]);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// Height is width / ratio; width 320 at 1.78 gives 180. It is forced EXACTLY, so the ratio
		// holds under any parent. Without a ratio the layout measures as a plain FrameLayout.
		super.onMeasure(widthMeasureSpec, mAspectRatio > 0 ? MeasureSpec.makeMeasureSpec(
				Math.round((width / mAspectRatio)), MeasureSpec.EXACTLY) : heightMeasureSpec);
	}
}
