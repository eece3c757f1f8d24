package com.useinsider.insider;

import android.app.Activity;
import android.os.Bundle;

import app.insider.push.InAppManager;
import app.insider.push.InAppMessage;

/**
 * Shows the in-app of the event it is started with; finishes when none is shown,
 * unless started with keepActivity.
 */
public class InsiderInappActivity extends Activity {
    /** The extra holding the InsiderEvent. */
    public static final String EVENT_KEY = "insider_event";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InAppMessage shown = null;
        try {
            InAppManager manager = Insider.Instance.core.inAppManager;
            manager.handleEvent((InsiderEvent) getIntent().getSerializableExtra(EVENT_KEY), this);
            // A failure here leaves shown null, so the activity finishes.
            shown = manager.activeByActivity.get(getClass().getSimpleName());
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
        // shown.activity != this rejects an entry left by another instance of the same class.
        // keepActivity keeps an empty activity open, as the "none" test shows.
        if ((shown == null || shown.activity != this) && !getIntent().getBooleanExtra("keepActivity", false)) {
            finish();
        }
    }
}
