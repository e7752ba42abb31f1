/*
 * Stand-in for com.roughike.bottombar.BottomBar of the BottomBar library (not served by any
 * registry): a LinearLayout whose direct children, declared in the layout, are the tabs. A tap on
 * a child selects it; the selected child is marked selected and drawn opaque, the others faded.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Bottom navigation bar with one selected tab.
 */
public class BottomBar extends LinearLayout {

    private static final float UNSELECTED_ALPHA = 0.6f;

    private int selectedPosition = 0;
    private OnTabSelectListener onTabSelectListener;

    public BottomBar(Context context) {
        super(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes each child a tab selected by a tap, and marks the first one selected.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(position);
                }
            });
        }
        showSelection();
    }

    /**
     * Selects the tab with this id.
     */
    public void setDefaultTab(@IdRes int tabId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == tabId) {
                selectTabAtPosition(i);
                return;
            }
        }
    }

    /**
     * Selects the tab at this position.
     */
    public void setDefaultTabPosition(int position) {
        selectTabAtPosition(position);
    }

    /**
     * Sets the listener and tells it the tab selected now; it then hears each tab selected after.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && selectedPosition < getChildCount())
            listener.onTabSelected(getChildAt(selectedPosition).getId());
    }

    private void selectTabAtPosition(int position) {
        if (position < 0 || position >= getChildCount() || position == selectedPosition)
            return;
        selectedPosition = position;
        showSelection();
        if (onTabSelectListener != null)
            onTabSelectListener.onTabSelected(getChildAt(position).getId());
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == selectedPosition);
            tab.setAlpha(i == selectedPosition ? 1f : UNSELECTED_ALPHA);
        }
    }
}
