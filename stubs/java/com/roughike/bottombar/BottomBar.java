/*
 * Stand-in for the com.roughike bottom-bar library (not served by any registry), written from this
 * app's callers: EventActivity (setTabTitleTextAppearance, setItems(xml res), setItems(List),
 * getTabWithId, setOnTabSelectListener, setOnTabReselectListener, setVisibility) and the fragments
 * (selectTabWithId2). setItems(List) and selectTabWithId2 are not in the released library.
 *
 * A horizontal row of BottomBarTab views, inflated from XML with the (Context, AttributeSet)
 * constructor. A tap on a tab other than the selected one calls the select listener, a tap on the
 * selected tab calls the reselect listener. selectTabWithId2 only marks a tab selected (no
 * listener), so a fragment can show which tab it belongs to.
 *
 * The tabs XML (res/xml/bottombar_tabs.xml) is read as:
 *   <tabs><tab id="@id/..." icon="@drawable/..." title="..." /> ...</tabs>
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int titleTextAppearance = 0;
    private int selectedTabId = View.NO_ID;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((int) (56 * context.getResources().getDisplayMetrics().density));
        if (getBackground() == null) {
            setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));
        }
    }

    public void setTabTitleTextAppearance(int resId) {
        titleTextAppearance = resId;
        for (BottomBarTab tab : tabs) {
            tab.setTitleTextAppearance(resId);
        }
    }

    int getTitleTextAppearance() {
        return titleTextAppearance;
    }

    /** Reads the tabs from an XML resource (see the comment at the top). */
    public void setItems(int xmlRes) {
        List<BottomBarTab> list = new ArrayList<>();
        XmlResourceParser parser = getContext().getResources().getXml(xmlRes);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int id = parser.getAttributeResourceValue(null, "id", View.NO_ID);
                    int icon = parser.getAttributeResourceValue(null, "icon", 0);
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    String title = titleRes != 0 ? getContext().getString(titleRes)
                            : parser.getAttributeValue(null, "title");
                    list.add(BottomBarTab.build(getContext(), this, id, icon, title));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read bottom bar tabs", e);
        } finally {
            parser.close();
        }
        setItems(list);
    }

    /** Shows these tabs, in order, each one sharing the width equally. */
    public void setItems(List<BottomBarTab> items) {
        removeAllViews();
        tabs.clear();
        selectedTabId = View.NO_ID;
        for (final BottomBarTab tab : items) {
            if (titleTextAppearance != 0) {
                tab.setTitleTextAppearance(titleTextAppearance);
            }
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabTapped(tab);
                }
            });
            tabs.add(tab);
            addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public BottomBarTab getTabWithId(int tabId) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    /** Marks the tab with this id as selected, without calling a listener. */
    public void selectTabWithId2(int tabId) {
        if (getTabWithId(tabId) == null) {
            return;
        }
        markSelected(tabId);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    private void onTabTapped(BottomBarTab tab) {
        int tabId = tab.getId();
        if (tabId == selectedTabId) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(tabId);
            }
        } else {
            markSelected(tabId);
            if (onTabSelectListener != null) {
                onTabSelectListener.onTabSelected(tabId);
            }
        }
    }

    private void markSelected(int tabId) {
        selectedTabId = tabId;
        for (BottomBarTab tab : tabs) {
            tab.setSelected(tab.getId() == tabId);
        }
    }
}
