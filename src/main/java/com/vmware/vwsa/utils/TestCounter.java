package com.vmware.vwsa.utils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread-safe counter for testing asynchronous operations. For example
 * when some operation on integration test takes unknown amount time (unpredictable
 * because of the potentially big fluence and other test environment issues)
 * when you normally use Thread.sleep(N) as a hack, the TestCounter let you
 * wait for the counter, and when the counter reaches the expectation it proceeds.
 * If the expected counter value has exceeded, the waitFor() will yells at you that
 * the expectation is broken immediately. If the timeout is reached, the waitFor()
 * yells at you as well.
 *
 * One may increment counter with the key + 1, where key could be an arbitrary object.
 * Please make sure one doesn't use a new key continuously, otherwise it'll explode.
 */
public class TestCounter {
    /**
     * All state is static and shared by the whole JVM. Tests that use the same key see each
     * other's counts until clear() or remove().
     */
    private static final Logger log = LoggerFactory.getLogger(TestCounter.class);
    private static final Map<String, Integer> counter = new HashMap<>();
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * A Condition can only come from the write lock, so waiting must hold the write lock.
     */
    private static final Condition changed = lock.writeLock().newCondition();

    private static <T> T withWriteLock(Supplier<T> callable) {
        lock.writeLock().lock();
        try {
            return callable.get();
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static void withWriteLock(Runnable runnable) {
        withWriteLock(()->{
            runnable.run();
            return null;
        });
    }

    private static <T> T withReadLock(Supplier<T> callable) {
        lock.readLock().lock();
        try {
            return callable.get();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * @param k  a key. If the key is a Class, its name will be used as key.
     * @return the updated counter value
     */
    public static int touch(Object k) {
        return withWriteLock(()->{
            // get() takes the read lock while the write lock is held, which the reentrant lock
            // permits.
            int n = get(k);
            n++;
            // Keys are compared by string. Different objects with equal toString() share one
            // counter. A null key throws NullPointerException.
            String key = convertKey(k);
            log.info("TestCounter {}={}", key, n);
            counter.put(key, n);
            // Wakes every waiter, whatever its key. Each waiter re-reads its own key.
            changed.signalAll();
            return n;
        });
    }

    public static int get(Object k) {
        return withReadLock(()->{
            return counter.getOrDefault(convertKey(k), 0);
        });
    }

    public static void clear() {
        withWriteLock(()-> {
            log.info("TestCounter clear");
            counter.clear();
            changed.signalAll();
        });
    }

    public static int all() {
        return withReadLock(()->{
            int all = 0;
            for (int n : counter.values()) {
                all += n;
            }
            return all;
        });
    }

    public static void remove(Object k) {
        withWriteLock(()-> {
            String key = convertKey(k);
            log.info("TestCounter remove {}", key);
            counter.remove(key);
            changed.signalAll();
        });
    }

    public static String dump() {
        return withReadLock(()-> String.format("TestCounter: %s", counter));
    }

    private enum ComparisonMode {
        EXPECT_EQUAL_AND_FAIL_FAST_ON_EXCEEDING,
        EQUAL,
        EQUAL_OR_GREATER_THAN,
    };

    /**
     * A count already matching returns at once, even with a zero timeout. The timeout is measured
     * with the wall clock.
     */
    private static void waitForImpl(Object k, int expected, ComparisonMode mode, long timeout, TimeUnit unit, String message) {
        long start = System.currentTimeMillis();
        long totalTimeoutMs = unit.toMillis(timeout);
        while (true) {
            int current = get(k);
            if (current == expected) {
                return;
            }
            // raise always throws, so the calls below end the wait.
            Consumer<String> raise = (type) -> {
                log.warn("Dump {}", dump());
                String msg = String.format("%s waiting for counter. k=%s, expected=%s, current=%s, mode=%s.",
                        type, k, expected, current, mode);
                if (message != null)
                    msg += " Message: " + message;
                throw new RuntimeException(msg);
            };
            // Only the fail-fast mode throws on an overshoot. EQUAL keeps waiting, because
            // remove() or clear() can bring the count back to 0.
            switch (mode) {
                case EXPECT_EQUAL_AND_FAIL_FAST_ON_EXCEEDING -> {
                    if (current > expected) {
                        raise.accept("Exceeded error");
                    }
                }
                case EQUAL -> {
                    // no-op, just wait more to reach timeout
                }
                case EQUAL_OR_GREATER_THAN -> {
                    if (current >= expected)
                        return;
                }
                // Unreachable with the current enum values.
                default -> {
                    throw new IllegalStateException("New mode?" + mode);
                }
            }
            long remainingTimeoutMs = totalTimeoutMs - (System.currentTimeMillis() - start);
            if (remainingTimeoutMs <= 0) {
                // This one will do throw.
                raise.accept("Timeout");
            }
            // Block-wait for notification of counter changes
            long waitMs = remainingTimeoutMs > 200 ? 200: remainingTimeoutMs;
            withWriteLock(() -> {
                try {
                    // The return value is ignored. The loop re-reads the count after any wake-up,
                    // including spurious ones.
                    changed.await(waitMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // This one will do throw.
                    raise.accept("Interrupted");
                }
            });
        }
    }

    /**
     * An overshoot does not fail. The call waits for the exact value or the timeout.
     */
    public static void waitForExact(Object k, int expected, long timeout, TimeUnit unit) {
        waitForImpl(k, expected, ComparisonMode.EQUAL, timeout, unit, null);
    }

    public static void waitForExact(Object k, int expected, Duration timeout) {
        waitForImpl(k, expected, ComparisonMode.EQUAL, timeout.toMillis(), TimeUnit.MILLISECONDS, null);
    }

    public static void waitForExact(Object k, int expected, Duration timeout, String message) {
        waitForImpl(k, expected, ComparisonMode.EQUAL, timeout.toMillis(), TimeUnit.MILLISECONDS, message);
    }

    /**
     * Throws as soon as the count passes expected, without waiting for the timeout.
     */
    public static void waitFor(Object k, int expected, long timeout, TimeUnit unit) {
        waitForImpl(k, expected, ComparisonMode.EXPECT_EQUAL_AND_FAIL_FAST_ON_EXCEEDING, timeout, unit, null);
    }

    public static void waitFor(Object k, int expected, Duration timeout) {
        waitForImpl(k, expected, ComparisonMode.EXPECT_EQUAL_AND_FAIL_FAST_ON_EXCEEDING, timeout.toMillis(), TimeUnit.MILLISECONDS, null);
    }

    public static void waitFor(Object k, int expected, Duration timeout, String message) {
        waitForImpl(k, expected, ComparisonMode.EXPECT_EQUAL_AND_FAIL_FAST_ON_EXCEEDING, timeout.toMillis(), TimeUnit.MILLISECONDS, message);
    }

    /**
     * @deprecated Use {@link #waitForAtLeast(Object, int, Duration) } instead
     */
    @Deprecated(forRemoval = true)
    public static void waitForGreaterThan(Object k, int minimal, Duration timeout) {
        // Despite the name, this returns when the count equals minimal.
        waitForImpl(k, minimal, ComparisonMode.EQUAL_OR_GREATER_THAN, timeout.toMillis(), TimeUnit.MILLISECONDS, null);
    }

    /**
     * @deprecated Use {@link #waitForAtLeast(Object, int, Duration, String) } instead
     */
    @Deprecated(forRemoval = true)
    public static void waitForGreaterThan(Object k, int minimal, Duration timeout, String message) {
        waitForImpl(k, minimal, ComparisonMode.EQUAL_OR_GREATER_THAN, timeout.toMillis(), TimeUnit.MILLISECONDS, message);
    }

    public static void waitForAtLeast(Object k, int minimal, Duration timeout) {
        waitForImpl(k, minimal, ComparisonMode.EQUAL_OR_GREATER_THAN, timeout.toMillis(), TimeUnit.MILLISECONDS, null);
    }

    public static void waitForAtLeast(Object k, int minimal, Duration timeout, String message) {
        waitForImpl(k, minimal, ComparisonMode.EQUAL_OR_GREATER_THAN, timeout.toMillis(), TimeUnit.MILLISECONDS, message);
    }

    private static String convertKey(Object k) {
        // The key of a counter is it's toString() value. If the object is a Class
        // then its name is used.
        if (k instanceof Class) {
            return ((Class<?>) k).getName();
        } else {
            return k.toString();
        }
    }
}
