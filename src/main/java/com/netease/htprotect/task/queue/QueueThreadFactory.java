/*
 * Creates the worker threads for TaskExecutor's pool and gives every thread the same name,
 * NE.TaskQueue.
 */
package com.netease.htprotect.task.queue;

import java.util.concurrent.ThreadFactory;

final class QueueThreadFactory implements ThreadFactory {
    final TaskExecutor owner;

    QueueThreadFactory(TaskExecutor executor) {
        this.owner = executor;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "NE.TaskQueue");
    }
}
