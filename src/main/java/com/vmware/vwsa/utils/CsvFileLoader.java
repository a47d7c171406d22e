/*
 * Builds a CsvFile by streaming a file line by line. The first line becomes the header; each later
 * line is split, checked against the header width, optionally projected onto selected columns,
 * then filtered. The fluent setters must be called before load(), because each line is processed
 * against the options as it arrives. Fields are split on every comma, so a quoted field that
 * contains a comma is not kept together.
 */
package com.vmware.vwsa.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.springframework.util.StringUtils;

public class CsvFileLoader {
    /**
     * Null until the header is read; processLine relies on this to treat only the first line as
     * the header.
     */
    private String[] rawColumns;
    /**
     * For each selected column, its index in the raw header; for example, header a,b,c with
     * filterColumns("c","a") gives [2, 0].
     */
    private List<Integer> columnMapping;
    private final CsvFile ret = new CsvFile();
    private String[] filterColumns;
    private Predicate<String[]> filterRow;
    private boolean excludeAnyEmpty;
    private boolean stripQuotation = true;

    CsvFileLoader(String filePath)  {
        ret.path = filePath;
    }

    public CsvFileLoader filterColumns(String...filterColumns) {
        this.filterColumns = filterColumns;
        return this;
    }

    /**
     * The header state and the CsvFile persist across calls, so a second load() would read the
     * header line as data and append rows to the same result.
     */
    public CsvFile load() throws IOException {

        try (Stream<String> stream = Files.lines(Paths.get(ret.path))) {
            stream.forEach(this::processLine);
        }

        return ret;
    }

    private boolean processLine(String line) {
        if (rawColumns == null) {
            ret.columns = Arrays.asList(processHeader(line));
            return true;
        }

        String[] row = processData(line);

        if (row != null) {
            ret.data.add(row);
        }

        return true;
    }

    private String[] processHeader(String line) {
        rawColumns = splitLine(line);

        if (filterColumns == null) {
            return rawColumns;
        }

        List<String> rawColumnsList = Arrays.asList(rawColumns);

        columnMapping = new ArrayList<>(filterColumns.length);
        for (int i = 0; i< filterColumns.length; i++) {
            String name = filterColumns[i];
            int j = rawColumnsList.indexOf(name);
            if (j < 0) {
                throw new IllegalArgumentException("Specified column not found in CSV: " + name);
            }
            columnMapping.add(j);
        }

        return filterColumns;
    }

    private String[] splitLine(String line) {
        // A limit of -1 keeps trailing empty fields, so "a,b," yields three parts and still
        // matches a three-column header.
        String[] parts = line.split(",", -1);

        if (stripQuotation) {
            for (int i = 0; i< parts.length;i++) {
                // Only quoted fields are trimmed: ' "x" ' becomes x, while ' y ' keeps its spaces.
                String n = parts[i].trim();
                if (n.startsWith("\"") && n.endsWith("\"")) {
                    parts[i] = n.substring(1, n.length()-1);
                }
            }
        }

        return parts;
    }

    private String[] processData(String line) {
        String[] parts = splitLine(line);

        if (parts.length != rawColumns.length) {
            // The reported row number counts kept rows only, so it can lag behind the file line
            // when earlier rows were filtered out.
            throw new IllegalStateException("Invalid data length at row " + ret.data.size());
        }

        String[] row;

        if (filterColumns == null) {
            row = parts;
        }
        else {
            row = new String[filterColumns.length];

            for (int i = 0; i < filterColumns.length; i++) {
                row[i] = parts[columnMapping.get(i)];
            }
        }

        // Emptiness is judged on the projected row, so blanks in unselected columns do not drop
        // the row.
        if (excludeAnyEmpty) {
            for (String n : row) {
                if (n == null || StringUtils.isEmpty(n)) {
                    return null;
                }
            }
        }

        if (filterRow != null && ! filterRow.test(row)) {
            return null;
        }

        return row;
    }

    public CsvFileLoader filterRow(Predicate<String[]> filterRow) {
        this.filterRow = filterRow;
        return this;
    }

    public CsvFileLoader excludeAnyEmpty(boolean excludeAnyEmpty) {
        this.excludeAnyEmpty = excludeAnyEmpty;
        return this;
    }

    public CsvFileLoader stripQuotation(boolean stripQuotation) {
        this.stripQuotation = stripQuotation;
        return this;
    }
}
