package com.melrolor.sdk.api.network.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.appgame.AppHarness;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.FileLogUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** FileDownloader's segment records: a partial download resumes where its records say, stale records start over, and a cancelled run resumes counting each byte once. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final int SIZE = 30_000;

    @Test
    public void aPartialDownloadResumesFromItsRecordsAndStaleOnesStartOver() throws Exception {
        String pkg = "com.example.resume" + System.nanoTime();
        AppHarness.BACKEND.addGame("续传游戏", pkg, "1.0", SIZE);
        String url = "http://app.test.gamesdk.example/download/" + pkg + "-1.0.apk";
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        File target = FileLogUtils.getDownloadFile(url);
        byte[] written = new byte[15_000];
        Arrays.fill(written, (byte) 7);
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            file.write(written);
        }
        long[] finished = {10_000, 5_000, 0};
        JSONArray records = new JSONArray();
        for (int i = 0; i < 3; i++) {
            DownloadEntity entity = new DownloadEntity(target.getPath(), url, i * 10_000L, i * 10_000L + 9_999, i, finished[i], SIZE);
            records.put(new JSONObject().put("threadId", i).put("file", FileLogUtils.createSegmentFile(entity).getPath()));
        }
        FileLogUtils.saveRecords(url, records);

        List<Long> progress = download(url, target, false);
        assertEquals(Long.valueOf(SIZE), progress.get(progress.size() - 1));
        byte[] expected = served.clone();
        System.arraycopy(written, 0, expected, 0, written.length);
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));

        assertTrue(target.delete());
        progress = download(url, target, true);
        assertEquals(Long.valueOf(SIZE), progress.get(progress.size() - 1));
        assertArrayEquals(served, Files.readAllBytes(target.toPath()));
    }

    /** Downloads the file; cancelAndResume then cancels the finished run and resumes it, returning only the second run's progress. */
    private static List<Long> download(String url, File target, boolean cancelAndResume) {
        DownloadModel model = new DownloadModel();
        model.setDownloadUrl(url);
        model.setFilePath(target.getPath());
        List<Long> progress = new CopyOnWriteArrayList<>();
        List<String> end = new CopyOnWriteArrayList<>();
        FileDownloader downloader = new FileDownloader(model, new DownloadCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                assertEquals(SIZE, total);
                progress.add(downloaded);
            }

            @Override
            public void onComplete(File file) {
                end.add(file.getPath());
            }

            @Override
            public void onError(String msg) {
                end.add("error");
            }
        });
        downloader.start();
        assertTrue(AppHarness.waitUntil(() -> !end.isEmpty()));
        if (cancelAndResume) {
            downloader.cancel();
            progress.clear();
            end.clear();
            downloader.resume();
            assertTrue(AppHarness.waitUntil(() -> !end.isEmpty()));
        }
        assertEquals(List.of(target.getPath()), end);
        return progress;
    }
}
