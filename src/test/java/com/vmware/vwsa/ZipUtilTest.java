/*
 * Checks that each compression pair in `ZipUtil` restores the original text, and that `compress`
 * refuses an empty string.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.ZipUtil;

import org.junit.jupiter.api.Test;

class ZipUtilTest {
    @Test
    void roundTripsAndRefusesEmptyInput() {
        String text = "some text, some text, some text";
        assertEquals(text, ZipUtil.decompress(ZipUtil.compress(text)));
        assertEquals(text, ZipUtil.decodeFromBase64AndGzip(ZipUtil.encodeAsGzipAndBase64(text)));
        // An empty input is rejected with `IllegalArgumentException` rather than compressed.
        assertThrows(IllegalArgumentException.class, () -> ZipUtil.compress(""));
    }
}
