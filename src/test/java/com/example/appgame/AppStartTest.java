/*
 * Boots the app under Robolectric and follows its start path. The first test checks the
 * application class, then checks that launching MainActivity stores game id 1001 and channel id 1
 * in SdkPrefsStore, then waits for the SDK screen to show the register text. The second test
 * clears MainActivity's static instance and recreates the screen once. It then checks that the
 * screen is not finishing and that the SDK screen still opens.
 */
package com.example.appgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.ui.GZYXActivity;
import com.melrolor.sdk.ui.GZYXApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app starts, the SDK is created from the manifest meta-data and the login shows after the delay, also after the screen is recreated. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAndShowsTheFirstLoginScreen() {
        assertTrue(AppHarness.context() instanceof GZYXApplication);
        MainActivity main = AppHarness.launch();
        assertEquals("1001", SdkPrefsStore.getInstance().getString(main, "game_id"));
        assertEquals("1", SdkPrefsStore.getInstance().getString(main, "channel_id"));
        GZYXActivity sdk = AppHarness.nextSdkScreen(main);
        assertTrue(AppHarness.waitUntil(() -> AppHarness.texts(sdk).contains("注册账号")));
    }

    @Test
    public void aRecreatedGameScreenStaysOpenWithItsSdk() {
        AppHarness.testMode();
        // Clears the static first, so this launch does not start with an instance that an earlier
        // test left there.
        AppHarness.setStatic(MainActivity.class, "mActivity", null);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.recreate();
        assertFalse(screen.get().isFinishing());
        // Runs 600 ms of main-looper time so the delayed start of the SDK screen has fired before
        // nextSdkScreen looks for it.
        AppHarness.idle(600);
        GZYXActivity sdk = AppHarness.nextSdkScreen(screen.get());
        assertTrue(AppHarness.waitUntil(() -> AppHarness.texts(sdk).contains("注册账号")));
    }
}
