package com.melrolor.sdk.api.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrolor.sdk.api.util.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for the SDK server's JSON replies: parses off the main thread, res_code "0" is success,
 * results and errors are handed to the main thread, followed by onFinish.
 */
public abstract class ApiCallback<T> implements Callback {
    /**
     * Bound to the main looper, so every posted callback runs on the UI thread, whatever thread
     * OkHttp calls back on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Turns the whole reply (res_code "0") into the result; runs on the network thread. */
    protected abstract T parse(JSONObject json);

    protected abstract void onSuccess(T result);

    /** The server answered with an error: the reply JSON with res_code and err_msg. */
    protected abstract void onFailure(JSONObject json);

    /** The request failed or the reply could not be read. */
    protected abstract void onError(String msg);

    protected abstract void onFinish();

    @Override
    public void onFailure(Call call, IOException e) {
        SdkLogger.log("请求失败" + (e == null ? "" : "==" + e.getMessage()));
        handleFailure("网络连接失败，请检查网络后重试");
    }

    @Override
    public void onResponse(Call call, Response response) {
        onResponse(response);
    }

    protected void onResponse(Response response) {
        try {
            // string() reads the whole body and closes it; it can be read only once.
            String body = response.body().string();
            SdkLogger.log(response.request().url().encodedPath() + "请求结果==" + body);
            // An empty body, or one that is not valid JSON, falls through to the generic failure
            // message below.
            if (!TextUtils.isEmpty(body)) {
                JSONObject json = new JSONObject(body);
                if ("0".equals(json.optString("res_code"))) {
                    // parse runs here on the network thread; only its result is posted to the main
                    // thread.
                    handleResult(parse(json));
                } else {
                    handleError(json);
                }
                // Returning here keeps a readable reply from also reaching handleFailure.
                return;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        handleFailure("服务器返回数据异常，请重试");
    }

    /**
     * result comes from parse, so it is a T; the Object parameter forces the cast.
     */
    @SuppressWarnings("unchecked")
    protected void handleResult(final Object result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess((T) result);
                // onFinish runs in the same posted task, right after the outcome callback; the
                // other two handlers do the same.
                onFinish();
            }
        });
    }

    protected void handleError(final JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(json);
                onFinish();
            }
        });
    }

    protected void handleFailure(final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onError(msg);
                onFinish();
            }
        });
    }
}
