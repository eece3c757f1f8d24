package com.useinsider.insider;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import app.insider.push.InAppManager;
import app.insider.push.InAppMessage;
import app.insider.push.InsiderPushHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Created by init with the application context: holds the current activity, the InAppManager,
 * the deep-link data and the user, and follows the activity lifecycle.
 */
public class InsiderCore implements Application.ActivityLifecycleCallbacks {
    public Activity currentActivity;
    public final InAppManager inAppManager = new InAppManager();
    public final Map<String, Object> deepLinkData = new HashMap<>();
    public final InsiderUser insiderUser;
    public final Context context;

    /**
     * Ends the once-per-session frequency blocks and listens for the test in-app broadcast that
     * handleNotification sends while the app is in the foreground.
     */
    public InsiderCore(Context context) {
        this.context = context;
        insiderUser = new InsiderUser(context);
        // Runs once per core, so init lifts the once-per-session blocks (frequency -1). Time
        // windows such as 3600 s still block.
        inAppManager.cleanExpiredFrequency(prefs());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Reads currentActivity when the broadcast arrives, so the test in-app goes to
                // whatever activity is current at that moment.
                inAppManager.showTestInApp(intent.getStringExtra("test_inapp"), currentActivity);
            }
        };
        IntentFilter filter = new IntentFilter(InsiderPushHelper.getTestInAppAction());
        // RECEIVER_NOT_EXPORTED exists from API 33. It keeps other apps from delivering this
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private SharedPreferences prefs() {
        // Frequency records live in "InsiderCache". The tests read the same file.
        return context.getSharedPreferences("InsiderCache", Context.MODE_PRIVATE);
    }

    /**
     * Shows the in-app registered for the event on the current activity, unless its frequency
     * blocks it. With no current activity nothing is shown or counted.
     */
    public void handleEvent(InsiderEvent event) {
        try {
            InAppMessage inApp = inAppManager.findAndResetInApp(event);
            // isFrequencyBlocked comes last, so it is reached only with an in-app and an activity.
            // A check that passes records a show, which makes an immediate second check block.
            if (inApp != null && currentActivity != null && !inAppManager.isFrequencyBlocked(inApp, prefs())) {
                inAppManager.handleEvent(event, currentActivity);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * The resumed activity becomes current; a deep-linked test in-app shows once.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // Set first, so the test in-app below shows on this activity.
            currentActivity = activity;
            // In-apps are tracked by the activity's simple class name. Coming back to an activity
            // redraws its in-app from the current values.
            inAppManager.handleActivityChange(activity.getClass().getSimpleName());
            if (deepLinkData.containsKey("inapp_test")) {
                // The key is removed after showing, so the test in-app appears on one resume only.
                InsiderPushHelper.showTestInApp(this);
                deepLinkData.remove("inapp_test");
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            inAppManager.finishActivity(activity.getClass().getSimpleName());
            // Cleared only if the destroyed activity is still current; a later resume may already
            // have replaced it.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
