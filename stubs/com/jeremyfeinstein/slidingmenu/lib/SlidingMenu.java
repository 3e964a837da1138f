/*
 * Stand-in for the SlidingMenu library (a side panel that slides in over an activity), which no
 * registry serves. A small working side panel: attachToActivity adds it over the activity's whole
 * window (the decor view), hidden (GONE) until showMenu() or toggle(). setMenu(layout) inflates
 * the menu into the panel at once, so the activity's findViewById finds its views. The panel
 * covers the window but a strip on the right, as wide as the behind offset; the strip is dimmed
 * by the fade degree and a tap on it hides the menu. No shadow is drawn.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;

    private final FrameLayout mPanel;

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
        mPanel = new FrameLayout(context);
        mPanel.setBackgroundColor(Color.WHITE);
        // Taps on the panel stay in the panel; taps on the uncovered strip close the menu.
        mPanel.setClickable(true);
        addView(mPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.START));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
    }

    /** Only the window style is made: the panel lies over the whole window. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        mPanel.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mPanel, true);
    }

    public void setShadowWidthRes(int dimenResId) {
    }

    public void setShadowDrawable(int drawableResId) {
    }

    /** The width of the strip of the window that the open menu leaves uncovered. */
    public void setBehindOffsetRes(int dimenResId) {
        LayoutParams params = (LayoutParams) mPanel.getLayoutParams();
        params.rightMargin = getResources().getDimensionPixelSize(dimenResId);
        mPanel.setLayoutParams(params);
    }

    public void setFadeDegree(float degree) {
        setBackgroundColor(Color.argb(Math.round(degree * 255), 0, 0, 0));
    }

    public void showMenu() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    private void showContent() {
        setVisibility(GONE);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }
}
