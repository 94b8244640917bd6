// Stand-in for the MiLink SDK's cipher: AES-128/CBC with a key made from the MD5 of the given key and a
// random IV put before the cipher text.
package com.mi.milink.sdk.util.crypt;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {

    private static final int IV_LEN = 16;

    /** Null when data or key is null or the cipher fails. */
    public static byte[] encrypt(byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LEN];
            new SecureRandom().nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_LEN + body.length);
            System.arraycopy(body, 0, out, IV_LEN, body.length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Null when the data was not made by encrypt with the same key. */
    public static byte[] decrypt(byte[] data, byte[] key) {
        if (data == null || key == null || data.length < IV_LEN * 2) {
            return null;
        }
        try {
            return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LEN))
                    .doFinal(data, IV_LEN, data.length - IV_LEN);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        byte[] k = MessageDigest.getInstance("MD5").digest(key);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        return c;
    }
}
