/*
 * Copies one file's bytes to another through NIO channels, creating or truncating the destination.
 */
package com.aldevel.app.yourcloset.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

final public class FileUtils {

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileInputStream inputStream;
        FileOutputStream outputStream = null;

        inputStream = new FileInputStream(sourceFile);
        try {
            outputStream = new FileOutputStream(destFile);

            FileChannel src = inputStream.getChannel();
            FileChannel dst = outputStream.getChannel();

            long transferredBytes = 0;
            long totalBytes = src.size();

            // transferTo may move fewer bytes than asked, so the loop advances the position and
            // shrinks the remainder; with 10 bytes, a first call moving 6 leaves a second call at
            // position 6 for 4. An empty source skips the loop and leaves an empty destination.
            while (totalBytes > 0) {
                long count = src.transferTo(transferredBytes, totalBytes, dst);
                transferredBytes += count;
                totalBytes -= count;
            }
        } finally {
            inputStream.close();
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
