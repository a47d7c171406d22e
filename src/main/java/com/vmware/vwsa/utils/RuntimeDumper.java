/*
 * Writes JVM diagnostics to the log: heap and non-heap memory, system and process CPU load,
 * per-thread CPU time, and a full thread dump with stack traces. captureDiagnostics() runs the two
 * reports in order and then makes sure a shutdown hook is installed that repeats them when the JVM
 * exits. Each report is built in a StringWriter and logged as one message, and any Throwable is
 * caught and logged, so a call never throws.
 */
package com.vmware.vwsa.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeDumper {
    private static final Logger log = LoggerFactory.getLogger(RuntimeDumper.class);

    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    private static final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
    private static final OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
    private static volatile boolean shutdownHookInstalled = false;

    public static void main(String[] args) {
        captureDiagnostics();
    }

    public static synchronized void ensureHookOnShutdown() {
        // The flag makes installation happen at most once; when the hook itself calls
        // captureDiagnostics() during shutdown, this returns early instead of adding another hook,
        // which the runtime would reject once shutdown has begun.
        if (shutdownHookInstalled) return;
        shutdownHookInstalled = true;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("RuntimeDumper on shutdown");
            captureDiagnostics();
        }));
    }

    public static void captureDiagnostics() {
        long start = System.currentTimeMillis();
        log.info("===== RuntimeDumper Start =====");
        logMemoryAndCpuUsage();
        logThreadDump();
        long cost = System.currentTimeMillis() - start;
        log.info("===== RuntimeDumper End ===== (cost: {})", TimeUtil.formatDuration(cost));
        // The hook is installed after the first capture, so calling captureDiagnostics() anywhere
        // also arms the dump at exit.
        ensureHookOnShutdown();
    }

    public static void logMemoryAndCpuUsage() {
        try (var sw = new StringWriter(); var pw = new PrintWriter(sw)) {
            pw.println("----- Start of Memory/CPU Statistics -----");

            MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();
            MemoryUsage nonHeap = memoryMXBean.getNonHeapMemoryUsage();

            pw.printf("Memory Usage:%n");

            pw.printf("  Heap     [Init: %5dMB, Used: %5dMB, Committed: %5dMB, Max: %5dMB]%n",
                    toMB(heap.getInit()), toMB(heap.getUsed()), toMB(heap.getCommitted()), toMB(heap.getMax()));
            pw.printf("  Non-Heap [Init: %5dMB, Used: %5dMB, Committed: %5dMB, Max: %5dMB]%n",
                    toMB(nonHeap.getInit()), toMB(nonHeap.getUsed()), toMB(nonHeap.getCommitted()), toMB(nonHeap.getMax()));


            // The CPU load getters exist only on the com.sun.management extension of the bean, so
            // other platforms get the "not available" line.
            if (osMXBean instanceof com.sun.management.OperatingSystemMXBean) {

                com.sun.management.OperatingSystemMXBean extendedOsMXBean = (com.sun.management.OperatingSystemMXBean) osMXBean;
                // The getters return a fraction from 0 to 1, so 0.237 prints as 23.70%; they
                // return a negative value when the load is not available, which then prints as a
                // negative percentage.
                double systemCpuLoad = extendedOsMXBean.getSystemCpuLoad() * 100;
                double processCpuLoad = extendedOsMXBean.getProcessCpuLoad() * 100;

                pw.printf("%nCPU Usage:%n");
                pw.printf("  System-wide: %.2f%%%n", systemCpuLoad);
                pw.printf("  Process: %.2f%%%n", processCpuLoad);
            } else {
                pw.printf("%nCPU usage metrics not available on this platform.%n");
            }


            if (threadMXBean.isThreadCpuTimeSupported()) {
                pw.printf("%nThread CPU Usage:%n");
                long[] threadIds = threadMXBean.getAllThreadIds();
                // CPU times are read for all ids before thread info is fetched; a thread that ends
                // in between has no info and is skipped, and getThreadCpuTime gives -1 for it.
                long[] cpuTimes = Arrays.stream(threadIds).map(threadMXBean::getThreadCpuTime).toArray();
                for (int i = 0; i < threadIds.length; i++) {
                    var threadInfo = threadMXBean.getThreadInfo(threadIds[i]);
                    if (threadInfo != null) {
                        // getThreadCpuTime reports nanoseconds, so dividing by 1,000,000 gives the
                        // milliseconds passed to formatDuration.
                        pw.printf("  %30s: %s%n", threadInfo.getThreadName(), TimeUtil.formatDuration(cpuTimes[i] / 1_000_000L));
                    }
                }
            } else {
                pw.printf("Thread-level CPU time measurement not supported.%n");
            }

            pw.println("----- End of Memory/CPU Statistics -----");
            pw.flush();
            log.info(sw.toString());
        } catch (Throwable e) {
            log.error("Error capturing diagnostics", e);
        }
    }

    public static void logThreadDump() {
        try (var sw = new StringWriter(); var pw = new PrintWriter(sw)) {
            pw.println("----- Start of Thread Dump -----");
            // Locked monitors and synchronizers are requested, but only the header line and stack
            // frames are printed.
            ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads(true, true);
            for (int i = 0; i < threadInfos.length; i++) {
                ThreadInfo ti = threadInfos[i];

                if (ti == null)
                    continue;

                // Stays -1 when thread CPU time is not supported, and that value is passed to
                // formatDuration as is.
                long cpuTime = -1;
                if (threadMXBean.isThreadCpuTimeSupported()) {
                    cpuTime = threadMXBean.getThreadCpuTime(ti.getThreadId()) / 1_000_000L;
                }

                pw.printf("Thread (%s/%s): [%s] (%d) State: [%s] CPU: %s. Suspended=%s, native=%s, daemon=%s%n",
                        (i + 1),
                        threadInfos.length,
                        ti.getThreadName(),
                        ti.getThreadId(),
                        ti.getThreadState(),
                        TimeUtil.formatDuration(cpuTime),
                        ti.isSuspended(),
                        ti.isInNative(),
                        ti.isDaemon());
                for (StackTraceElement ste : ti.getStackTrace()) {
                    pw.printf("    at %s%n", ste);
                }
            }


            pw.println("----- End of Thread Dump-----");
            pw.flush();
            log.info(sw.toString());
        } catch (Throwable e) {
            log.error("Error capturing diagnostics", e);
        }
    }

    private static long toMB(long bytes) {
        // Integer division rounds down, so 1.5 MB shows as 1; a getMax() of -1, meaning undefined,
        // shows as 0.
        return bytes / (1024 * 1024);
    }
}
