// Stand-in for the Toutiao AppLog ad/analytics SDK's custom events (not served by Maven Central): it sends nothing.
package com.ss.android.common.lib;

import org.json.JSONObject;

public class AppLogNewUtils {

    public static void onEventV3(String event, JSONObject params) {
    }
}
