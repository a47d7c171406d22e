/*
 * Runs a periodic task on one daemon thread started by postConstruct. Each loop calls runCycle and
 * then waits the number of milliseconds it returns; while paused, the loop polls every 10 seconds
 * instead. The running flag also serves as the monitor for every wait, so wakeup and close can end
 * a wait early through notifyAll. A thrown exception is logged and followed by the
 * getExceptionDelay wait rather than ending the thread; only close stops the loop.
 */
package com.vmware.vwsa.utils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DaemonService implements IDaemonService {
    private static final Logger log = LoggerFactory.getLogger(DaemonService.class);

    protected final String name;

    private final AtomicBoolean running = new AtomicBoolean(true);

    private volatile Thread worker;

    private volatile boolean paused;

    /**
     * Guarded by the running monitor; records a wakeup that arrives before the worker starts
     * waiting, so that wakeup is not lost.
     */
    private boolean wakeupPending;

    private final int priority;

    /**
     * Leaves paused false, so the worker starts cycling as soon as postConstruct runs.
     */
    public DaemonService() {
        name = getClass().getSimpleName();
        priority = 4;
    }

    public DaemonService(String name, boolean autoStart) {
        this.name = name;
        paused = !autoStart;
        priority = 4;
    }

    public DaemonService(String name, boolean autoStart, int priority) {
        this.name = name;
        paused = !autoStart;
        this.priority = priority;
    }

    @PostConstruct
    public void postConstruct() {
        log.info("[{}] postConstruct - start", name);

        // A second call would start a second worker thread, so it is rejected.
        if (worker != null) {
            throw new RuntimeException("Duplicated initialization. Daemon class: " + getClass().getName());
        }

        worker = new Thread(this::run, name);
        worker.setPriority(priority);
        worker.setDaemon(true);
        worker.start();

        log.info("[{}] postConstruct - complete", name);
    }

    @PreDestroy
    public void preDestroy() {
        close();
    }

    @Override
    public void close() {
        log.info("[{}] close - start", name);

        synchronized (running) {
            running.set(false);
            running.notifyAll();
        }

        if (worker != null) {
            try {
                // Waits up to 10 seconds for the current cycle to finish, then interrupts in case
                // the worker is still blocked.
                worker.join(10000);

                if (worker.isAlive()) {
                    log.warn("[{}] timeout waiting for worker exit", name);
                }

                worker.interrupt();
            } catch (InterruptedException e) {
                log.error("[{}] Interrupted waiting for worker exit", name, e);
            }
        }

        log.info("[{}] close - complete", name);
    }

    protected void sleep(long millis) {
        synchronized (running) {
            try {
                if (running.get() && !wakeupPending) {
                    // A delay of 0 makes wait block until wakeup or close notifies; a negative
                    // delay throws IllegalArgumentException, which run catches and follows with
                    // the exception delay.
                    running.wait(millis);
                }
                wakeupPending = false;
            } catch (InterruptedException e) {
                log.warn("[{}] Interrupted", name);
            }
        }
    }

    private void run() {
        log.info("[{}] worker - start", name);

        while (running.get()) {
            try {
                if (paused) {
                    sleep(10000);
                } else {
                    long delay = runCycle();
                    sleep(delay);
                }
            } catch (Exception e) {
                log.error("[{}] Unexpected exception", name, e);

                sleep(getExceptionDelay());
            }
        }

        log.info("[{}] worker - exit", name);
    }

    protected long getExceptionDelay() {
        return 5000;
    }

    @Override
    public void wakeup() {
        synchronized (running) {
            wakeupPending = true;
            running.notifyAll();
        }
    }

    @Override
    public void pause() {
        // Takes effect at the next loop pass; a cycle already running finishes first.
        paused = true;
    }

    @Override
    public void resume() {
        // The wakeup cuts short the paused 10-second wait so the next cycle starts immediately.
        paused = false;
        wakeup();
    }

    public abstract long runCycle();
}
