package com.useinsider.insider;

import app.insider.push.InsiderPushHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A tagged event; Serializable because startInappActivity puts it into an Intent.
 */
public class InsiderEvent implements Serializable {
    private final String name;
    /**
     * Declared as HashMap, not Map, so the field type itself is Serializable for the Intent extra.
     */
    private final HashMap<String, Object> parameters = new HashMap<>();

    public InsiderEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Adds the params to the event's parameters.
     */
    public InsiderEvent addInternalParameters(Map<String, ?> params) {
        // Keys already present are overwritten. Returns this for chaining.
        parameters.putAll(params);
        return this;
    }

    /**
     * Hands the event to the core; an invalid name drops it (isValidName logs why).
     */
    public void build() {
        try {
            if (InsiderPushHelper.isValidName(name)) {
                // Before init the core is null. The resulting exception is recorded, not thrown.
                Insider.Instance.core.handleEvent(this);
            }
        } catch (Exception e) {
            Insider.Instance.putException(e);
        }
    }
}
