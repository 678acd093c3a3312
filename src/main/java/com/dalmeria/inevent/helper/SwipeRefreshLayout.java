package com.dalmeria.inevent.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pull-to-refresh layout the screens inflate. Its scrolling content may sit deeper than its
 * direct child, so the view that scrolls is given with setScrollView: a pull starts a refresh only
 * when that view is scrolled to its top.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    private View scrollView;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(View scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollView == null)
            return super.canChildScrollUp();
        View target = scrollView;
        // A HeaderListView scrolls through the ListView inside it.
        if (scrollView instanceof com.dalmeria.view.HeaderListView
                && ((com.dalmeria.view.HeaderListView) scrollView).getListView() != null)
            target = ((com.dalmeria.view.HeaderListView) scrollView).getListView();
        return target.canScrollVertically(-1);
    }
}
