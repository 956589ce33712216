/*
 * Singleton that, once init has run, becomes the process's default uncaught-exception handler.
 * Each crash is written with a timestamp, the thread name and device info to the crash log file.
 * The crash is then passed on to whatever handler was installed before.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Process-wide SDK setup: installs the handler that writes uncaught exceptions to the crash log. */
public class SdkInitializer implements Thread.UncaughtExceptionHandler {
    /**
     * Application context, so the handler does not keep an activity alive.
     */
    private Context context;
    private Thread.UncaughtExceptionHandler previousHandler;

    private SdkInitializer() {
    }

    private static class Holder {
        private static final SdkInitializer INSTANCE = new SdkInitializer();
    }

    public static SdkInitializer getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        // Skipping repeated init calls stops the handler from installing twice or from saving
        // itself as the previous handler, which would make uncaughtException call itself.
        if (previousHandler == null && Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Report writing is wrapped so that a failure while logging still lets the previous
        // handler run.
        try {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            String report = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA).format(new Date())
                    + " thread=" + thread.getName() + "\n"
                    + DeviceInfo.getDeviceInfo(context)
                    + trace + "\n";
            FileLogUtils.writeToFile(report, FileLogUtils.getCrashLogFile(context), true);
        } catch (Throwable ignored) {
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
