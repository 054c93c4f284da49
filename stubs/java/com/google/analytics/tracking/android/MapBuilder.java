// Stand-in for Google Analytics v3's MapBuilder (not served here): builds a hit's parameter map
// under the v3 keys.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder b = new MapBuilder();
        b.set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label);
        b.set("&ev", value == null ? null : value.toString());
        return b;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public MapBuilder set(String paramName, String paramValue) {
        if (paramValue != null) {
            map.put(paramName, paramValue);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
