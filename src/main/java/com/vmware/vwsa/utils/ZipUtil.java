package com.vmware.vwsa.utils;

import jakarta.validation.constraints.NotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression helpers
 */
public class ZipUtil {
    public static byte[] compress(@NotNull String str) {
        // An empty string is rejected, so encodeAsGzipAndBase64("") throws too.
        if (str.length() == 0) {
            throw new IllegalArgumentException("Empty input");
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        try (GZIPOutputStream gzip = new GZIPOutputStream(buf)) {
            // Both compress and decompress use the platform default charset. The pair round-trips
            // non-ASCII text only between JVMs with the same default.
            gzip.write(str.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Read after the try, because closing the gzip stream writes the trailer. Reading earlier
        // would give incomplete output.
        return buf.toByteArray();
    }

    public static String decompress(@NotNull byte[] buf) {
        // Input that is not gzip fails with IOException, which is rethrown as RuntimeException.
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(buf))) {
            byte[] result = gis.readAllBytes();
            return new String(result);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compresses the text with gzip and encodes the result as Base64
     * @param text  unencoded text
     * @return encoded text
     */
    public static String encodeAsGzipAndBase64(String text) {
        return Base64.getEncoder().encodeToString(compress(text));
    }

    /**
     * Decodes a string produced by the counterpart encodeAsGzipAndBase64().
     * @param text encoded text
     * @return plain text
     */
    public static String decodeFromBase64AndGzip(String text) {
        // Invalid Base64 throws IllegalArgumentException before decompression.
        return decompress(Base64.getDecoder().decode(text));
    }
}
