package com.sytevia;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.events.EventDatabase;
import com.cocos.analytics.events.EventQueue;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Resets the static state that outlives one Robolectric test: the bridge with its MyLocation, and
 * the analytics agent with its queue's timers and its database.
 */
public final class TestStatics {

    public static void reset() throws Exception {
        EventQueue queue = CAAgent.sharedInstance().getEventQueue();
        if (queue != null) {
            scheduler(queue).shutdownNow();
        }
        set(SyteviaUtil.class, "_instance");
        set(CAAgent.class, "instance");
        set(EventDatabase.class, "database");
    }

    public static ScheduledExecutorService scheduler(EventQueue queue) throws Exception {
        Field field = EventQueue.class.getDeclaredField("scheduler");
        field.setAccessible(true);
        return (ScheduledExecutorService) field.get(queue);
    }

    private static void set(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
