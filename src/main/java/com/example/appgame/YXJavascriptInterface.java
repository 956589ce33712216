/*
 * Bridge whose five @JavascriptInterface methods can be called from page script. Each method wraps
 * its string argument in a Message with its own code, 11 to 15, and sends it to UIHandler.
 * UIHandler runs on the main looper and calls the matching method on the YXActivityControl given
 * to the constructor. WebView calls these methods on a background thread, so this relay makes the
 * control always run on the main thread.
 */
package com.example.appgame;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class YXJavascriptInterface {

    private UIHandler mHandler;
    private static final int SUCCESS_PAY = 11;
    private static final int SUCCESS_GAME_INFO = 12;
    private static final int SUCCESS_UP_GAME_INFO = 13;
    private static final int SUCCESS_TOAST = 14;
    private static final int SUCCESS_OPENURL = 15;

    private static final String TAG = "YXJavascriptInterface";

    public YXJavascriptInterface(YXActivityControl jsListener) {
        // The control is held only through a weak reference, so the bridge does not keep the
        // activity alive.
        mHandler = new UIHandler(jsListener);
    }

    /**
     * 支付
     * @param data 支付所需要的数据
     */
    @JavascriptInterface
    public void pay(String data) {
        // Message.obtain takes a message from the shared pool, and sendMessage may be called from
        // the script bridge's thread.
        Message mesg = Message.obtain();
        mesg.what = SUCCESS_PAY;
        mesg.obj = data;
        mHandler.sendMessage(mesg);
    }

    /**
     * 上传游戏人物角色信息
     * @param data 游戏数据
     */
    @JavascriptInterface
    public void submitGameInfo(String data) {
        Message mesg = Message.obtain();
        mesg.what = SUCCESS_GAME_INFO;
        mesg.obj = data;
        mHandler.sendMessage(mesg);
    }

    /**
     * 上传游戏人物角色信息
     * @param data 游戏数据
     */
    @JavascriptInterface
    public void upGameInfo(String data) {
        Message mesg = Message.obtain();
        mesg.what = SUCCESS_UP_GAME_INFO;
        mesg.obj = data;
        mHandler.sendMessage(mesg);
    }

    /**
     * toast 提示
     * @param data 提示的文本
     */
    @JavascriptInterface
    public void toast(String data) {
        Message mesg = Message.obtain();
        mesg.what = SUCCESS_TOAST;
        mesg.obj = data;
        mHandler.sendMessage(mesg);
    }

    /**
     * js调用打开url
     */
    @JavascriptInterface
    public void openUrl(String url) {
        Message mesg = Message.obtain();
        mesg.what = SUCCESS_OPENURL;
        mesg.obj = url;
        mHandler.sendMessage(mesg);
    }

    private static class UIHandler extends Handler {
        private WeakReference<YXActivityControl> mCallback;

        UIHandler(YXActivityControl callback) {
            // Bound to the main looper whatever thread constructs it.
            super(Looper.getMainLooper());
            mCallback = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the control has already been garbage collected, queued messages are dropped
            // without any call.
            if (mCallback != null && mCallback.get() != null) {
                switch (msg.what) {
                    case SUCCESS_PAY:
                        // Only this class sends these codes, and it always puts a String in obj,
                        // so the cast holds.
                        mCallback.get().pay((String) msg.obj);
                        break;
                    case SUCCESS_GAME_INFO:
                        mCallback.get().submitGameInfo((String) msg.obj);
                        break;
                    case SUCCESS_UP_GAME_INFO:
                        mCallback.get().upGameInfo((String) msg.obj);
                        break;
                    case SUCCESS_TOAST:
                        mCallback.get().toast((String) msg.obj);
                        break;
                    case SUCCESS_OPENURL:
                        mCallback.get().openUrl((String) msg.obj);
                        break;
                    // Codes outside 11 to 15 fall through to Handler's default handling, which
                    // does nothing.
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

    }
}
