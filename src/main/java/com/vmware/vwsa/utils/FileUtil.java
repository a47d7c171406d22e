/*
 * Static file helpers: create directories, rename, copy, download from a URL and overwrite a file
 * with a string. All of them catch IOException and only log it, so a caller gets no return value
 * or exception to tell success from failure and must check the file system itself if it matters.
 * Each call opens and closes its own streams or channels, and the helpers share no state.
 */
package com.vmware.vwsa.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    public static void createDirectories(String p) {
        var path = Path.of(p);
        // An existing path is left alone; any other creation error is logged, not thrown.
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                log.error("Fail to create directory for path: {}", p, e);
            }
        }
    }

    public static void rename(String src, String target) {
        var path = Paths.get(src);
        var targetPath = Path.of(target);
        // When the source is missing nothing happens and nothing is logged.
        if (Files.exists(path)) {
            try {
                // The existing target is deleted first because Files.move without REPLACE_EXISTING
                // fails when the target exists; if the move then fails, the target is already
                // gone.
                Files.deleteIfExists(targetPath);
                Files.move(path, targetPath);
            } catch (IOException e) {
                log.error("Fail to rename file: {} to {}", src, target, e);
            }
        }
    }

    public static void copyFile(String src, String target) {
        var source = Paths.get(src);
        var targetPath = Path.of(target);
        try {
            // REPLACE_EXISTING lets an existing target be overwritten instead of throwing
            // FileAlreadyExistsException.
            Files.copy(source, targetPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Fail to copy file: {} to {}", src, target, e);
        }
    }

    public static void downloadFromUrl(String url, String targetPath) {

        ReadableByteChannel readChannel = null;
        FileOutputStream out = null;
        try {
            URL target = new URL(url);
            readChannel = Channels.newChannel(target.openStream());
            // FileOutputStream truncates any existing file, so the download starts writing at
            // position 0 of an empty file.
            out = new FileOutputStream(targetPath);
            final FileChannel fileChannel = out.getChannel();
            fileChannel.transferFrom(readChannel, 0, Long.MAX_VALUE);

        } catch (IOException e) {
            log.error("Fail to download file from URL: {} ", url, e);
        } finally {
            if (readChannel != null) {
                try {
                    readChannel.close();
                } catch (IOException e) {
                    log.warn("closing readChannel error", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.warn("closing config error", e);
                }
            }
        }
    }

    public static void writeStringToFile(String content, String targetFile) {
        RandomAccessFile file = null;
        FileChannel channel = null;
        try {
            // Mode "rw" creates the file if needed but keeps existing content, so writing starts
            // at offset 0 over the old bytes.
            file = new RandomAccessFile(targetFile, "rw");
            channel = file.getChannel();
            // getBytes() uses the platform default charset, so the byte count can differ from the
            // string length for non-ASCII text.
            byte[] bytes = content.getBytes();
            ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
            buffer.put(bytes);
            buffer.flip();
            channel.write(buffer);
            // drop any leftover bytes of a previously longer file
            channel.truncate(bytes.length);
        } catch (IOException e) {
            log.error("Fail to write file path: {} ", targetFile, e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    log.warn("closing file error", e);
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    log.warn("closing channel error", e);
                }
            }
        }
    }
}
