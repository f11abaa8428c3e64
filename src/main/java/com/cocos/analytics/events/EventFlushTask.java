package com.cocos.analytics.events;

/**
 * Moves the buffered events into the database
 */
final class EventFlushTask implements Runnable {

    private final EventQueue queue;

    EventFlushTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        queue.flushPendingEvents();
    }
}
