/*
 * Checks the `CsvFile` builder, where the column, row and empty-value filters are set before
 * `load`, and the row accessors that return rows as column-to-value maps. It also covers the two
 * load errors: an unknown column name and a data row whose length differs from the header.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.CsvFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvFileTest {
    @TempDir
    Path dir;

    private String write(String text) throws Exception {
        return Files.writeString(dir.resolve("data.csv"), text).toString();
    }

    @Test
    void loadsFilteredRows() throws Exception {
        // Traced: quotes around "1" and "3" are stripped, row 4 is dropped by `filterRow`, and row
        // 2 is dropped because its qty is empty, which leaves two rows.
        String path = write("id,name,qty\n\"1\",bolt,10\n2,nut,\n\"3\",washer,30\n4,screw,40\n");
        CsvFile csv = CsvFile.of(path).filterColumns("id", "qty").filterRow(r -> !r[0].equals("4"))
                .excludeAnyEmpty(true).load();
        assertEquals(2, csv.data.size());
        assertEquals(Map.of("id", "1", "qty", "10"), csv.row(0));
        // The typed accessor converts each kept value to `Integer`.
        assertEquals(Map.of("id", 3, "qty", 30), csv.row(1, Integer.class));
    }

    @Test
    void refusesUnknownColumnAndWrongRowLength() throws Exception {
        // The header has two columns but the data row has three values.
        String path = write("id,name\n1,bolt,10\n");
        assertThrows(IllegalArgumentException.class, () -> CsvFile.of(path).filterColumns("price").load());
        assertThrows(IllegalStateException.class, () -> CsvFile.of(path).load());
    }
}
