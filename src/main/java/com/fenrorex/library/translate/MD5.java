/*
 * Computes MD5 digests of a string's UTF-8 bytes or of a file's contents as 32 lowercase hex
 * characters. A null string, a null file, a path that is not a regular file, and read errors all
 * give null.
 */
package com.fenrorex.library.translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，小写十六进制
 */
public class MD5 {

    public static String md5(String input) {
        if (input == null) {
            return null;
        }
        MessageDigest digest = newDigest();
        return toHex(digest.digest(input.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    public static String md5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            // The file is streamed in 4 KB blocks, so large files are not loaded whole; the loop
            // ends at end of stream, where read returns -1.
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected; it is
            // rethrown unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF turns the signed byte into 0–255, so (byte) -1 prints "ff"; %02x pads 0x0a
            // to "0a". Sixteen digest bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
