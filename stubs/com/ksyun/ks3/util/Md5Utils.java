// Stand-in for the cloud-storage SDK's Md5Utils (com.ksyun.ks3.util): the MD5 of a file, Base64
// encoded, as the Content-MD5 of an upload.
package com.ksyun.ks3.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static String md5AsBase64(File file) throws FileNotFoundException, IOException {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md5.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return Base64.encodeToString(md5.digest(), Base64.NO_WRAP);
    }
}
