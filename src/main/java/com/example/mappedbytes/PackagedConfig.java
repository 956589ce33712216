package com.example.mappedbytes;

import java.util.Map;

/** The game's packaged config: its string keys and values. */
public class PackagedConfig {
    private final Map<String, String> values;

    PackagedConfig(Map<String, String> values) {
        // The map is kept as given, not copied; getValues hands out this same map.
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
