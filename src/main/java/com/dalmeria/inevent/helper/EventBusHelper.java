/*
 * Puts an isRegistered check in front of EventBus register and unregister. Registering an already
 * registered subscriber, or unregistering one that is not registered, is skipped instead of
 * reaching the bus.
 */
package com.dalmeria.inevent.helper;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers and unregisters bus subscribers, tolerating repeated calls.
 */
public class EventBusHelper {

    public static void register(EventBus bus, Object subscriber) {
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(EventBus bus, Object subscriber) {
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
