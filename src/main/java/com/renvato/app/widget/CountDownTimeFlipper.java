/*
 * TimeFlipper for countdowns: any TimeProvider it is given is wrapped so that readings below zero
 * come back as zero. The first negative reading triggers the OnCountDownFinishedListener.
 */
package com.renvato.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvato.app.provider.TimeProvider;

public class CountDownTimeFlipper extends TimeFlipper {
    public OnCountDownFinishedListener mListener;
    
    /**
     * Set only once a listener has actually been told; if no listener was registered at the first
     * negative read, one set later is still called on the next negative read.
     */
    private boolean mNotifiedAboutEndReached = false;
    
    public CountDownTimeFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void setTimeProvider(final TimeProvider p) {
        // Wraps the provider so negative remaining times show as zero. The listener fires once per
        // provider, on the first negative read.
        mNotifiedAboutEndReached = false;
        super.setTimeProvider(new TimeProvider() {
            
            @Override
            public long getTime() {
                long time = p.getTime();
                
                if(time < 0) {
                    if(mListener != null && !mNotifiedAboutEndReached) {
                        mListener.onCountDownFinished();
                        mNotifiedAboutEndReached = true;
                    }
                    
                    time = 0;
                }
                
                return time;
            }
        });
    }
    
    /**
     * Replaces any earlier listener; null turns notifications off.
     */
    public void setOnCountDownFinishedListener(OnCountDownFinishedListener l) {
        mListener = l;
    }
    
    public static interface OnCountDownFinishedListener {
        public void onCountDownFinished();
    }
}
