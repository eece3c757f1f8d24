package app.insider.push;

import org.json.JSONObject;

/**
 * Process-wide in-app state shared by the push helper and the in-app manager.
 */
public class InappState {
    /** The in-app JSON of an opened push; findAndResetInApp registers it and clears it. */
    public static JSONObject pendingTrigger;
    /** When not 0, only the in-app with this id is added. */
    public static int forcedInAppId;
    /** 1 blocks every in-app. */
    public static int blockedState;
    /** Set by handleNotification from test and push payloads. */
    public static int testInappMode, pushInappId;
    /** Whether an in-app is on screen. */
    public static boolean inAppShowing;
}
