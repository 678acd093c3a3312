package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric (which picks a "Test" application by this name): like a device without
 * Google Play services, the advertising-id service the Facebook SDK binds to is not there.
 */
public class TestInEvent extends InEvent {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
