/*
 * When play is tapped, a worker thread decodes the GIF saved for notification_id. For each frame
 * it rebuilds the posted notification and reposts it under the same id. Each frame carries the
 * title and message extras and a replay intent copied from the incoming one, so the play button
 * keeps working after every repost.
 */
package com.useinsider.insider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import app.insider.push.InsiderPushHelper;
import app.insider.push.NotificationHelper;

import com.etiqa.tiqsg.R;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The GIF notification's play button: plays the saved GIF once in the notification, off the
 * main thread, and ends on its first frame.
 */
public class GifPlayReceiver extends BroadcastReceiver {
    /** Milliseconds between frames; the system drops more than five updates a second. */
    private static final int FRAME_STEP = 200;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync lets the broadcast outlive onReceive until finish; play catches its own
        // exceptions, so finish follows it.
        final PendingResult result = goAsync();
        new Thread(() -> {
            play(context, intent);
            result.finish();
        }).start();
    }

    private static void play(Context context, Intent intent) {
        InputStream input = null;
        try {
            int nid = intent.getIntExtra("notification_id", 0);
            input = new FileInputStream(InsiderPushHelper.getGifFile(context, nid));
            Movie movie = Movie.decodeStream(input);
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int smallIcon = NotificationHelper.getSmallIcon(context);
            // The same request code and a copy of this intent mean that tapping play again
            // re-sends this broadcast, and FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent replay = PendingIntent.getBroadcast(context, nid, new Intent(intent),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification posted = null;
            // Takes the notification currently posted under nid, whose settings recoverBuilder
            // carries into every frame.
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (active.getId() == nid) {
                    posted = active.getNotification();
                }
            }
            // The frames keep what the notification was posted with; only the expanded view changes.
            Notification.Builder builder = Notification.Builder.recoverBuilder(context, posted)
                    .setOnlyAlertOnce(true);
            // One bitmap serves every frame and is erased before each draw, so transparent pixels
            // do not show the previous frame.
            Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            // Steps through the frames after the first one, then shows the first one again.
            for (int time = FRAME_STEP; ; time += FRAME_STEP) {
                // Example: a 1000 ms GIF is drawn at 200, 400, 600 and 800 ms; then time reaches
                // 1000, frame 0 is shown, and the loop ends after five posts.
                boolean last = time >= movie.duration();
                movie.setTime(last ? 0 : time);
                frame.eraseColor(Color.TRANSPARENT);
                movie.draw(canvas, 0f, 0f);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ins_lay_xcv_expanded);
                views.setImageViewBitmap(R.id.gifIv, frame);
                views.setImageViewResource(R.id.notify_icon, smallIcon);
                views.setOnClickPendingIntent(R.id.playGifBt, replay);
                views.setTextViewText(R.id.notTitleTv, intent.getStringExtra("title"));
                views.setTextViewText(R.id.notDescTv, intent.getStringExtra("message"));
                Notification notification = builder.build();
                notification.bigContentView = views;
                manager.notify(nid, notification);
                if (last) {
                    break;
                }
                Thread.sleep(FRAME_STEP);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        } finally {
            // Runs whether playback ended or failed, releasing the GIF file stream.
            InsiderPushHelper.closeQuietly(input);
        }
    }
}
