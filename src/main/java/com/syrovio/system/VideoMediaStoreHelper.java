/*
 * Publishes a local video file into the device media store's Movies collection, reusing an entry
 * whose display name already matches. getOrCreateVideoUriWithContent looks the name up and probes
 * the found URI by opening it for reading. If that probe fails, it deletes the stale entries by
 * name, then inserts a new video/mp4 row and streams the file's bytes into it. The only shared
 * state is the log tag used when copying fails.
 */
package com.syrovio.system;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class VideoMediaStoreHelper {
    /**
     * Used as the log tag for copy errors, and changeable through the static accessors below.
     */
    private static String logFileName = "VideoMediaStoreHelper";

    public static String getLogFileName() {
        return logFileName;
    }

    public static void setLogFileName(String logFileName) {
        VideoMediaStoreHelper.logFileName = logFileName;
    }

    /**
     * A URI counts as usable only if the resolver opens a non-null input stream; any exception
     * during opening yields false, and the stream is closed immediately.
     */
    public static boolean isValidMediaStoreUri(@NonNull Context ctx, @NonNull Uri mediaStoreUri) {
        try {
            try (InputStream is = ctx.getContentResolver().openInputStream(mediaStoreUri)) {
                return is != null;
            }
        } catch (Exception suppressed) {
            return false;
        }
    }

    /**
     * Deletes every video row with this display name, not just one, because the where clause
     * matches by name alone.
     */
    public static void deleteMediaStoreEntryByFileName(@NonNull Context ctx, @NonNull String displayName) {
        final Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        final String[] selectionArgs = new String[] {displayName};
        final String mediaStoreUriWhereClause = MediaStore.MediaColumns.DISPLAY_NAME + "=?";
        ctx.getContentResolver().delete(collection, mediaStoreUriWhereClause, selectionArgs);
    }

    public static Uri findVideoUriByFileName(@NonNull Context ctx, @NonNull String displayName) {
        final Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

        final String[] projection = new String[] {MediaStore.Video.Media._ID};
        final String mediaStoreUriWhereClause = MediaStore.MediaColumns.DISPLAY_NAME + "=?";
        final String sortOrder = null;

        // Only the first matching row is used when several share the name; a null cursor or an
        // empty result gives null.
        try (Cursor cursor = ctx.getContentResolver().query(
                collection,
                projection,
                mediaStoreUriWhereClause,
                new String[]{displayName},
                sortOrder)) {
            //noinspection ConstantConditions
            if (cursor != null && cursor.moveToFirst()) {
                final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                // The row id is appended to the collection URI, so id 42 gives that collection URI
                // followed by /42.
                return ContentUris.withAppendedId(collection, cursor.getLong(idColumn));
            } else {
                return null;
            }
        }
    }

    public static Uri getOrCreateVideoUriWithContent(@NonNull Context ctx,
                                                     @NonNull String displayName,
                                                     @NonNull File file) throws IOException {
        final Uri existingMediaStoreUri = findVideoUriByFileName(ctx, displayName);
        if (existingMediaStoreUri != null) {
            if (isValidMediaStoreUri(ctx, existingMediaStoreUri)) {
                return existingMediaStoreUri;
            }
            // The unreadable entry is removed before inserting, so the new row does not sit beside
            // a stale row with the same name.
            deleteMediaStoreEntryByFileName(ctx, displayName);
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);

        // If insert returns null, nothing is copied and null goes back to the caller.
        final Uri mediaStoreUri = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (mediaStoreUri != null) {
            boolean success = false;
            try
            {
                try (InputStream inputStream = new FileInputStream(file)) {
                    try (OutputStream outputStream = ctx.getContentResolver().openOutputStream(mediaStoreUri)) {
                        ByteStreams.copy(inputStream, outputStream);
                        outputStream.flush();
                        // This is set only after the copy and flush both finish, so the finally
                        // block can detect a partial write.
                        success = true;
                    }
                }
            }
            catch (IOException ex)
            {
                // The exception is logged and rethrown, and the finally block still deletes the
                // half-written row; any other exception also leaves success false and triggers the
                // same deletion.
                Log.e(logFileName, "Video copying error", ex);
                throw ex;
            }
            finally
            {
                if (!success) {
                    // delete whatever is there so we don't end up with garbage
                    ctx.getContentResolver().delete(mediaStoreUri, null, null);
                }
            }
        }
        // Either the new row's URI or null when insert failed.
        return mediaStoreUri;
    }
}
