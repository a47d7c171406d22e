/*
 * Checks the `DaemonService` life cycle with a subclass whose `runCycle` counts each call in
 * `TestCounter` under the service name. The value returned by `runCycle` is the wait before the
 * next cycle. A thrown cycle waits `getExceptionDelay` and then the loop continues. The test also
 * covers pause, resume, wakeup and close, and that without autostart `postConstruct` leaves the
 * service paused.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.DaemonService;
import com.vmware.vwsa.utils.TestCounter;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, unit = TimeUnit.SECONDS)
class DaemonServiceTest {
    private static final Duration WAIT = Duration.ofSeconds(3);

    static class Worker extends DaemonService {
        /**
         * A delay of 10 ms keeps cycles frequent, and a large value makes the next cycle depend on
         * `wakeup`.
         */
        volatile long delay = 10;
        /**
         * Set once to make the next cycle throw, then cleared by the cycle itself.
         */
        volatile boolean fail;

        Worker(String name, boolean autoStart) {
            super(name, autoStart);
        }

        @Override
        public long runCycle() {
            TestCounter.touch(name);
            if (fail) {
                fail = false;
                throw new IllegalStateException("cycle failed");
            }
            return delay;
        }

        @Override
        protected long getExceptionDelay() {
            return 10;
        }
    }

    @Test
    void runsCyclesUntilClosed() throws Exception {
        String key = "daemon-cycles";
        Worker worker = new Worker(key, true);
        worker.fail = true;
        worker.postConstruct();
        // The first cycle throws, so reaching three counts shows a failed cycle does not stop the
        // loop.
        TestCounter.waitForAtLeast(key, 3, WAIT);
        // A second `postConstruct` on a running service is refused.
        assertThrows(RuntimeException.class, worker::postConstruct);

        worker.pause();
        // This wait lets any cycle already running finish before the baseline count is read.
        Thread.sleep(50);
        int paused = TestCounter.get(key);
        Thread.sleep(100);
        assertEquals(paused, TestCounter.get(key));

        // With a one-minute delay, the cycle after `resume` should be the only one until `wakeup`
        // cuts the wait short.
        worker.delay = 60_000;
        worker.resume();
        TestCounter.waitFor(key, paused + 1, WAIT);
        worker.wakeup();
        TestCounter.waitFor(key, paused + 2, WAIT);

        worker.close();
        worker.wakeup();
        Thread.sleep(100);
        // After `close`, `wakeup` starts no further cycle, so the count stays at `paused + 2`.
        assertEquals(paused + 2, TestCounter.get(key));
    }

    @Test
    void startsPausedWithoutAutoStart() throws Exception {
        String key = "daemon-paused";
        Worker worker = new Worker(key, false);
        worker.postConstruct();
        Thread.sleep(100);
        assertEquals(0, TestCounter.get(key));
        worker.resume();
        TestCounter.waitForAtLeast(key, 1, WAIT);
        worker.close();
    }
}
