package com.example.mappedbytes;

import java.util.Map;

/** The game's packaged config: its string keys and values. */
public class b {
    private final Map<String, String> values;

    b(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, String> a() {
        return values;
    }
}
