/*
 * A reusable flag that threads can wait on: set() and reset() change it under the object's monitor
 * and wake every waiter, and waitFor() blocks until it is true or the time runs out.
 */
package com.vmware.vwsa.utils;

import lombok.SneakyThrows;

public class Event {
    private volatile boolean flag;

    /**
     * set and notifyAll
     */
    public void set() {
        synchronized (this) {
            flag = true;
            this.notifyAll();
        }
    }

    /**
     * reset and notifyAll
     */
    public void reset() {
        synchronized (this) {
            flag = false;
            this.notifyAll();
        }
    }

    @SneakyThrows
    public boolean waitFor(long timeout) {
        synchronized (this) {
            long end = System.currentTimeMillis() + timeout;
            // Remaining time is recomputed after each wakeup, so a reset() notification or a
            // spurious wakeup resumes waiting only for what is left; the result is the flag as
            // last seen, so false means timed out.
            for (long left = timeout; !flag && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
            return flag;
        }
    }

    public boolean waitFor() {
        return waitFor(Long.MAX_VALUE);
    }

    public boolean get() {
        synchronized (this) {
            return flag;
        }
    }
}
