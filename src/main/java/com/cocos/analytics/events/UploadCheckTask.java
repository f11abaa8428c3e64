package com.cocos.analytics.events;

/**
 * Checks for stored records and starts an upload
 */
final class UploadCheckTask implements Runnable {

    private final EventQueue queue;

    UploadCheckTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        EventQueue.checkAndUploadLog(queue);
    }
}
