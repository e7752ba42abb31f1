/*
 * Stand-in for com.roughike.bottombar.OnTabSelectListener of the BottomBar library (not served by
 * any registry).
 */
package com.roughike.bottombar;

import android.support.annotation.IdRes;

/**
 * Hears which tab of a BottomBar is selected.
 */
public interface OnTabSelectListener {

    /**
     * Called with the id of the selected tab.
     */
    void onTabSelected(@IdRes int tabId);
}
