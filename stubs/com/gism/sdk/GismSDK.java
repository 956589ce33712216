// Stand-in for the UC Gism ad/analytics SDK (not served by Maven Central): it accepts the calls and sends nothing.
package com.gism.sdk;

public class GismSDK {

    public static void init(GismConfig config) {
    }

    public static void onLaunchApp() {
    }

    public static void onExitApp() {
    }

    public static void onEvent(GismEventBuilder.Event event) {
    }
}
