package app.executor;

import a.PlatformCompat;

import java.util.concurrent.Executors;

public final class ExecutorHolder extends PlatformCompat {

    public static volatile ExecutorHolder instance;

    public final Object lock;

    // Mode 1 builds the worker pool; any other mode wraps a mode-1 holder.
    public ExecutorHolder(int mode) {
        switch (mode) {
            case 1:
                lock = new Object();
                Executors.newFixedThreadPool(4, new WorkerThreadFactory());
                return;
            default:
                // The wrapped holder runs mode 1 itself, so each construction in either mode
                // creates a new four-thread pool.
                lock = new ExecutorHolder(1);
                return;
        }
    }
}
