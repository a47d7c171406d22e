package com.vmware.vwsa.utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple thread pool executors
 */
public class SimpleExecutor {
    /**
     * Shared by both executor factories and by the per-thread uncaught-exception handler.
     */
    private static final Logger log = LoggerFactory.getLogger(SimpleExecutor.class);

    public static class DefaultThreadFactory implements ThreadFactory {
        private final String name;     // Also the prefix of thread names
        private final boolean daemon;  // true => the threads don't keep the JVM from exiting
        private final AtomicInteger counter = new AtomicInteger();

        public DefaultThreadFactory(String name, boolean daemon) {
            this.name = name;
            this.daemon = daemon;
        }
        public DefaultThreadFactory(String name) {
            this(name, false);
        }

        @Override
        public Thread newThread(Runnable r) {
            // Takes the default factory's thread settings, then replaces the name and optionally
            // the daemon flag.
            Thread t = Executors.defaultThreadFactory().newThread(r);
            // The counter starts at 0, so threads are named "name-0", "name-1" and so on. Numbers
            // are never reused, even after idle threads exit.
            t.setName(this.name + "-" + counter.getAndIncrement());
            if (daemon)
                t.setDaemon(true);
            // The thread id is logged, not its name.
            t.setUncaughtExceptionHandler((thread,error) -> {
                log.error("Uncaught exception on thread {}", thread.getId(), error);
            });
            return t;
        }
    }

    /**
     * Create a thread pool executor with limited number of threads.
     * Configured with corePoolSize == maximumPoolSize.
     * The "allowCoreThreadTimeOut" is set to true, so idle threads end after 5 seconds.
     *
     * @param maxConcurrency number of threads
     * @param name           name prefix of the threads
     * @return the created thread pool
     */
    public static ThreadPoolExecutor boundedExecutor(int maxConcurrency, String name) {
        // The queue is unbounded, so tasks are never rejected for capacity. maxConcurrency caps
        // only the thread count, and extra tasks wait in the queue.
        ThreadPoolExecutor exec = new ThreadPoolExecutor(
                maxConcurrency,
                maxConcurrency,
                5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new DefaultThreadFactory(name, true)) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r,t);
                logError(r,t);
            }
        };
        // Lets the pool shrink to zero threads when idle. The next task then starts a new thread
        // with the next number.
        exec.allowCoreThreadTimeOut(true);
        return exec;
    }

    /**
     * Periodic tasks report through logError only when they fail or are cancelled. Their futures
     * are not done while they keep repeating.
     */
    public static ScheduledThreadPoolExecutor scheduledExecutor(int corePoolSize, String name) {
        return new ScheduledThreadPoolExecutor(
                corePoolSize,
                new DefaultThreadFactory(name, true)) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r,t);
                logError(r,t);
            }
        };
    }

    /**
     * Log the unhandled exceptions. If success then no-op; cancellation is only logged at info level.
     */
    private static void logError(Runnable r, Throwable t) {
        if (t != null) {
            log.error("Unhandled exception", t);
        }

        // Tasks passed to submit(), and all tasks of a scheduled executor, are wrapped in a Future
        // that captures the exception. In that case t is null here. Plain execute() tasks arrive
        // with t set instead.
        if (t == null && r instanceof Future future) {
            // If errors happened in the future then the error must be collected through future.get(),
            // as the TPE won't keep the failure exception for you.
            if (future.isDone()) {
                try {
                    // This does not block because isDone() was checked. A task failure arrives
                    // wrapped in ExecutionException.
                    future.get();
                } catch (CancellationException |  InterruptedException e) {
                    // Cancellation or interruption is not treated as an error
                    log.info(e.toString());
                } catch (Throwable t2) {
                    log.error("Unhandled exception (from future)", t2);
                }
            }
        }
    }
}
