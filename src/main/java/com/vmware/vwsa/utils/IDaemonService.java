package com.vmware.vwsa.utils;

/**
 * Background service control; AutoCloseable so it fits try-with-resources.
 */
public interface IDaemonService extends AutoCloseable {

    /**
     * wake up and execute a round
     */
    void wakeup();

    /**
     * pause, don't execute in the background
     * doesn't affect wakeup()
     */
    void pause();

    /**
     * resume after pause
     */
    void resume();

}
