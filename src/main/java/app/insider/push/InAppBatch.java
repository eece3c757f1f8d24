package app.insider.push;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The data InAppManager.drainBatch collects from all in-apps; a list stays null while empty.
 */
public class InAppBatch {
    /**
     * drainBatch leaves a list null when it has nothing to add, so check for null before use.
     */
    public ArrayList<Map<String, Object>> batchedItems, trackingItems;
    public ArrayList<JSONObject> tagItems;
}
