/*
 * Exercises the `FileUtil` helpers on a temporary directory: nested directory creation, writing,
 * copying, renaming and download over HTTP. The download comes from a local server that always
 * answers "downloaded".
 */
package com.vmware.vwsa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vwsa.utils.FileUtil;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
    @TempDir
    Path dir;

    @Test
    void writesCopiesRenamesAndDownloads() throws Exception {
        Path sub = dir.resolve("a/b");
        // Both "a" and the nested "b" are created in one call.
        FileUtil.createDirectories(sub.toString());
        assertTrue(Files.isDirectory(sub));

        String file = sub.resolve("f.txt").toString();
        FileUtil.writeStringToFile("a much longer text", file);
        // Writing a shorter text after a longer one leaves exactly "short", so the earlier content
        // is replaced, not overwritten in place.
        FileUtil.writeStringToFile("short", file);
        assertEquals("short", Files.readString(Path.of(file)));

        String copy = dir.resolve("copy.txt").toString();
        FileUtil.copyFile(file, copy);
        String renamed = dir.resolve("renamed.txt").toString();
        FileUtil.rename(copy, renamed);
        // Rename moves the file, so the source path no longer exists.
        assertFalse(Files.exists(Path.of(copy)));
        assertEquals("short", Files.readString(Path.of(renamed)));

        // Port 0 picks a free port, and it is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", ex -> {
            byte[] out = "downloaded".getBytes(UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            String target = dir.resolve("download.txt").toString();
            FileUtil.downloadFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/file", target);
            assertEquals("downloaded", Files.readString(Path.of(target)));
        } finally {
            server.stop(0);
        }
    }
}
