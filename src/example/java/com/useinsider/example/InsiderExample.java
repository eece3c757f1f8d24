package com.useinsider.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.insider.push.InsiderPushHelper;
import app.insider.push.SdkConfig;
import app.insider.push.TestServer;

import com.useinsider.insider.Insider;
import com.useinsider.insider.InsiderActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app on Robolectric: starts the SDK, receives a push with an in-app, opens it and clicks
 * the in-app's button, printing what each step gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class InsiderExample {

    @Test
    public void run() throws Exception {
        // 1. The host app starts the SDK and registers its callback; logs go to a server on this machine.
        TestServer logServer = new TestServer();
        // LogSendTask reads this field only when it runs, so it must be set before the first log
        // is queued.
        SdkConfig.logUrl = logServer.url("/log");
        Application app = RuntimeEnvironment.getApplication();
        // An empty or null partner name would return early and leave Insider.Instance.core null.
        Insider.Instance.init(app, "example_partner");
        Insider.Instance.registerInsiderCallback((data, type) -> System.out.println("4. callback " + type + ": " + data));

        // 2. One activity of the host app is on screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // 3. A push arrives while the app is in the foreground.
        Map<String, String> push = new HashMap<>();
        push.put("source", "Insider");
        push.put("title", "Spring sale");
        push.put("message", "Everything 20% off today");
        push.put("camp_id", "101");
        push.put("camp_type", "1");
        push.put("variant_id", "7");
        push.put("push_inapp", "{\"trigger\":\"session_start_from_push\",\"show_type\":\"event\",\"priority\":1,"
                + "\"inapp_id\":55,\"content\":{\"title\":\"Welcome back\",\"bodyText\":\"Your coupon: SPRING20\","
                + "\"buttons\":[{\"text\":\"Close\",\"action\":\"close\"}]}}");
        InsiderPushHelper.handleNotification(app, push, false);
        // get(0) throws if handleNotification posted nothing.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        System.out.println("3. notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));

        // 4. The user taps the notification: its content intent starts InsiderActivity.
        Robolectric.buildActivity(InsiderActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
        // Runs the work queued on the main thread, so the in-app has been added before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        logServer.await(1);
        System.out.println("4. logs the server got (receipt, open): " + logServer.bodies);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // InAppView.show adds its overlay last to android.R.id.content, so the overlay is the
        // content's last child.
        ViewGroup inApp = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        Button button = null;
        for (int i = 0; i < inApp.getChildCount(); i++) {
            View child = inApp.getChildAt(i);
            // The cast also holds for buttons, as Button extends TextView; InAppView.show adds
            // nothing else.
            System.out.println("4. in-app shows: " + ((TextView) child).getText());
            if (child instanceof Button) {
                button = (Button) child;
            }
        }

        // 5. The user clicks the in-app's button.
        button.performClick();
        // The "close" action starts no activity, and onButtonClick removes the overlay, so this
        // prints false.
        System.out.println("5. in-app still on screen: " + (inApp.getParent() != null));
        logServer.close();
    }
}
