/*
 * Runs app-wide SDK setup when the process starts: the ad SDK is initialized first. The
 * device-identifier library and OaidListener are then initialized unless the stored userInstall
 * value is 0.
 */
package com.melrolor.sdk.ui;

import android.app.Application;

import com.bun.miitmdid.core.JLibrary;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.social.SocialManager;

public class GZYXApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Any exception from SDK setup is caught and printed so application startup continues.
        try {
            SocialManager.getInstance().initAdSdk(this);

            // With the literal first, a null stored value still counts as not 0 and runs the
            // setup.
            if (!"0".equals(SdkPrefsStore.getInstance().getString(getApplicationContext(), "userInstall"))) {
                JLibrary.InitEntry(this);

                OaidListener oaidListener = new OaidListener(getApplicationContext());
                oaidListener.logInitResult(getApplicationContext());

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
