/*
 * A process-wide singleton over a single-thread executor, so jobs run one at a time in the order
 * given. The thread is a daemon named box-tasks, so it doesn't keep the process alive.
 */
package com.lansosdk.box;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread shared by the box's clean-up jobs. */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "box-tasks");
        t.setDaemon(true);
        return t;
    });

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
