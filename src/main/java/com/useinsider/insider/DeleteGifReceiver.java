/*
 * Acts on the broadcast's action and ignores any other action; a failure is only logged through
 * putException.
 */
package com.useinsider.insider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.insider.push.InsiderPushHelper;
import app.insider.push.NotificationHelper;

/**
 * Frees the files of a dismissed notification: its GIF, or its campaign's slide images.
 */
public class DeleteGifReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("delete_seperate_gif_broadcast".equals(intent.getAction())) {
                InsiderPushHelper.deleteGifFile(context, intent.getIntExtra("notification_id", 0));
            } else if ("delete_interactive_push".equals(intent.getAction())) {
                // createInteractiveDeleteIntent sends this action with camp_id; getDir creates the
                // directory if it is absent, so clearing it then deletes nothing.
                NotificationHelper.clearDirectory(context.getDir(
                        "interactive_push-" + intent.getStringExtra("camp_id"), Context.MODE_PRIVATE));
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}
