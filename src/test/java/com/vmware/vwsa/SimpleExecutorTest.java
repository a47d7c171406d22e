/*
 * Checks that both `SimpleExecutor` factories give pools of daemon threads named from the given
 * prefix. The shared helper also shows that a task which throws does not stop later tasks from
 * running.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vwsa.utils.SimpleExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SimpleExecutorTest {
    private static void runsOnNamedDaemonThreads(ExecutorService pool, String name) throws Exception {
        Thread first = pool.submit(Thread::currentThread).get(2, TimeUnit.SECONDS);
        // With one thread, the first worker is index 0, named "<prefix>-0".
        assertEquals(name + "-0", first.getName());
        assertTrue(first.isDaemon());

        // This task throws inside the pool, and the next assertion shows the single-thread pool
        // still runs later tasks.
        pool.execute(() -> {
            throw new IllegalStateException("task failed");
        });
        assertEquals("next", pool.submit(() -> "next").get(2, TimeUnit.SECONDS));
        // Shutdown lets queued work finish. The daemon threads would not block JVM exit in any
        // case.
        pool.shutdown();
    }

    @Test
    void boundedExecutor() throws Exception {
        runsOnNamedDaemonThreads(SimpleExecutor.boundedExecutor(1, "bounded"), "bounded");
    }

    @Test
    void scheduledExecutor() throws Exception {
        runsOnNamedDaemonThreads(SimpleExecutor.scheduledExecutor(1, "scheduled"), "scheduled");
    }
}
