/*
 * Downloads one file in three parallel byte ranges and can resume partial progress. start first
 * issues a GET on an AsyncTask only to read the response's content length, then passes it on the
 * main thread to resume. resume either restarts from the segment records FileLogUtils holds for
 * the URL or splits the length into three new ranges and saves their records. Each range goes to
 * startSegment, which enqueues a ranged request through HttpRequester and keeps the call so cancel
 * can stop it. Progress from all segments adds up in one shared counter, and the listener is set
 * to null after any reported error so later callbacks do nothing.
 */
package com.melrolor.sdk.api.network.download;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melrolor.sdk.api.util.FileLogUtils;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader {
    private DownloadModel model;
    private DownloadCallback listener;
    /**
     * Holds every call enqueued by startSegment; cancel cancels them and empties the list.
     */
    private ArrayList<Call> calls = new ArrayList<>(3);
    /**
     * False after cancel; segment callbacks check it and drop progress and completion events that
     * arrive afterwards, and a length that arrives after cancel does not start the segments.
     */
    private boolean running;
    /**
     * Counts segments whose callback reported a non-empty path; reaching 3 means the whole file is
     * done.
     */
    private int finishedSegments;
    /**
     * Bytes received across all segments, including bytes a segment had already finished before a
     * resume.
     */
    private long downloadedBytes;
    private long totalLength;

    public FileDownloader(DownloadModel model, DownloadCallback listener) {
        this.model = model;
        this.listener = listener;
    }

    public DownloadModel getModel() {
        return model;
    }

    /**
     * Does nothing without a listener; a null model is reported as one error and the listener is
     * dropped.
     */
    public void start() {
        if (listener == null) {
            return;
        }
        if (model == null) {
            listener.onError(null);
            listener = null;
        } else {
            running = true;
            new AsyncTask<String, Void, Long>() {
                @Override
                protected Long doInBackground(String... params) {
                    Long length = null;
                    try {
                        Response response = HttpRequester.OKHTTP.executeGet(params[0]);
                        ResponseBody body = response.body();
                        if (body != null) {
                            long contentLength = body.contentLength();
                            // contentLength is -1 when the size is unknown, which leaves length
                            // null and makes onPostExecute report an error.
                            if (contentLength > -1) {
                                length = contentLength;
                            }
                        }
                        // Only the length is needed, so the response is closed without reading the
                        // body.
                        response.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return length;
                }

                @Override
                protected void onPostExecute(Long length) {
                    super.onPostExecute(length);
                    if (listener == null) {
                        return;
                    }
                    if (length == null) {
                        listener.onError(null);
                        listener = null;
                    } else {
                        totalLength = length;
                        if (running) {
                            resume();
                        }
                    }
                }
            }.execute(model.getDownloadUrl());
        }
    }

    public void cancel() {
        running = false;
        if (calls != null) {
            for (Call call : calls) {
                if (call != null) {
                    call.cancel();
                }
            }
            calls.clear();
            Log.d("d", "调用了停止下载---");
        }
    }

    /**
     * Resets the counters and rebuilds segment state. Stored records are reused only while the
     * target file still exists; otherwise they are deleted and a fresh three-way split is made
     * from totalLength, so start must have set totalLength first.
     */
    public void resume() {
        running = true;
        finishedSegments = 0;
        downloadedBytes = 0;
        ArrayList<DownloadEntity> entities = FileLogUtils.getDownloadEntities(model.getDownloadUrl());
        boolean isNew = false;
        if (entities == null) {
            isNew = true;
        } else {
            File file = new File(model.getFilePath());
            if (file.exists()) {
                for (int i = 0; i < entities.size(); i++) {
                    DownloadEntity entity = entities.get(i);
                    // Bytes a segment already finished count toward progress before its request
                    // restarts.
                    downloadedBytes += entity.getFinishedLength();
                    startSegment(entity);
                }
            } else {
                FileLogUtils.deleteRecords(model.getDownloadUrl());
                isNew = true;
            }
        }
        if (isNew) {
            JSONArray records = new JSONArray();
            int segmentCount = 3;
            for (int i = 0; i < segmentCount; i++) {
                // Uses integer division, so the last segment absorbs the remainder: for
                // totalLength 10 the ranges are 0-2, 3-5 and 6-9.
                long threadSegmentLength = totalLength / segmentCount;
                long startIndex = i * threadSegmentLength;
                long endIndex = startIndex + threadSegmentLength - 1;
                if (i == segmentCount - 1) {
                    endIndex = totalLength - 1;
                }
                DownloadEntity entity = new DownloadEntity(model.getFilePath(), model.getDownloadUrl(), startIndex, endIndex, i, 0, totalLength);
                try {
                    File file = FileLogUtils.createSegmentFile(entity);
                    // A segment whose file could not be created is left out of the saved records
                    // but is still downloaded.
                    if (file != null) {
                        JSONObject object = new JSONObject();
                        object.put("threadId", i);
                        object.put("file", file.getPath());
                        records.put(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startSegment(entity);
            }
            FileLogUtils.saveRecords(model.getDownloadUrl(), records);
        }
    }

    /**
     * Reports the current total before enqueueing, then requests only the bytes the segment still
     * lacks, with the range starting at startIndex plus finishedLength. Any enqueue failure
     * cancels all segments and reports one error.
     */
    private void startSegment(final DownloadEntity entity) {
        if (listener == null) {
            return;
        }
        try {
            listener.onProgress(downloadedBytes, totalLength);
            Call call = HttpRequester.OKHTTP.enqueueRange(entity.getUrl(), entity.getStartIndex() + entity.getFinishedLength(), entity.getEndIndex(), new ProgressCallback(entity) {
                @Override
                protected void onProgress(long increaseBytes, long totalBytes) {
                    if (listener == null) {
                        return;
                    }
                    if (!running) {
                        return;
                    }
                    downloadedBytes += increaseBytes;
                    listener.onProgress(downloadedBytes, totalBytes);
                }

                @Override
                protected void onComplete(String path) {
                    if (listener == null) {
                        return;
                    }
                    if (!running) {
                        return;
                    }
                    // An empty path is treated as a failed segment and aborts the whole download.
                    if (TextUtils.isEmpty(path)) {
                        cancel();
                        listener.onError(null);
                        listener = null;
                    } else {
                        finishedSegments++;
                        // Completion is reported from the callback of whichever segment finishes
                        // third, using the path that segment returned.
                        if (finishedSegments == 3) {
                            File file = new File(path);
                            if (file.exists()) {
                                listener.onComplete(file);
                            } else {
                                listener.onError(null);
                                listener = null;
                            }
                        }
                    }
                }
            });
            if (call != null) {
                calls.add(call);
            } else {
                cancel();
                listener.onError(null);
                listener = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancel();
            listener.onError(null);
            listener = null;
        }
    }
}
