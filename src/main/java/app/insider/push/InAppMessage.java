package app.insider.push;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderInappActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One in-app message: its config, its view, and what the user did with it.
 */
public class InAppMessage implements InAppHost {
    /** The in-app's settings, as addFromJson and showTestInApp fill them. */
    public static class InAppConfig {
        public JSONObject content;
        public String trigger, showType;
        /**
         * delay is in seconds; show multiplies it by 1000.
         */
        public int triggerCount, inAppId, variantId, frequency, delay, priority;
        public JSONArray triggerParams;
        public InAppMessage inApp;
    }

    public final InAppConfig config;
    public Activity activity;
    public final InAppView view;
    /**
     * Cleared by onButtonClick; a delayed first showing checks it before drawing.
     */
    public boolean visible;
    /** One entry per button click. */
    public ArrayList<Map<String, Object>> batchedItems = new ArrayList<>();
    /**
     * Counted only when a first showing actually draws, not for repeated ones.
     */
    private int impressions;
    private final ArrayList<String> clicks = new ArrayList<>();
    private boolean expired;

    public InAppMessage(InAppConfig config, Activity activity) {
        this.config = config;
        this.activity = activity;
        view = new InAppView(this, config.content);
    }

    /**
     * Shows the in-app on the activity. A first showing waits config.delay seconds and counts
     * an impression; a repeated one shows at once and counts nothing.
     */
    public void show(Activity activity, boolean first) {
        try {
            this.activity = activity;
            visible = true;
            // Process-wide, so it also covers in-apps from other InAppMessage instances.
            InappState.inAppShowing = true;
            if (!first) {
                view.show(activity);
                return;
            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Dismissed or drained while waiting: nothing to show.
                        if (visible) {
                            impressions++;
                            // Reads the field rather than the parameter, so a later show call
                            // moves the delayed showing to the newer activity.
                            view.show(InAppMessage.this.activity);
                        }
                    } catch (Exception e) {
                        Insider.Instance.putException(e);
                    }
                }
            }, config.delay * 1000L);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /** Takes the overlay off its activity. */
    public void destroy() {
        view.remove();
    }

    /** Rebuilds the overlay from the view's current values while it is on screen. */
    public void refresh() {
        try {
            if (visible && view.overlay != null) {
                view.show(activity);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Records a button click, opens the action unless it is "close", and dismisses the in-app.
     */
    public void onButtonClick(int x, int y, String action) {
        try {
            Map<String, Object> item = new HashMap<>();
            item.put("inapp_id", config.inAppId);
            item.put("variant_id", config.variantId);
            item.put("action", action);
            item.put("x", x);
            item.put("y", y);
            item.put("timestamp", System.currentTimeMillis());
            batchedItems.add(item);
            clicks.add(action);
            // Any other action is parsed as a URI. A missing handler is logged, and the in-app is
            // still dismissed.
            if (!"close".equals(action)) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
                } catch (ActivityNotFoundException e) {
                    Insider.Instance.putException(e);
                }
            }
            // Both flags are cleared before the overlay goes, so no other path sees this in-app as
            // on screen.
            visible = false;
            InappState.inAppShowing = false;
            destroy();
            expired = true;
            // The activity started only to show this in-app has nothing left to show.
            if (activity instanceof InsiderInappActivity) {
                activity.finish();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /** True once the user dismissed the in-app with a button. */
    public boolean isExpired() {
        return expired;
    }

    /** The ids, impressions and clicks once shown; empty before. */
    public Map<String, Object> getTrackingData() {
        // ConcurrentHashMap rejects null values; every value here is a boxed int.
        ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<>();
        if (impressions > 0) {
            data.put("inapp_id", config.inAppId);
            data.put("variant_id", config.variantId);
            data.put("impressions", impressions);
            data.put("clicks", clicks.size());
        }
        return data;
    }

    /** One "inapp_seen" entry per impression and one "inapp_click" entry per click. */
    public JSONArray getTagData() {
        JSONArray data = new JSONArray();
        for (int i = 0; i < impressions; i++) {
            // Two impressions and one click give three entries: two "inapp_seen", then one
            // "inapp_click".
            data.put(InsiderPushHelper.createJsonEntry("inapp_seen", String.valueOf(config.inAppId), config.variantId));
        }
        for (String action : clicks) {
            data.put(InsiderPushHelper.createJsonEntry("inapp_click", String.valueOf(config.inAppId), action));
        }
        return data;
    }
}
