/*
 * Holds the current index and section as plain mutable state, starting at index 0 in the OVERVIEW
 * section, with setters that accept any value unchecked.
 */
package com.renvato.app.logic;

import com.renvato.app.constants.Section;

public class ActionManager {
    private int mCurrentIndex = 0;
    private Section mCurrentSection = Section.OVERVIEW;

    public void setCurrentIndex(int newIndex) {
        mCurrentIndex = newIndex;
    }

    public void setCurrentSection(Section newSection) {
        mCurrentSection = newSection;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public Section getCurrentSection() {
        return mCurrentSection;
    }
}
