package app.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's threads: post, run, runOnMain and runOnUi hand work to the UI thread through handler;
 * serial is a single background thread, longTasks a pool for transfers, and low a background thread
 * for low-priority work such as logging and preference writes.
 */
public final class MainThread {

    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static final ExecutorService serial = Executors.newSingleThreadExecutor();

    public static final ExecutorService longTasks = Executors.newFixedThreadPool(4);

    public static final Executor low = Executors.newSingleThreadExecutor();

    private MainThread() {
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void run(Runnable runnable) {
        post(runnable);
    }

    public static void runOnMain(Runnable runnable) {
        post(runnable);
    }

    public static void runOnUi(Runnable runnable) {
        post(runnable);
    }

    public static void runBackground(Runnable runnable) {
        longTasks.execute(runnable);
    }
}
