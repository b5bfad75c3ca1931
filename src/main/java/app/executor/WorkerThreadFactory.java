/*
 * Creates the worker threads.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;

/** Names the pool's threads so they can be told apart. */
public final class WorkerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(final Runnable r) {
        // Every thread gets the same name, so threads from this factory can be told from other
        // threads but not from each other.
        return new Thread(r, "app-worker");
    }
}
