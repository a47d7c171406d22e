/*
 * Checks the `Retry` builder around a `Callable` that throws a given exception for its first N
 * calls. Only throwables of a listed type, including subclasses, are retried, and only up to the
 * limit. Each retry is reported to the logger. Unlisted throwables, and listed ones the filter
 * rejects, are rethrown after one call.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.Retry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryTest {
    private final AtomicInteger calls = new AtomicInteger();

    /**
     * Resets the shared call count, so `calls` afterwards holds the calls made for this callable
     * only.
     */
    private Callable<String> failing(Exception e, int times) {
        calls.set(0);
        return () -> {
            if (calls.incrementAndGet() <= times) {
                throw e;
            }
            return "ok";
        };
    }

    @Test
    void retriesListedThrowablesUpToTheLimit() {
        List<String> logged = new ArrayList<>();
        // Traced: calls 1 and 2 throw and are retried, and call 3 returns "ok". The logger gets
        // one message per retry in the form "retry n/limit".
        String value = Retry.of(failing(new IOException("down"), 2)).on(IOException.class).limit(2).intervalMs(1)
                .logger((msg, t) -> logged.add(msg + " " + t.getMessage())).call();
        assertEquals("ok", value);
        assertEquals(List.of("retry 1/2 down", "retry 2/2 down"), logged);
        // `FileNotFoundException` is a subclass of `IOException`, so it is retried even with no
        // explicit limit.
        assertEquals("ok", Retry.of(failing(new FileNotFoundException("gone"), 1)).on(IOException.class).call());

        assertThrows(IOException.class, () -> Retry.of(failing(new IOException("down"), 9)).on(IOException.class).call());
        // With no limit set, a callable that always fails is called three times, the first try
        // plus two retries, before the `IOException` is rethrown as it is.
        assertEquals(3, calls.get());
    }

    @Test
    void rethrowsOthersAtOnce() {
        assertThrows(IllegalStateException.class,
                () -> Retry.of(failing(new IllegalStateException(), 9)).on(IOException.class).call());
        // `IllegalStateException` is not listed, so it is thrown after a single call.
        assertEquals(1, calls.get());

        assertThrows(IOException.class, () -> Retry.of(failing(new IOException("fatal"), 9)).on(IOException.class)
                .filter(t -> !t.getMessage().equals("fatal")).call());
        // The filter returns false for "fatal", so this listed type is not retried either.
        assertEquals(1, calls.get());
    }
}
