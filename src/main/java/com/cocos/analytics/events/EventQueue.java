package com.cocos.analytics.events;

import android.content.Context;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.AnalyticsEvent;
import com.cocos.analytics.event.HeartbeatEvent;
import com.cocos.analytics.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class for handling the management of the message queue
 */
public final class EventQueue {

    /**
     * Synchronization for message queue
     */
    private static final Object queueLock = new Object();
    /**
     * Scheduler that used for checking if have any records message
     * that need to flush
     */
    private ScheduledExecutorService scheduler = null;
    /**
     * Upload thread
     */
    ExecutorService uploadExecutor = null;
    /**
     * The task of Uploading
     */
    Future uploadTask = null;
    /**
     * The messages collection buffer
     */
    private JSONArray pendingEvents = new JSONArray();

    /**
     * True if heartBeat timer is enabled
     */
    boolean heartbeatEnabled = false;

    /**
     * Both repeating tasks share one scheduler thread, so the upload check (every 30 s, first
     * after 30 s), the heartbeat (every 60 s) and the flush tasks queued by enqueue never run at
     * the same time.
     */
    public EventQueue() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(
                new UploadCheckTask(this),
                30L,
                30L,
                TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(new HeartbeatTask(this),
                60L,
                60L,
                TimeUnit.SECONDS);
        uploadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Opens the database if needed, moves buffered events into it and
     * starts an upload when records are waiting and no upload is running
     * @param queue target queue
     */
    static void checkAndUploadLog(EventQueue queue) {
        Logger.info("checkAndUploadLog");
        if (CAAgent.isInited()) {
            if (!EventDatabase.isOpen()) {
                EventDatabase.open();
            }
            // Checked again because open() can fail. Buffered events then stay in memory until a
            // later check succeeds.
            if (!EventDatabase.isOpen()) {
                Logger.error("checkAndUploadLog, database is not open!");
            } else {
                // Flushed before counting so events buffered since the last check are included in
                // this upload.
                queue.flushPendingEvents();
                // An upload is submitted only when records exist and no earlier upload is still
                // running, so one UploadTask runs at a time.
                if (EventDatabase.count() != 0 && (queue.uploadTask == null || queue.uploadTask.isDone())) {
                    queue.uploadTask = queue.uploadExecutor.submit(new UploadTask(queue));
                }
            }
        }
    }

    /**
     * Append record to database
     * @param id id name
     * @param event event name
     */
    private synchronized void addRecord(String id, String event) {

        if (!EventDatabase.isOpen()) {
            Logger.error("addRecordToDataBase, database init failed!");
        } else {
            // toUtf8Bytes returns null for a null event, and that null is passed to insert.
            EventDatabase.insert(id, toUtf8Bytes(event));
        }
    }

    /**
     * Check and get UTF-8 byte array
     * @param value target string
     * @return byte array after encoding with UTF-8
     */
    private static byte[] toUtf8Bytes(String value) {
        if (value != null) {
            try {
                return value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ignored) {
                // should never happen, UTF-8 is always supported
            }
        }
        return null;
    }

    /**
     * Enqueues a heartbeat event while the heartbeat is enabled
     * @param queue target queue
     */
    static void sendHeartbeat(EventQueue queue) {
        // start/stopHeartbeat only toggle this flag. The 60 s task keeps firing and skips while
        // the flag is false.
        if (queue.heartbeatEnabled) {
            Logger.info("send heartbeat event");
            Context context = CAAgent.sharedInstance().getContext();
            if (context != null) {
                queue.enqueue(new HeartbeatEvent(context));
            }
        }
    }

    /**
     * Move the buffered events into the database.
     */
    final void flushPendingEvents() {
        if (pendingEvents != null) {
            synchronized (queueLock) {
                for (int i = 0; i < pendingEvents.length(); ++i) {
                    try {
                        addRecord("userEvent", pendingEvents.get(i).toString());
                    } catch (JSONException e) {
                        Logger.logException(e);
                    }
                }
                // The buffer is replaced inside the same lock as enqueue, so an event added during
                // a flush is never dropped. An element whose get throws is logged and not retried.
                pendingEvents = new JSONArray();
            }
        }
    }

    public final void destroy() {
        Logger.info("destroy...");
        flushPendingEvents();
        scheduler.shutdown();
        uploadExecutor.shutdown();
    }

    /**
     * Record Message to memory cache
     * Schedule flushing of the cache to the database
     * @param sysEvent event data that include lots of info
     */
    public final void enqueue(final AnalyticsEvent sysEvent) {
        if (pendingEvents != null) {
            synchronized (queueLock) {
                // Appending and scheduling happen under the lock shared with flushPendingEvents.
                // Every call queues its own flush on the scheduler thread.
                pendingEvents.put(sysEvent.toJson());
                scheduler.execute(new EventFlushTask(this));
            }
        }
    }

    public final void stopHeartbeat() { heartbeatEnabled = false; }

    public final void startHeartbeat() {
        heartbeatEnabled = true;
    }
}
