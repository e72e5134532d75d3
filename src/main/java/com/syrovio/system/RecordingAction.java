/*
 * Downloads a recording once into the app's private recordings folder, then hands it to a subclass
 * for a platform-specific step. execute is the entry point: downloadContent skips the network when
 * a readable file with that name already exists, and otherwise streams the URL's response body
 * into it. processDownloadedContent then works on filePath, which the base class fills in lazily.
 * Any exception along the way is logged under a tag taken from the class name and becomes false.
 */
package com.syrovio.system;

import android.app.Activity;
import android.util.Log;

import com.google.api.client.util.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

abstract class RecordingAction {

    private String logTag;

    protected String getLogTag() {

        if (logTag == null) {
            logTag = this.getClass().getSimpleName();
            // A longer simple name keeps only its first 22 characters.
            if (logTag.length() > 22) {
                logTag = logTag.substring(0, 22);
            }
        }

        return logTag;
    }

    protected final Activity activity;
    protected final String fileName;
    protected final String urlString;

    protected final boolean isVideo;

    protected File filePath;

    RecordingAction(Activity activity, String fileName, String urlString, boolean isVideo) {

        this.activity = activity;
        this.fileName = fileName;
        this.urlString = urlString;
        this.isVideo = isVideo;
    }

    protected String getMimeType() {

        return this.isVideo ? "video/*" : "audio/*";
    }

    // A method to be implemented by derived classes to perform platform-specific operations on downloaded content
    abstract protected boolean processDownloadedContent() throws Exception;

    protected void saveStreamToFile(File file, InputStream inputStream) throws Exception {

        try (OutputStream outputStream = new FileOutputStream(file)) {

            ByteStreams.copy(inputStream, outputStream);
        } catch (Exception e) {
            // A partial file would later count as downloaded.
            file.delete();
            throw e;
        }
    }

    /**
     * Resolves filePath through RecordingFinder on first use; if the recordings folder can't be
     * created, the result is false, and saveDownloadContent then fails the same way.
     */
    protected boolean hasDownloadedContent() throws Exception {

        if (filePath == null) {
            filePath = RecordingFinder.makePrivateDownloadsPath(activity, fileName);
            if (filePath == null) {
                return false;
            }
        }

        // Only the file name identifies the cached copy, so any readable file already stored under
        // that name counts as downloaded.
        return filePath.exists() && filePath.isFile() && filePath.canRead();

    }

    protected boolean saveDownloadContent(InputStream inputStream) throws Exception {

        if (filePath == null) {
            filePath = RecordingFinder.makePrivateDownloadsPath(activity, fileName);
            if (filePath == null) {
                return false;
            }
        }

        saveStreamToFile(filePath, inputStream);
        return true;
    }

    protected boolean downloadContent() throws Exception {

        if (hasDownloadedContent()) {
            Log.i(getLogTag(), "Skipping a download (the content is already present)");
            return true;
        }

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // For an HTTP error status, getInputStream throws an IOException, which execute logs and
        // turns into false.
        try (InputStream inputStream = connection.getInputStream()) {

            if (saveDownloadContent(inputStream)) {

                Log.i(getLogTag(), "Has saved the download content successfully");
                return true;
            }

            Log.i(getLogTag(), "Failed to save a download content");
            return false;
        }
    }

    // The main method to execute the algorithm
    public boolean execute() {
        try {

            if (downloadContent()) {
                // Runs only after downloadContent succeeded, so filePath is set and points at the
                // stored file.
                if (processDownloadedContent()) {

                    return true;
                }
            }

        } catch (Exception e) {
            Log.w(getLogTag(), e.getMessage(), e);
        }

        return false;
    }
}
