/*
 * Reads its layouts and optional flip animations from XML attributes, inflates the container
 * layout into itself, and fills the hours, minutes and seconds containers with one TwoDigitsHolder
 * each. setTimeProvider swaps in a new polling runnable that reads the provider, shows or hides
 * the hours group, and pushes values into the holders. Each holder keeps two flippers of two
 * TextViews and changes only the digits whose value differs, writing the new digit into the hidden
 * child before calling showNext.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renvato.R;
import com.renvato.app.provider.TimeProvider;

/**
 * Shows a countdown or clock as mm:ss, or hh:mm:ss from one hour up, with every digit in a
 * flipper. It polls the TimeProvider every 200 ms while in a window.
 */
public class TimeFlipper extends LinearLayout {

    private TwoDigitsHolder mSecondsHolder;
    private TwoDigitsHolder mMinutesHolder;
    private TwoDigitsHolder mHoursHolder;

    private LayoutInflater mInflater;
    private TimeProvider mTimeProvider;
    private boolean mHoursIsVisible = false;
    private Runnable mUpdateRunnable;

    public TimeFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.TimeFlipper);

        int digitLayoutId = attributes.getResourceId(R.styleable.TimeFlipper_digitLayout, -1);
        int layoutId = attributes.getResourceId(R.styleable.TimeFlipper_layout, -1);
        int inAnimation = attributes.getResourceId(R.styleable.TimeFlipper_inAnimation, -1);
        int outAnimation = attributes.getResourceId(R.styleable.TimeFlipper_outAnimation, -1);

        // Both layouts are required, while an animation id left at -1 is skipped by the holders'
        // check for a value above 0.
        if (layoutId == -1 || digitLayoutId == -1) {
            throw new RuntimeException("You have to specify layout and digit layout");
        }

        mInflater = LayoutInflater.from(getContext());
        mInflater.inflate(layoutId, this);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mSecondsHolder = new TwoDigitsHolder((ViewGroup) findViewById(R.id.seconds), digitLayoutId, inAnimation, outAnimation, params);
        mMinutesHolder = new TwoDigitsHolder((ViewGroup) findViewById(R.id.minutes), digitLayoutId, inAnimation, outAnimation, params);
        mHoursHolder = new TwoDigitsHolder((ViewGroup) findViewById(R.id.hours), digitLayoutId, inAnimation, outAnimation, params);

        // The hours group and its separator stay hidden until the provider reports at least one
        // hour.
        findViewById(R.id.hours).setVisibility(View.GONE);
        findViewById(R.id.txt_min_hour_split).setVisibility(View.GONE);
    }

    public void setTimeProvider(TimeProvider provider) {
        mTimeProvider = provider;
        // The old runnable is removed so that only one polling loop runs.
        if (mUpdateRunnable != null) {
            removeCallbacks(mUpdateRunnable);
        }
        mUpdateRunnable = new Runnable() {

            @Override
            public void run() {
                if (mTimeProvider != null) {
                    long totalTime = mTimeProvider.getTime();
                    // The arithmetic treats provider time as milliseconds: hours / 1000 is the
                    // whole hour count. Example: 5,025,000 ms gives 1395, so 1 hour is shown.
                    long hours = totalTime / (60 * 60);

                    // Visibility is changed only when the hour state flips, not on every tick.
                    if (hours / 1000 > 0 && !mHoursIsVisible) {
                        mHoursIsVisible = true;
                        findViewById(R.id.hours).setVisibility(View.VISIBLE);
                        findViewById(R.id.txt_min_hour_split).setVisibility(View.VISIBLE);
                    } else if (hours / 1000 == 0 && mHoursIsVisible) {
                        mHoursIsVisible = false;
                        findViewById(R.id.hours).setVisibility(View.GONE);
                        findViewById(R.id.txt_min_hour_split).setVisibility(View.GONE);
                    }
                    mHoursHolder.setTime(hours);
                    // Values are passed scaled by 1000 because the holder divides by 1000. Example
                    // with 5,025,000 ms: seconds 45000 shows 45, and minutes 1,425,000 / 60 =
                    // 23750 shows 23.
                    mSecondsHolder.setTime(totalTime % 60000);
                    mMinutesHolder.setTime(totalTime % 3600000 / 60);
                }
                // The loop ends once the view has left its window, so a clock hidden for a while
                // (the header hides while a video plays) shows the right time again when shown.
                if (getWindowToken() != null) {
                    postDelayed(mUpdateRunnable, 200);
                }
            }
        };
        post(mUpdateRunnable);
    }

    private class TwoDigitsHolder {

        private ViewFlipper tdFirstDigitView;
        private ViewFlipper tdSecondDigitView;

        private int mCurrentFirstDigit;
        private int mCurrentSecondDigit;

        public TwoDigitsHolder(ViewGroup container, int layout, int inAnimation, int outAnimation, ViewGroup.LayoutParams params) {
            ViewFlipper first = new ViewFlipper(getContext());
            ViewFlipper second = new ViewFlipper(getContext());
            container.addView(first, params);
            container.addView(second, params);
            // Two children per flipper: one is displayed, and the other serves as the back face
            // for the next value.
            inflateDigit(mInflater, first, layout, params);
            inflateDigit(mInflater, first, layout, params);
            inflateDigit(mInflater, second, layout, params);
            inflateDigit(mInflater, second, layout, params);

            if (inAnimation > 0) {
                first.setInAnimation(AnimationUtils.loadAnimation(getContext(), inAnimation));
                second.setInAnimation(AnimationUtils.loadAnimation(getContext(), inAnimation));
            }
            if (outAnimation > 0) {
                first.setOutAnimation(AnimationUtils.loadAnimation(getContext(), outAnimation));
                second.setOutAnimation(AnimationUtils.loadAnimation(getContext(), outAnimation));
            }
            tdFirstDigitView = first;
            tdSecondDigitView = second;
        }

        private void inflateDigit(LayoutInflater inflater, ViewGroup container, int layout, ViewGroup.LayoutParams params) {
            TextView digit = (TextView) inflater.inflate(layout, null);
            digit.setText("0");
            container.addView(digit, params);
        }

        public void setTime(long timeInMillis) {
            // Splits into tens and ones, so 23 becomes 2 and 3; values above 99, such as 123, show
            // 12 in the first flipper.
            int time = (int) (timeInMillis / 1000);
            int firstDigit = time / 10;
            int secondDigit = time % 10;

            // When the tens change both flippers flip, and the ones digit is rewritten even if it
            // is the same. The stored digits start at 0, matching the inflated text of "0".
            if (firstDigit != mCurrentFirstDigit) {
                ((TextView) tdFirstDigitView.getChildAt(tdFirstDigitView.getDisplayedChild() == 0 ? 1 : 0)).setText(String.valueOf(firstDigit));
                ((TextView) tdSecondDigitView.getChildAt(tdSecondDigitView.getDisplayedChild() == 0 ? 1 : 0)).setText(String.valueOf(secondDigit));
                tdFirstDigitView.showNext();
                tdSecondDigitView.showNext();

            } else if (secondDigit != mCurrentSecondDigit) {
                ((TextView) tdSecondDigitView.getChildAt(tdSecondDigitView.getDisplayedChild() == 0 ? 1 : 0)).setText(String.valueOf(secondDigit));
                tdSecondDigitView.showNext();
            }
            mCurrentFirstDigit = firstDigit;
            mCurrentSecondDigit = secondDigit;
        }
    }

    public void resolveRtlPropertiesIfNeeded_2() {
    }
}
