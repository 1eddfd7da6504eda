/*
 * Callback that gets the new expanded state once an expansion or collapse finishes.
 */
package com.renvato.app.widget;

public interface OnExpansionCompletedListener {
    public void onExpansionCompleted(boolean isExpanded);
}
