package app.insider.push;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.useinsider.insider.Insider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The texts and buttons of an in-app, rendered as a plain overlay on an activity's content.
 */
public class InAppView {
    /** The content's "title" and "bodyText". */
    public final Map<String, String> values = new HashMap<>();
    public final ArrayList<ButtonInfo> buttons = new ArrayList<>();
    public final InAppHost host;
    /** The overlay on screen, or null. */
    public LinearLayout overlay;

    /** A button of the content: its text and its action ("close" or a URI). */
    public static class ButtonInfo {
        public String text, action;
    }

    public InAppView(InAppHost host, JSONObject content) {
        this.host = host;
        try {
            // optString gives "" for a missing key, so these values are never null.
            values.put("title", content.optString("title"));
            values.put("bodyText", content.optString("bodyText"));
            JSONArray array = content.optJSONArray("buttons");
            // A missing "buttons" array leaves the list empty.
            for (int i = 0; array != null && i < array.length(); i++) {
                ButtonInfo button = new ButtonInfo();
                // getJSONObject throws on an entry that is not an object. The error is logged, and
                // the buttons parsed so far are kept.
                button.text = array.getJSONObject(i).optString("text");
                button.action = array.getJSONObject(i).optString("action");
                buttons.add(button);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }

    /**
     * Builds the overlay from the current values and adds it to the activity's content,
     * taking the previous one off its activity first.
     */
    public void show(Activity activity) {
        // Removing first keeps repeated show and refresh calls from stacking overlays.
        remove();
        overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL);
        for (String key : new String[]{"title", "bodyText"}) {
            TextView text = new TextView(activity);
            text.setText(values.get(key));
            overlay.addView(text);
        }
        for (ButtonInfo info : buttons) {
            Button button = new Button(activity);
            button.setText(info.text);
            button.setOnClickListener(new InAppClickListener(host, info));
            overlay.addView(button);
        }
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay);
    }

    /** Takes the overlay off its activity. */
    public void remove() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        // Cleared even when the overlay had no parent, so refresh stops redrawing it.
        overlay = null;
    }
}
