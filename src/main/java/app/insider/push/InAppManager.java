package app.insider.push;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central in-app message controller.
 *
 * <p>Groups eligible in-app messages by trigger key (an event name), resolves which
 * one should be shown for a given event and activity, shows / hides them, and tracks
 * per-activity state so an in-app shown on one screen can be re-applied when the
 * user returns to it.
 */
public class InAppManager {
    /** In-app messages keyed by their trigger key (typically an event name). */
    public HashMap<String, ArrayList<InAppMessage>> messagesByEvent = new HashMap<>();
    /** The in-app currently pending / visible per activity. */
    public HashMap<String, InAppMessage> activeByActivity = new HashMap<>();
    /** The in-app most recently shown per activity. */
    public HashMap<String, InAppMessage> shownByActivity = new HashMap<>();

    /**
     * Adds a single in-app built from a JSON payload, unless another in-app id is
     * forced or in-apps are blocked.
     */
    public final void addFromJson(JSONObject inAppConfigJson) {
        // Only trigger, content, show_type and priority are required. A missing one throws
        // JSONException, which is caught below, and the in-app is not added.
        try {
            JSONArray triggerParams = new JSONArray();
            String trigger = inAppConfigJson.getString("trigger");
            int delay = 0;
            int inAppId = 0;
            int variantId = 0;
            int frequency = 0;
            // -1 marks an in-app with no trigger count. InAppPriorityComparator then orders it by
            // priority alone.
            int triggerCount = -1;
            // This renaming only happens while pendingTrigger is non-null, so it must run before
            // findAndResetInApp clears it. The in-app is then registered under "push_session", not
            // under the raw trigger name.
            if (trigger.equals("session_start_from_push") && InappState.pendingTrigger != null) {
                trigger = "push_session";
            }
            if (inAppConfigJson.has("trigger_params")) {
                triggerParams = inAppConfigJson.getJSONArray("trigger_params");
            }
            if (inAppConfigJson.has("delay")) {
                delay = inAppConfigJson.getInt("delay");
            }
            if (inAppConfigJson.has("inapp_id")) {
                inAppId = inAppConfigJson.getInt("inapp_id");
            }
            if (inAppConfigJson.has("variant_id")) {
                variantId = inAppConfigJson.getInt("variant_id");
            }
            if (inAppConfigJson.has("frequency")) {
                frequency = inAppConfigJson.getInt("frequency");
            }
            if (inAppConfigJson.has("trigger_count")) {
                triggerCount = inAppConfigJson.getInt("trigger_count");
            }
            // A forced id of 0 means no forcing. With any other forced id, only that in-app
            // passes, so an in-app without inapp_id (default 0) is skipped. Blocked state 1
            // rejects every in-app.
            if ((InappState.forcedInAppId == 0 || inAppId == InappState.forcedInAppId) && InappState.blockedState != 1) {
                InAppMessage.InAppConfig config = new InAppMessage.InAppConfig();
                config.content = inAppConfigJson.getJSONObject("content");
                config.trigger = trigger;
                config.triggerCount = triggerCount;
                config.inAppId = inAppId;
                config.variantId = variantId;
                config.frequency = frequency;
                config.triggerParams = triggerParams;
                config.delay = delay;
                config.showType = inAppConfigJson.getString("show_type");
                config.priority = inAppConfigJson.getInt("priority");
                InAppMessage inApp = new InAppMessage(config, null);
                // Links the config back to its message before registration, so the stored entry's
                // config already refers to it.
                config.inApp = inApp;
                addInApp(trigger, inApp);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Registers an in-app under its trigger key, keeping the list sorted by trigger count and priority.
     *
     * @param event gets the trigger key under which the in-app is registered
     * @param inApp gets the in-app message to register
     */
    public final void addInApp(String event, InAppMessage inApp) {
        try {
            // A new key gets a new list. There is no duplicate check, so adding the same message
            // twice lists it twice.
            ArrayList<InAppMessage> inApps = messagesByEvent.get(event);
            if (inApps == null) {
                inApps = new ArrayList<>();
            }
            inApps.add(inApp);
            // The list is re-sorted on every insert, so it always stays in ascending order.
            // Collections.sort is stable, so entries that compare equal keep their insertion
            // order. Lookups return the first non-expired match, so this order decides which
            // in-app wins.
            Collections.sort(inApps, new InAppPriorityComparator());
            messagesByEvent.put(event, inApps);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Sorts in-apps by trigger count first, then priority.
     */
    public class InAppPriorityComparator implements Comparator<InAppMessage> {
        @Override
        public int compare(InAppMessage inApp1, InAppMessage inApp2) {
            try {
                // Trigger counts decide only when both are set and they differ; otherwise priority
                // decides. Lower values come first. Counts 2 and 5 put 2 first, while counts -1
                // and 3 fall back to priority.
                if (inApp1.config.triggerCount != -1
                        && inApp2.config.triggerCount != -1
                        && inApp1.config.triggerCount != inApp2.config.triggerCount) {
                    if (inApp1.config.triggerCount > inApp2.config.triggerCount)
                        return 1;
                    else if (inApp1.config.triggerCount < inApp2.config.triggerCount)
                        return -1;
                    else return 0;
                } else {
                    if (inApp1.config.priority > inApp2.config.priority)
                        return 1;
                    else if (inApp1.config.priority < inApp2.config.priority)
                        return -1;
                    else return 0;
                }
            } catch (Exception e) {
                // A failure such as a null config is reported, and the pair is then treated as
                // equal.
                Insider.Instance.putException(e);
            }
            return 0;
        }
    }

    /**
     * Builds a test in-app from a raw JSON object, registers it for the given activity
     * and triggers it with the test event.
     *
     * @param jsonDialogOrInline gets a raw JSON object of the in-app content
     * @param pendingActivity    gets the activity that is waiting to display the in-app.
     */
    public void showTestInApp(String jsonDialogOrInline, Activity pendingActivity) {
        try {
            // Invalid JSON aborts the whole test setup through the outer catch.
            JSONObject inAppContentJson = new JSONObject(jsonDialogOrInline);
            try {
                // Drops any existing "ins_thankyou_page" entries before the payload's connected
                // in-apps are added, so only entries from this payload remain under that key.
                messagesByEvent.remove("ins_thankyou_page");
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
            // This also strips "connected_inapps" from the content that the test in-app keeps.
            addConnectedInApps(inAppContentJson);

            InAppMessage.InAppConfig config = new InAppMessage.InAppConfig();
            config.content = inAppContentJson;
            config.trigger = "test_inapp";
            config.variantId = 0;
            config.inAppId = 0;
            config.showType = "event";
            config.priority = 30;
            config.delay = 0;

            InAppMessage inApp = new InAppMessage(config, null);
            config.inApp = inApp;


            try {
                // Clearing "test_inapp" first leaves this message as the only entry under that
                // key.
                messagesByEvent.remove("test_inapp");
            } catch (Exception e) {
                Insider.Instance.putException(e);
            }
            // Keyed by simple class name, so activities that share a simple name in different
            // packages share this entry.
            activeByActivity.put(pendingActivity.getClass().getSimpleName(), inApp);
            addInApp("test_inapp", inApp);

            // Tagged only after registration, so a lookup for this event can find the new in-app.
            Insider.Instance.tagEvent("test_inapp").build();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Adds the pending in-app JSON, clears it and finds the in-app matching the event.
     *
     * @return the in-app that needs to shown.
     */
    public InAppMessage findAndResetInApp(InsiderEvent event) {
        // A null pending trigger makes addFromJson throw inside its own try. Nothing is added and
        // the exception is only reported.
        addFromJson(InappState.pendingTrigger);
        // Cleared only after adding, for two reasons. The "push_session" renaming in addFromJson
        // needs it non-null. Clearing also stops the same trigger being added again on the next
        // call.
        if (InappState.pendingTrigger != null)
            InappState.pendingTrigger = null;

        if (messagesByEvent.size() > 0) {
            if (messagesByEvent.get(event.getName()) != null) {
                ArrayList<InAppMessage> inAppMessages = messagesByEvent.get(event.getName());
                // The list is sorted ascending, so this returns the first non-expired in-app whose
                // trigger params match. Expired entries stay registered.
                for (InAppMessage inAppMessage : inAppMessages) {
                    if (inAppMessage.isExpired()) {
                        continue;
                    }
                    InAppMessage.InAppConfig config = inAppMessage.config;
                    if (matchesConditions(config.triggerParams, event.getParameters())) {
                        return inAppMessage;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects the batched, tracking and tag data of all in-apps, dismisses them and clears all state.
     *
     * @return drained data
     */
    public InAppBatch drainBatch() {
        InAppBatch result = new InAppBatch();
        try {
            ArrayList<Map<String, Object>> batchedItems = new ArrayList<>();
            ArrayList<Map<String, Object>> trackingItems = new ArrayList<>();
            ArrayList<JSONObject> tagItems = new ArrayList<>();
            for (String key : messagesByEvent.keySet()) {
                final ArrayList<InAppMessage> inApps = messagesByEvent.get(key);
                if (inApps != null && inApps.size() > 0) {
                    for (InAppMessage inAppMessage : inApps) {
                        ArrayList<Map<String, Object>> bList = inAppMessage.batchedItems;
                        if (bList.size() > 0) {
                            batchedItems.addAll(bList);
                        }
                        Map<String, Object> tList = inAppMessage.getTrackingData();
                        if (tList.size() > 0) {
                            trackingItems.add(tList);
                        }
                        JSONArray tagList = inAppMessage.getTagData();
                        if (tagList.length() > 0) {
                            for (int i = 0; i < tagList.length(); i++) {
                                tagItems.add(tagList.getJSONObject(i));
                            }
                        }
                        // Each destroy has its own try, so one failure does not stop the remaining
                        // messages from being drained.
                        try {
                            inAppMessage.visible = false;
                            InappState.inAppShowing = false;
                            inAppMessage.destroy();
                        } catch (Exception e) {
                            Insider.Instance.putException(e);
                        }
                    }
                }
            }
            if (batchedItems.size() > 0) {
                result.batchedItems = batchedItems;
            }
            if (trackingItems.size() > 0) {
                result.trackingItems = trackingItems;
            }
            if (tagItems.size() > 0) {
                result.tagItems = tagItems;
            }
            // The maps are cleared only after every message has been drained and destroyed.
            messagesByEvent.clear();
            activeByActivity.clear();
            shownByActivity.clear();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return result;
    }

    /**
     * Shows the in-app matching the event on the given activity, if the activity allows it.
     *
     * @param event    gets current InsiderEvent
     * @param activity gets current activity
     */
    public void handleEvent(InsiderEvent event, Activity activity) {
        try {
            // canShowOnActivity may re-show the pending in-app itself and return false, in which
            // case nothing new is shown here.
            if (!canShowOnActivity(activity)) {
                return;
            }
            if (messagesByEvent.size() > 0 && messagesByEvent.get(event.getName()) != null) {
                InAppMessage inAppMessage = findMatchingInApp(event);
                if (inAppMessage != null) {
                    if (inAppMessage.activity != null) showForActivity(inAppMessage.activity.getClass().getSimpleName());// release the in-app on its previous activity first
                    inAppMessage.show(activity, true);
                    // Recorded as pending so that showForActivity, finishActivity and
                    // canShowOnActivity find it for this activity.
                    activeByActivity.put(activity.getClass().getSimpleName(), inAppMessage);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Dismisses the pending in-app of the activity and keeps it as shown,
     * or refreshes an already shown in-app that is still visible.
     *
     * @param activityName current activity name
     */
    public void showForActivity(String activityName) {
        try {
            // A pending in-app is destroyed and moved to shownByActivity. An already shown in-app
            // is only refreshed, and only while it is visible.
            if (hasPending(activityName)) {
                InAppMessage inAppMessage = activeByActivity.get(activityName);
                shownByActivity.put(activityName, inAppMessage);
                try {
                    inAppMessage.visible = false;
                    InappState.inAppShowing = false;
                    inAppMessage.destroy();
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }
                activeByActivity.remove(activityName);
            } else if (hasShown(activityName)) {
                InAppMessage inAppMessage = shownByActivity.get(activityName);
                if (inAppMessage != null && inAppMessage.visible) inAppMessage.refresh();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Returns the first non-expired in-app under the event name whose trigger params match the
     * event parameters, or null if none does. Unlike findAndResetInApp, it leaves the pending
     * trigger alone.
     */
    public InAppMessage findMatchingInApp(InsiderEvent event) {
        if (messagesByEvent.size() > 0) {
            if (messagesByEvent.get(event.getName()) != null) {
                ArrayList<InAppMessage> inAppMessages = messagesByEvent.get(event.getName());
                for (InAppMessage inAppMessage : inAppMessages) {
                    if (inAppMessage.isExpired()) {
                        continue;
                    }
                    InAppMessage.InAppConfig config = inAppMessage.config;
                    if (matchesConditions(config.triggerParams, event.getParameters())) {
                        return inAppMessage;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Dismisses the pending in-app of the activity and forgets it.
     *
     * @param activityName gets activity name
     */
    public void finishActivity(String activityName) {
        try {
            // Only the pending entry is destroyed and removed; shownByActivity keeps its entry.
            if (hasPending(activityName)) {
                InAppMessage inAppMessage = activeByActivity.get(activityName);
                try {
                    inAppMessage.visible = false;
                    InappState.inAppShowing = false;
                    inAppMessage.destroy();
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                }
                activeByActivity.remove(activityName);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Gets InApp IDs
     *
     * @param eventName gets the trigger key
     * @return InApp IDs
     */
    public JSONObject getInAppIds(String eventName) {
        JSONObject messageCenterData = new JSONObject();
        try {
            ArrayList<InAppMessage> inAppMessages = getInAppsFor(eventName);
            // Uses the first entry of the sorted list, whether or not it has expired. An empty
            // JSON object is returned when there is no entry.
            if (inAppMessages.size() > 0) {
                InAppMessage inAppMessage = inAppMessages.get(0);
                messageCenterData.put("inapp_id", inAppMessage.config.inAppId).put("variant_id", inAppMessage.config.variantId);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return messageCenterData;
    }

    /**
     * Sets the social proof text.
     *
     * @param socialProofValue gets the social proof text that will be shown.
     */
    public void setSocialProofText(String socialProofValue) {
        try {
            // Only the first social-proof in-app receives the text.
            final ArrayList<InAppMessage> socialProofInApps = getInAppsFor("ins_social_proof");
            if (socialProofInApps.size() > 0) {
                final InAppMessage inApp = socialProofInApps.get(0);
                Objects.requireNonNull(inApp);
                InAppView view;
                try {
                    view = inApp.view;
                    Objects.requireNonNull(view);
                } catch (Exception e) {
                    Insider.Instance.putException(e);
                    // Without a view there is nothing to update, so the method stops after
                    // reporting.
                    return;
                }
                try {
                    view.values.put("bodyText", socialProofValue);
                } catch (Exception e) {}
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * If any inapp exists it returns in these InApp object in a array.
     *
     * @param trigger gets the trigger key
     * @return A collection that contains all inapps for the trigger.
     */
    public ArrayList<InAppMessage> getInAppsFor(String trigger) {
        ArrayList<InAppMessage> inAppMessageArrayList = new ArrayList<>();
        try {
            // Returns the list stored in the map itself, so changes made by the caller change the
            // registry. An unknown trigger gets a new empty list.
            if (messagesByEvent.containsKey(trigger)) {
                inAppMessageArrayList = messagesByEvent.get(trigger);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return inAppMessageArrayList;
    }

    /**
     * Refreshes the pending or shown in-app when the activity is changed
     *
     * @param activityName current activity name
     */
    public void handleActivityChange(String activityName) {
        try {
            // Unlike showForActivity, the pending in-app is refreshed rather than destroyed before
            // it moves to shownByActivity.
            if (hasPending(activityName)) {
                InAppMessage inAppMessage = activeByActivity.get(activityName);
                shownByActivity.put(activityName, inAppMessage);
                inAppMessage.refresh();
                activeByActivity.remove(activityName);
            } else if (hasShown(activityName)) {
                InAppMessage inAppMessage = shownByActivity.get(activityName);
                if (inAppMessage != null && inAppMessage.visible) inAppMessage.refresh();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Adds the connected in-apps of the content and removes them from it
     *
     * @param contentJson the content to check
     */
    public final void addConnectedInApps(JSONObject contentJson) {
        try {
            if (contentJson.has("connected_inapps")) {
                JSONArray inApps = contentJson.getJSONArray("connected_inapps");
                // An element that is not a JSON object throws here. Earlier elements stay added
                // and the key is not removed.
                for (int i = 0; i < inApps.length(); i++) {
                    addFromJson(inApps.getJSONObject(i));
                }
                // Removing the key stops a later call from adding the same connected in-apps
                // again.
                contentJson.remove("connected_inapps");
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Adds the in-app and its connected in-apps.
     */
    public synchronized void addContentInApp(final JSONObject currentInApp) {
        try {
            // Connected in-apps are added before the main one. A missing "content" throws, and
            // neither is added.
            addConnectedInApps(currentInApp.getJSONObject("content"));
            addFromJson(currentInApp);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Whether the event parameters meet all trigger params
     *
     * @param triggerParams trigger params
     * @param parameters    event parameters
     * @return true if all the criteria are met, false otherwise
     */
    public final boolean matchesConditions(JSONArray triggerParams, Map<String, Object> parameters) {
        try {
            // No conditions means every event matches.
            if (triggerParams == null || triggerParams.length() == 0) {
                return true;
            }
            // Conditions are combined with AND, so the first failing one returns false. An unknown
            // op is ignored and counts as passing.
            for (int i = 0; i < triggerParams.length(); i++) {
                JSONObject params = triggerParams.getJSONObject(i);
                String key = params.getString("key");
                if (!parameters.containsKey(key)) {
                    return false;
                }
                // Type checks go by simple class name, so only the boxed types named in the cases
                // are accepted. A Long value fails every numeric op.
                String dataType = parameters.get(key).getClass().getSimpleName();
                Object target = params.get("value");
                Object value = parameters.get(key);
                switch (params.getString("op")) {
                    case "eq":
                        // equals is type-sensitive: an Integer 5 does not equal a Double 5.0
                        // target.
                        if (!isPrimitiveType(dataType)) return false;
                        if (!value.equals(target)) return false;
                        break;
                    case "ne":
                        if (!isPrimitiveType(dataType)) return false;
                        if (value.equals(target)) return false;
                        break;
                    case "cnt":
                        if (!dataType.equals("String")) return false;
                        // Case-insensitive substring test: "Blue Shoes" contains "shoes".
                        if (!((String) value).toLowerCase().contains(((String) target).toLowerCase()))
                            return false;
                        break;
                    case "dnc":
                        if (!dataType.equals("String")) return false;
                        if (((String) value).toLowerCase().contains(((String) target).toLowerCase()))
                            return false;
                        break;
                    case "gt":
                        // Numeric ops accept only Integer or Double values, and compare both sides
                        // as doubles.
                        if (!dataType.equals("Integer") && !dataType.equals("Double")) return false;
                        if (((Number) value).doubleValue() <= ((Number) target).doubleValue())
                            return false;
                        break;
                    case "gte":
                        if (!dataType.equals("Integer") && !dataType.equals("Double")) return false;
                        if (((Number) value).doubleValue() < ((Number) target).doubleValue())
                            return false;
                        break;
                    case "lt":
                        if (!dataType.equals("Integer") && !dataType.equals("Double")) return false;
                        if (((Number) value).doubleValue() >= ((Number) target).doubleValue())
                            return false;
                        break;
                    case "lte":
                        if (!dataType.equals("Integer") && !dataType.equals("Double")) return false;
                        if (((Number) value).doubleValue() > ((Number) target).doubleValue())
                            return false;
                        break;
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
            return false;
        }
        return true;
    }

    /**
     * Checks for the data type is primitive or not
     *
     * @param dataType data type
     * @return return true if data type is primitive, otherwise false
     */
    public final boolean isPrimitiveType(String dataType) {
        // Matches boxed type names only, so Long, Float and Short count as non-primitive here.
        return (dataType.equals("String") || dataType.equals("Integer") || dataType.equals("Double") || dataType.equals("Boolean"));
    }

    /**
     * Checks whether is there a pending in-app for the activity
     *
     * @param activityName current activity name
     * @return {@code true} if there is, {@code false} if there is not
     */
    public final boolean hasPending(String activityName) {
        // True only when the key is present with a non-null value.
        return activeByActivity != null && activeByActivity.size() > 0 && activeByActivity.containsKey(activityName) && activeByActivity.get(activityName) != null;
    }

    /**
     * Check if has shown an in-app that should be refreshed
     *
     * @param activityName current activity name
     * @return {@code true} if there is, {@code false} if there is not
     */
    public final boolean hasShown(String activityName) {
        return shownByActivity != null && shownByActivity.size() > 0 && shownByActivity.containsKey(activityName) && shownByActivity.get(activityName) != null;
    }

    /**
     * Saves the time until which the in-app is blocked to SharedPreferences; -1 when the frequency is -1
     *
     * @param inAppMessage in-app message
     * @param sharedPref   SharedPreferences
     */
    public final void saveFrequency(InAppMessage inAppMessage, SharedPreferences sharedPref) {
        try {
            InAppMessage.InAppConfig currentConfig = inAppMessage.config;
            int inAppId = currentConfig.inAppId;
            int frequencyValue = currentConfig.frequency;
            // -1 marks once-per-session and is stored as -1. Any other frequency is taken as
            // seconds from now: frequency 3600 at 1,000,000 ms stores 4,600,000.
            boolean isOncePerSession = frequencyValue == -1;
            long freqSec = frequencyValue * 1000L;
            long timeStamp = System.currentTimeMillis();
            long finalTimeStamp = timeStamp + freqSec;
            if (isOncePerSession) {
                finalTimeStamp = -1;
            }
            JSONObject jsonObject = new JSONObject();
            // All entries live in one JSON object keyed by the in-app id string, and saving the
            // same id overwrites its entry. apply() writes asynchronously.
            String jsonStr = sharedPref.getString("insider_inapp_frequency", "{}");
            if (jsonStr.length() > 0 && !jsonStr.equals("{}")) {
                jsonObject = new JSONObject(jsonStr);
            }
            jsonObject.put(String.valueOf(inAppId), finalTimeStamp);
            jsonStr = String.valueOf(jsonObject);
            sharedPref.edit().putString("insider_inapp_frequency", jsonStr).apply();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Checks if the in-app is blocked due to frequency in SharedPreferences
     *
     * @param inAppMessage in-app message
     * @param sharedPref   SharedPreferences
     * @return blocked state (true, false)
     */
    public boolean isFrequencyBlocked(InAppMessage inAppMessage, SharedPreferences sharedPref) {
        // A null message is never blocked.
        if (inAppMessage == null) {
            return false;
        }
        try {
            String key = String.valueOf(inAppMessage.config.inAppId);
            String jsonStr = sharedPref.getString("insider_inapp_frequency", "{}");
            // The first time an in-app id is seen, its window is recorded and it is reported as
            // not blocked.
            if (jsonStr.length() == 0 || jsonStr.equals("{}")) {
                saveFrequency(inAppMessage, sharedPref);
                return false;
            }
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (!jsonObject.has(key)) {
                saveFrequency(inAppMessage, sharedPref);
                return false;
            }
            // A once-per-session entry reports true on every check.
            if (jsonObject.getLong(key) == -1) {
                return true;
            }
            boolean isBlocked = System.currentTimeMillis() >= jsonObject.getLong(key);
            if (isBlocked) {
                saveFrequency(inAppMessage, sharedPref);
            }
            return !isBlocked;
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return false;
    }

    /**
     * Removes expired frequencies in SharedPreferences
     *
     * @param sharedPref SharedPreferences
     */
    public void cleanExpiredFrequency(SharedPreferences sharedPref) {
        try {
            String jsonStr = sharedPref.getString("insider_inapp_frequency", "{}");
            // Two copies are kept because keys are removed from cleanedMap while frequencyMap is
            // being iterated, which leaves the iterator undisturbed.
            JSONObject frequencyMap = new JSONObject(jsonStr);
            JSONObject cleanedMap = new JSONObject(jsonStr);

            if (frequencyMap.length() == 0 || jsonStr.equals("{}")) {
                return;
            }
            Iterator<String> keys = frequencyMap.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Entries whose time has passed are dropped. -1 is always below the current time,
                // so once-per-session entries are dropped too.
                if (System.currentTimeMillis() >= frequencyMap.getLong(key)) {
                    cleanedMap.remove(key);
                }
            }
            sharedPref.edit().putString("insider_inapp_frequency", cleanedMap.toString()).apply();
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Checks whether it is suitable for display in terms of the in-app and current activity's screen orientation
     */
    public boolean canShowOnActivity(Activity activity) {
        // With portrait as the default, the final check still allows showing if reading the
        // activity fails.
        int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        try {
            screenOrientation = activity.getResources().getConfiguration().orientation;
            InAppMessage inApp = activeByActivity.get(activity.getClass().getSimpleName());
            if (inApp != null) {
                // A visible pending in-app is shown again on this activity. If it is still
                // attached to another instance of the same class, it is destroyed first. Returning
                // false stops the caller from showing a second in-app.
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT && inApp.visible) {
                    if (inApp.activity != null && !activity.equals(inApp.activity)) {
                        // dismiss the in-app still attached to the other activity instance
                        try {
                            inApp.destroy();
                        } catch (Exception e) {
                            Insider.Instance.putException(e);
                        }
                    }
                    inApp.show(activity, false);
                    return false;
                } else if (inApp.visible) {
                    return false;
                }
                // A pending entry that is no longer visible is dropped.
                if (!inApp.visible) {
                    activeByActivity.remove(activity.getClass().getSimpleName());
                }
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        // Only landscape blocks showing; portrait, square and undefined orientations allow it.
        return screenOrientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
