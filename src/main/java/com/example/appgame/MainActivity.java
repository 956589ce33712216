/*
 * Connects the game platform SDK to the web game hosting in BaseActivity. After creation, a
 * delayed message starts SDK login. The SDK's loginNotify callback loads the returned game URL
 * into the web view; switchAccountNotify tears the web view down and logs in again; exitGame can
 * end the process. Payment and data calls relayed from the page are parsed as JSON and forwarded
 * to the SDK, and lifecycle events and activity results are passed on to it as well.
 */
package com.example.appgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.openapi.newly.GZYXSDK;
import com.melrolor.sdk.openapi.newly.GZYXSDKAPI;
import com.melrolor.sdk.openapi.newly.GZYXSDKCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements GZYXSDKCallback {

    /**
     * Static slot naming the running instance; it is set in initView and cleared in onDestroy only
     * by that same instance.
     */
    private static Activity mActivity = null;
    private GZYXSDKAPI mGzyxsdkapi;

    private int getLayoutResId(Context context, String layoutName) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }


    @Override
    protected View getLayoutResource() {
        // The layout is resolved by name on each call; loadWebGame later removes this view when it
        // clears the root.
        return LayoutInflater.from(this).inflate(getLayoutResId(this, "activity_main"), null);
    }

    @Override
    protected void initView() {
        // Only one instance runs: a later instance finishes at once while an earlier one is alive
        // (onDestroy frees the place) and never creates the SDK object, so every SDK call below
        // checks for null.
        if (mActivity != null && !mActivity.equals(this)) {
            finish();
        } else {
            mActivity = this;
            // The three SDK arguments come from application meta-data and are "" when an entry is
            // absent.
            mGzyxsdkapi = GZYXSDK.createGZYSDK(this, getMetaData(getApplicationContext(), "gzyx_game_id"), getMetaData(getApplicationContext(), "gzyx_channel_id"), getMetaData(getApplicationContext(), "gzyx_game_scret"));
        }
    }

    @Override
    protected void initData() {
        // Login is posted through handler with a 500 ms delay instead of being called directly, so
        // it runs after onCreate has returned; message code 1 maps to login().
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void login() {
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.login(this);
        }
    }

    @Override
    public void pay(String data) {
        // Malformed JSON is logged and no SDK payment call is made.
        try {
            if (mGzyxsdkapi != null) {
                mGzyxsdkapi.pay(this, new JSONObject(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void submitGameInfo(String data) {
        if (mGzyxsdkapi != null) {
            // A parse failure is handled the same way as in pay: it is logged and the SDK call is
            // skipped.
            try {
                mGzyxsdkapi.createRole(getApplicationContext(), new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void upGameInfo(String data) {
        if (mGzyxsdkapi != null) {
            try {
                mGzyxsdkapi.submitData(getApplicationContext(), new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back only asks the SDK to exit; the activity stays
        // open unless exitGame(int) finishes it.
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.exitGame(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first and destroys the web view in BaseActivity. The static slot is
        // freed only by its owner, so a duplicate instance that was turned away cannot clear it.
        super.onDestroy();
        if (mActivity == this) {
            mActivity = null;
        }
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.onDestroy(this);
        }
    }

    @Override
    public void loginNotify(int what, Users users) {
        // The what code is ignored; the game URL carried by the SDK's user object is loaded.
        loadWebGame(users.getGame_url());
    }

    @Override
    public void switchAccountNotify(int what) {
        // The old session's web view is destroyed before logging in again, so the next loginNotify
        // builds a fresh one.
        destroyWebView();
        if (mGzyxsdkapi != null) {
            mGzyxsdkapi.login(this);
        }
    }

    @Override
    public void payNotify(int what, String orderID) {

    }

    @Override
    public void submitDataNotify(int what, String msg) {

    }

    @Override
    public void createRoleNotify(int what, String data) {

    }

    @Override
    public void exitGame(int what) {
        // Only code 0 exits: finish followed by System.exit(0) ends the whole process, and any
        // other code leaves the game running.
        if (what == 0) {
            finish();
            System.exit(0);
        }
    }

    /**
     * Created on the main thread along with the activity, so messages run on the UI thread; only
     * code 1 is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    login();
                    break;
            }
        }
    };

}
