/*
 * Serves as the activity a tapped push opens. It turns the intent extras into a string map and
 * merges them into the core's deep-link data when a core exists. It then reports the open, deletes
 * any GIF file kept for the notification id, and starts the internal deep link, the external one
 * or the app's launch intent, in that order of preference. Exceptions go to putException, and the
 * activity finishes in every case.
 */
package com.useinsider.insider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.insider.push.InsiderPushHelper;

import java.util.Map;

/**
 * The notification's content intent: hands the push to the SDK, then opens its deep link or
 * the app.
 */
public class InsiderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // The extras pass through JSON, so every value arrives as a string; jsonToMap turns
            // {"a":1} into a = "1".
            Map<String, String> extras = InsiderPushHelper.jsonToMap(InsiderPushHelper.bundleToJson(intent.getExtras()));
            if (Insider.Instance.core != null) {
                Insider.Instance.core.deepLinkData.putAll(extras);
            }
            InsiderPushHelper.handleNotificationOpen(intent, null);
            InsiderPushHelper.logOpenPush(extras);
            if (intent.hasExtra("notification_id")) {
                InsiderPushHelper.deleteGifFile(this, intent.getIntExtra("notification_id", 0));
            }
            Intent open;
            if (extras.containsKey("ins_dl_internal")) {
                open = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.get("ins_dl_internal")))
                        .setPackage(getPackageName());
            } else if (extras.containsKey("ins_dl_external")) {
                open = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.get("ins_dl_external")));
            } else {
                open = getPackageManager().getLaunchIntentForPackage(getPackageName());
            }
            startActivity(open);
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        finish();
    }
}
