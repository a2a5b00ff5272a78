/*
 * Holds the process-wide application context, a shared cached thread pool and a main-looper
 * handler. init must run before appContext, inflate or Options.mainDir, since each of these reads
 * the stored context.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application context the SDK runs in, its worker threads and its main-thread handler.
 */
public class AlContext {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A cached pool makes threads on demand and reuses idle ones, so bursts of work are not queued
     * behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static Context appContext;

    private static final Options OPTIONS = new Options();

    public static void init(Context context) {
        // Storing the application context means an activity passed in is not held for the life of
        // the process.
        appContext = context.getApplicationContext();
    }

    public static Context appContext() {
        return appContext;
    }

    public static ExecutorService executor() {
        return EXECUTOR;
    }

    public static View inflate(int layoutId) {
        // With a null parent, the layout params on the view's root are not applied until the view
        // is added somewhere.
        return LayoutInflater.from(appContext).inflate(layoutId, null);
    }

    public static Options options() {
        return OPTIONS;
    }

    public static class Options {

        /**
         * The SDK's own folder in the app's files.
         */
        public File mainDir() {
            return new File(appContext.getFilesDir(), "thee_operate");
        }
    }
}
