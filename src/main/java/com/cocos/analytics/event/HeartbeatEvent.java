/*
 * Records the moment the event is built and the app's package name, and renders both as a JSON
 * object whose event field is heartbeat.
 */
package com.cocos.analytics.event;

import android.content.Context;

import com.cocos.analytics.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sent every 60 s while the app is in the foreground
 */
public class HeartbeatEvent extends AnalyticsEvent {

    /**
     * Taken at construction, not at serialization, so an event that waits in the queue keeps its
     * original time.
     */
    private final long time = System.currentTimeMillis();
    private final String app;

    public HeartbeatEvent(Context context) {
        app = context.getPackageName();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event", "heartbeat");
            json.put("time", time);
            json.put("app", app);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return json;
    }
}
