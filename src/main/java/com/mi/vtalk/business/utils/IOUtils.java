/*
 * Stream helpers: one computes the SHA-1 digest of a file read in 8 KB blocks, and the other does
 * a buffered copy between streams, which the multipart upload uses.
 */
package com.mi.vtalk.business.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IOUtils {

    /**
     * SHA-1 of the file's content.
     */
    public static byte[] getFileSha1Digest(String path) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // The loop ends when read returns -1 at end of file, and the stream is closed in
            // finally even when reading throws.
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return md.digest();
    }

    /**
     * Copies until the end of in; closes neither stream. Returns the bytes copied.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        // Copying stops when read returns -1, and the running total is a long, so files over 2 GB
        // count correctly.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }
}
