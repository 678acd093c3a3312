/*
 * Stand-in for the com.roughike bottom-bar library (not served by any registry), written from this
 * app's callers: EventActivity.configureBottomTab. Called when the selected tab is tapped again.
 */
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
