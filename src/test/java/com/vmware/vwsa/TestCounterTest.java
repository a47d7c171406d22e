/*
 * Checks `TestCounter`, a static per-key counter for tests. `touch` increments a key and returns
 * the new count. A class key is stored under its name. The test covers the total across keys, the
 * text dump and removal. It also covers the waits, which return once a count is reached and fail
 * with a message naming the key, the expected count and the current count.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vwsa.utils.TestCounter;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 5, unit = TimeUnit.SECONDS)
class TestCounterTest {
    @Test
    void countsPerKey() {
        // The counters are static and shared with other tests, so they are cleared before totals
        // are checked.
        TestCounter.clear();
        TestCounter.touch("counter-a");
        assertEquals(2, TestCounter.touch("counter-a"));
        TestCounter.touch(TestCounterTest.class);
        assertEquals(1, TestCounter.get(TestCounterTest.class.getName()));
        // Traced: "counter-a" is 2 and the class key is 1, so the total is 3.
        assertEquals(3, TestCounter.all());
        assertTrue(TestCounter.dump().contains("counter-a=2"));
        TestCounter.remove("counter-a");
        assertEquals(0, TestCounter.get("counter-a"));
    }

    @Test
    void waitsForTheCount() {
        String key = "counter-wait";
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            TestCounter.touch(key);
            TestCounter.touch(key);
        }).start();
        TestCounter.waitForAtLeast(key, 2, Duration.ofSeconds(2));
        // The count is already 2, above the target of 1. The 5-second test timeout shows this call
        // fails well before its 60-second limit.
        assertThrows(RuntimeException.class, () -> TestCounter.waitFor(key, 1, Duration.ofSeconds(60)));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> TestCounter.waitForExact(key, 5, Duration.ofMillis(100)));
        // Two touches never become five, so the wait fails after 100 ms.
        assertTrue(e.getMessage().contains("k=counter-wait, expected=5, current=2"), e.getMessage());
    }
}
