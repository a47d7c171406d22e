/*
 * Checks that `RuntimeDumper.captureDiagnostics` writes memory statistics and a thread dump,
 * including the calling thread's stack, by capturing what it prints to standard error.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vwsa.utils.RuntimeDumper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RuntimeDumperTest {
    @Test
    void logsStatisticsAndThreadDump() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer so the output can be inspected. The finally block
        // puts the real stream back even if the dump throws.
        System.setErr(new PrintStream(buf, true));
        try {
            RuntimeDumper.captureDiagnostics();
        } finally {
            System.setErr(err);
        }
        String out = buf.toString();
        assertTrue(out.contains("Heap     [Init:"), out);
        assertTrue(out.contains("----- Start of Thread Dump -----"), out);
        // The dump must show this test method's frame on the current thread.
        assertTrue(out.contains("RuntimeDumperTest.logsStatisticsAndThreadDump"), out);
    }
}
