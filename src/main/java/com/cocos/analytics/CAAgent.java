/*
 * Holds one process-wide agent that stores the application context and owns a single event queue.
 * init must run first: the event database opens through the agent's context, and isInited reports
 * true only after that.
 */
package com.cocos.analytics;

import android.content.Context;

import com.cocos.analytics.events.EventDatabase;
import com.cocos.analytics.events.EventQueue;

/**
 * The analytics agent: keeps the application context, opens the event database and owns the one
 * event queue
 */
public final class CAAgent {

    private static CAAgent instance = null;

    private Context context = null;
    private EventQueue eventQueue = null;

    public static CAAgent sharedInstance() {
        if (instance == null) {
            instance = new CAAgent();
        }
        return instance;
    }

    public static boolean isInited() {
        return instance != null && instance.context != null;
    }

    /**
     * Repeat calls keep the already open database and the existing queue, and replace only the
     * stored context.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (!EventDatabase.isOpen()) {
            EventDatabase.open();
        }
        if (eventQueue == null) {
            eventQueue = new EventQueue();
        }
    }

    /**
     * Leaves the queue null, so getEventQueue returns null until init runs again and builds a new
     * queue.
     */
    public void destroy() {
        eventQueue.destroy();
        eventQueue = null;
    }

    public Context getContext() {
        return context;
    }

    public EventQueue getEventQueue() {
        return eventQueue;
    }
}
