/*
 * A builder that runs a Callable or Runnable and retries it when it throws. Settings chosen with
 * on(), filter(), limit(), intervalMs() and logger() decide which throwables are retried, how
 * often, how long to pause and where to report each retry; call() then runs the loop. A throwable
 * that is not retryable, or the one after the limit is used up, is rethrown unchanged.
 */
package com.vmware.vwsa.utils;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * usage:
 * Retry.of(some_fn).on(IOException.class).intervalMs(2000).call();
 */
public class Retry<T> {
    private static final Logger log = LoggerFactory.getLogger(Retry.class);

    private final Callable<T> fn;
    private long intervalMs;
    /**
     * Number of retries after the first try: with the default 2, fn runs up to 3 times before the
     * third throwable escapes.
     */
    private int limit = 2;

    private Set<Class<? extends Throwable>> exceptions;
    private Predicate<Throwable> filter;

    private BiConsumer<String, Throwable> logger;

    public static <T> Retry<T> of(Callable<T> fn) {
        return new Retry<>(fn);
    }

    public static <T> Retry<T> of(Runnable fn) {
        Callable<T> t = () -> {
            fn.run();
            return null;
        };
        return Retry.of(t);
    }

    /**
     * filter exceptions
     *
     * @param ex throwable classes
     * @return retry
     */
    public Retry<T> on(Class<? extends Throwable>... ex) {
        // Set.of throws IllegalArgumentException on duplicate classes and NullPointerException on
        // a null element.
        exceptions = Set.of(ex);
        return this;
    }

    /**
     * call fn with retry against throwables
     *
     * @return return value of {@link #fn}
     */
    @SneakyThrows
    public T call() {
        int n = 0;
        while (true) {
            try {
                return fn.call();
            } catch (Throwable t) {
                if (isRetryable(t)) {
                    n++;
                    // n counts failures: the first two retryable failures log "retry 1/2" and
                    // "retry 2/2" and sleep; the third makes n 3 > 2 and is rethrown.
                    if (n > limit) throw t;
                } else {
                    throw t;
                }
                if (logger != null) {
                    logger.accept(String.format("retry %d/%d", n, limit), t);
                } else {
                    log.info(String.format("retry %d/%d: %s", n, limit, LogHelper.getCause(t)));
                }

                //noinspection BusyWait
                Thread.sleep(intervalMs);
            }
        }
    }

    private boolean isRetryable(Throwable t) {
        // With no on() and no filter(), every throwable, errors included, is retried; when both
        // are set, a throwable must pass both.
        if ((exceptions != null) && exceptions.stream().noneMatch(c -> c.isInstance(t)))
            return false;
        if ((filter != null) && !filter.test(t))
            return false;
        return true;
    }

    private Retry(Callable<T> fn) {
        this.fn = fn;
    }

    public long intervalMs() {
        return intervalMs;
    }

    public Retry<T> intervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }

    public int limit() {
        return limit;
    }

    public Retry<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Set<Class<? extends Throwable>> exceptions() {
        return exceptions;
    }

    public Predicate<Throwable> filter() {
        return filter;
    }

    public Retry<T> filter(Predicate<Throwable> filter) {
        this.filter = filter;
        return this;
    }

    public Retry<T> logger(BiConsumer<String, Throwable> logger) {
        this.logger = logger;
        return this;
    }
}
