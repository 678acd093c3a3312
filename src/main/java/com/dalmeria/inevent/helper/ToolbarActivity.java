package com.dalmeria.inevent.helper;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalmeria.inevent.R;

/**
 * Base of the app's screens. After setContentView it binds the layout's toolbar (id toolbar, set as
 * the action bar), coordinatorLayout, tablayout and fab, when the layout has them, and it holds
 * the fields that hosted fragments reach through a cast.
 */
public class ToolbarActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public CoordinatorLayout coordinatorLayout;
    public TabLayout tablayout;
    public FloatingActionButton fab;
    public Fragment currentFragment;
    public Tracking tracking;

    /** Empty and no-network panels, bound by the screens that have them. */
    public View layoutEmpty;
    public View layoutNoNetwork;
    public TextView textEmptyText;
    public UnavailableContent unavailableContentHandler;

    private OnKeyboardDisplayListener onKeyboardDisplayListener;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    private boolean keyboardShown = false;

    public interface OnKeyboardDisplayListener {
        void onShow();

        void onHide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        View coordinator = findViewById(R.id.coordinatorLayout);
        if (coordinator instanceof CoordinatorLayout) {
            coordinatorLayout = (CoordinatorLayout) coordinator;
        }
        View tabs = findViewById(R.id.tablayout);
        if (tabs instanceof TabLayout) {
            tablayout = (TabLayout) tabs;
        }
        View fabView = findViewById(R.id.fab);
        if (fabView instanceof FloatingActionButton) {
            fab = (FloatingActionButton) fabView;
        }
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void setToolbarSubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /** Shows or hides the shadow line under the toolbar (a view with id toolbarShadow). */
    public void setToolbarShadowVisibility(int visibility) {
        View shadow = findViewById(R.id.toolbarShadow);
        if (shadow != null) {
            shadow.setVisibility(visibility);
        }
    }

    /** Puts the tab strip back to its plain look, equal-width fixed tabs. */
    protected void setTabLayoutRegular() {
        if (tablayout != null) {
            tablayout.setTabMode(TabLayout.MODE_FIXED);
            tablayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
    }

    /**
     * Tells the listener when the soft keyboard appears or goes: the keyboard is taken as shown
     * while the visible part of the window is shorter than three quarters of the screen.
     */
    public void setOnKeyboardDisplayListener(OnKeyboardDisplayListener listener) {
        onKeyboardDisplayListener = listener;
        if (keyboardLayoutListener != null) {
            return;
        }
        final View root = getWindow().getDecorView();
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int screenHeight = root.getRootView().getHeight();
                if (screenHeight <= 0) {
                    return;
                }
                boolean shown = visible.height() < screenHeight * 3 / 4;
                if (shown != keyboardShown) {
                    keyboardShown = shown;
                    if (onKeyboardDisplayListener != null) {
                        if (shown) {
                            onKeyboardDisplayListener.onShow();
                        } else {
                            onKeyboardDisplayListener.onHide();
                        }
                    }
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }
}
