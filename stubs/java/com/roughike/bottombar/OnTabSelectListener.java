/*
 * Stand-in for the com.roughike bottom-bar library (not served by any registry), written from this
 * app's callers: EventActivity.configureBottomTab. Called when a tab other than the selected one
 * is tapped.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
