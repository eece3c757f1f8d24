/*
 * Robolectric tests drive the SDK through Insider.Instance and check the results in shared
 * preferences, captured HTTP requests, callbacks and views attached on the main looper. Each test
 * starts from init(app, "partner"), and tearDown resets the static state that tests change: core,
 * the callback, SdkConfig and InappState. Display checks idle the main looper first, so posted
 * work runs before the assertions.
 */
package com.useinsider.insider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.insider.push.InAppMessage;
import app.insider.push.InappState;
import app.insider.push.InsiderPushHelper;
import app.insider.push.SdkConfig;
import app.insider.push.TestServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InsiderCoreTest {
    /**
     * The same content serves as the in-app body, the deep-link value and the broadcast extra for
     * test in-apps.
     */
    private static final String CONTENT = "{\"title\":\"Hi\"}";
    private Application app;
    private InsiderCore core;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Insider.Instance.init(app, "partner");
        core = Insider.Instance.core;
    }

    @After
    public void tearDown() {
        // These are static fields that the tests set, so they are cleared to keep one test's state
        // out of the next.
        Insider.Instance.core = null;
        Insider.Instance.registerInsiderCallback(null);
        SdkConfig.partnerName = null;
        SdkConfig.logUrl = null;
        InappState.pendingTrigger = null;
        InappState.inAppShowing = false;
    }

    /**
     * The inapp_id given here is the key the frequency cache uses; droppedOrBlockedEvents blocks
     * id 7 under the key "7".
     */
    private static JSONObject inApp(String trigger, int id) throws Exception {
        return new JSONObject().put("trigger", trigger).put("inapp_id", id).put("priority", 1)
                .put("show_type", "event").put("content", new JSONObject(CONTENT));
    }

    /**
     * This assumes the trigger already has at least one registered message.
     */
    private InAppMessage first(String trigger) {
        return core.inAppManager.messagesByEvent.get(trigger).get(0);
    }

    private static boolean shown(InAppMessage m) {
        // Shown means the visible flag is set and an overlay exists and is attached to a parent
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        return m.visible && m.view.overlay != null && m.view.overlay.getParent() != null;
    }

    @Test
    public void taggedEventShowsItsInAppOnResumedActivity() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The in-app is staged in InappState.pendingTrigger instead of being added to the manager,
        // and tagging "ev" is expected to register it and show it.
        InappState.pendingTrigger = inApp("ev", 1);
        Insider.Instance.tagEvent("ev").build();
        InAppMessage m = first("ev");
        assertTrue(shown(m));
        assertSame(a, m.activity);
    }

    /** With no current activity an event shows and counts nothing; once one resumes, it shows. */
    @Test
    public void eventWithoutActivityWaitsForOne() throws Exception {
        // No activity has been built yet, so there is nowhere to show it.
        core.inAppManager.addContentInApp(inApp("app_open", 901));
        Insider.Instance.tagEvent("app_open").build();
        assertFalse(shown(first("app_open")));
        // The "{}" default also passes when the key is absent, so this asserts that nothing was
        // recorded in either case.
        assertEquals("{}", app.getSharedPreferences("InsiderCache", 0).getString("insider_inapp_frequency", "{}"));
        Robolectric.buildActivity(Activity.class).setup();
        Insider.Instance.tagEvent("app_open").build();
        assertTrue(shown(first("app_open")));
    }

    @Test
    public void pushOpenLogReachesServerWithIds() throws Exception {
        TestServer s = new TestServer();
        try {
            SdkConfig.logUrl = s.url("/log");
            Map<String, String> push = new HashMap<>();
            push.put("source", "Insider");
            push.put("camp_id", "11");
            push.put("camp_type", "2");
            push.put("variant_id", "33");
            InsiderPushHelper.logOpenPush(push);
            // If await times out, bodies.get(0) throws instead of failing with a message.
            s.await(1);
            String body = s.bodies.get(0);
            // The ids go in as strings such as "11" but must appear as JSON numbers; the partner
            // name comes from setUp's init call.
            for (String part : new String[]{"\"camp_id\":11", "\"camp_type\":2", "\"variant_id\":33",
                    "\"partner_name\":\"partner\"", core.insiderUser.getInsiderID(), "\"timestamp\""}) {
                assertTrue(body, body.contains(part));
            }
        } finally {
            s.close();
        }
    }

    @Test
    public void registeredCallbackReceivesNotificationOpen() throws Exception {
        // One-element arrays let the lambda store results, since captured locals must be
        // effectively final.
        JSONObject[] got = new JSONObject[1];
        InsiderCallbackType[] type = new InsiderCallbackType[1];
        Insider.Instance.registerInsiderCallback((data, t) -> {
            got[0] = data;
            type[0] = t;
        });
        Intent intent = new Intent().putExtra("source", "Insider").putExtra("camp_id", "5");
        InsiderPushHelper.handleNotificationOpen(intent, null);
        assertEquals(InsiderCallbackType.NOTIFICATION_OPEN, type[0]);
        assertEquals("5", got[0].getJSONObject("data").getString("camp_id"));
    }

    @Test
    public void deepLinkedTestInAppShowsOnceAfterResume() throws Exception {
        // The deep-link entry is seeded before the activity resumes; the two-second idle lets the
        // delayed display run.
        core.deepLinkData.put("inapp_test", CONTENT);
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        InAppMessage m = first("test_inapp");
        assertTrue(shown(m));
        // The entry is consumed once shown, so a later resume finds nothing to show again.
        assertNull(Insider.Instance.getDeepLinkData("inapp_test"));
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The same instance with exactly one impression shows that pause and resume did not show
        // it a second time.
        assertSame(m, first("test_inapp"));
        assertEquals(1, m.getTrackingData().get("impressions"));
    }

    @Test
    public void testInAppBroadcastShowsItsInApp() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        app.sendBroadcast(new Intent(InsiderPushHelper.getTestInAppAction()).putExtra("test_inapp", CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        InAppMessage m = first("test_inapp");
        assertTrue(shown(m));
        assertSame(a, m.activity);
    }

    /** Invalid names are dropped and frequency-blocked in-apps are not shown. */
    @Test
    public void droppedOrBlockedEventsShowNothing() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // Per the doc comment "Bad" is an invalid name, so although its in-app is registered,
        // tagging it must not show it.
        core.inAppManager.addFromJson(inApp("Bad", 1));
        Insider.Instance.tagEvent("Bad").build();
        assertFalse(shown(first("Bad")));
        // An expiry 60000 ms in the future under key "7" blocks in-app 7; commit writes
        // synchronously, so the value is in place before tagging.
        app.getSharedPreferences("InsiderCache", 0).edit().putString("insider_inapp_frequency",
                new JSONObject().put("7", System.currentTimeMillis() + 60000).toString()).commit();
        core.inAppManager.addFromJson(inApp("ev", 7));
        Insider.Instance.tagEvent("ev").build();
        assertFalse(shown(first("ev")));
    }

    /** An empty partner name leaves the SDK unstarted; the insider id persists. */
    @Test
    public void emptyPartnerLeavesUnstartedAndIdPersists() {
        String id = core.insiderUser.getInsiderID();
        assertEquals(id, new InsiderUser(app).getInsiderID());
        assertEquals(id, app.getSharedPreferences("Insider", 0).getString("insider_id", null));
        // Core and partner are cleared first, so the assertions reflect only init(app, "").
        Insider.Instance.core = null;
        SdkConfig.partnerName = null;
        Insider.Instance.init(app, "");
        assertNull(Insider.Instance.core);
        assertNull(SdkConfig.partnerName);
    }
}
