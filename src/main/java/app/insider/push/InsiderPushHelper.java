/*
 * Static helpers that turn incoming push data into posted Android notifications and gather the
 * JSON the SDK sends to its servers. handleNotification is the main path: it sets the shared
 * static notificationBuilder, then setNotificationStyle, configureNotification,
 * applyNotificationCircleColor and updateGroupSummary add to that builder or post around it. After
 * the notification is built, setInteractivePushContent and setGifNotificationContent may change it
 * further before it is posted. The rest is small conversion work (maps, bundles and arrays into
 * JSON), resource lookups by name, device and permission checks, and sendRequest, which saves
 * failed session-stop and consent requests to SharedPreferences for a later retry. Most methods
 * catch their own exceptions, report them through Insider.Instance.putException and return a
 * fallback value.
 */
package app.insider.push;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.etiqa.tiqsg.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.useinsider.insider.DeleteGifReceiver;
import com.useinsider.insider.GifPlayReceiver;
import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderActivity;
import com.useinsider.insider.InsiderCallbackType;
import com.useinsider.insider.InsiderCore;
import com.useinsider.insider.InsiderEvent;
import com.useinsider.insider.InsiderInappActivity;
import com.useinsider.insider.InsiderUser;
import com.useinsider.insider.IntegrationWizard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated; the builder and the retry counter below are
 * state shared by every caller in the process.
 */
public class InsiderPushHelper {

  /**
   * Typefaces by asset name, guarded by synchronizing on this table in getTypeface so each asset
   * is loaded at most once while the load succeeds.
   */
  public static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();
  /**
   * handleNotification sets this builder before calling setNotificationStyle,
   * configureNotification and applyNotificationCircleColor, and those methods read it without any
   * null check. Two pushes handled at the same time would share this one builder.
   */
  public static NotificationCompat.Builder notificationBuilder;
  /**
   * Counts the failed attempts of the current downloadBitmap recursion; it goes back to 0 after a
   * success or after the last failure.
   */
  public static int imageRetryCount = 0;

  /**
   * Converts a value into something a JSONObject or JSONArray can hold, recursing into
   * collections, arrays and maps. JSON values and boxed primitives or strings are returned
   * unchanged. Other objects from java.* packages become their toString() text. Anything else, or
   * any failure, gives null.
   */
  public static Object toJsonValue(Object obj) {
    if (obj == null) {
      return null;
    }

    try {
      // JSON containers are returned as they are and not copied, so later changes to the result
      // also change the input.
      if (obj instanceof JSONArray || obj instanceof JSONObject) {
        return obj;
      }
      if (obj instanceof Collection) {
        JSONArray array = new JSONArray();
        @SuppressWarnings("rawtypes") Collection c = (Collection) obj;
        // If one element fails to convert, the error is reported and the array keeps only the
        // elements added before it.
        try {
          for (Object item : c) {
            array.put(toJsonValue(item));
          }
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
        return array;
      }
      if (obj.getClass().isArray()) {
        JSONArray array = new JSONArray();
        try {
          // java.lang.reflect.Array covers primitive arrays as well, so an int[] {1, 2} becomes
          // the JSON array [1,2].
          for (int i = 0, length = Array.getLength(obj); i < length; i++) {
            array.put(toJsonValue(Array.get(obj, i)));
          }
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
        return array;
      }
      if (obj instanceof Map) {
        return mapToJson((Map<?, ?>) obj);
      }
      if (obj instanceof Boolean ||
              obj instanceof Byte ||
              obj instanceof Character ||
              obj instanceof Double ||
              obj instanceof Float ||
              obj instanceof Integer ||
              obj instanceof Long ||
              obj instanceof Short ||
              obj instanceof String) {
        return obj;
      }
      // getPackage() can be null for some classes; the NullPointerException is caught below and
      // the method then returns null.
      if (obj.getClass().getPackage().getName().startsWith("java.")) {
        return obj.toString();
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return null;
  }

  /**
   * Returns GOOGLE only when Play Services reports result 0, which is ConnectionResult.SUCCESS.
   * Missing, outdated or disabled services all give OTHER.
   */
  public static PushProvider getPushProvider(Context context) {
    int resultGooglePlay = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context,
            GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    if (resultGooglePlay == 0) {
      return PushProvider.GOOGLE;
    }
    return PushProvider.OTHER;
  }

  // Returns the navigation bar height while the keyboard covers the view, else the covered height.
  public static int getKeyboardHeight(View rootView) {
    // Worked example: with a view bottom of 2000 px and a visible frame bottom of 1200 px, the
    // difference is 800 px. At density 2.0 the 180 dp threshold is 360 px, so 800 counts as a
    // keyboard and the navigation bar height is returned.
    int heightDifference;
    try {
      Rect r = new Rect();
      rootView.getWindowVisibleDisplayFrame(r);
      // Positive only when part of the view lies below the visible window frame, for example under
      // a soft keyboard.
      heightDifference = rootView.getBottom() - r.bottom;
    } catch (Exception e) {
      Insider.Instance.putException(e);
      return 0;
    }
    try {
      Context c = rootView.getContext();
      float thresholdDp;
      try {
        thresholdDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
                c.getResources().getDisplayMetrics());
      } catch (Exception e) {
        Insider.Instance.putException(e);
        // With the threshold at 0, any positive height difference counts as a keyboard.
        thresholdDp = 0;
      }
      if (heightDifference > thresholdDp) {
        int navigationBarHeight = 0;
        boolean hasPermanentMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
        int resourceId = c.getResources()
                .getIdentifier("navigation_bar_height", "dimen", "android");
        // Devices with a hardware menu key have no on-screen navigation bar, so 0 is returned for
        // them even if the system dimension exists.
        if (resourceId > 0 && !hasPermanentMenuKey) {
          navigationBarHeight = c.getResources().getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
      }
      return heightDifference;
    } catch (Exception e) {
      Insider.Instance.putException(e);
      return heightDifference;
    }
  }

  /**
   * Asks NotificationManagerCompat first. The reflective AppOpsManager check runs only if that
   * call throws, and false is returned only when both paths fail or the op is not allowed.
   */
  public static boolean isNotificationsEnabled(Context context) {
    try {
      NotificationManagerCompat nms = NotificationManagerCompat.from(context);
      return nms.areNotificationsEnabled();
    } catch (Exception ignored) {
    }
    // Fallback through reflection on AppOpsManager
    try {
      AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      ApplicationInfo appInfo = context.getApplicationInfo();
      String pkg = context.getApplicationContext().getPackageName();
      int uid = appInfo.uid;
      Class<AppOpsManager> appOpsClass = AppOpsManager.class;
      Method checkOpNoThrowMethod = appOpsClass
              .getMethod("checkOpNoThrow",
                      Integer.TYPE, Integer.TYPE,
                      String.class);
      Field opPostNotificationValue = appOpsClass
              .getDeclaredField("OP_POST_NOTIFICATION");
      // OP_POST_NOTIFICATION is a static field, so the argument passed to get() is ignored.
      int value = (Integer) opPostNotificationValue
              .get(Integer.class);
      // checkOpNoThrow returns an op mode; 0 is AppOpsManager.MODE_ALLOWED, so only an explicit
      // allow counts as enabled.
      return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == 0);
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return false;
  }

  /**
   * Reads the name of a color from the string resource insider_notification_circle_color, finds
   * that color resource in the app package, and sets it as the builder's accent color. It has to
   * run after handleNotification has created notificationBuilder.
   */
  public static void applyNotificationCircleColor(Context context) {
    int colorValue = 0;
    try {
      int circleColorId = 0;
      try {
        Resources res = context.getResources();
        if (getStringResource(context, "insider_notification_circle_color") != null) {
          circleColorId = res.getIdentifier(
                  getStringResource(context, "insider_notification_circle_color"),
                  "color", context.getPackageName());
        }
      } catch (Exception e) {
        Insider.Instance.putException(e);
      }

      if (circleColorId != 0) {
        try {
          colorValue = context.getColor(circleColorId);
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }

    // A resolved color of 0 (fully transparent black) is treated the same as no color and leaves
    // the builder unchanged.
    if (colorValue != 0) {
      notificationBuilder.setColor(colorValue);
    }
  }

  /**
   * Sends one JSON request and returns the response body for HTTP 200, or "" for any other status
   * or failure. When retry is true and the network is unreachable, times out, refuses the
   * connection or fails the TLS handshake, STOP and GDPR_SET bodies are saved to SharedPreferences
   * so another part of the SDK can send them later.
   */
  public static String sendRequest(String url, JSONObject body, Context context, boolean retry,
                                   RequestType type) {
    String response = "";
    // Epoch milliseconds as a decimal string. It is sent as the ts header and, for STOP requests,
    // is also the key under which a failed body is queued.
    String ts = String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
    HttpURLConnection connection = null;

    try {
      URL requestUrl = new URL(url);
      boolean isHttps = url.startsWith("https");
      if (isHttps) {
        // HttpsURLConnection extends HttpURLConnection, so both branches leave connection with the
        // same type; the cast only checks that the URL really opened an HTTPS connection.
        connection = (HttpsURLConnection) requestUrl.openConnection();
      } else {
        connection = (HttpURLConnection) requestUrl.openConnection();
      }

      String method = "POST";
      int timeoutTime = 10000;

      // The URL check comes before the type check, so any request whose URL contains social/view
      // stays a POST with a 500 ms timeout, even a RECOMMENDATION or MAIL_SESSION request. Other
      // RECOMMENDATION and MAIL_SESSION requests become GET with 2000 ms, and everything else is a
      // POST with 10000 ms.
      if (url.contains("social/view")) {
        timeoutTime = 500;
      } else if (type == RequestType.RECOMMENDATION ||
              type == RequestType.MAIL_SESSION) {
        method = "GET";
        timeoutTime = 2000;
      }

      if (type == RequestType.WIZARD) {
        connection.setRequestProperty("Authorization", "Bearer " +
                IntegrationWizard.token);
      }

      if (type == RequestType.STOP) {
        // A queued request keeps its original timestamp; a new one is encrypted with the current one.
        if (body.has("q-timestamp")) {
          // The queued timestamp replaces ts, so the ts header and the log entry carry the time of
          // the first attempt. The marker key is removed so it is not sent in the body.
          ts = body.getString("q-timestamp");
          body.remove("q-timestamp");
        } else {
          // body now refers to the object returned by encryptPayload. A later failure queues that
          // returned object, not the caller's original one.
          body = NotificationHelper.encryptPayload(ts, body);
        }
        NotificationHelper.log(
                LogEvent.sessionStopRequestEncrypted,
                Log.INFO,
                String.valueOf(body), ts
        );
      }

      connection.setRequestProperty("ts", ts);
      connection.setReadTimeout(timeoutTime);
      connection.setConnectTimeout(timeoutTime);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Content-Type",
              "application/json; charset=UTF-8");

      // GET requests send no body; they still set the JSON Content-Type header above.
      if (!method.equals("GET")) {
        connection.setDoInput(true);
        connection.setDoOutput(true);
      }

      if (!method.equals("GET")) {
        OutputStream out = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out,
                "utf-8"));
        // The body is written as UTF-8 and the writer is flushed before getResponseCode(), which
        // is the call that completes the request.
        writer.write(body.toString());
        writer.flush();
        writer.close();
        out.close();
      }

      int responseCode = connection.getResponseCode();

      // Bodies of non-200 responses, including other 2xx codes, are not read, so the caller gets
      // "".
      if (responseCode == HttpURLConnection.HTTP_OK) {
        response = readStream(connection.getInputStream());
      }
    } catch (UnknownHostException |  SocketTimeoutException | ConnectException | SSLHandshakeException e) {
      if (retry) {
        switch (type) {
          case STOP:
            // Locks on the class so that two failing STOP requests do not write to the queue
            // preferences at the same moment. Each entry gets its own key, for example
            // sessionQueueSize_1700000000000, and holds the body with q-timestamp put back in, so
            // a resend reuses the original timestamp.
            synchronized (InsiderPushHelper.class) {
              if (context != null) {
                try {
                  // For a request sent without a queued timestamp this adds q-timestamp to the
                  // object returned by encryptPayload, which is the object stored in the queue.
                  body.put("q-timestamp", ts);
                  SharedPreferences sessionQueuePrefs =
                          context.getSharedPreferences("InsiderQueue", Context.MODE_PRIVATE);
                  sessionQueuePrefs
                          .edit()
                          .putString("sessionQueueSize_" + ts, body.toString())
                          .apply();
                } catch (Exception ea) {
                  Insider.Instance.putException(ea);
                }
              }
            }
            break;
          case GDPR_SET:
            if (context != null) {
              try {
                SharedPreferences sp = context.getSharedPreferences("Insider", Context.MODE_PRIVATE);
                // Only the latest failed consent body is kept; a later failure overwrites it under
                // the same key.
                sp.edit().putString("saved_gdpr_consent", body.toString()).apply();
              } catch (Exception ea) {
                Insider.Instance.putException(ea);
              }
            }
            break;
          default:
            break;
        }
      }
    } catch (Exception e) {
      // Any other failure, such as an invalid URL or a JSON error, is reported and nothing is
      // queued.
      Insider.Instance.putException(e);
    } finally {
      if (connection != null) {
        // disconnect runs on every path, including after a queued failure, because connection was
        // set before the request was made.
        connection.disconnect();
      }
    }
    return response;
  }

  /**
   * Collects the device payload: identifiers at the top level and a nested device_info object. If
   * any step throws, the fields already put are kept and the rest is left out; for example, a
   * failure before the last put drops device_info completely.
   */
  public static JSONObject buildDeviceInfo(Context context, boolean isFirstExecution,
                                           InsiderUser insiderUser) {
    JSONObject device = new JSONObject();
    try {
      device.put("insider_id", insiderUser.getInsiderID());
      device.put("udid", getAndroidId(context));
      if (isFirstExecution) {
        device.put("first_run", true);
      }
      device.put("partner_name", SdkConfig.partnerName);

      ConcurrentHashMap<String, Object> deviceInfoMap = new ConcurrentHashMap<>();

      PackageManager manager = context.getPackageManager();
      PackageInfo info = manager.getPackageInfo(
              context.getPackageName(), 0);
      String appVersion = info.versionName;
      deviceInfoMap.put("app_version", appVersion);

      String osVersion = "";
      try {
        osVersion = Build.VERSION.RELEASE;
      } catch (Exception e) {
        Insider.Instance.putException(e);
      }
      deviceInfoMap.put("os_version", osVersion);

      deviceInfoMap.put("push_enabled", isPushEnabled(context));
      deviceInfoMap.put("location_enabled", isLocationEnabled(context));

      // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
      // last battery intent without keeping a receiver registered.
      Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
      int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
      // Example: level 45 and scale 100 give 0.45, stored as 45. Without a battery intent both
      // values are -1, so the ratio is 1 and the stored value is 100.
      float batteryPct = level / (float) scale;
      deviceInfoMap.put("battery", (int) (batteryPct * 100));

      ConnectivityManager connManager =
              (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      // Wi-Fi is checked before mobile data, so a device on both reports wifi. If getNetworkInfo
      // returns null for a type, the NullPointerException ends the method through the outer catch
      // and device_info is not added.
      String networkStatus =
              connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
                      ? "wifi"
                      : connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                      ? "cellular"
                      : "none";
      deviceInfoMap.put("connection", networkStatus);
      deviceInfoMap.put("sdk_version", getSdkVersion());
      device.put("device_info", mapToJson(deviceInfoMap));
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return device;
  }

  /**
   * Removes SDK-internal keys from the given intent, in place, and returns the remaining extras as
   * JSON. When pushExtras (or JSON from an interactive_deeplink extra) is non-empty, the only
   * extras kept are source and that JSON's keys. handleNotificationOpen passes a clone, so the
   * activity's own intent is not changed.
   */
  public static JSONObject getPushExtras(Intent intent, JSONObject pushExtras) {
    try {
      String[] internalKeys = {"mutable-content", "interactivePush", "category", "title",
              "insider_int_push", "channel", "notificationId",
              "message", "thread-id", "insider-test-push", "badge", "push_inapp"};
      for (String key : internalKeys) {
        intent.removeExtra(key);
      }

      Bundle extras = intent.getExtras();
      if (extras != null) {
        Set<String> keys = extras.keySet();
        for (String key : keys) {
          if (key != null && extras.get(key) != null) {
            if (key.equals("interactive_deeplink")) {
              // The deep-link JSON replaces the caller's pushExtras. A cast or parse failure jumps
              // to the catch, and the intent's extras are returned without the key filtering
              // below.
              pushExtras = new JSONObject((String) extras.get(key));
            }
          }
        }
      }

      // Example: with extras {source, camp_id, foo} and pushExtras {camp_id:1}, foo is removed and
      // the result holds source and camp_id.
      if (pushExtras != null && pushExtras.length() > 0) {
        List<String> finalExtras = new ArrayList<>();
        finalExtras.add("source");

        Iterator<String> keyIterator = pushExtras.keys();
        while (keyIterator.hasNext()) {
          String key = keyIterator.next();
          if (key != null && key.length() > 0) {
            finalExtras.add(key);
          }
        }

        keyIterator = bundleToJson(intent.getExtras()).keys();
        while (keyIterator.hasNext()) {
          String key = keyIterator.next();
          if (key != null && key.length() > 0) {
            if (!finalExtras.contains(key)) {
              intent.removeExtra(key);
            }
          }
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return bundleToJson(intent.getExtras());
  }

  /**
   * Sends one impression log, and only when camp_id, camp_type and variant_id are all present. A
   * non-numeric value in any of them makes parseInt throw, and then nothing is sent or logged.
   */
  public static void sendAssuranceLog(Context context, SharedPreferences sharedPreferences,
                                      Map<String, String> data, boolean isAmplified) {
    try {
      if (data.containsKey("camp_id") && data.containsKey("camp_type") && data.containsKey("variant_id")) {
        String partnerName = SdkConfig.partnerName;
        if (partnerName == null || partnerName.length() == 0) {
          // Uses the partner name cached in the given preferences only when the configured one is
          // null or empty.
          partnerName = sharedPreferences.getString("partner_name", "");
        }

        JSONObject impressionJson = new JSONObject();
        impressionJson.put("udid", getAndroidId(context));
        impressionJson.put("insider_id", context.getSharedPreferences("Insider", Context.MODE_PRIVATE).getString("insider_id", ""));
        impressionJson.put("partner_name", partnerName);
        impressionJson.put("camp_id", Integer.parseInt(data.get("camp_id")));
        impressionJson.put("camp_type", Integer.parseInt(data.get("camp_type")));
        impressionJson.put("variant_id", Integer.parseInt(data.get("variant_id")));
        impressionJson.put("timestamp", getCurrentTimestampSeconds());
        impressionJson.put("is_amplified", isAmplified);
        // Replaces the insider_id read from preferences two lines above, so the current user's ID
        // is the value sent.
        impressionJson.put("insider_id", Insider.Instance.getCurrentUser().getInsiderID());
        LogSender sender = new LogSender(context);
        // The request runs on the sender's executor, so this method returns before the log is
        // delivered.
        sender.executor.execute(new LogSendTask(sender, impressionJson));
        NotificationHelper.log(LogEvent.assurance, Log.INFO, String.valueOf(impressionJson));
      }
    } catch (
            Exception e) {
      Insider.Instance.putException(e);
    }
  }

  /**
   * Downloads the GIF at image_url into this notification's file, draws the decoded movie onto a
   * bitmap, and sets a custom expanded view whose play button broadcasts to GifPlayReceiver. It
   * changes the already built Notification n, so the caller must post n after this returns.
   */
  public static void setGifNotificationContent(Context context, Map<String, String> data, final int nid, Intent intent, Notification n, int smallIcon) {
    InputStream input = null;
    FileOutputStream output = null;
    try {
      HttpURLConnection connection = null;
      try {
        URL url = new URL(data.get("image_url"));
        boolean isHttps = data.get("image_url").startsWith("https");
        if (isHttps) {
          connection = (HttpsURLConnection) url.openConnection();
        } else {
          connection = (HttpURLConnection) url.openConnection();
        }

        connection.setDoInput(true);
        connection.connect();
        input = connection.getInputStream();
      } catch (Exception e) {
        Insider.Instance.putException(e);
      }

      // Any earlier file for this notification ID is removed first, so the copy loop always writes
      // a new file.
      deleteGifFile(context, nid);

      try {
        File file = getGifFile(context, nid);
        output = new FileOutputStream(file);

        byte[] buffer = new byte[1024];
        int read;
        // If the download failed, input is null and the NullPointerException is only printed,
        // leaving an empty file to decode.
        while ((read = input.read(buffer)) != -1) {
          output.write(buffer, 0, read);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (input != null) {
            input.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          if (output != null) {
            output.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      InputStream gifStream = null;
      Bitmap gifBitmap = null;
      try {
        File file = getGifFile(context, nid);
        gifStream = new FileInputStream(file);
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        Movie gif = Movie.decodeStream(gifStream);

        // Movie.decodeStream returns null for data it cannot decode; the NullPointerException is
        // then reported and gifBitmap stays null, so the expanded view shows no image.
        gifBitmap = Bitmap.createBitmap(gif.width(), gif.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gifBitmap);
        gif.draw(canvas, 0f, 0f);
      } catch (Exception e) {
        Insider.Instance.putException(e);
      } finally {
        closeQuietly(gifStream);
      }

      Intent notificationIntent = new Intent("gif_play_clicked");
      notificationIntent.setClass(context, GifPlayReceiver.class);
      notificationIntent.putExtra("notification_id", nid);
      notificationIntent.putExtra("title", data.get("title"));
      notificationIntent.putExtra("message", data.get("message"));
      notificationIntent.putExtras(intent);

      // The current time in milliseconds, cast to int, is the request code, so each notification
      // gets its own PendingIntent instead of replacing an earlier one that has the same action.
      PendingIntent readGifIntent = PendingIntent.getBroadcast(context,
              (int) System.currentTimeMillis(), notificationIntent,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      // bigContentView is the pre-NotificationCompat field for the expanded layout; setting it
      // after build() replaces whatever expanded style the builder had produced.
      n.bigContentView = new RemoteViews(context.getPackageName(), R.layout.ins_lay_xcv_expanded);
      n.bigContentView.setImageViewBitmap(R.id.gifIv, gifBitmap);
      n.bigContentView.setImageViewResource(R.id.notify_icon, smallIcon);
      n.bigContentView.setOnClickPendingIntent(R.id.playGifBt, readGifIntent);
      n.bigContentView.setTextViewText(R.id.notTitleTv, data.get("title"));
      n.bigContentView.setTextViewText(R.id.notDescTv, data.get("message"));
    } catch (RuntimeException runtimeException) {
      // Unchecked exceptions pass through unchanged; any other Throwable is rethrown without being
      // wrapped, through rethrow.
      throw runtimeException;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * Parses the insider_int_push JSON into an InteractivePush, downloads every slide image into a
   * directory for this campaign, and hands the result to NotificationHelper to render into n. If
   * parsing fails, any image cannot be stored, or rendering reports failure, an
   * interactive-failure broadcast for the campaign is sent instead.
   */
  public static void setInteractivePushContent(Context context, Map<String, String> data, Notification n,
                                               int nid, Intent intent, int smallIcon) {

    String interactiveData = data.get("insider_int_push");
    InteractivePush interactivePush = null;
    try {
      JSONObject interactivePushJData = new JSONObject(interactiveData);
      JSONArray slidesJArray = interactivePushJData.getJSONArray("slides");
      int slidesLen = slidesJArray.length();
      ArrayList<ConcurrentHashMap<String, String>> slidesArrayList = new ArrayList<>();
      for (int i = 0; i < slidesLen; i++) {
        JSONObject slide = slidesJArray.getJSONObject(i);
        ConcurrentHashMap<String, String> slideMap = new ConcurrentHashMap<>();
        Iterator<String> slideKeys = slide.keys();
        while (slideKeys.hasNext()) {
          String slideKey = slideKeys.next();
          // The deep_links object is flattened into the slide's own map. Its keys sit next to the
          // slide fields, and a duplicate key keeps whichever value was put last.
          if (slideKey.equals("deep_links")) {
            JSONObject jObj = slide.getJSONObject(slideKey);
            Iterator<String> keysIterator = jObj.keys();
            while (keysIterator.hasNext()) {
              String keysIteratorKey = keysIterator.next();
              slideMap.put(keysIteratorKey, jObj.getString(keysIteratorKey));
            }
          } else {
            slideMap.put(slideKey, slide.getString(slideKey));
          }
        }
        slidesArrayList.add(slideMap);
      }
      interactivePush = new InteractivePush(slidesArrayList);
      // A missing type makes getInt throw after interactivePush was created; the slides then stay
      // in place, while details are skipped.
      interactivePush.type = interactivePushJData.getInt("type");

      if (interactivePushJData.has("details")) {
        JSONObject details = interactivePushJData.getJSONObject("details");
        try {
          Iterator<String> detailKeys = details.keys();
          while (detailKeys.hasNext()) {
            String detailKey = detailKeys.next();
            interactivePush.details.put(detailKey, details.getString(detailKey));
          }
        }catch (Exception e) {
          Insider.Instance.putException(e);
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }

    String campaignId = data.get("camp_id");
    try {
      // If parsing failed, interactivePush is null here, the NullPointerException is reported, and
      // the check below sends the failure broadcast.
      ArrayList<ConcurrentHashMap<String, String>> slidesArrayList = interactivePush.slides;
      ContextWrapper cw = new ContextWrapper(context);
      File directory = cw.getDir("interactive_push-" + campaignId, Context.MODE_PRIVATE);
      // Old images from an earlier push of the same campaign are cleared so that the index-named
      // files below never mix two pushes.
      if (directory.isDirectory()) {
        NotificationHelper.clearDirectory(directory);
      }
      // Any slide image that cannot be stored drops the whole slide list.
      for (int i = 0, len = slidesArrayList.size(); i < len; i++) {
        ConcurrentHashMap<String, String> slide = slidesArrayList.get(i);
        Bitmap bitmap = NotificationHelper.downloadSlideImage(context, slide.get("image_url"),
                interactivePush.type);
        if (bitmap != null) {
          String path = NotificationHelper.saveBitmap(bitmap, directory, String.valueOf(i));
          // A saved slide's image_url is replaced with the local file path, so rendering reads
          // from disk instead of the network.
          if (!path.equals("")) {
            slide.put("image_url", path);
          } else {
            bitmap.recycle();
            slidesArrayList.clear();
            break;
          }
        } else {
          slidesArrayList.clear();
          break;
        }
      }
      interactivePush.slides = slidesArrayList;
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }

    boolean isIntPushCreated = false;
    // An empty slide list counts the same as a parse failure: no interactive content is set and
    // the failure broadcast is sent.
    if (interactivePush != null && interactivePush.slides.size() > 0) {
      intent.putExtra("interactivePush", interactivePush);
      // Type 2 gets its own renderer and an interactiveType extra; every other type value uses the
      // default renderer.
      if (interactivePush.type != 2) {
        isIntPushCreated = NotificationHelper.showDefaultInteractivePush(context, n, intent,
                smallIcon);
      } else {
        intent.putExtra("interactiveType", 2);
        isIntPushCreated = NotificationHelper.showTypeTwoInteractivePush(context, n, intent,
                smallIcon);
      }
    }

    if (!isIntPushCreated) {
      Intent broadcastIntent = NotificationHelper.createInteractiveFailureIntent(context, data.get("camp_id"));
      context.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * Fills the shared notificationBuilder with the delete intent, tap intent, sound, text, icon and
   * priority. Interactive pushes take precedence over GIF images when choosing the delete intent.
   */
  public static void configureNotification(Context context, final Map<String, String> data,
                                           Intent intent, int nid, int smallIcon) {
    // Interactive pushes get the ID under notificationId, while GIF pushes use notification_id;
    // each key is the one its receiver path reads.
    if (data.containsKey("insider_int_push")) {
      intent.putExtra("notificationId", nid);
      notificationBuilder.setDeleteIntent(NotificationHelper.createInteractiveDeleteIntent(context,
              data.get("camp_id")));
    } else if (data.containsKey("image_url") && data.get("image_url").contains(".gif")) {
      intent.putExtra("notification_id", nid);
      PendingIntent deletePendingIntent = createGifActionIntent(context, "delete_seperate_gif_broadcast", nid);
      notificationBuilder.setDeleteIntent(deletePendingIntent);
    }
    // Tapping opens InsiderActivity with the push data. The request code from the current time
    // keeps each notification's extras from overwriting the PendingIntent of another.
    PendingIntent pendingIntent = PendingIntent.getActivity(context,
            (int) System.currentTimeMillis(), intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    if (data.containsKey("sound")) {
      notificationBuilder.setSound(NotificationHelper.getSoundUri(context,
              data.get("sound")));
      // A custom sound replaces the default sound, so DEFAULT_SOUND is left out here; otherwise
      // the default sound is kept.
      notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
    } else {
      notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
              | Notification.DEFAULT_LIGHTS);
    }
    notificationBuilder.setSmallIcon(smallIcon);
    notificationBuilder.setContentTitle(data.get("title"));
    notificationBuilder.setContentText(data.get("message"));
    notificationBuilder.setTicker(data.get("message"));
    notificationBuilder.setContentIntent(pendingIntent);
    notificationBuilder.setAutoCancel(true);

    int priorityValue = 0;

    try {
      int priorityId = 0;
      try {
        Resources res = context.getResources();
        priorityId = res.getIdentifier("insider_notification_push_priority", "integer",
                context.getPackageName());
        if (priorityId != 0) {
          priorityValue = res.getInteger(priorityId);
        }
      } catch (Exception e) {
        Insider.Instance.putException(e);
      }

      // Negative values from the priority resource are raised to 0, the default priority; for
      // example -2 becomes 0, while 1 passes through as high priority.
      if (priorityValue <= 0) {
        priorityValue = 0;
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    notificationBuilder.setPriority(priorityValue);
  }

  /**
   * Entry point for one incoming push. Test in-app messages, test contents and silent pushes are
   * handled without posting anything. Other pushes whose source is exactly Insider are built into
   * a notification through the helpers above and posted. Pushes from any other source only get
   * their channel set up. Every failure is reported and the push is dropped.
   */
  public static void handleNotification(final Context context, Map<String, String> data,
                                        boolean isAmplified) {
    try {
      NotificationHelper.log(LogEvent.pushReceived, Log.INFO, String.valueOf(data));
      SharedPreferences sharedPreferences = context.getSharedPreferences("InsiderCache", Context.MODE_PRIVATE);
      NotificationManager manager =
              (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      String group = "";
      String channelName = "";
      if (data.containsKey("channel")) {
        JSONObject channel = new JSONObject(data.get("channel"));
        channelName = channel.getString("channel_name");
        // Example: channel_name "Daily Deals" gives the group ins_daily_deals.
        group = "ins_" + channelName.toLowerCase(Locale.ROOT).replace(" ", "_");
      }

      if (data.containsKey("push_inapp") && isAppInForeground(context)) {
        try {
          // Stored only while the app is in the foreground; a push received in the background
          // keeps push_inapp for the inapp ID handling further down.
          if (data.get("push_inapp") != null) {
            InappState.pendingTrigger = new JSONObject(data.get("push_inapp"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      if (data.containsKey("inapp_test") && isAppInForeground(context)) {
        NotificationHelper.log(LogEvent.testInAppReceived,
                Log.INFO);
        Intent intent = new Intent(getTestInAppAction());
        intent.putExtra("test_inapp", data.get("inapp_test"));
        context.sendBroadcast(intent);
        // The key is removed from the caller's map once the in-app test has been broadcast.
        data.remove("inapp_test");
      } else if (data.containsKey("test_contents") && !isAppInForeground(context)) {
        try {
          NotificationHelper.handleTestContents(context, data.get("test_contents"));
          Intent app = context.getPackageManager()
                  .getLaunchIntentForPackage(context.getPackageName());
          context.startActivity(app);
        } catch (Exception e) {
          Insider.Instance.putException(e);
        }
      } else {
        boolean isFromInsider = data.containsKey("source") && data.get("source").equals("Insider");
        if (isFromInsider) {
          try {
            // This branch sees inapp_test only when the app was not in the foreground, because the
            // foreground case was handled above.
            if (data.get("inapp_test") != null) {
              InappState.testInappMode = 1;
            }
          } catch (Exception e) {
            Insider.Instance.putException(e);
          }

          try {
            if (data.get("push_inapp") != null) {
              JSONObject jObj = new JSONObject(data.get("push_inapp"));
              int inappId = jObj.getInt("inapp_id");
              if (inappId > 0) {
                InappState.pushInappId = inappId;
              }
            }
          } catch (Exception e) {
            Insider.Instance.putException(e);
          }

          sendAssuranceLog(context, sharedPreferences, data, isAmplified);

          // Silent pushes still set the in-app state and send the assurance log above, but post
          // nothing.
          if (isSilentPush(data)) {
            return;
          }
          // The ID is epoch seconds. Cancelling it first means a second push in the same second
          // replaces the first one instead of stacking on it.
          int notificationId = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
          manager.cancel(notificationId);
          Intent intent = createInsiderActivityIntent(context, data);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An empty channel ID is only a placeholder; setupChannel below assigns the real
            // channel when the push carries one.
            notificationBuilder = new NotificationCompat.Builder(context, "");
          } else {
            notificationBuilder = new NotificationCompat.Builder(context, (String) null);
          }

          // Style must be set before configureNotification and build(); both read the shared
          // builder that was just created.
          setNotificationStyle(data, context);

          if (data.containsKey("ins_dl_internal")) {
            intent.putExtra("ins_dl_internal", data.get("ins_dl_internal"));
          } else if (data.containsKey("ins_dl_external")) {
            intent.putExtra("ins_dl_external", data.get("ins_dl_external"));
          }

          int smallIcon = NotificationHelper.getSmallIcon(context);
          configureNotification(context, data, intent, notificationId, smallIcon);

          Bitmap icon = null;
          try {
            int iconId = getDrawableResourceId(context,
                    "insider_notification_large_icon");
            if (iconId != 0) {
              icon = BitmapFactory.decodeResource(context.getResources(), iconId);
            }
          } catch (Exception e) {
            Insider.Instance.putException(e);
          }

          if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
          }

          applyNotificationCircleColor(context);

          if (data.containsKey("channel") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.setupChannel(context, notificationBuilder, manager,
                    data.get("channel"));
          }

          if (!group.equals("")) {
            notificationBuilder.setGroup(group);
          }

          // Interactive and GIF content change this built object, so both calls must come after
          // build() and before notify().
          Notification notification = notificationBuilder.build();

          if (data.containsKey("insider_int_push")) {
            setInteractivePushContent(context, data, notification, notificationId, intent,
                    smallIcon);
          }

          if (data.get("image_url") != null && data.get("image_url")
                  .contains(".gif")) {
            setGifNotificationContent(context, data, notificationId, intent,
                    notification, smallIcon);
          }

          // The summary is checked before this notification is posted, so the count it sees does
          // not include the new one.
          updateGroupSummary(group, channelName, manager, context);
          manager.notify(notificationId, notification);
        } else {
          // For pushes from another source only the channel is created, so notifications that
          // other code posts later can use it.
          if (data.containsKey("channel") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.setupChannel(context, null, manager, data.get("channel"));
          }
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
  }

  // Posts a group summary once the group holds exactly one notification.
  public static void updateGroupSummary(String group, String channelName, NotificationManager manager,
                                        Context context) {
    // Group summaries need API 24. A push without a channel has an empty group and channel name
    // and gets no summary.
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
              group.equals("") || channelName.equals("")) {
        return;
      }
      boolean containsNotification = false;
      int notificationsCount = 0;

      StatusBarNotification[] activeNotifications =
              manager.getActiveNotifications();
      for (StatusBarNotification notification : activeNotifications) {
        String notificationGroup = notification.getNotification().getGroup();
        if (group.equals(notificationGroup)) {
          containsNotification = true;
          notificationsCount++;
        }
      }

      // With exactly one active member already in the group, the new notification will make two,
      // which is when Android starts showing the summary. A larger count means a summary was
      // already posted.
      if (containsNotification && notificationsCount == 1) {
        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, "");
        int smallIcon = NotificationHelper.getSmallIcon(context);
        summaryBuilder.setSmallIcon(smallIcon);
        summaryBuilder.setGroup(group);
        summaryBuilder.setChannelId(channelName);
        summaryBuilder.setAutoCancel(true);
        summaryBuilder.setGroupSummary(true);
        // Epoch seconds cast to int and then multiplied by ten, so the summary's ID differs from
        // the notification ID that handleNotification derives in the same second.
        int id = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) * 10;
        manager.notify(id, summaryBuilder.build());
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
  }

  /**
   * Uses BigPictureStyle when a non-GIF image_url downloads as a bitmap, and BigTextStyle with the
   * message otherwise. A failed download therefore still gives an expandable text notification.
   */
  public static void setNotificationStyle(Map<String, String> data, Context context) {

    Bitmap bitmap = null;
    if (data.containsKey("image_url") && data.get("image_url") != null && !data.get("image_url").contains(".gif")) {
      bitmap = downloadBitmap(data.get("image_url"), context);
    }

    if (bitmap != null) {
      NotificationCompat.BigPictureStyle style =
              new NotificationCompat.BigPictureStyle();
      style.bigPicture(bitmap);
      style.setBigContentTitle(data.get("title"));
      style.setSummaryText(data.get("message"));
      notificationBuilder.setStyle(style);
    } else {
      NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
      style.bigText(data.get("message"));
      notificationBuilder.setStyle(style);
    }
  }

  public static boolean isSilentPush(Map<String, String> data) {
    // Matching is exact and case-sensitive: "true" is silent, while "TRUE" or "1" is not.
    return data.containsKey("deliver_silently") && data.get("deliver_silently").equals("true");
  }

  /**
   * Returns null for a null or empty array. If a getString call fails, the partly filled array is
   * returned with the remaining slots null.
   */
  public static String[] jsonArrayToStringArray(final JSONArray jsonArray) {
    String[] jsonToStringArray = null;
    if (jsonArray != null && jsonArray.length() != 0) {
      try {
        jsonToStringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
          jsonToStringArray[i] = jsonArray.getString(i);
        }
      } catch (Exception e) {
        Insider.Instance.putException(e);
      }
    }
    return jsonToStringArray;
  }

  public static int getStatusBarHeight(View rootView) {
    int result = 0;
    try {
      Rect rectangle = new Rect();
      rootView.getWindowVisibleDisplayFrame(rectangle);
      // The space between the view's top and the top of the visible frame is taken as the status
      // bar height; 0 if the lookup fails.
      result = rectangle.top - rootView.getTop();
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return result;
  }

  public static Typeface getTypeface(Context context, String assetName) {
    synchronized (typefaceCache) {
      // A failed load is not cached, so the next call with the same name tries the asset again.
      if (!typefaceCache.containsKey(assetName)) {
        try {
          typefaceCache.put(assetName,
                  Typeface.createFromAsset(context.getAssets(), assetName));
        } catch (Exception e) {
          Insider.Instance.putException(e);
          return null;
        }
      }
      return typefaceCache.get(assetName);
    }
  }

  /**
   * Returns the Settings.Secure ANDROID_ID, or "" when it is null or cannot be read.
   */
  public static String getAndroidId(Context context) {
    String androidId = "";
    try {
      String temp =
              Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (temp != null) {
        androidId = temp;
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return androidId;
  }

  /**
   * Builds a JSON-looking array by quoting each element, for example {"a","b"} becomes ["a", "b"].
   * An empty array gives [] and a null array gives "".
   */
  public static String arrayToJsonString(String[] array) {
    String str = "";
    try {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < array.length; i++) {
        s.append("\"" + array[i] + "\"");
        if (i != array.length - 1) {
          s.append(", ");
        }
      }
      str = "[" + s.toString() + "]";
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return str;
  }

  public static void handleNotificationOpen(Intent intent, JSONObject pushExtras) {
    try {
      // Works on a clone because getPushExtras removes extras; the caller's intent keeps them all.
      Intent clonedIntent = (Intent) intent.clone();
      JSONObject notificationData = getPushExtras(clonedIntent, pushExtras);

      // internalIsShown marks an open that was already handled, and a missing source means the
      // push did not come from the SDK; neither triggers the NOTIFICATION_OPEN callback.
      if (notificationData.has("internalIsShown")) return;
      if (!notificationData.has("source")) return;
      JSONObject data = new JSONObject();
      InsiderCallbackType callbackType = InsiderCallbackType.NOTIFICATION_OPEN;
      data.put("type", 0);
      data.put("data", notificationData);
      Insider.Instance.performInsiderCallback(data, callbackType);
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
  }

  /**
   * Records a push open only for non-silent pushes whose source is Insider and that carry all
   * three campaign keys. The IDs are stored as a push log and tagged as a push_session event.
   * Non-numeric IDs throw, and nothing is recorded.
   */
  public static void logOpenPush(Map<String, String> pushData) {
    if (pushData == null) return;
    try {
      if (pushData.containsKey("source") && pushData.get("source").equals("Insider")) {
        if (isSilentPush(pushData)) {
          return;
        }
        if (pushData.containsKey("camp_id") && pushData.containsKey("camp_type") && pushData.containsKey("variant_id")) {
          NotificationHelper.log(LogEvent.openLogRequestReceived, Log.INFO, String.valueOf(pushData));
          int campId = Integer.parseInt(pushData.get("camp_id"));
          int campType = Integer.parseInt(pushData.get("camp_type"));
          int variantId = Integer.parseInt(pushData.get("variant_id"));
          ConcurrentHashMap<String,Integer> params = new ConcurrentHashMap<>();
          params.put("camp_id",campId);
          params.put("camp_type",campType);
          params.put("variant_id",variantId);
          Insider.Instance.putPushLog(params);
          Insider.Instance.tagEvent("push_session").addInternalParameters(params).build();
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
  }

  /**
   * Each value goes through toJsonValue. A key that is not a String throws ClassCastException, and
   * the JSON holds only the entries added before it.
   */
  public static JSONObject mapToJson(Map<?, ?> map) {
    JSONObject jsonObject = new JSONObject();
    try {
      Set s = map.entrySet();
      Iterator<Map.Entry> it = s.iterator();
      while (it.hasNext()) {
        Map.Entry entry = it.next();
        String key = (String) entry.getKey();
        Object value = toJsonValue(entry.getValue());
        jsonObject.put(key, value);
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return jsonObject;
  }

  public static boolean isValidName(String name) {
    boolean isValid = false;
    try {
      if (name == null || name.length() == 0) {
        NotificationHelper.log(LogEvent.isNameValidEmpty, Log.WARN);
        return false;
      }
      // Names must start with a lowercase letter and then contain only lowercase letters, digits
      // or underscores: add_to_cart passes, while Cart or 2cart fail and are logged.
      String namePattern = "^[a-z][0-9a-z_]*$";
      isValid = name.matches(namePattern);
      if (!isValid) {
        NotificationHelper.log(LogEvent.isNameValid, Log.WARN, name);
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return isValid;
  }

  /**
   * Example: {"a", null, "b"} becomes {"a", "b"}; an array that holds only nulls gives null, not
   * an empty array.
   */
  public static String[] removeNullElements(String[] eventNames) {
    if (eventNames == null) return null;
    try {
      ArrayList<String> stringList = new ArrayList<>();
      for (String event : eventNames) if (event != null) stringList.add(event);
      if (stringList.size() == 0) return null;
      String[] newArray = new String[stringList.size()];
      newArray = stringList.toArray(newArray);
      return newArray;
    } catch (Exception exc) {
      Insider.Instance.putException(exc);
      return null;
    }
  }

  public static float getDimension(Context context, String name) {
    float dimension = 0;
    try {
      Resources res = context.getResources();
      // A missing dimension gives identifier 0, for which getDimension throws; the method then
      // returns 0.
      dimension =
              res.getDimension(res.getIdentifier(name, "dimen",
                      context.getPackageName()));
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return dimension;
  }

  /**
   * Copies every non-null push field into the extras as a string, except from, collapse_key,
   * image_url and buttons.
   */
  public static Intent createInsiderActivityIntent(Context context, final Map<String, String> pushData) {
    Intent intent = new Intent(context, InsiderActivity.class);
    List<String> forbiddenKeys =
            Arrays.asList(new String[]{"from", "collapse_key", "image_url", "buttons"});
    for (String key : pushData.keySet()) {
      Object value = pushData.get(key);
      if (value != null && key != null && !forbiddenKeys.contains(key)) {
        intent.putExtra(key, String.valueOf(value));
      }
    }
    return intent;
  }

  /**
   * The string resource named drawableResource holds the name of the real image resource. That
   * name is looked up as a drawable first, then as a mipmap, and 0 means neither exists.
   */
  public static int getDrawableResourceId(Context context, String drawableResource) {
    int resourceId = 0;
    try {
      Resources res = context.getResources();
      if (getStringResource(context, drawableResource) != null) {
        resourceId = res.getIdentifier(getStringResource(context, drawableResource),
                "drawable", context.getPackageName());

        if (resourceId == 0) {
          resourceId = res.getIdentifier(getStringResource(context, drawableResource),
                  "mipmap", context.getPackageName());
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return resourceId;
  }

  /**
   * getDir returns the app-private directory app_insider_direct, creating it if needed. Each GIF
   * is stored there under its notification ID as the file name.
   */
  public static File getGifFile(Context context, int notificationId) {
    ContextWrapper cw = new ContextWrapper(context);
    File directory = cw.getDir("insider_direct", Context.MODE_PRIVATE);
    File mypath = new File(directory, "" + notificationId);
    return mypath;
  }

  public static int getIdResource(Context context, String idName) {
    int resId = 0;
    try {
      Resources res = context.getResources();
      resId = res.getIdentifier(idName, "id", context.getPackageName());
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return resId;
  }

  /**
   * With a suffix X set, the version reads 13.4.2-nh-X.
   */
  public static String getSdkVersion() {
    try {
      if (SdkConfig.versionSuffix == null) {
        return "13.4.2-nh";
      } else {
        return "13.4.2-nh" + "-" + SdkConfig.versionSuffix;
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return "";
  }

  /**
   * Returns null for text that is null or not a JSON object; the error is neither reported nor
   * logged.
   */
  public static JSONObject parseJson(String jsonStr) {
    JSONObject jsonObj = null;
    try {
      jsonObj = new JSONObject(jsonStr);
    } catch (Exception e) {
    }
    return jsonObj;
  }

  public static boolean isAppInForeground(Context context) {
    try {
      ActivityManager activityManager =
              (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // Only a process whose name equals the package name counts, so a secondary process such as
      // one ending in :remote does not mark the app as foreground.
      final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
      if (processes == null) {
        return false;
      }

      final String packageName = context.getPackageName();
      for (final ActivityManager.RunningAppProcessInfo process : processes) {
        if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                && process.processName.equals(packageName)) {
          return true;
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return false;
  }

  public static int getLayoutResource(Context context, String name) {
    int resId = 0;
    try {
      Resources res = context.getResources();
      resId = res.getIdentifier(name, "layout", context.getPackageName());
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return resId;
  }

  public static String getTestInAppAction() {
    // Example: partner name shop gives the broadcast action shop_test_inapp. The receiver for
    // in-app tests must register for this same action.
    return SdkConfig.partnerName + "_" + "test_inapp";
  }

  public static boolean isLocationEnabled(Context context) {
    try {
      SharedPreferences sp = context.getSharedPreferences("InsiderCache", Context.MODE_PRIVATE);
      // Enabled only when the cached flag is true and both fine and background location are
      // granted; an app that never stored the flag reports false.
      if (sp.contains("location_enabled")) {
        return sp.getBoolean("location_enabled", false) &&
                hasLocationPermissions(context);
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return false;
  }

  public static String getStringResource(Context context, String name) {
    // A null context gives null, as does a missing resource, so callers can treat null as not
    // configured.
    if (context == null) {
      return null;
    }
    String text = null;
    try {
      Resources res = context.getResources();
      int stringId =
              res.getIdentifier(name, "string", context.getPackageName());
      if (stringId != 0) {
        text = res.getString(stringId);
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return text;
  }

  public static boolean hasLocationPermissions(Context context) {
    try {
      int pid = android.os.Process.myPid();
      int uid = android.os.Process.myUid();

      boolean hasFineLocation = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;

      // Both permissions are required, so fine location alone reports false.
      boolean hasBackgroundLocation = context.checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;

      return hasFineLocation && hasBackgroundLocation;
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return false;
  }

  /**
   * The system notification setting wins when it is off. Otherwise the cached push_enabled flag
   * decides, and with no flag or on an exception the result is true.
   */
  public static boolean isPushEnabled(Context context) {
    try {
      if (!isNotificationsEnabled(context)) {
        return false;
      }

      SharedPreferences sp = context.getSharedPreferences("InsiderCache", Context.MODE_PRIVATE);
      if (sp.contains("push_enabled")) {
        return sp.getBoolean("push_enabled", false);
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return true;
  }

  /**
   * Integer division drops the milliseconds, for example 1700000000999 gives 1700000000.
   */
  public static long getCurrentTimestampSeconds() {
    return System.currentTimeMillis() / 1000;
  }

  public static void copyToClipboard(Context context, String input) {
    try {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("", input);
      clipboard.setPrimaryClip(clip);
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
  }

  public static PendingIntent createGifActionIntent(Context context, String actionName, int nid) {
    PendingIntent deletePendingIntent = null;
    try {
      Intent intent = new Intent(actionName);
      // Only the delete action is given an explicit receiver class; any other action name is sent
      // as an implicit broadcast.
      if (actionName.equals("delete_seperate_gif_broadcast")) {
        intent.setClass(context, DeleteGifReceiver.class);
      }
      intent.putExtra("notification_id", nid);

      deletePendingIntent = PendingIntent.getBroadcast(context,
              (int) System.currentTimeMillis(), intent,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return deletePendingIntent;
  }

  // Retries the download up to three times before reporting the failure.
  public static Bitmap downloadBitmap(String urlAddress, Context context) {
    // Runs up to four attempts in all. The first one runs with imageRetryCount at 0, and each
    // failure below 3 adds one and calls the method again. Because the counter is static, parallel
    // downloads share it.
    boolean responseSent = false;
    HttpURLConnection connection = null;
    try {
      URL url = new URL(urlAddress);
      boolean isHttps = urlAddress.startsWith("https");
      if (isHttps) {
        connection = (HttpsURLConnection) url.openConnection();
      } else {
        connection = (HttpURLConnection) url.openConnection();
      }

      connection.setDoInput(true);
      connection.connect();
      int responseCode = connection.getResponseCode();

      // On the last attempt a non-200 status is reported here; getInputStream then throws for
      // error codes, and responseSent stops the catch block from reporting the same failure again.
      if (responseCode != HttpURLConnection.HTTP_OK &&
              imageRetryCount == 3) {
        responseSent = true;
        NotificationHelper.reportImageError(
                String.valueOf(responseCode),
                connection.getResponseMessage() + "-" + urlAddress,
                context
        );
      }

      InputStream input = connection.getInputStream();
      Bitmap bitmap = BitmapFactory.decodeStream(input);
      closeQuietly(input);
      connection.disconnect();
      // A success resets the shared counter so the next image starts again from the first attempt.
      imageRetryCount = 0;
      return bitmap;
    } catch (Exception e) {
      if (connection != null) {
        connection.disconnect();
      }
      if (imageRetryCount < 3) {
        Log.i("[INSIDER]:image attempt", String.valueOf(imageRetryCount));
        imageRetryCount++;
        // Recurses with the same URL; the counter bounds the depth at three retries.
        return downloadBitmap(urlAddress, context);
      } else {
        Log.i("[INSIDER]:image attempt", String.valueOf(imageRetryCount));
        imageRetryCount = 0;

        // Reports the exception only when no status-based report was sent on this attempt.
        if (!responseSent) {
          NotificationHelper.reportImageError(
                  "exception",
                  e + "-" + urlAddress,
                  context);
        }
        Insider.Instance.putException(e);
        return null;
      }
    }
  }

  public static Uri getRingtoneUri(Context context, String name) {
    Uri uri = null;
    try {
      RingtoneManager manager = new RingtoneManager(context);
      manager.setType(RingtoneManager.TYPE_NOTIFICATION);
      Cursor cursor = manager.getCursor();
      while (cursor.moveToNext()) {
        String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
        String uriString = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
        String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        // The title is lowercased before comparing, so the name must be lowercase to match. If
        // several titles match, the last one wins.
        if (title.toLowerCase().equals(name)) {
          // The playable URI is the ringtone collection URI followed by the row ID.
          uri = Uri.parse(uriString + "/" + id);
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return uri;
  }

  /**
   * Builds the channel ID from string resources named by names. The configured channelPrefix, or
   * else the string in names[0], is the prefix, and the string in names[1] is appended to it.
   * Without any prefix the string in names[2] is used alone.
   */
  public static String getChannelId(Context context, String... names) {
    String channelId = "";
    try {
      if (TextUtils.isEmpty(SdkConfig.channelPrefix)) {
        channelId = getStringResource(context, names[0]);
      } else {
        channelId = SdkConfig.channelPrefix;
      }
      if (!TextUtils.isEmpty(channelId)) {
        channelId += (getStringResource(context, names[1]));
      } else {
        channelId = getStringResource(context, names[2]);
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return channelId;
  }

  /**
   * Reads the stream as text and joins its lines without any separator, so "a\nb" becomes "ab".
   * Returns "" or the text read so far if reading fails.
   */
  public static String readStream(InputStream stream) {
    String result = "";
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(stream));
      String readLine;
      StringBuilder response = new StringBuilder();
      while (((readLine = br.readLine()) != null)) {
        response.append(readLine);
      }
      result = response.toString();
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return result;
  }

  public static String formatIsoDate(Date date) {
    if (date == null) {
      return null;
    }
    SimpleDateFormat df = null;
    String result = null;
    try {
      // The Z is a literal character and the zone is set to UTC, so the text always matches. For
      // example, epoch 0 formats as 1970-01-01T00:00:00.000Z.
      df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      df.setTimeZone(TimeZone.getTimeZone("UTC"));
      result = df.format(date);
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return result;
  }

  public static String joinStrings(final String[] strs) {
    String joined = "";
    try {
      for (String str : strs) {
        joined = joined + "," + str;
      }
      // Each element was appended after a comma, so removing the first comma strips only the
      // leading one: {"a","b"} gives ",a,b" and then "a,b". An empty array gives "".
      joined = joined.replaceFirst(",", "");
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return joined;
  }

  /**
   * Every value is turned into text by getString, so the number 5 becomes "5" and nested objects
   * become their JSON text. Returns null if the input is null or if any value fails.
   */
  public static HashMap<String, String> jsonToMap(JSONObject jsonObject) {
    if (jsonObject == null) {
      return null;
    }
    try {
      HashMap<String, String> map = new HashMap<>();
      @SuppressWarnings("unchecked") Iterator<String> keys = jsonObject.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        map.put(key, jsonObject.getString(key));
      }
      return map;
    } catch (Exception e) {
      Insider.Instance.putException(e);
      return null;
    }
  }

  public static JSONObject bundleToJson(Bundle input) {
    JSONObject jsonObject = new JSONObject();
    try {
      // A null bundle gives an empty JSON object; each value goes through toJsonValue, so values
      // it cannot convert are stored as null.
      if (input != null) {
        if (input.keySet() != null) {
          for (String key : input.keySet()) {
            Object value = input.get(key);
            jsonObject.put(key, toJsonValue(value));
          }
        }
      }
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
    return jsonObject;
  }

  /**
   * Builds {type, key, value}. A failed put is only printed, and the entry keeps the fields added
   * before it.
   */
  public static JSONObject createJsonEntry(String type, String key, Object value) {
    JSONObject entry = new JSONObject();
    try {
      entry.put("type", type);
      entry.put("key", key);
      entry.put("value", value);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return entry;
  }

  public static void startInappActivity(Activity activity, String eventKey, InsiderEvent event,
                                        boolean isTest) {
    try {
      Intent intent = new Intent(activity, InsiderInappActivity.class);
      // The event is stored under the caller's key, so InsiderInappActivity must read it with the
      // same key. keepActivity carries the test flag.
      intent.putExtra(eventKey, event);
      intent.putExtra("keepActivity", isTest);
      activity.startActivity(intent);
    } catch (Exception e) {
      Insider.Instance.putException(e);
    }
  }

  public static void deleteGifFile(Context context, int notificationId) {

    try {
      ContextWrapper cw = new ContextWrapper(context);
      File directory = cw.getDir("insider_direct", Context.MODE_PRIVATE);
      // Removes the file that getGifFile would return for this ID; a missing file is left alone.
      if (directory != null) {
        File fileToDelete = new File(directory, "" + notificationId);

        if (fileToDelete.exists()) {
          fileToDelete.delete();
        }
      }
    } catch (Exception exc) {
      Insider.Instance.putException(exc);
    }
  }

  public static void showTestInApp(InsiderCore insiderCore) {
    Object testInApp = Insider.Instance.getDeepLinkData("inapp_test");
    if (testInApp != null && testInApp.toString().length() > 0) {
      // new Handler() binds to the looper of the calling thread, so this must be called from a
      // thread that has one, such as the main thread. The one-second delay gives the current
      // activity time to be set.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          String testInAppData;
          Activity activity;
          try {
            testInAppData = testInApp.toString();
            // The activity is read when the task runs, not when it is posted, so it reflects
            // whatever activity is current one second later.
            activity = insiderCore.currentActivity;
          } catch (Exception e) {
            Insider.Instance.putException(e);
            return;
          }
          try {
            insiderCore.inAppManager.showTestInApp(testInAppData,
                    activity);
          } catch (Exception e) {
            try {
              Insider.Instance.putException(e);
            } catch (Exception ignored) {
            }
          }
        }
      }, 1000);
    }
  }

  /**
   * Null is ignored and every Throwable thrown by close() is dropped, so a cleanup failure never
   * hides the caller's result.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }

    try {
      closeable.close();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Casting to the type parameter T is unchecked, so any Throwable, checked ones included, is
   * thrown without being declared or wrapped. The declared RuntimeException return only lets
   * callers write throw rethrow(x); the method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T) x;
  }

}
