package com.cocos.analytics.events;

/**
 * Sends a heartbeat while the heartbeat is enabled
 */
final class HeartbeatTask implements Runnable {

    private final EventQueue queue;

    HeartbeatTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        EventQueue.sendHeartbeat(queue);
    }
}
