/*
 * Lazily created singleton that runs Runnables on a fixed pool of two threads built by
 * QueueThreadFactory.
 */
package com.netease.htprotect.task.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static volatile TaskExecutor instance = null;
    /**
     * Unbounded and static, so submitted work waits here while both threads are busy and is never
     * rejected for lack of room.
     */
    private static final BlockingQueue queue = new LinkedBlockingQueue();
    private static final int POOL_SIZE = 2;
    private final ExecutorService executor;

    private TaskExecutor() {
        this.executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60, TimeUnit.SECONDS, queue, new QueueThreadFactory(this));
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                // The volatile field makes the fully built instance visible to other threads under
                // double-checked locking.
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public final void execute(Runnable runnable) {
        try {
            // Any exception from execute, such as a rejection, is swallowed, and the runnable then
            // does not run.
            this.executor.execute(runnable);
        } catch (Exception ignored) {
        }
    }
}
