package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.content.Tab;

/**
 * A fragment shown on a tab of EventActivity.
 */
public interface InEventFragment {

    Tab.Type getType();

    /** The tab of this fragment was tapped again, e.g. to scroll back to the top. */
    void onTabReSelect();
}
