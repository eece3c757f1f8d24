package com.useinsider.insider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The current user of the SDK.
 */
public class InsiderUser {
    private final Context context;

    public InsiderUser(Context context) {
        this.context = context;
    }

    /**
     * The id kept in SharedPreferences "Insider" under "insider_id"; a new random UUID saved
     * there the first time.
     */
    public String getInsiderID() {
        SharedPreferences prefs = context.getSharedPreferences("Insider", Context.MODE_PRIVATE);
        String id = prefs.getString("insider_id", null);
        // The first call creates and saves the id. Later reads in this process see it at once,
        // even though apply writes asynchronously.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("insider_id", id).apply();
        }
        return id;
    }
}
