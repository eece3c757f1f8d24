/*
 * Robolectric tests for the push helper and notification code. They cover posting plain, image,
 * GIF, grouped, silent and interactive pushes, the test in-app paths, InsiderActivity, GIF
 * playback, request sending and encryption, offline queueing, device info, and the JSON, string
 * and resource helpers. setUp resets static config and in-app state, inits a core, points logUrl
 * at a local TestServer and registers a launcher activity. Tests then read what the server
 * received, what was broadcast or started, or what the shadow NotificationManager holds.
 */
package app.insider.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Resources;
import android.graphics.*;
import android.media.RingtoneManager;
import android.os.Looper;

import com.etiqa.tiqsg.R;
import com.useinsider.insider.*;

import java.io.*;
import java.security.MessageDigest;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InsiderPushHelperTest {
    /**
     * The bytes the test server returns for the .gif image pushes.
     */
    static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
    Application app;
    NotificationManager nm;
    TestServer s;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // Statics persist across tests; clearing prefixes, in-app state, the retry counter and the
        // callback keeps each test's values its own.
        SdkConfig.channelPrefix = SdkConfig.versionSuffix = null;
        InappState.pendingTrigger = null;
        InappState.forcedInAppId = InappState.blockedState = InappState.testInappMode = InappState.pushInappId = 0;
        InsiderPushHelper.imageRetryCount = 0;
        Insider.Instance.registerInsiderCallback(null);
        Insider.Instance.init(app, "partner");
        s = new TestServer();
        // Logs go to the local server, so tests can read the posted bodies.
        SdkConfig.logUrl = s.url("/log");
        // A MAIN/LAUNCHER activity gives the package a launch intent for InsiderActivity and the
        // test-contents path to start.
        ComponentName main = new ComponentName(app, "app.Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
    }

    @After
    public void tearDown() {
        s.close();
        Insider.Instance.core = null;
        SdkConfig.partnerName = SdkConfig.logUrl = null;
    }

    Map<String, String> push(String... kv) {
        // Each push has source, title and message; kv pairs add or override keys, so push("title",
        // "X") replaces T.
        Map<String, String> m = new HashMap<>(Map.of("source", "Insider", "title", "T", "message", "M"));
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    List<Notification> posted(Map<String, String> data) {
        InsiderPushHelper.handleNotification(app, data, false);
        // Returns every notification the shadow manager holds, earlier posts included.
        return shadowOf(nm).getAllNotifications();
    }

    /** Waits until the log thread has sent what it was given. */
    void flush() throws Exception {
        new LogSender(app).executor.submit(() -> { }).get();
    }

    byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the image paths have bytes Robolectric can decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    void foreground(boolean yes) {
        // One foreground-importance process for this package makes the app look foregrounded; an
        // empty list makes it look backgrounded.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(yes ? List.of(p) : List.of());
    }

    /** Robolectric cannot decode a GIF: this Movie has three 200 ms frame steps. */
    @Implements(Movie.class)
    public static class StubMovie {
        static final List<Integer> times = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        protected static Movie decodeStream(InputStream in) {
            // Movie has no public constructor, so reflection builds one around a dummy handle.
            return ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        }

        @Implementation
        protected int width() {
            return 1;
        }

        @Implementation
        protected int height() {
            return 1;
        }

        @Implementation
        protected int duration() {
            // With duration 500, the expected setTime calls 200, 400, 0 show steps of 200 ms that
            // stop before passing 500 and end on time 0, the first frame.
            return 500;
        }

        @Implementation
        protected boolean setTime(int time) {
            // Each playback step is recorded so the test can check the exact sequence.
            return times.add(time);
        }

        @Implementation
        protected void draw(Canvas canvas, float x, float y) {
        }
    }

    @Test
    public void plainPushPostsNotification() {
        // The channel extra is JSON; its channel_name becomes the notification's channel id and
        // the created channel.
        Notification n = posted(push("channel", "{\"channel_name\":\"News\"}")).get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("News", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("News"));
    }

    @Test
    public void imagePushUsesBigPicture() {
        s.responseBytes = png();
        // The image is downloaded from the server and shown with BigPictureStyle and a picture
        // extra.
        Notification n = posted(push("image_url", s.url("/a.png"))).get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void gifPushShowsExpandedViewAndDeleteRemovesFile() throws Exception {
        s.responseBytes = GIF;
        Notification n = posted(push("image_url", s.url("/a.gif"))).get(0);
        // A GIF gets the expanded custom layout and a file keyed by the notification id.
        assertEquals(R.layout.ins_lay_xcv_expanded, n.bigContentView.getLayoutId());
        File gif = InsiderPushHelper.getGifFile(app, shadowOf(nm).getActiveNotifications()[0].getId());
        assertTrue(gif.exists());
        // Sending the delete intent and idling the looper removes that GIF file.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gif.exists());
    }

    @Test
    public void secondPushOfChannelPostsGroupSummary() throws Exception {
        String channel = "{\"channel_name\":\"Daily News\"}";
        posted(push("channel", channel));
        Thread.sleep(1000);
        List<Notification> all = posted(push("channel", channel));
        // The second push of a channel adds a group summary, three notifications in all; its group
        // is ins_ plus the channel name lowercased with underscores, so "Daily News" becomes
        // ins_daily_news.
        assertEquals(3, all.size());
        Notification summary = all.stream().filter(x -> (x.flags & Notification.FLAG_GROUP_SUMMARY) != 0).findFirst().get();
        assertEquals("ins_daily_news", summary.getGroup());
        assertEquals("Daily News", summary.getChannelId());
    }

    @Test
    public void silentPushPostsNothingButSendsAssuranceLog() throws Exception {
        // deliver_silently posts nothing but logs the campaign, with the partner name, to logUrl;
        // flush waits for that send.
        assertTrue(posted(push("deliver_silently", "true", "camp_id", "1", "camp_type", "2", "variant_id", "3")).isEmpty());
        flush();
        JSONObject log = new JSONObject(s.bodies.get(0));
        assertEquals(1, log.getInt("camp_id"));
        assertEquals("partner", log.getString("partner_name"));
    }

    @Test
    public void interactivePushSavesSlidesAndFailureBroadcasts() throws Exception {
        s.responseBytes = png();
        String slides = "{\"type\":1,\"slides\":[{\"image_url\":\"" + s.url("/s.png") + "\",\"deep_links\":{\"ins_dl_external\":\"x\"}}]}";
        // The slide image goes into the directory interactive_push-7 as file "0", one file per
        // slide index, and the notification uses the interactive layout.
        Notification n = posted(push("insider_int_push", slides, "camp_id", "7")).get(0);
        assertEquals(R.layout.ins_interactive_default, n.bigContentView.getLayoutId());
        assertTrue(new File(app.getDir("interactive_push-7", 0), "0").exists());
        s.status = 404;
        // A 404 on the slide broadcasts partner_interactive_push_failed, the partner name plus a
        // suffix, carrying camp_id.
        posted(push("insider_int_push", slides, "camp_id", "8"));
        Intent failed = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("partner_interactive_push_failed", failed.getAction());
        assertEquals("8", failed.getStringExtra("camp_id"));
        // A payload that is no JSON still posts the notification and broadcasts the failure.
        nm.cancelAll();
        assertEquals(1, posted(push("insider_int_push", "{", "camp_id", "9")).size());
        assertEquals("9", shadowOf(app).getBroadcastIntents().get(1).getStringExtra("camp_id"));
    }

    @Test
    public void inappTestInForegroundIsBroadcast() {
        foreground(true);
        // In the foreground, inapp_test posts nothing and broadcasts partner_test_inapp with the
        // raw payload, the action InsiderCore's receiver listens for.
        assertTrue(posted(push("inapp_test", "{}")).isEmpty());
        Intent i = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("partner_test_inapp", i.getAction());
        assertEquals("{}", i.getStringExtra("test_inapp"));
    }

    @Test
    public void testContentsInBackgroundLaunchesApp() {
        foreground(false);
        // In the background, test_contents starts the launch activity and stores the payload as
        // deep-link data under inapp_test, which onActivityResumed later shows once.
        posted(push("test_contents", "{\"a\":1}"));
        assertEquals("app.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("{\"a\":1}", Insider.Instance.getDeepLinkData("inapp_test"));
    }

    @Test
    public void openingNotificationCallsBackLogsAndOpensDeepLink() throws Exception {
        List<JSONObject> got = new ArrayList<>();
        Insider.Instance.registerInsiderCallback((d, t) -> got.add(d));
        File gif = InsiderPushHelper.getGifFile(app, 5);
        gif.createNewFile();
        Intent i = new Intent(app, InsiderActivity.class).putExtra("notification_id", 5);
        // Each push entry becomes a string extra alongside the int notification_id 5.
        push("camp_id", "1", "camp_type", "2", "variant_id", "3", "ins_dl_external", "https://x.test/p").forEach(i::putExtra);
        Activity a = Robolectric.buildActivity(InsiderActivity.class, i).create().get();
        // The callback gets the push data with title dropped and source kept.
        JSONObject data = got.get(0).getJSONObject("data");
        assertEquals("Insider", data.get("source"));
        assertFalse(data.has("title"));
        // The external deep link is started and kept in deep-link data, the activity finishes and
        // the GIF file for id 5 is deleted.
        assertEquals("https://x.test/p", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("https://x.test/p", Insider.Instance.getDeepLinkData("ins_dl_external"));
        assertTrue(a.isFinishing());
        assertFalse(gif.exists());
        flush();
        // The open is logged with the campaign's variant_id.
        assertEquals(3, new JSONObject(s.bodies.get(0)).getInt("variant_id"));
    }

    @Test
    @Config(shadows = StubMovie.class)
    public void playButtonPlaysGifOnceEndingOnFirstFrame() throws Exception {
        s.responseBytes = GIF;
        Notification first = posted(push("image_url", s.url("/a.gif"), "channel", "{\"channel_name\":\"Promo\"}")).get(0);
        int id = shadowOf(nm).getActiveNotifications()[0].getId();
        StubMovie.times.clear();
        // The play broadcast goes to GifPlayReceiver with the notification id and texts.
        app.sendBroadcast(new Intent("gif_play_clicked").setClass(app, GifPlayReceiver.class)
                .putExtra("notification_id", id).putExtra("title", "T").putExtra("message", "M"));
        shadowOf(Looper.getMainLooper()).idle();
        // Playback runs on its own thread: the loop waits up to five seconds for three setTime
        // calls, and the extra sleep lets any further call land so the exact list check would
        // catch it.
        for (int i = 0; i < 50 && StubMovie.times.size() < 3; i++) Thread.sleep(100);
        Thread.sleep(100);
        assertEquals(List.of(200, 400, 0), StubMovie.times);
        // Playback re-posts the same id with the expanded layout, title, group and channel, and
        // the very same content and delete PendingIntents.
        Notification n = shadowOf(nm).getNotification(id);
        assertEquals(R.layout.ins_lay_xcv_expanded, n.bigContentView.getLayoutId());
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ins_promo", n.getGroup());
        assertEquals("Promo", n.getChannelId());
        assertSame(first.contentIntent, n.contentIntent);
        assertSame(first.deleteIntent, n.deleteIntent);
    }

    @Test
    public void sendRequestPostsBodyWithTsAndGetsRecommendation() throws Exception {
        // START posts the body and returns the server's response; RECOMMENDATION uses GET; each
        // request carries a numeric ts header.
        assertEquals("ok", InsiderPushHelper.sendRequest(s.url("/x"), new JSONObject("{\"a\":1}"), app, false, RequestType.START));
        InsiderPushHelper.sendRequest(s.url("/r"), new JSONObject(), app, false, RequestType.RECOMMENDATION);
        assertEquals("{\"a\":1}", s.bodies.get(0));
        assertTrue(s.headers.get(0).getFirst("ts").matches("\\d+"));
        assertEquals(List.of("POST", "GET"), s.methods);
    }

    @Test
    public void sendRequestEncryptsStop() throws Exception {
        InsiderPushHelper.sendRequest(s.url("/x"), new JSONObject("{\"a\":1}"), app, false, RequestType.STOP);
        JSONObject body = new JSONObject(s.bodies.get(0));
        // STOP bodies are encrypted: the key is SHA-256 of the partner name plus the ts header,
        // AES/CBC/PKCS5 with a base64 IV in iv and base64 ciphertext in data; decrypting gives the
        // original JSON back.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("partner" + s.headers.get(0).getFirst("ts")).getBytes());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Base64.getDecoder().decode(body.getString("iv"))));
        assertEquals("{\"a\":1}", new String(c.doFinal(Base64.getDecoder().decode(body.getString("data")))));
    }

    @Test
    public void unreachableServerQueuesStopAndSavesGdprConsent() throws Exception {
        // A closed server makes the request fail without a live endpoint.
        TestServer dead = new TestServer();
        String url = dead.url("/x");
        dead.close();
        InsiderPushHelper.sendRequest(url, new JSONObject("{\"q-timestamp\":\"12\"}"), app, true, RequestType.STOP);
        InsiderPushHelper.sendRequest(url, new JSONObject("{\"gdpr\":true}"), app, true, RequestType.GDPR_SET);
        // The failed STOP is queued in InsiderQueue under sessionQueueSize_ plus its q-timestamp,
        // here sessionQueueSize_12, and the GDPR_SET body is saved as saved_gdpr_consent.
        assertEquals("{\"q-timestamp\":\"12\"}", app.getSharedPreferences("InsiderQueue", 0).getString("sessionQueueSize_12", null));
        assertEquals("{\"gdpr\":true}", app.getSharedPreferences("Insider", 0).getString("saved_gdpr_consent", null));
    }

    @Test
    public void buildDeviceInfo() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        // The true argument shows up as first_run, insider_id matches the user's stored id and
        // app_version comes from versionName.
        JSONObject d = InsiderPushHelper.buildDeviceInfo(app, true, Insider.Instance.getCurrentUser());
        assertEquals(Insider.Instance.getCurrentUser().getInsiderID(), d.getString("insider_id"));
        assertTrue(d.getBoolean("first_run"));
        assertEquals("partner", d.getString("partner_name"));
        JSONObject info = d.getJSONObject("device_info");
        assertEquals("13.4.2-nh", info.getString("sdk_version"));
        assertEquals("1.0", info.getString("app_version"));
    }

    @Test
    public void getPushProviderWithoutPlayServicesIsOther() {
        // With no Play Services in this environment the provider is OTHER.
        assertEquals(PushProvider.OTHER, InsiderPushHelper.getPushProvider(app));
    }

    @Test
    public void jsonConversionsAndStringHelpersAtTheirEdges() throws Exception {
        // toJsonValue gives null for null and for an unsupported type such as Intent, nests lists,
        // maps and int arrays, and renders a Date as its toString.
        assertNull(InsiderPushHelper.toJsonValue(null));
        assertNull(InsiderPushHelper.toJsonValue(new Intent()));
        assertEquals("[1,{\"k\":[2]}]", InsiderPushHelper.toJsonValue(List.of(1, Map.of("k", new int[]{2}))).toString());
        assertEquals(new Date(0).toString(), InsiderPushHelper.toJsonValue(new Date(0)));
        // jsonToMap turns values into strings and null into null.
        assertEquals(Map.of("a", "1"), InsiderPushHelper.jsonToMap(new JSONObject("{\"a\":1}")));
        assertNull(InsiderPushHelper.jsonToMap(null));
        assertEquals("[\"a\", \"b\"]", InsiderPushHelper.arrayToJsonString(new String[]{"a", "b"}));
        assertEquals("[]", InsiderPushHelper.arrayToJsonString(new String[0]));
        assertEquals("a,b", InsiderPushHelper.joinStrings(new String[]{"a", "b"}));
        assertEquals("", InsiderPushHelper.joinStrings(new String[0]));
        // An empty JSONArray and an array of only nulls give null, while empty String arrays give
        // "[]" and "".
        assertNull(InsiderPushHelper.jsonArrayToStringArray(new JSONArray()));
        assertArrayEquals(new String[]{"1"}, InsiderPushHelper.jsonArrayToStringArray(new JSONArray("[1]")));
        assertNull(InsiderPushHelper.removeNullElements(new String[]{null}));
        assertArrayEquals(new String[]{"a"}, InsiderPushHelper.removeNullElements(new String[]{null, "a"}));
        assertTrue(InsiderPushHelper.isValidName("event_1"));
        // A leading digit, a capital letter or an empty name is rejected.
        assertFalse(InsiderPushHelper.isValidName("1event") || InsiderPushHelper.isValidName("Event") || InsiderPushHelper.isValidName(""));
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at GMT+3, the epoch still formats as midnight UTC; the finally
        // restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+3"));
        try {
            assertEquals("1970-01-01T00:00:00.000Z", InsiderPushHelper.formatIsoDate(new Date(0)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void getPushExtrasKeepsSourceAndAllowList() throws Exception {
        Intent i = new Intent().putExtra("source", "Insider").putExtra("title", "T").putExtra("a", "1").putExtra("b", "2");
        // Without an allow-list every extra but title is kept; with {a} only source and a survive.
        JSONObject kept = InsiderPushHelper.getPushExtras(new Intent(i), null);
        assertTrue(kept.has("a") && kept.has("b") && !kept.has("title"));
        kept = InsiderPushHelper.getPushExtras(new Intent(i), new JSONObject("{\"a\":0}"));
        assertTrue(kept.has("source") && kept.has("a") && !kept.has("b") && !kept.has("title"));
        // interactive_deeplink takes the allow-list's place, so b is kept and a dropped.
        kept = InsiderPushHelper.getPushExtras(i.putExtra("interactive_deeplink", "{\"b\":0}"), new JSONObject("{\"a\":0}"));
        assertTrue(kept.has("b") && !kept.has("a"));
    }

    @Test
    public void downloadBitmapRetriesThenReportsOnce() throws Exception {
        s.status = 404;
        // A 404 image is fetched four times, then null is returned, one log POST reports code
        // "404", and imageRetryCount is back at 0.
        assertNull(InsiderPushHelper.downloadBitmap(s.url("/img"), app));
        flush();
        assertEquals(List.of("GET", "GET", "GET", "GET", "POST"), s.methods);
        assertEquals("404", new JSONObject(s.bodies.get(4)).getString("code"));
        assertEquals(0, InsiderPushHelper.imageRetryCount);
    }

    /** A context whose only string resources are the given ones. */
    Context strings(String... kv) {
        List<String> l = Arrays.asList(kv);
        Resources b = app.getResources();
        Resources r = new Resources(b.getAssets(), b.getDisplayMetrics(), b.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // A name at position i gets id i + 1, so getString(id) reads the entry after the
                // name; an unknown name gives 0, Resources' not-found id.
                return l.indexOf(name) + 1;
            }

            @Override
            public String getString(int id) {
                return l.get(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return r;
            }
        };
    }

    @Test
    public void getChannelIdPrefixRules() {
        Context c = strings("pre", "res_", "sfx", "_s", "plain", "p");
        // Prefix value res_ plus suffix value _s gives res__s; with no prefix resource the plain
        // resource's value p is used.
        assertEquals("res__s", InsiderPushHelper.getChannelId(c, "pre", "sfx", "plain"));
        assertEquals("p", InsiderPushHelper.getChannelId(c, "none", "sfx", "plain"));
        // A configured channelPrefix replaces the prefix resource, giving cfg_s.
        SdkConfig.channelPrefix = "cfg";
        assertEquals("cfg_s", InsiderPushHelper.getChannelId(c, "pre", "sfx", "plain"));
    }

    @Test
    public void resourceLookUpsWhenMissing() {
        // Missing resources give null, 0 or 0f instead of throwing, and a null context gives null.
        assertNull(InsiderPushHelper.getStringResource(app, "nope"));
        assertNull(InsiderPushHelper.getStringResource(null, "nope"));
        assertEquals(0, InsiderPushHelper.getDrawableResourceId(app, "nope") + InsiderPushHelper.getIdResource(app, "nope")
                + InsiderPushHelper.getLayoutResource(app, "nope"));
        assertEquals(0f, InsiderPushHelper.getDimension(app, "nope"), 0f);
        assertNull(InsiderPushHelper.getTypeface(app, "nope.ttf"));
        // The small icon falls back to the app icon and the sound to the default notification
        // ringtone.
        assertEquals(app.getApplicationInfo().icon, NotificationHelper.getSmallIcon(app));
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), NotificationHelper.getSoundUri(app, "nope"));
    }
}
