/*
 * Enum singleton holding one shared OkHttpClient, limited to HTTP/1.1 with 60-second connect, read
 * and write timeouts, used for the downloader's length probe and its ranged segment requests.
 */
package com.melrolor.sdk.api.network.download;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public enum HttpRequester {
    OKHTTP();

    private OkHttpClient client;

    HttpRequester() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        //设置超时
        builder.readTimeout(60000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(60000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(60000, TimeUnit.MILLISECONDS);
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        client = builder.build();
    }

    /**
     * get请求
     */
    public Response executeGet(String url) throws IOException {
        // Blocks the calling thread; the caller must close the returned response.
        Response response;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            response = client.newCall(request).execute();
        } catch (Exception e) {
            throw e;
        }
        return response;
    }

    /**
     * 发送请求
     *
     * @param url   请求链接
     * @param start 请求起始索引
     * @param end   请求末尾索引
     */
    public Call enqueueRange(String url, long start, long end, Callback callback) {
        // The Range header is inclusive at both ends, so start 6 and end 9 asks for 4 bytes.
        Request request;
        Call call = null;
        try {
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Range", "bytes=" + start + "-" + end)
                    .build();
            call = client.newCall(request);
            call.enqueue(callback);
            return call;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building or enqueueing threw; the failure is reported to the callback
        // on this thread, and the returned call may be null.
        callback.onFailure(null, null);
        return call;
    }
}
