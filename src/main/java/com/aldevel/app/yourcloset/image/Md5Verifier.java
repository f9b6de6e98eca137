/*
 * Checks a file against an expected MD5 hex string. computeMd5 streams the file through
 * MessageDigest in 8 KB chunks and formats the result as 32 lowercase hex digits, and verifyMd5
 * compares that case-insensitively with the given string. An empty string, a null file, an
 * unavailable algorithm or a file that cannot be opened yields false, while a read error partway
 * through raises RuntimeException.
 */
package com.aldevel.app.yourcloset.image;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Verifier {

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened; the stream is closed in
     * the finally block below.
     */
    private static String computeMd5(File updateFile) {
        String calculatedDigest = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", "Exception while getting digest", e);
            return calculatedDigest;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e("MD5", "Exception while getting FileInputStream", e);
            return calculatedDigest;
        }

        byte[] buffer = new byte[8192];
        int read;

        try {
            // Only the bytes actually read in each pass are fed to the digest; the loop stops at
            // end of file.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            byte[] md5sum = digest.digest();
            // Signum 1 keeps the 16-byte digest non-negative. toString(16) drops leading zeros, so
            // the padding below restores the full 32 characters, and a digest beginning with byte
            // 0x0a gains a leading "0".
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MD5", "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Rejects empty or null input before doing any file work; a null digest from computeMd5 also
     * gives false.
     */
    public static boolean verifyMd5(String md5, File updateFile) {
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            Log.e("MD5", "MD5 string empty or updateFile null");
            return false;
        }

        String calculatedDigest = computeMd5(updateFile);
        if (calculatedDigest == null) {
            Log.e("MD5", "calculatedDigest null");
            return false;
        }

        Log.v("MD5", "Calculated digest: " + calculatedDigest);
        Log.v("MD5", "Provided digest: " + md5);

        // The case-insensitive comparison lets an uppercase expected string match the lowercase
        // computed one.
        return calculatedDigest.equalsIgnoreCase(md5);
    }

}
