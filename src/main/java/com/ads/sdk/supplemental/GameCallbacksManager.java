/*
 * Moves work off the Android main thread. A task submitted from the main thread goes to a shared
 * pool of three daemon threads, while a task from any other thread runs at once on the calling
 * thread. Pool tasks can run in parallel, so tasks submitted from the main thread have no
 * guaranteed order.
 */
package com.ads.sdk.supplemental;

import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class GameCallbacksManager {

    private static final ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(3, new SdkThreadFactory());

    private static class SdkThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MireVik: Native: GameCallbacks");
            // Daemon threads do not keep the JVM alive, so queued callbacks never hold up process
            // exit.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.setUncaughtExceptionHandler((t, e) -> Log.e(Constants.LogTag, "GameCallbacksManager: SdkThreadFactory: Caught unhandled exception", e));
            return thread;
        }
    }

    /**
     * Both the hand-off and the inline run are wrapped, so neither a rejected submission nor a
     * throwing runnable escapes to the caller.
     */
    public static void forwardUnityEvent(Runnable runnable) {
        if ((Util.isMainThread())) {
            try {
                threadPoolExecutor.execute(runnable);
            } catch (Exception e) {
                Log.e(Constants.LogTag, "GameCallbacksManager: forwardUnityEvent: threadPool exception: " + e.getMessage());
            }
        } else {
            try {
                runnable.run();
            } catch (Exception e) {
                Log.e(Constants.LogTag, "GameCallbacksManager: forwardUnityEvent: direct-run exception: " + e.getMessage());
            }
        }
    }

    /**
     * Same routing with no try/catch: a rejected submission or an exception from an inline run
     * reaches the caller.
     */
    public static void execute(Runnable runnable) {
        if (Util.isMainThread()) {
            threadPoolExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }
}
