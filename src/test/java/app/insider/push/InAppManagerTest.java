/*
 * Robolectric tests for the in-app manager of the core that Insider.Instance.init creates. They
 * cover registration and ordering of campaign in-apps, showing them on a resumed activity after a
 * tagged event, button clicks, batching, frequency limits, condition operators and
 * InsiderInappActivity. setUp inits a core, so each test gets a new manager, and tearDown resets
 * the static InappState and SdkConfig fields so no test inherits another's values. Helpers build
 * campaign JSON, read overlay texts from the activity's content view and tag events while draining
 * the main looper.
 */
package app.insider.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderEvent;
import com.useinsider.insider.InsiderInappActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {
    /**
     * A second activity class, so two activities with different simple names can each hold an
     * in-app, as the core tracks activities by simple name.
     */
    public static class Other extends Activity {
    }

    private Application app;
    private InAppManager m;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Insider.Instance.init(app, "partner");
        m = Insider.Instance.core.inAppManager;
    }

    @After
    public void tearDown() {
        // These statics outlive a test; left set, a forced id, blocked state, pending trigger or
        // test mode would change what the next test registers or shows.
        Insider.Instance.core = null;
        InappState.pendingTrigger = null;
        InappState.forcedInAppId = InappState.blockedState = InappState.testInappMode = InappState.pushInappId = 0;
        InappState.inAppShowing = false;
        SdkConfig.partnerName = null;
    }

    /** A campaign in-app with title T<id>, body B<id>, buttons Go (close) and Open (a URI). */
    private static JSONObject c(String trigger, int id, int priority, String more) throws Exception {
        // Uses org.json's lenient syntax with unquoted keys and single quotes; variant_id is id *
        // 10, so c("ev", 2, 9, "") gives inapp_id 2, variant_id 20, priority 9, and more is pasted
        // inside the object, so it must start with a comma.
        return new JSONObject("{trigger:'" + trigger + "',inapp_id:" + id + ",variant_id:" + id * 10
                + ",show_type:'event',priority:" + priority + ",content:{title:'T" + id + "',bodyText:'B" + id
                + "',buttons:[{text:'Go',action:'close'},{text:'Open',action:'https://x.test/p'}]}" + more + "}");
    }

    private InAppMessage add(JSONObject json) throws Exception {
        m.addContentInApp(json);
        // Returns the registered message with the JSON's inapp_id, or null when the manager did
        // not keep it.
        for (InAppMessage i : m.getInAppsFor(json.getString("trigger")))
            if (i.config.inAppId == json.getInt("inapp_id")) return i;
        return null;
    }

    private String ids(String trigger) {
        String s = "";
        // Concatenates ids in the manager's stored order, so "21" means id 2 sorts before id 1.
        for (InAppMessage i : m.getInAppsFor(trigger)) s += i.config.inAppId;
        return s;
    }

    private static void tag(String name) {
        Insider.Instance.tagEvent(name).build();
        // Draining the looper runs what the event posted, so an in-app without delay is on screen
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity resumed() {
        // setup drives create, start and resume, so the core's resume callback makes this the
        // current activity.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The texts of every overlay on the activity's content, each followed by "|". */
    private static String texts(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        String s = "";
        for (int i = 0; i < content.getChildCount(); i++) {
            // Every child of content is taken to be an overlay holding only TextViews: title,
            // body, then one per button.
            ViewGroup overlay = (ViewGroup) content.getChildAt(i);
            for (int k = 0; k < overlay.getChildCount(); k++) s += ((TextView) overlay.getChildAt(k)).getText() + "|";
        }
        return s;
    }

    /**
     * Button views follow the title and body, so button n is overlay child 2 + n.
     */
    private static void click(Activity a, int button) {
        ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2 + button).performClick();
    }

    @Test
    public void campaignWithConnectedInAppsIsRegisteredSorted() throws Exception {
        // Connected in-apps are registered under their own triggers and stripped from the content;
        // under ev, id 2 with trigger_count 2 sorts before id 1 with trigger_count 3.
        JSONObject main = c("ev", 1, 5, ",trigger_count:3");
        main.getJSONObject("content").put("connected_inapps",
                new JSONArray().put(c("ev", 2, 9, ",trigger_count:2")).put(c("other", 3, 1, "")));
        m.addContentInApp(main);
        assertEquals("21", ids("ev"));
        assertEquals("3", ids("other"));
        assertFalse(main.getJSONObject("content").has("connected_inapps"));
    }

    @Test
    public void taggedEventShowsItsInAppAfterTheDelay() throws Exception {
        Activity a = resumed();
        add(c("ev", 1, 1, ",delay:2"));
        tag("ev");
        // Before the two-second delay nothing is drawn, yet inAppShowing is already true; idling
        // the looper for 2 s then draws the overlay.
        assertEquals("", texts(a));
        assertTrue(InappState.inAppShowing);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("T1|B1|Go|Open|", texts(a));
    }

    @Test
    public void pushInAppShowsOnPushSession() throws Exception {
        Activity a = resumed();
        // The pending push trigger is shown on the push_session event and then cleared.
        InappState.pendingTrigger = c("session_start_from_push", 7, 1, "");
        tag("push_session");
        assertEquals("T7|B7|Go|Open|", texts(a));
        assertNull(InappState.pendingTrigger);
    }

    @Test
    public void testInAppShows() throws Exception {
        Activity a = resumed();
        // The test content has no buttons, so only title and body appear; its connected in-app is
        // registered under ins_thankyou_page.
        m.showTestInApp("{title:'X',bodyText:'Y',connected_inapps:[" + c("ins_thankyou_page", 5, 1, "") + "]}", a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("X|Y|", texts(a));
        assertEquals("5", ids("ins_thankyou_page"));
    }

    @Test
    public void buttonClickRecordsAndDismisses() throws Exception {
        Activity a = resumed();
        InAppMessage one = add(c("ev", 1, 1, "")), two = add(c("ev", 2, 2, ""));
        // Both in-apps are on ev; the first tag shows id 1, whose priority 1 sorts before 2.
        tag("ev");
        // Clicking Open starts a VIEW intent for its URI and records one batched item with action,
        // x, y and both ids.
        click(a, 1);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://x.test/p", opened.getDataString());
        Map<String, Object> item = one.batchedItems.get(0);
        assertEquals("https://x.test/p 5 10 1 10", item.get("action") + " " + item.get("x") + " " + item.get("y")
                + " " + item.get("inapp_id") + " " + item.get("variant_id"));
        // The clicked in-app is expired and hidden, so the next tag of ev falls through to id 2.
        assertTrue(one.isExpired() && !one.visible && !InappState.inAppShowing);
        assertEquals("", texts(a));
        tag("ev");
        assertEquals("T2|B2|Go|Open|", texts(a));
        // Go closes: no activity starts and id 2 expires too.
        click(a, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(two.isExpired() && !two.visible);
        assertEquals("", texts(a));
    }

    @Test
    public void returningRefreshesAndDestroyingDrops() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        InAppMessage one = add(c("ev", 1, 1, "")), two = add(c("ew", 2, 1, ""));
        tag("ev");
        // first keeps id 1's overlay while stopped, and other becomes current, so the ew in-app
        // draws there.
        first.pause().stop();
        ActivityController<Other> other = Robolectric.buildActivity(Other.class).setup();
        tag("ew");
        assertEquals("T2|B2|Go|Open|", texts(other.get()));
        // Changing the view's values, then resuming first, shows the overlay redrawn with the new
        // title.
        one.view.values.put("title", "New");
        other.pause().stop();
        first.restart().resume();
        assertEquals("New|B1|Go|Open|", texts(first.get()));
        // Destroying other hides id 2 and leaves its content without an overlay.
        other.destroy();
        assertFalse(two.visible);
        assertEquals("", texts(other.get()));
    }

    @Test
    public void drainBatchReturnsItemsAndClearsAll() throws Exception {
        Activity a = resumed();
        add(c("ev", 1, 1, ""));
        add(c("ev", 2, 2, ""));
        tag("ev");
        click(a, 1);
        tag("ev");
        // One click gives one batched item; tracking holds a row per shown in-app with impression
        // and click counts, and tags list seen and click in the order they happened.
        InAppBatch b = m.drainBatch();
        assertEquals(1, b.batchedItems.size());
        assertEquals(Map.of("inapp_id", 1, "variant_id", 10, "impressions", 1, "clicks", 1), b.trackingItems.get(0));
        assertEquals(Map.of("inapp_id", 2, "variant_id", 20, "impressions", 1, "clicks", 0), b.trackingItems.get(1));
        String tags = "";
        for (JSONObject t : b.tagItems) tags += t.getString("type") + t.getString("key") + " ";
        assertEquals("inapp_seen1 inapp_click1 inapp_seen2 ", tags);
        assertEquals("", texts(a));
        // Draining also removes overlays and empties all three maps; a second drain with nothing
        // recorded returns null lists, not empty ones.
        assertTrue(m.messagesByEvent.isEmpty() && m.activeByActivity.isEmpty() && m.shownByActivity.isEmpty());
        b = m.drainBatch();
        assertTrue(b.batchedItems == null && b.trackingItems == null && b.tagItems == null);
    }

    @Test
    public void inAppIdsAndSocialProofText() throws Exception {
        add(c("ins_social_proof", 4, 2, ""));
        add(c("ins_social_proof", 3, 1, ""));
        // Reports the first in-app in sorted order, id 3 with priority 1, and an empty object for
        // a trigger with none.
        assertEquals("{\"inapp_id\":3,\"variant_id\":30}", m.getInAppIds("ins_social_proof").toString());
        assertEquals("{}", m.getInAppIds("none").toString());
        m.setSocialProofText("12 viewing");
        Activity a = resumed();
        tag("ins_social_proof");
        // The social-proof text takes the body's place: title T3, then the text.
        assertEquals("T3|12 viewing|Go|Open|", texts(a));
    }

    @Test
    public void frequencyWindowBlocksAndNewSessionLiftsOncePerSession() throws Exception {
        SharedPreferences p = app.getSharedPreferences("InsiderCache", 0);
        // The first check of each passes and records a show, the second is blocked; the || and &&
        // evaluate both operands only because the expected results make the first operand false
        // and true respectively.
        InAppMessage hour = add(c("ev", 1, 1, ",frequency:3600")), session = add(c("ev", 2, 1, ",frequency:-1"));
        assertFalse(m.isFrequencyBlocked(hour, p) || m.isFrequencyBlocked(session, p));
        assertTrue(m.isFrequencyBlocked(hour, p) && m.isFrequencyBlocked(session, p));
        // InsiderCore's constructor runs this at start; it lifts the once-per-session block
        // (frequency -1) but leaves the 3600-second window in force.
        m.cleanExpiredFrequency(p);
        assertTrue(m.isFrequencyBlocked(hour, p));
        assertFalse(m.isFrequencyBlocked(session, p));
    }

    private InsiderInappActivity inappActivity(String event, boolean keep) {
        Intent intent = new Intent(app, InsiderInappActivity.class)
                .putExtra(InsiderInappActivity.EVENT_KEY, new InsiderEvent(event)).putExtra("keepActivity", keep);
        InsiderInappActivity a = Robolectric.buildActivity(InsiderInappActivity.class, intent).setup().get();
        // Idling lets posted show work run before the caller reads isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void inappActivityShowsItsEventsInApp() throws Exception {
        add(c("ev", 1, 1, ""));
        // With no in-app for the event the activity finishes unless keepActivity is set.
        assertTrue(inappActivity("none", false).isFinishing());
        assertFalse(inappActivity("none", true).isFinishing());
        InsiderInappActivity a = inappActivity("ev", false);
        assertFalse(a.isFinishing());
        assertEquals("T1|B1|Go|Open|", texts(a));
        // Closing the shown in-app finishes the host activity.
        click(a, 0);
        assertTrue(a.isFinishing());
    }

    private boolean ok(String op, Object target, Object value) throws Exception {
        // A one-condition array on key k, checked against a one-entry map holding value.
        JSONArray p = new JSONArray().put(new JSONObject().put("key", "k").put("op", op).put("value", target));
        return m.matchesConditions(p, Collections.singletonMap("k", value));
    }

    @Test
    public void conditionOpsAtTheirBoundaries() throws Exception {
        // Rows are op, target, value, expected: the ordering ops and ne accept Integer and Double
        // values but give false for Long and strings (6L gte 5 is false), eq needs the same type
        // so 5 vs 5.0 fails, cnt and dnc compare strings ignoring case, and an unknown op passes.
        Object[][] cases = {
                {"gt", 5, 6, true}, {"gt", 5, 5, false}, {"gt", 5, 4.9, false}, {"gt", 5, "6", false},
                {"gte", 5, 5, true}, {"gte", 5, 5.1, true}, {"gte", 5, 4, false}, {"gte", 5, 6L, false},
                {"lt", 5, 4, true}, {"lt", 5, 5, false}, {"lt", 5, 5.1, false}, {"lt", 5, "4", false},
                {"lte", 5, 5, true}, {"lte", 5, 4.9, true}, {"lte", 5, 6, false}, {"lte", 5, 4L, false},
                {"eq", 5, 5, true}, {"eq", 5, 5.0, false}, {"eq", "a", "a", true}, {"eq", 5, 5L, false},
                {"ne", 5, 6, true}, {"ne", 5, 5, false}, {"ne", 5, 6L, false},
                {"cnt", "shoes", "Blue Shoes", true}, {"cnt", "red", "Blue", false}, {"cnt", "5", 5, false},
                {"dnc", "red", "Blue", true}, {"dnc", "blue", "Blue", false}, {"dnc", "5", 5, false},
                {"xyz", 1, 2, true}};
        for (Object[] t : cases) assertEquals(t[0] + " " + t[1] + " " + t[2], t[3], ok((String) t[0], t[1], t[2]));
        // No conditions match any parameters; a condition whose key is absent fails.
        assertTrue(m.matchesConditions(new JSONArray(), Collections.emptyMap()));
        assertFalse(m.matchesConditions(new JSONArray("[{key:'k',op:'eq',value:1}]"), Collections.emptyMap()));
    }

    @Test
    public void comparatorOrdersByTriggerCountThenPriority() throws Exception {
        add(c("ev", 1, 1, ",trigger_count:5"));
        add(c("ev", 2, 9, ",trigger_count:2"));
        add(c("ev", 3, 0, ""));
        add(c("ev", 4, 3, ",trigger_count:2"));
        assertEquals("3421", ids("ev"));
    }

    @Test
    public void forcedIdAndBlockedStateFilter() throws Exception {
        // With forcedInAppId 2 only id 2 is kept; the entry without inapp_id adds nothing either.
        InappState.forcedInAppId = 2;
        add(c("ev", 1, 1, ""));
        add(c("ev", 2, 2, ""));
        m.addFromJson(new JSONObject("{trigger:'ev',show_type:'event',priority:0,content:{}}"));
        assertEquals("2", ids("ev"));
        InappState.forcedInAppId = 0;
        // With blockedState 1 the new id 3 is not registered, leaving ids unchanged.
        InappState.blockedState = 1;
        add(c("ev", 3, 3, ""));
        assertEquals("2", ids("ev"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeRefuses() throws Exception {
        Activity a = resumed();
        add(c("ev", 1, 1, ""));
        tag("ev");
        assertEquals("", texts(a));
        assertFalse(m.canShowOnActivity(a));
    }

    @Test
    public void expiredInAppIsSkipped() throws Exception {
        InAppMessage one = add(c("ev", 1, 1, "")), two = add(c("ev", 2, 2, ""));
        // Clicking close expires an in-app even though it was never shown; findAndResetInApp then
        // skips id 1 for id 2, and with both expired findMatchingInApp returns null.
        one.onButtonClick(0, 0, "close");
        assertSame(two, m.findAndResetInApp(new InsiderEvent("ev")));
        two.onButtonClick(0, 0, "close");
        assertNull(m.findMatchingInApp(new InsiderEvent("ev")));
    }
}
