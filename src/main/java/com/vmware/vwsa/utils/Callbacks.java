/*
 * Callback registry contract; with() returns an AutoCloseable handle whose close() throws no
 * checked exception, so try-with-resources needs no catch.
 */
package com.vmware.vwsa.utils;

public interface Callbacks<T> {
    void add(T callback);

    void remove(T callback);

    void clear();

    interface ManagedCallback extends AutoCloseable {
        @Override
        void close();
    }

    ManagedCallback with(T callback);
}
