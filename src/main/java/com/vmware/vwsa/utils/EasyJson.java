package com.vmware.vwsa.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * A very simple JSON handling utility for NON-CRITICAL components that do NOT handle user inputs.
 * For example, unit test data, reference files. It is
 * designed to keep the code simple in such scenarios. The functionality is very limited. Thus, the usage boundary is
 * clear. Please be aware of the limitation while using it. If any functional gaps are identified, consider applying
 * a more complete JSON library.
 */
public class EasyJson {
    private final JsonObject root;

    private EasyJson(JsonObject root) {
        this.root = root;
    }

    public static EasyJson fromFile(String filePath) throws IOException {
        Gson gson = new Gson();

        try (FileReader reader = new FileReader(filePath)) {
            BufferedReader bufReader = new BufferedReader(reader);
            // An empty file gives a null root, and any later get() then throws
            // NullPointerException.
            JsonObject root = gson.fromJson(bufReader, JsonObject.class);

            return new EasyJson(root);
        }
    }

    public static EasyJson from(String text) {
        Gson gson = new Gson();
        JsonObject root = gson.fromJson(text, JsonObject.class);

        return new EasyJson(root);
    }

    /**
     * Looks up an element by a dot-separated path, e.g. "a.b.c".
     * Returns null if any intermediate object is missing.
     */
    public JsonElement get(String path) {
        // Keys that themselves contain dots cannot be addressed.
        String[] parts = path.split("\\.");

        JsonObject obj = root;

        for (int i=0; i<parts.length; i++) {
            String k = parts[i];

            if (i >= parts.length-1) {
                // The last segment may be any element type, including JsonNull for an explicit
                // null.
                return obj.get(k);
            }

            // A missing key returns null. An intermediate that is an array or primitive throws
            // ClassCastException.
            obj = obj.getAsJsonObject(k);

            if (obj == null) {
                return null;
            }
        }

        throw new Error("Never reach here");
    }

    public String getString(String path, String defaultValue) {
        JsonElement elem = get(path);

        if (elem == null) {
            return defaultValue;
        }

        // Objects, arrays and JsonNull throw UnsupportedOperationException, so an explicit null
        // does not fall back to the default.
        return elem.getAsString();
    }

    public String getString(String path) {
        JsonElement elem = get(path);

        if (elem == null) {
            return null;
        }

        return elem.getAsString();
    }
}
