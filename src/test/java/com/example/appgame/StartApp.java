package com.example.appgame;

import com.melrolor.sdk.ui.GZYXActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the backend stand-in, the SDK's test mode, then MainActivity launched as Android
 * would, its delayed login run, and the texts of the SDK screen then on top printed. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity main = AppHarness.launch();
        GZYXActivity sdk = AppHarness.nextSdkScreen(main);
        // Waits until the screen has texts so the printout is not empty. The result is ignored
        // because this is not a test.
        AppHarness.waitUntil(() -> !AppHarness.texts(sdk).isEmpty());
        System.out.println("== The app is up. The SDK screen on top of MainActivity shows:");
        for (String text : AppHarness.texts(sdk)) {
            System.out.println("  " + text);
        }
    }
}
