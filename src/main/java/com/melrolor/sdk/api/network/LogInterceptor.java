/*
 * Intercepts each OkHttp call. At Level.BODY it logs, through SdkLogger, the method, URL and
 * request body, then the status, message, URL, elapsed milliseconds and response body. At
 * Level.NONE it passes the call through untouched. The level starts at NONE and setLevel can
 * change it at any time.
 */
package com.melrolor.sdk.api.network;

import com.melrolor.sdk.api.util.SdkLogger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Logs each HTTP request and response (with bodies at Level.BODY) through SdkLogger.
 */
public class LogInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum Level {
        NONE,
        BODY
    }

    /**
     * volatile so a setLevel call on one thread is seen by the threads running requests.
     */
    private volatile Level level = Level.NONE;

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        StringBuilder req = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url());
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            MediaType type = requestBody.contentType();
            // Multipart bodies are only described by type and length, not read; contentLength can
            // be -1 when the size is unknown.
            if (type != null && "multipart".equals(type.type())) {
                req.append("\n(").append(type).append(", ").append(requestBody.contentLength()).append(" bytes)");
            } else {
                // Writes the body into a separate buffer so it can be read as text, decoded with
                // the content type's charset or UTF-8.
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                req.append('\n').append(buffer.readString(charset(type)));
            }
        }
        SdkLogger.log(req.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            SdkLogger.log("<-- HTTP FAILED: " + request.url() + " " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        StringBuilder res = new StringBuilder("<-- ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(response.request().url()).append(" (").append(tookMs).append("ms)");
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            BufferedSource source = responseBody.source();
            // Buffers the whole response body, then reads a clone of that buffer, so the body
            // handed back to the caller is still unread.
            source.request(Long.MAX_VALUE);
            res.append('\n').append(source.buffer().clone().readString(charset(responseBody.contentType())));
        }
        SdkLogger.log(res.toString());
        return response;
    }

    private static Charset charset(MediaType type) {
        return type == null ? UTF8 : type.charset(UTF8);
    }
}
