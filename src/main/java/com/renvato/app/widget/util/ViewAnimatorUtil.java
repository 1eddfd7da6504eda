package com.renvato.app.widget.util;

import android.view.View;
import android.widget.ViewAnimator;

public final class ViewAnimatorUtil {

    /**
     * this is a util class, private constructor
     */
    private ViewAnimatorUtil() {

    }


    /**
     * Sets the displayed child based on an view id
     *
     * @param animator the {@link ViewAnimator} to update
     * @param id is the {@link View} id from an child inside the {@link ViewAnimator}
     **/
    public static final void setDisplayedChildById(ViewAnimator animator, int id) {
        if(animator != null) {
            // findViewById also searches nested descendants. Such a match is not a direct child,
            // so indexOfChild returns -1 and the display stays unchanged.
            View showView = animator.findViewById(id);
            if(showView != null) {
                int index = animator.indexOfChild(showView);
                if(index != -1) {
                    animator.setDisplayedChild(index);
                }
            }
        }
    }

}
