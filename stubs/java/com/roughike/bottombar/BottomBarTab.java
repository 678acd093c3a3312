/*
 * Stand-in for the com.roughike bottom-bar library (not served by any registry), written from this
 * app's callers: EventActivity (BottomBarTab.build, setText, setVisibility). One tab of a
 * BottomBar: an icon over a title; its view id is the tab id.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends LinearLayout {

    private final ImageView iconView;
    private final TextView titleView;

    BottomBarTab(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        iconView = new ImageView(context);
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        addView(iconView, new LinearLayout.LayoutParams(size, size));

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(12);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setSelected(false);
    }

    /** A tab with the given view id, icon and title, for BottomBar.setItems(List). */
    public static BottomBarTab build(Context context, BottomBar bottomBar, int id, int icon, String title) {
        BottomBarTab tab = new BottomBarTab(context);
        tab.setId(id);
        if (icon != 0) {
            tab.iconView.setImageResource(icon);
        }
        tab.setText(title);
        if (bottomBar != null && bottomBar.getTitleTextAppearance() != 0) {
            tab.setTitleTextAppearance(bottomBar.getTitleTextAppearance());
        }
        return tab;
    }

    public void setText(String text) {
        titleView.setText(text);
    }

    void setTitleTextAppearance(int resId) {
        titleView.setTextAppearance(getContext(), resId);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(selected ? 1f : 0.6f);
    }
}
