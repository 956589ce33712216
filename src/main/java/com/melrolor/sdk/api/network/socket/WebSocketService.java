/*
 * Keeps one WebSocket open to a message service while a client is bound and forwards incoming
 * messages to that client. OkHttp listener callbacks hand each frame to a main-thread Handler,
 * which reports the connection id from a connect message to the server and passes any other JSON
 * to the MessageCallback set through LocalBinder. A timer sends an empty heartbeat frame and
 * rebuilds the connection when the frame cannot be queued. Anti-addiction status messages go out
 * on open, on unbind and on broadcasts that carry a status. connect, disconnect and send
 * synchronize on the service because the timer thread and the main thread share the socket fields.
 */
package com.melrolor.sdk.api.network.socket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends Service {
    private WebSocket webSocket;
    private MessageCallback messageCallback;
    private Timer heartbeatTimer;
    /**
     * Set by connect and cleared only by disconnect, so a second connect while a connection exists
     * does nothing.
     */
    private boolean connecting;
    private ActivityStatusReceiver statusReceiver;
    private final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // connect stores the pending socket; messages sent before this point wait in its queue.
            WebSocketService.this.webSocket = webSocket;
            log("*******连接成功！*******");
            // Status 1 is sent each time a connection opens, including after a heartbeat
            // reconnect.
            sendAntiAddictionStatus(1);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            // Binary frames are forwarded as hex text and go through the same JSON parsing as text
            // frames.
            log("收到消息ByteString:" + bytes.hex());
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = bytes.hex();
            // The listener runs on OkHttp's threads; posting to the handler moves parsing and
            // callbacks to the thread the service was created on.
            handler.sendMessage(msg);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            log("收到消息String:" + text);
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = text;
            handler.sendMessage(msg);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            log("webSocket关闭时，关闭线程池onClosed:" + reason);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            log("closing:" + reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            log("WebSocket异常failure:" + t.getMessage());
        }
    }

    public class LocalBinder extends Binder {
        public void setMessageCallback(MessageCallback messageCallback) {
            WebSocketService.this.messageCallback = messageCallback;
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the service, normally the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 && msg.obj != null) {
                try {
                    JSONObject object = new JSONObject((String) msg.obj);
                    //收到connect消息时上报cid
                    if (object.getString("msgtype").equals("connect")) {
                        SdkApiClient.API.connectKefu(WebSocketService.this.getApplicationContext(), object.getString("cid"), new ApiCallback() {
                            @Override
                            protected Object parse(JSONObject data) {
                                return data;
                            }

                            @Override
                            protected void onSuccess(Object result) {

                            }

                            @Override
                            protected void onFailure(JSONObject data) {
                                // A rejected or failed report closes the connection and cancels
                                // the heartbeat, so nothing reconnects it afterwards.
                                disconnect();
                            }

                            @Override
                            protected void onError(String error) {
                                disconnect();
                            }

                            @Override
                            protected void onFinish() {

                            }
                        });
                    }else {
                        if (messageCallback != null) {
                            // Messages that arrive while no callback is set are dropped.
                            messageCallback.onSocketMessage(object.toString());
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SdkLogger.log("WebSocketService----onCreate");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melrolor.sdk.api.network.socket.WebSocketService");
        statusReceiver = new ActivityStatusReceiver();
        ResourceUtils.registerAppReceiver(this, statusReceiver, intentFilter);
        connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A new client is built for each connection; newWebSocket returns at once, and the handshake
     * completes later in onOpen.
     */
    private synchronized void connect() {
        if (!connecting) {
            connecting = true;
            try {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).readTimeout(20000, TimeUnit.MILLISECONDS)
                        .writeTimeout(20000, TimeUnit.MILLISECONDS).connectTimeout(20000, TimeUnit.MILLISECONDS).build();
                Request request = new Request.Builder().url("wss://msgpipe.example").build();
                //建立WebSocket连接
                webSocket = okHttpClient.newWebSocket(request, new SocketListener());
                //关闭线程池
                okHttpClient.dispatcher().executorService().shutdown();
                SdkLogger.log("************开始连接WebSocket***************");
                //30秒后发送一次，之后每50秒发送一次
                heartbeatTimer = new Timer();
                heartbeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // An empty text frame serves as the heartbeat. send returns false when
                        // there is no socket or the frame could not be queued (the socket failed
                        // or closed); the service then tears down and reconnects.
                        if (!send("")) {
                            // disconnect cancels this timer from inside its own task, which lets
                            // the current run finish; connect then schedules a new timer.
                            disconnect();
                            connect();
                        }
                    }
                }, 30000, 50000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Safe to call repeatedly because each step checks for null, and clearing connecting lets the
     * next connect open a new socket.
     */
    private synchronized void disconnect() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (webSocket != null) {
            // close sends what is still queued (such as status 2 on unbind) before the close frame.
            webSocket.close(1000, null);
            webSocket = null;
        }
        // Drops frames already posted to the handler but not yet handled, so they never reach the
        // callback.
        handler.removeCallbacksAndMessages(null);
        connecting = false;
    }

    private synchronized boolean send(String msg) {
        // Fails without error when there is no socket; a message sent before onOpen waits in the
        // pending socket's queue.
        return webSocket != null && webSocket.send(msg);
    }

    /**
     * 只有在第一次bindService()的情况下这个方法才会被回调，其他的时候都不会回调。
     */
    @Override
    public IBinder onBind(Intent intent) {
        SdkLogger.log("WebSocketService----onBind");
        // Each bind returns a new binder, but all binders write the same messageCallback field, so
        // the last setter wins.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SdkLogger.log("WebSocketService----onUnbind");
        // Must come before disconnect, which sets webSocket to null and would make send return
        // false.
        sendAntiAddictionStatus(2);
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (statusReceiver != null) {
            // Pairs with the registration in onCreate; the socket itself is closed in onUnbind,
            // not here.
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        super.onDestroy();
    }

    private void sendAntiAddictionStatus(int status) {
        try {
            // Sends nothing when the anti-addiction flag is off or no user is stored; the result
            // of send is ignored, so a status sent while there is no socket is lost.
            if (!SdkPrefsStore.getInstance().isShowFcm(this.getApplicationContext())) {
                SdkLogger.log("不启用防沉迷");
                return;
            }
            Users userModel = SdkPrefsStore.getInstance().getUser(this.getApplicationContext());
            if (userModel == null) {
                return;
            }
            JSONObject object = new JSONObject();
            object.put("sdk_record_user_id", userModel.getUser_id());
            object.put("status", status);
            object.put("game_id", SdkPrefsStore.getInstance().getString(this.getApplicationContext(), "game_id"));
            object.put("channel_id", SdkPrefsStore.getInstance().getString(this.getApplicationContext(), "channel_id"));
            object.put("app_bundle_identifier", this.getApplicationContext().getPackageName());
            send(object.toString());
            SdkLogger.log("WebSocketService---防沉迷发送消息" + object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void log(String msg) {
        SdkLogger.log(msg);
    }

    private class ActivityStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }
            // A missing extra reads as 0, which is ignored; any other value is forwarded as the
            // status.
            int status = intent.getIntExtra("KEY_ACTIVITY_STATUS", 0);
            if (status != 0) {
                sendAntiAddictionStatus(status);
            }
        }
    }
}
