/*
 * A started, unbound service with two jobs, chosen by the SERVICE_TYPE extra. For type 0, a click
 * on a game goes through four cases in order: open the game if it is installed, pause a running
 * download, install a finished file, or else start a FileDownloader. Each change is broadcast to
 * this app only. Running tasks sit in a map keyed by URL, and each task's callbacks check that
 * map, so a paused task stays silent. Type 2 starts one logcat process and copies its output to
 * log_all.log.
 */
package com.melrolor.sdk.api.network.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.AppSignature;
import com.melrolor.sdk.api.util.FileLogUtils;
import com.melrolor.sdk.api.util.SdkLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * SERVICE_TYPE 0: downloads, pauses, resumes, installs or opens the game in DOWNLOAD_MODEL and
 * broadcasts its state to the download page. SERVICE_TYPE 2: saves the process log to log_all.log.
 */
public class DownloadService extends Service {
    /**
     * Action of the state broadcasts; sendState also sets this app's package, so only its own
     * receivers get them.
     */
    private static final String ACTION_DOWNLOAD = "com.melrolor.sdk.api.ui.fragment.DownloadReceiver";

    /** 正在下载的任务，以下载地址为键 */
    private final HashMap<String, DownloadTask> tasks = new HashMap<>();

    /**
     * The logcat process. Non-null means it was started, which limits saveLog to one process;
     * onDestroy ends it.
     */
    private Process logProcess;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int type = intent.getIntExtra("SERVICE_TYPE", -1);
            if (type == 0) {
                DownloadModel model = (DownloadModel) intent.getSerializableExtra("DOWNLOAD_MODEL");
                if (model != null && !TextUtils.isEmpty(model.getDownloadUrl())) {
                    onDownloadClick(model);
                }
            } else if (type == 2) {
                saveLog();
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels every downloader before clearing the map; later callbacks from those tasks find
        // no map entry and send nothing.
        for (DownloadTask task : tasks.values()) {
            task.downloader.cancel();
        }
        tasks.clear();
        if (logProcess != null) {
            logProcess.destroy();
            logProcess = null;
        }
        super.onDestroy();
    }

    private void onDownloadClick(DownloadModel model) {
        String url = model.getDownloadUrl();
        // 已安装：打开游戏
        if (!TextUtils.isEmpty(model.getGamePackage()) && AppSignature.isInstalled(this, model.getGamePackage())) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(model.getGamePackage());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            }
            return;
        }
        // 下载中：暂停
        DownloadTask task = tasks.remove(url);
        if (task != null) {
            task.downloader.cancel();
            // Type 4 carries the last progress. progress starts at -1, so a pause before any
            // report sends 0.
            sendState(4, url, Math.max(task.progress, 0));
            return;
        }
        if (TextUtils.isEmpty(model.getFilePath())) {
            model.setFilePath(FileLogUtils.getDownloadFile(url).getPath());
        }
        File file = new File(model.getFilePath());
        // 已下载完成：安装
        if (file.exists() && FileLogUtils.getDownloadEntities(url) == null && AppSignature.isApkInstallable(this, file)) {
            install(file);
            return;
        }
        // 开始或继续下载
        task = new DownloadTask(model);
        tasks.put(url, task);
        // Type 1 and then type 2 are broadcast, both with progress 0, before the downloader
        // starts.
        sendState(1, url, 0);
        sendState(2, url, 0);
        task.downloader.start();
    }

    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".gzfileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void sendState(int type, String url, int progress) {
        Intent intent = new Intent(ACTION_DOWNLOAD);
        intent.setPackage(getPackageName());
        intent.putExtra("KEY_DOWNLOAD_TYPE", type);
        intent.putExtra("KEY_DOWNLOAD_URL", url);
        intent.putExtra("KEY_DOWNLOAD_PROGRESS", progress);
        sendBroadcast(intent);
    }

    /** 将进程的日志保存到 log_all.log，只启动一次 */
    private void saveLog() {
        // Second and later calls return here, so at most one logcat runs per service instance.
        if (logProcess != null) {
            return;
        }
        try {
            logProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
        } catch (IOException e) {
            SdkLogger.warn("保存日志失败：" + e.getMessage());
            return;
        }
        final Process process = logProcess;
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream out = null;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // false truncates any older log_all.log, so the file holds only this run's
                    // output.
                    out = new FileOutputStream(new File(FileLogUtils.getLogDir(), "log_all.log"), false);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        // Flushed after each line so the file stays current even if the process
                        // ends without the stream being closed.
                        out.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private class DownloadTask implements DownloadCallback {
        private final String url;
        private final FileDownloader downloader;
        /**
         * -1 means nothing has been reported yet, so the first onProgress, even at 0%, is always
         * broadcast.
         */
        private int progress = -1;

        DownloadTask(DownloadModel model) {
            url = model.getDownloadUrl();
            downloader = new FileDownloader(model, this);
        }

        @Override
        public void onProgress(long downloaded, long total) {
            // Whole percent: 512 of 2048 bytes gives 25, and a total of 0 or less reports 0. Only
            // a changed value is broadcast, as type 3.
            int current = total > 0 ? (int) (downloaded * 100 / total) : 0;
            if (tasks.get(url) == this && current != progress) {
                progress = current;
                sendState(3, url, progress);
            }
        }

        @Override
        public void onComplete(File file) {
            if (tasks.get(url) != this) {
                return;
            }
            tasks.remove(url);
            // Deleting the range records is what lets the next click see the file as finished and
            // install it.
            FileLogUtils.deleteRecords(url);
            sendState(5, url, 100);
        }

        @Override
        public void onError(String msg) {
            if (tasks.get(url) != this) {
                return;
            }
            tasks.remove(url);
            // Type 6 carries the last percent, at least 0. The task leaves the map and the file is
            // not deleted here, so a later click starts a new downloader.
            sendState(6, url, Math.max(progress, 0));
        }
    }
}
