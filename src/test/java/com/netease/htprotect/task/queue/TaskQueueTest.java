/*
 * Exercises the PendingTaskQueue singleton and the TaskExecutor thread. Tasks drain in the order
 * they were enqueued and are handled on the NE.TaskQueue thread. An empty queue drains to null,
 * and a queue already holding 1000 tasks drops any further ones. The @Before drain keeps one
 * test's tasks out of the next, since every test shares the one instance.
 */
package com.netease.htprotect.task.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.htprotect.task.model.TaskInfo;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskQueueTest {
    private final PendingTaskQueue queue = PendingTaskQueue.getInstance();

    @Before
    public void emptyTheQueue() {
        queue.drainAll();
    }

    @Test
    public void queuedTasksRunInOrderOnTheQueueThread() throws Exception {
        for (String name : new String[] {"login", "pay", "report"}) {
            queue.enqueue(TaskInfo.create(name, 1, "http://127.0.0.1:18080/" + name, 3000));
        }
        List<String> ran = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Draining inside the executor means the recorded thread name is the queue thread's.
        TaskExecutor.getInstance().execute(() -> {
            for (Object task : queue.drainAll()) {
                ran.add(((TaskInfo) task).getName() + "@" + Thread.currentThread().getName());
            }
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("login@NE.TaskQueue", "pay@NE.TaskQueue", "report@NE.TaskQueue"), ran);
    }

    @Test
    public void anEmptyQueueDrainsToNullAndAFullOneDropsNewTasks() {
        assertNull(queue.drainAll());
        // Enqueues 1001 tasks, t0 to t1000, but only 1000 fit; t999 being the last one drained
        // shows the extra t1000 was dropped.
        for (int i = 0; i <= 1000; i++) {
            queue.enqueue(TaskInfo.create("t" + i, 0, "", 0));
        }
        List<?> drained = queue.drainAll();
        assertEquals(1000, drained.size());
        assertEquals("t999", ((TaskInfo) drained.get(999)).getName());
    }
}
