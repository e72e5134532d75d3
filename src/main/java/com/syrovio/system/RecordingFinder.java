/*
 * Locates the app's private recordings folder under internal storage and deletes stale files in
 * it. Each method resolves the folder first, creating it when absent. If that fails, it returns
 * null or logs a warning and stops. The log tag is a static field that AstManagerActivity
 * overrides.
 */
package com.syrovio.system;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.time.Duration;

class RecordingFinder {

    private static String logFileName = "RecordingFinder";

    public static String getLogFileName() {
        return logFileName;
    }

    public static void setLogFileName(String logFileName) {
        RecordingFinder.logFileName = logFileName;
    }

    /**
     * Returns null rather than throwing when the folder is missing and cannot be created.
     */
    public static File getPrivateDownloadsDir(Context context) throws Exception {

        final String recordingsPath = context.getFilesDir().toString() + "/recordings";
        final File recordingsDir = new File(recordingsPath);

        if (!recordingsDir.exists()) {
            if (!recordingsDir.mkdirs()) {
                return null;
            }
        }

        return recordingsDir;
    }

    public static File makePrivateDownloadsPath(Context context, String fileName) throws Exception {

        File rootFile = getPrivateDownloadsDir(context);
        if (rootFile == null) {
            return null;
        }

        // The name is appended as given, so a name containing slashes points into a subfolder that
        // nothing here creates.
        final String filePrivatePath = rootFile.toString() + "/" + fileName;
        return new File(filePrivatePath);
    }

    public static void clearUnusedPrivateDownloads(Context context, Duration duration) throws Exception {

        File downloadsDir = getPrivateDownloadsDir(context);
        if (downloadsDir == null) {
            Log.w(getLogFileName(), "The downloads dir is null");
            return;
        }

        File[] files = downloadsDir.listFiles();
        if (files == null) {

            Log.d(getLogFileName(), "Files not found");
            return;
        }

        // Calculate the cutoff time for determining stale files
        long cutoffTime = System.currentTimeMillis() - duration.toMillis();

        for (File file : files) {
            // Subfolders and files that cannot be written are skipped without any log entry.
            if (file.isFile() && file.canWrite()) {

                // Skip files modified within the duration
                if (cutoffTime < file.lastModified()) {

                    Log.d(getLogFileName(), "Skip the file " + file);
                    continue;
                }

                // Delete the file
                if (file.delete()) {
                    Log.d(getLogFileName(), "The recording file has been removed " + file);
                } else {
                    Log.w(getLogFileName(), "Failed to remove the file " + file);
                }
            }
        }
    }
}
