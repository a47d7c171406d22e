/*
 * Checks dotted-path lookups into nested JSON, read either from a string or from a file.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vwsa.utils.EasyJson;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EasyJsonTest {
    private static final String TEXT = "{\"a\":{\"b\":{\"c\":\"x\",\"n\":5}}}";

    @Test
    void looksUpNestedPaths(@TempDir Path dir) throws Exception {
        EasyJson json = EasyJson.from(TEXT);
        assertEquals(5, json.get("a.b.n").getAsInt());
        // A path whose middle key is missing gives null instead of throwing.
        assertNull(json.getString("a.z.c"));
        // The second argument is returned when the last key is absent.
        assertEquals("default", json.getString("a.b.z", "default"));

        Path file = Files.writeString(dir.resolve("data.json"), TEXT);
        assertEquals("x", EasyJson.fromFile(file.toString()).getString("a.b.c"));
    }
}
