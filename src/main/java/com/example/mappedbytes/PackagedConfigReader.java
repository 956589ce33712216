package com.example.mappedbytes;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the game's packaged config out of the app's own APK: the entry {@link #CONFIG_ENTRY_ID} of
 * the APK's id-keyed block (see {@link PayloadBlocks}), holding a UTF-8 JSON object of strings.
 */
public class PackagedConfigReader {
    /** Entry id of the packaged config ("gzyx" in ASCII). */
    public static final int CONFIG_ENTRY_ID = 0x677a7978;

    /** The packaged config, or null when the APK carries none. Throws JSONException on a malformed payload. */
    public static PackagedConfig read(Context context) throws JSONException {
        // sourceDir is this app's installed base APK.
        String apkPath = context.getApplicationInfo().sourceDir;
        if (apkPath == null) {
            return null;
        }
        byte[] payload = MappedFileBytes.getEntryBytes(new File(apkPath), CONFIG_ENTRY_ID);
        if (payload == null) {
            return null;
        }
        // An empty payload, or one that is not a JSON object, throws JSONException here.
        JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string values are stored as their text, so 5 becomes "5" and a nested object its
            // JSON text.
            values.put(key, json.optString(key));
        }
        return new PackagedConfig(values);
    }
}
