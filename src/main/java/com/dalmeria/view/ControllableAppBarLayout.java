package com.dalmeria.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * The app bar the screens can open again from code after the toolbar was scrolled away.
 */
public class ControllableAppBarLayout extends AppBarLayout {

    public ControllableAppBarLayout(Context context) {
        super(context);
    }

    public ControllableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expandToolbar() {
        expandToolbar(true);
    }

    public void expandToolbar(boolean animate) {
        setExpanded(true, animate);
    }
}
