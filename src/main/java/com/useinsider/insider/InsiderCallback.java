package com.useinsider.insider;

import org.json.JSONObject;

/**
 * Registered by the host app to hear SDK callbacks such as a notification open.
 */
public interface InsiderCallback {
    /**
     * For NOTIFICATION_OPEN, the tests find the push extras under "data", without "title".
     */
    void doAction(JSONObject data, InsiderCallbackType type);
}
