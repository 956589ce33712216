/*
 * Streams one HTTP range response into a shared local file at the offset its DownloadEntity
 * describes, so each segment of a file can be fetched and resumed on its own. OkHttp calls
 * onResponse or onFailure off the main thread. Each chunk written advances the entity's finished
 * length and is posted to the main looper as onProgress. Then one onComplete follows, with the
 * file path on success or null on failure. Every post goes through the same main-thread Handler,
 * so the final onComplete runs after all onProgress calls of that response.
 */
package com.melrolor.sdk.api.network.download;

import android.os.Handler;
import android.os.Looper;

import com.melrolor.sdk.api.util.FileLogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Writes the body of one ranged request into the file at the segment's position and keeps the
 * segment's progress record, reporting on the main thread.
 */
public abstract class ProgressCallback implements Callback {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private final DownloadEntity entity;

    public ProgressCallback(DownloadEntity entity) {
        this.entity = entity;
    }

    protected abstract void onProgress(long increaseBytes, long totalBytes);

    protected abstract void onComplete(String path);

    @Override
    public void onFailure(Call call, IOException e) {
        postComplete(null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The range is inclusive: start 0 and end 1023 give 1024 bytes.
        long length = entity.getEndIndex() - entity.getStartIndex() + 1;
        // 该分段已下载完
        if (entity.getFinishedLength() >= length) {
            response.close();
            postComplete(entity.getFilePath());
            return;
        }
        // 服务器未按Range返回
        if (response.code() != HttpURLConnection.HTTP_PARTIAL || response.body() == null) {
            response.close();
            // A 200 response would carry the whole file from byte 0, and it would be written at
            // the segment offset. So any code other than 206 ends the segment as failed.
            postComplete(null);
            return;
        }
        RandomAccessFile file = null;
        InputStream in = null;
        try {
            file = new RandomAccessFile(entity.getFilePath(), "rw");
            // Resumes after the bytes already written: start 1000 with 200 finished seeks to 1200.
            file.seek(entity.getStartIndex() + entity.getFinishedLength());
            in = response.body().byteStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                file.write(buffer, 0, len);
                entity.setFinishedLength(entity.getFinishedLength() + len);
                FileLogUtils.createSegmentFile(entity);
                final long increase = len;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        onProgress(increase, entity.getTotalSize());
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (file != null) file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            response.close();
        }
        // An IOException mid-stream is only printed. The outcome is decided here by whether the
        // finished length reached the range size.
        postComplete(entity.getFinishedLength() >= length ? entity.getFilePath() : null);
    }

    private void postComplete(final String path) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                onComplete(path);
            }
        });
    }
}
