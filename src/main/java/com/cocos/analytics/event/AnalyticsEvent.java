package com.cocos.analytics.event;

import org.json.JSONObject;

/**
 * Base of the analytics events
 */
public abstract class AnalyticsEvent {

    /**
     * @return the event as it is stored and uploaded
     */
    public abstract JSONObject toJson();
}
