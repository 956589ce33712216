package com.melrolor.sdk.api.util;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** The SDK's logger: Logcat while debug is on, and the SDK log file while logs are saved or uploaded. */
public class SdkLogger {
    private static final String TAG = "gzyx_sdk";
    private static final String LOG_FILE = "log_gzyx.log";
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "gzyx-log-writer");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Debug logging to Logcat. */
    public static boolean debug = false;
    /** Keep the log in the SDK log file. */
    public static boolean saveLog = false;
    /** This user's log is collected for upload, so it is kept in the SDK log file too. */
    public static boolean updateLogEnabled = false;

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, String.valueOf(msg));
        }
        writeFile("D", msg);
    }

    public static void warn(String msg) {
        if (debug) {
            Log.w(TAG, String.valueOf(msg));
        }
        writeFile("W", msg);
    }

    private static void writeFile(String level, String msg) {
        if (!saveLog && !updateLogEnabled) {
            return;
        }
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CANADA).format(new Date())
                + " " + level + "/" + TAG + ": " + msg + "\n";
        WRITER.execute(new Runnable() {
            @Override
            public void run() {
                FileLogUtils.writeToFile(line, new File(FileLogUtils.getLogDir(), LOG_FILE), true);
            }
        });
    }
}
