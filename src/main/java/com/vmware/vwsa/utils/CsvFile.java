package com.vmware.vwsa.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A very simple CSV file utility for NON-CRITICAL components that do NOT handle user inputs.
 * For example, unit test data, reference files. It is
 * designed to keep the code simple in such scenarios. The functionality is very limited. Thus, the usage boundary is
 * clear. Please be aware of the limitation while using it. If any functional gaps are identified, consider applying
 * better CSV file utility such as SuperCsv: https://supercsv.sourceforge.net/
 */
public class CsvFile {
    /**
     * Filled by CsvFileLoader. columns holds the header (or filtered) names in order, and each
     * data row is aligned with it.
     */
    public String path;
    public List<String> columns;
    public List<String[]> data = new ArrayList<>();

    public static CsvFileLoader of(String filePath) {
        return new CsvFileLoader(filePath);
    }

    public Map<String,String> row(int n) {
        return row(n, null);
    }

    /**
     * n is zero-based over data rows; the header is excluded. The map keeps column order, and
     * duplicate column names keep the last cell.
     */
    public <T> Map<String,T> row(int n, Class<T> type) {
        Map<String,T> ret = new LinkedHashMap<>();

        String[] row = data.get(n);
        for (int i=0; i< columns.size(); i++) {
            ret.put(columns.get(i), convert(row[i], type));
        }

        return ret;
    }

    /**
     * A null type means String. Numeric types throw NumberFormatException on empty or non-numeric
     * cells. Any other type throws.
     */
    private static <T> T convert(String val, Class<T> type) {
        if (type == null || type == String.class) {
            return (T) val;
        }
        else if (type == Double.class) return (T) Double.valueOf(val);
        else if (type == Float.class) return (T) Float.valueOf(val);
        else if (type == Integer.class) return (T) Integer.valueOf(val);
        else if (type == Long.class) return (T) Long.valueOf(val);
        else if (type == Short.class) return (T) Short.valueOf(val);
        else throw new RuntimeException("Unsupported type: " + type);
    }

    @Override
    public String toString() {
        return String.format("CsvFile(path=%s, columns=%s, rows=%d)", path, columns, data.size());
    }
}
