package com.useinsider.insider;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import app.insider.push.InsiderPushHelper;
import app.insider.push.LogEvent;
import app.insider.push.LogSendTask;
import app.insider.push.LogSender;
import app.insider.push.NotificationHelper;
import app.insider.push.SdkConfig;

import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's entry point; every caller reaches it through Insider.Instance.
 */
public enum Insider {
    /**
     * An enum constant, so there is one instance per process.
     */
    Instance;

    /** The core created by init; null before. */
    public InsiderCore core;
    /** The callback the host app registered, if any. */
    private InsiderCallback callback;

    /**
     * Starts the SDK; a host app calls it from Application.onCreate. An empty partner name leaves
     * the SDK unstarted.
     */
    public void init(Application application, String partnerName) {
        try {
            // Logged before the check, so empty names are logged too.
            NotificationHelper.log(LogEvent.init, Log.INFO, application, partnerName);
            if (partnerName == null || partnerName.length() == 0) {
                NotificationHelper.log(LogEvent.initEmptyValues, Log.WARN);
                return;
            }
            // Set before the core is created, since logs and encryptPayload read it.
            SdkConfig.partnerName = partnerName;
            application.getSharedPreferences("InsiderCache", Context.MODE_PRIVATE).edit()
                    .putString("partner_name", partnerName).apply();
            core = new InsiderCore(application.getApplicationContext());
            // Each init call registers another core for lifecycle callbacks.
            application.registerActivityLifecycleCallbacks(core);
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Prints the exception with its stack trace; never throws.
     */
    public void putException(Exception e) {
        try {
            // Catches Throwable so logging can never throw into a caller.
            Log.e("[INSIDER]", String.valueOf(e), e);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A new event with that name; build() hands it to the core.
     */
    public InsiderEvent tagEvent(String name) {
        NotificationHelper.log(LogEvent.tagEvent, Log.INFO, name);
        return new InsiderEvent(name);
    }

    /**
     * The value stored under key in the core's deep-link data, or null.
     */
    public Object getDeepLinkData(String key) {
        Object value = null;
        try {
            // Before init core is null; the exception is logged and null is returned.
            value = core.deepLinkData.get(key);
            NotificationHelper.log(LogEvent.getDeepLinkData, Log.INFO, key, value);
        } catch (Exception e) {
            putException(e);
        }
        return value;
    }

    public InsiderUser getCurrentUser() {
        // Throws NullPointerException when init has not created a core.
        return core.insiderUser;
    }

    /**
     * Sets the callback that performInsiderCallback hands its data to.
     */
    public void registerInsiderCallback(InsiderCallback callback) {
        NotificationHelper.log(LogEvent.registerInsiderCallback, Log.INFO);
        // Replaces any earlier callback; null turns callbacks off.
        this.callback = callback;
    }

    public void performInsiderCallback(JSONObject data, InsiderCallbackType type) {
        try {
            if (callback != null) {
                // An exception thrown by the host's callback is logged, not rethrown.
                callback.doAction(data, type);
            }
        } catch (Exception e) {
            putException(e);
        }
    }

    /**
     * Sends the push open log (camp_id, camp_type, variant_id) with insider_id, partner_name and
     * a timestamp added, in the background.
     */
    public void putPushLog(Map<String, Integer> params) {
        try {
            JSONObject json = new JSONObject(params);
            json.put("insider_id", getCurrentUser().getInsiderID());
            json.put("partner_name", SdkConfig.partnerName);
            // Seconds, not milliseconds.
            json.put("timestamp", InsiderPushHelper.getCurrentTimestampSeconds());
            // core.context is the application context passed in by init.
            LogSender sender = new LogSender(core.context);
            sender.executor.execute(new LogSendTask(sender, json));
        } catch (Exception e) {
            putException(e);
        }
    }
}
