package com.example.appgame.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melrolor.sdk.social.SocialManager;

/**
 * Started by WeChat with WeChat's pay results: hands the intent to SocialManager and closes.
 */
public class WXPayEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SocialManager.getInstance().handleWxIntent(getApplicationContext(), getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        SocialManager.getInstance().handleWxIntent(getApplicationContext(), intent);
        finish();
    }
}
