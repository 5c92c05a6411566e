package com.belvomex.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a task and logs what it throws instead of passing it on, so a repeating scheduled task
 * keeps running after one failed run.
 */
public final class LogExceptionRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(LogExceptionRunnable.class.getName());

    private final Runnable task;

    public LogExceptionRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            // The task is named by its toString.
            log.log(Level.SEVERE, "Exception while running " + task, e);
        }
    }
}
