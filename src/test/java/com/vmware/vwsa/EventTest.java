/*
 * Checks that `Event.waitFor` returns false when its timeout passes unset, and true once another
 * thread sets the event. The event then stays set.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vwsa.utils.Event;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 5, unit = TimeUnit.SECONDS)
class EventTest {
    @Test
    void waitForReturnsOnceSetOrAfterTimeout() {
        Event event = new Event();
        // Nothing sets the event, so the 100 ms wait ends with false.
        assertFalse(event.waitFor(100));

        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            event.set();
        }).start();
        assertTrue(event.waitFor(3000));
        // The event is already set, so the wait with no argument returns true at once.
        assertTrue(event.waitFor());
    }
}
