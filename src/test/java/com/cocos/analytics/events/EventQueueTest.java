/*
 * Runs AppActivity under Robolectric against a local HTTP server to check the event queue end to
 * end. It checks that buffered events reach the database, that heartbeats stop after pause, and
 * that an upload deletes the records on a 200 answer and keeps them on 500. It also checks that
 * nothing happens before init, and that destroy flushes the buffer and shuts down both executors.
 * Each test starts from cleared statics, with the manifest's server address pointed at the local
 * server.
 */
package com.cocos.analytics.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.event.HeartbeatEvent;
import com.sun.net.httpserver.HttpServer;
import com.sytevia.AppActivity;
import com.sytevia.TestStatics;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Status the server answers with; each upload test sets it before uploading.
     */
    private int status;
    /**
     * Body of the last request, null until an upload arrives.
     */
    private String received;

    @Before
    public void startServer() throws Exception {
        // Clears the singletons and the database handle left by earlier tests, so that launch
        // builds a fresh agent.
        TestStatics.reset();
        // Port 0 lets the system pick a free port, which is read back to build the manifest URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Writes the server address into the package meta-data, where UploadTask looks it up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString(UploadTask.SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static EventQueue launch() {
        // setup drives create, start and resume, so the agent is initialized and the heartbeat
        // started.
        Robolectric.buildActivity(AppActivity.class).setup();
        return CAAgent.sharedInstance().getEventQueue();
    }

    @Test
    public void enqueuedEventIsFlushedIntoTheDatabase() throws Exception {
        EventQueue queue = launch();
        queue.enqueue(new HeartbeatEvent(app));
        // Polls up to 50 times at 100 ms, about 5 s in all, because the flush happens in the
        // background.
        for (int i = 0; i < 50 && EventDatabase.count() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, EventDatabase.count());
    }

    @Test
    public void heartbeatOnlyWhileInForeground() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        EventQueue queue = CAAgent.sharedInstance().getEventQueue();
        // Sends a heartbeat directly instead of waiting for the timer, then flushes synchronously
        // so the count is known.
        EventQueue.sendHeartbeat(queue);
        queue.flushPendingEvents();
        assertEquals(1, EventDatabase.count());
        // After pause the heartbeat is off, so the second send must add nothing and the count
        // stays at 1.
        controller.pause();
        EventQueue.sendHeartbeat(queue);
        queue.flushPendingEvents();
        assertEquals(1, EventDatabase.count());
    }

    private void storeAndUpload(int answer) throws Exception {
        status = answer;
        EventQueue queue = launch();
        EventQueue.sendHeartbeat(queue);
        EventQueue.checkAndUploadLog(queue);
        // Blocks until the upload finishes, so that received and the database reflect the server's
        // answer.
        queue.uploadTask.get();
    }

    @Test
    public void uploadSendsStoredRecordsAndDeletesThem() throws Exception {
        storeAndUpload(200);
        JSONArray events = new JSONArray(received);
        assertEquals(1, events.length());
        assertEquals("heartbeat", events.getJSONObject(0).getString("event"));
        assertEquals(app.getPackageName(), events.getJSONObject(0).getString("app"));
        assertEquals(0, EventDatabase.count());
    }

    @Test
    public void failedUploadKeepsRecords() throws Exception {
        storeAndUpload(500);
        // The request did arrive, but with status 500 the stored record stays.
        assertEquals(1, new JSONArray(received).length());
        assertEquals(1, EventDatabase.count());
    }

    @Test
    public void nothingStoredOrSentBeforeInit() throws Exception {
        // Built without launch, so the agent has no context and the database was never opened.
        EventQueue queue = new EventQueue();
        queue.enqueue(new HeartbeatEvent(app));
        queue.flushPendingEvents();
        EventQueue.checkAndUploadLog(queue);
        // Shuts down the queue's scheduler so no pending work runs after the assertions.
        TestStatics.scheduler(queue).shutdownNow();
        assertFalse(EventDatabase.isOpen());
        assertNull(queue.uploadTask);
        assertNull(received);
    }

    @Test
    public void destroyFlushesTheBuffer() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        EventQueue queue = CAAgent.sharedInstance().getEventQueue();
        CountDownLatch release = new CountDownLatch(1);
        // Occupies the scheduler with a task waiting on the latch, so the enqueued event cannot be
        // flushed in the background.
        TestStatics.scheduler(queue).execute(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        queue.enqueue(new HeartbeatEvent(app));
        assertEquals(0, EventDatabase.count());
        // destroy itself must write the buffered event, since the scheduler is still blocked.
        controller.pause().stop().destroy();
        assertEquals(1, EventDatabase.count());
        // Releases the blocked task so the scheduler can complete its shutdown.
        release.countDown();
        assertTrue(TestStatics.scheduler(queue).isShutdown() && queue.uploadExecutor.isShutdown());
        // A launch after destroy must hand out a new queue.
        assertNotSame(queue, launch());
    }
}
