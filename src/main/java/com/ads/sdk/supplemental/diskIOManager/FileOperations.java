/*
 * Reads and writes whole text files in an "adsSDK" folder that sits beside the app's files
 * directory. getDirectory resolves that folder and creates it on first use. readFile and writeFile
 * both touch the file while holding one static lock, so the async wrappers cannot interleave a
 * read with a write. Failures are logged and swallowed: a read returns an empty string and a write
 * simply returns.
 */
package com.ads.sdk.supplemental.diskIOManager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class FileOperations {

    /**
     * Shared by readFile and writeFile so that a read in this class never sees a file that
     * writeFile has only partly written.
     */
    private static final Object lock = new Object();

    /**
     * For a files dir of /data/data/app/files, the parent is /data/data/app, giving
     * /data/data/app/adsSDK. The second isDirectory check covers the folder appearing between the
     * first check and mkdir, so null means it truly could not be created.
     */
    private static java.io.File getDirectory(Context context) {
        File originalDirectory = context.getFilesDir();
        /* Directory is 1 level up from the file directory */
        File newDirectory = new File(originalDirectory.getParent(), "adsSDK");
        // Create directory if it doesn't exist
        if (!newDirectory.isDirectory()) {
            if (!newDirectory.mkdir() && !newDirectory.isDirectory()) {
                return null;
            }
        }
        return newDirectory;
    }

    public static String readFile(Context context, String fileName) {
        if (context == null) {
            Log.e("MireVikSDK", "FileOperations: null context provided");
            return "";
        }
        File directory = getDirectory(context);
        if (directory == null) {
            Log.e("MireVikSDK", "FileOperations: failed to get/create directory");
            return "";
        }
        synchronized (lock) {
            File file = new File(directory, fileName);
            try (FileInputStream fis = new FileInputStream(file)) {
                // The buffer is sized from file.length() cast to int, and one read must fill it. A
                // short read or a missing file throws, and the catch turns that into "".
                byte[] data = new byte[(int) file.length()];
                if (fis.read(data) != data.length) {
                    throw new IOException("Failed to read the entire file.");
                }
                // Decodes with the platform default charset, the same one content.getBytes() uses
                // in writeFile.
                return new String(data);
            } catch (Exception e) {
                Log.e("MireVikSDK", "FileOperations: error reading file: " + e.getMessage());
                return "";
            }
        }
    }

    public static void writeFile(Context context, String fileName, String content) {
        synchronized (lock) {
            File directory = getDirectory(context);
            if (directory == null) {
                return;
            }
            File file = new File(directory, fileName);
            FileOutputStream fos = null;
            try {
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        return;
                    }
                }
                // Opening without append truncates the file, so each call replaces the whole
                // content rather than adding to it.
                fos = new FileOutputStream(file);
                fos.write(content.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MireVikSDK", "FileOperations: error writing file: " + e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Asynchronous read file method
    public static CompletableFuture<String> readFileAsync(Context context, String fileName) {
        // Runs on the common ForkJoinPool. The future completes with "" on failure rather than
        // exceptionally, because readFile catches everything.
        return CompletableFuture.supplyAsync(() -> readFile(context, fileName));
    }

    // Asynchronous write file method
    public static CompletableFuture<Void> writeFileAsync(Context context, String fileName, String content) {
        // Like readFileAsync, this completes normally even when the write fails.
        return CompletableFuture.runAsync(() -> writeFile(context, fileName, content));
    }

}
