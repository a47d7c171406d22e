package com.vmware.vwsa.utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple callbacks registration. Registering the same callback twice is treated as a usage error.
 *
 * The protocol of using this is minimal: add and remove. Callbacks capacity is not pre-defined.
 *
 * <pre>
 * Advantages/Benefits:
 *  - Lightweight utility with minimum overhead
 *  - Protects callbacks invocation against mutation
 *  - Protects against exceptions that might be thrown by subscribers
 * </pre>
 */
public class CallbacksSimple<T> implements Callbacks<T> {
    private static final Logger log = LoggerFactory.getLogger(CallbacksSimple.class);
    private final String name;
    private final Set<T> callbacks = new CopyOnWriteArraySet<>();

    public void add(T callback) {
        // The lock makes check-then-add atomic, so two threads cannot both pass the duplicate
        // check. CopyOnWriteArraySet.add alone would silently ignore a duplicate.
        synchronized (callbacks) {
            if (callbacks.contains(callback)) {
                throw new IllegalStateException("The callback has already been registered. Duplicated registration is a usage error. Callback name: " + name);
            }
            callbacks.add(callback);
        }
    }

    public void remove(T callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public void clear() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    public void trigger(Consumer<T> consumer, String logInfo) {
        // Make a copy to protect against mutation
        Set<T> copy;
        synchronized (callbacks) {
            // This snapshot means callbacks added or removed during the loop, including by a
            // callback itself, affect only the next trigger.
            copy = new CopyOnWriteArraySet<>(callbacks);
        }
        for (T cb : copy) {
            // A failing callback is logged and the rest still run. Errors are not caught and end
            // the loop.
            try {
                consumer.accept(cb);
            } catch (Exception e) {
                String message = String.format("Error invoking callback: %s. This is an issue of the provided callback. %s", name, logInfo);
                log.error(message, e);
            }
        }
    }

    public ManagedCallback with(T callback) {
        return new ManagedCallbackImpl(callback);
    }

    public CallbacksSimple(String name) {
        this.name = name;
    }

    public class ManagedCallbackImpl implements ManagedCallback {
        private final T callback;

        /**
         * Registers immediately, so a duplicate registration throws from the constructor. Closing
         * the handle unregisters it, which suits try-with-resources.
         */
        public ManagedCallbackImpl(T callback) {
            this.callback = callback;
            CallbacksSimple.this.add(this.callback);
        }

        @Override
        public void close() {
            CallbacksSimple.this.remove(callback);
        }
    }
}
