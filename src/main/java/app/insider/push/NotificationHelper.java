package app.insider.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.etiqa.tiqsg.R;
import com.useinsider.insider.DeleteGifReceiver;
import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Notification building blocks used by InsiderPushHelper.
 */
public class NotificationHelper {

    /** Prints the event's message formatted with args, unless the event is DISABLED. */
    public static void log(LogEvent event, int priority, Object... args) {
        try {
            if (event.level == LogEvent.LogLevel.ENABLED) {
                // A message with more format specifiers than args throws here. The exception is
                // logged, not rethrown.
                Log.println(priority, "[INSIDER]", String.format(event.message, args));
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Encrypts the session-stop body with AES/CBC/PKCS5Padding under SHA-256(partnerName + ts)
     * and a random IV; returns {"iv": Base64, "data": Base64}.
     */
    public static JSONObject encryptPayload(String ts, JSONObject payload) {
        JSONObject encrypted = new JSONObject();
        try {
            // SHA-256 gives 32 bytes, so this is AES-256. A receiver needs the same partner name
            // and ts to derive the key.
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest((SdkConfig.partnerName + ts).getBytes(StandardCharsets.UTF_8));
            // CBC needs an IV of one AES block, 16 bytes.
            byte[] iv = new byte[16];
            // A fresh IV each call makes equal payloads encrypt differently.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps each Base64 value on one line.
            encrypted.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
            encrypted.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        // After a failure this may be empty or hold only "iv".
        return encrypted;
    }

    /** The drawable named by "insider_notification_small_icon", else the app's icon. */
    public static int getSmallIcon(Context context) {
        int icon = InsiderPushHelper.getDrawableResourceId(context, "insider_notification_small_icon");
        // Resource ids are never 0, so 0 means the drawable was not found.
        return icon != 0 ? icon : context.getApplicationInfo().icon;
    }

    /** The raw resource named sound, else the ringtone of that name, else the default sound. */
    public static Uri getSoundUri(Context context, String sound) {
        try {
            // getIdentifier returns 0 when the app has no raw resource of that name.
            if (context.getResources().getIdentifier(sound, "raw", context.getPackageName()) != 0) {
                return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
            }
            Uri ringtone = InsiderPushHelper.getRingtoneUri(context, sound);
            if (ringtone != null) {
                return ringtone;
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        // Also reached when either lookup throws.
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Creates the channel named by {"channel_name": ...} and puts the builder (if any) on it. */
    public static void setupChannel(Context context, NotificationCompat.Builder builder,
                                    NotificationManager manager, String channelJson) {
        try {
            // getString throws when "channel_name" is missing. Then no channel is created and the
            // builder is left unchanged.
            String name = new JSONObject(channelJson).getString("channel_name");
            manager.createNotificationChannel(
                    new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT));
            if (builder != null) {
                builder.setChannelId(name);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /** Sends an image_error log. */
    public static void reportImageError(String code, String message, Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "image_error");
            json.put("code", code);
            json.put("message", message);
            json.put("partner_name", SdkConfig.partnerName);
            json.put("udid", InsiderPushHelper.getAndroidId(context));
            LogSender sender = new LogSender(context);
            // Queued on the shared single thread, so this returns before the log is sent.
            sender.executor.execute(new LogSendTask(sender, json));
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /** Downloads a slide's image; every type downloads the same way. */
    public static Bitmap downloadSlideImage(Context context, String url, int type) {
        return InsiderPushHelper.downloadBitmap(url, context);
    }

    /** Writes the bitmap as PNG to directory/name; returns its absolute path, "" on failure. */
    public static String saveBitmap(Bitmap bitmap, File directory, String name) {
        File file = new File(directory, name);
        // try-with-resources closes the stream on success and on failure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        return "";
    }

    /** Deletes the files in the directory. */
    public static void clearDirectory(File directory) {
        try {
            // listFiles returns null for a missing directory; the resulting exception is logged. A
            // non-empty subdirectory fails to delete and stays.
            for (File file : directory.listFiles()) {
                file.delete();
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /** Shows the slides as a carousel that flips by itself. */
    public static boolean showDefaultInteractivePush(Context context, Notification n, Intent intent,
                                                     int smallIcon) {
        return showSlides(context, n, intent, R.layout.ins_interactive_default, R.id.ins_flipper);
    }

    /** Shows every slide side by side in one row. */
    public static boolean showTypeTwoInteractivePush(Context context, Notification n, Intent intent,
                                                     int smallIcon) {
        return showSlides(context, n, intent, R.layout.ins_interactive_row, R.id.ins_row);
    }

    /**
     * Adds one ImageView per slide of the intent's "interactivePush" to the container and makes
     * the layout n's expanded view. A tap opens InsiderActivity with the intent's extras plus the
     * slide's keys.
     */
    private static boolean showSlides(Context context, Notification n, Intent intent, int layout,
                                      int container) {
        try {
            // A missing or wrongly typed extra throws here, and the method returns false.
            InteractivePush push = (InteractivePush) intent.getSerializableExtra("interactivePush");
            RemoteViews views = new RemoteViews(context.getPackageName(), layout);
            for (int i = 0; i < push.slides.size(); i++) {
                Map<String, String> slide = push.slides.get(i);
                // Slide keys are added after the copied extras, so a slide key overrides an extra
                // of the same name.
                Intent open = new Intent(context, InsiderActivity.class).putExtras(intent);
                for (Map.Entry<String, String> entry : slide.entrySet()) {
                    open.putExtra(entry.getKey(), entry.getValue());
                }
                RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.ins_interactive_image);
                // image_url is read as a local file path; decodeFile gives null when the file
                // can't be read.
                item.setImageViewBitmap(R.id.ins_slide_image, BitmapFactory.decodeFile(slide.get("image_url")));
                // Each slide needs its own request code, or the slides would share one set of extras.
                item.setOnClickPendingIntent(R.id.ins_slide_image, PendingIntent.getActivity(context,
                        (int) System.currentTimeMillis() + i, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                views.addView(container, item);
            }
            // Only the expanded view is set; nothing is posted here.
            n.bigContentView = views;
            return true;
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        // After any failure bigContentView is left as it was.
        return false;
    }

    /** On dismissal, DeleteGifReceiver clears the campaign's slide directory. */
    public static PendingIntent createInteractiveDeleteIntent(Context context, String campId) {
        Intent intent = new Intent("delete_interactive_push").setClass(context, DeleteGifReceiver.class);
        intent.putExtra("camp_id", campId);
        // The clock-based request code keeps each campaign's camp_id extra apart. Two calls in the
        // same millisecond would share one PendingIntent.
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The broadcast telling the host app that an interactive push could not be shown. */
    public static Intent createInteractiveFailureIntent(Context context, String campId) {
        // The action depends on the partner name, e.g. "example_partner_interactive_push_failed".
        Intent intent = new Intent(SdkConfig.partnerName + "_interactive_push_failed");
        intent.putExtra("camp_id", campId);
        // setPackage limits delivery to this app.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /** Keeps the test in-app for the core, which shows it when the app's activity resumes. */
    public static void handleTestContents(Context context, String testContents) {
        try {
            // Before init core is null; the exception is logged and the test content is dropped.
            Insider.Instance.core.deepLinkData.put("inapp_test", testContents);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}
