package com.dalmeria.inevent.helper;

/**
 * State shared with EventActivity across its screens.
 */
public class EventActivityHelper {

    private static EventActivityHelper helper;

    /** True while a schedule item screen started from the event home is open. */
    public boolean inSchedule = false;

    public static synchronized EventActivityHelper getHelper() {
        if (helper == null) {
            helper = new EventActivityHelper();
        }
        return helper;
    }
}
