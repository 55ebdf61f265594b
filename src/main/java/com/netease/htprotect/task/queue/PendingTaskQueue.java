/*
 * Process-wide singleton buffer of TaskInfo objects: producers enqueue tasks, and a consumer takes
 * everything waiting in one drainAll call.
 */
package com.netease.htprotect.task.queue;

import com.netease.htprotect.task.model.TaskInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public final class PendingTaskQueue {
    private static volatile PendingTaskQueue instance = null;
    private final ArrayBlockingQueue queueList = new ArrayBlockingQueue(1000);

    private PendingTaskQueue() {
    }

    public static PendingTaskQueue getInstance() {
        if (instance == null) {
            // Shares the lock object with TaskExecutor.
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new PendingTaskQueue();
                }
            }
        }
        return instance;
    }

    public final void enqueue(TaskInfo taskInfo) {
        try {
            // offer never blocks; with 1000 tasks already waiting it returns false, and the task
            // is lost with no signal to the caller.
            this.queueList.offer(taskInfo);
        } catch (Exception ignored) {
        }
    }

    public final List drainAll() {
        try {
            List drained = new ArrayList();
            // drainTo moves tasks in queue order. When it moves none, the method returns null
            // rather than an empty list, so callers must check for null.
            if (this.queueList.drainTo(drained) > 0) {
                return drained;
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
