/*
 * Moves bytes into and out of the app through intents and the content resolver. Incoming VIEW,
 * SEND or opened-document intents are read whole into a byte array through readUri. Log and
 * favorites exports run saveContentToFile, then makeFileExportUri, then requestFileExport, so a
 * share chooser receives a FileProvider content URI. Favorites backup and import start system
 * document pickers for a result. The backup result intent must then be passed to
 * writeBackupToSelectedPath, which writes the bytes to the URI the user picked.
 */
package com.syrovio.system;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.api.client.util.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("RedundantThrows")
public class SharingHelper {
    /**
     * Only static helpers; the private constructor prevents instances.
     */
    private SharingHelper() {}

    @Nullable
    public static byte[] getSharedContent(Context ctx, Intent intent) throws Exception {
        if (intent == null)
            return null;
        @Nullable final String action = intent.getAction();
        if (action == null)
            return null;
        if (Intent.ACTION_VIEW.equals(action)) {
            return readUri(ctx.getContentResolver(), intent.getData());
        } else if (Intent.ACTION_SEND.equals(action)) {
            @Nullable final Bundle extras = intent.getExtras();
            if (extras == null)
                return null;
            return readUri(ctx.getContentResolver(), (Uri) extras.get(Intent.EXTRA_STREAM));
        } else {
            return null;
        }
    }

    @Nullable
    public static byte[] getOpenedContent(Context ctx, Intent intent) throws Exception {
        if (intent == null)
            return null;
        @Nullable final Uri data = intent.getData();
        if (data == null)
            return null;
        return readUri(ctx.getContentResolver(), data);
    }

    @Nullable
    public static byte[] readUri(ContentResolver resolver, Uri uri) throws Exception {
        // No URI (a SEND with only text) or no stream from the resolver returns null rather than
        // throwing.
        if (uri == null) {
            return null;
        }
        @Nullable final InputStream is = resolver.openInputStream(uri);
        if (is == null) {
            return null;
        }
        final byte[] ret;
        // Java 9 form: the effectively final stream is closed here even if the copy throws.
        try (is) {
            try (ByteArrayOutputStream copyTo = new ByteArrayOutputStream()) {
                ByteStreams.copy(is, copyTo);
                ret = copyTo.toByteArray();
            }
        }
        return ret;
    }

    /**
     * The target path is filesDir/dirName/exportFileName, e.g. dirName "logs" and name "app.txt"
     * give files/logs/app.txt. An existing file of that name is deleted first so the new content
     * replaces it. Any failure to create the directory or delete the file throws IOException.
     */
    private static File saveContentToFile(Context ctx, byte[] content, String exportFileName, String dirName) throws Exception {
        final File sharedDir = new File(ctx.getFilesDir().toString() + "/" + dirName);
        // mkdirs() returns false when the directory already exists, so exists() is checked first
        // to avoid a false failure.
        if (!(sharedDir.exists() || sharedDir.mkdirs())) {
            throw new IOException("Failed to ensure that the dir " + sharedDir + " exists");
        }
        final File exportFile = new File(sharedDir + "/" + exportFileName);
        if (exportFile.exists() && !exportFile.delete()) {
            throw new IOException("Failed to delete an existing file " + exportFile);
        }

        try (InputStream inputStream = new ByteArrayInputStream(content)) {
            try (OutputStream outputStream = new FileOutputStream(exportFile)) {
                ByteStreams.copy(inputStream, outputStream);
            }
        }

        return exportFile;
    }

    private static void requestFileExport(Context ctx, Uri uri, String mimeType) throws Exception {
        // The URI goes in EXTRA_STREAM, which is the same key getSharedContent reads for SEND
        // intents.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        // temporary permission
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser has a null title, so the system default is shown.
        final Intent shareIntent = Intent.createChooser(intent, null);
        ctx.startActivity(shareIntent);
    }

    private static Uri makeFileExportUri(Context ctx, String authority, File exportFile) throws Exception {
        // The authority's configured FileProvider paths must cover the file's directory, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(ctx, authority, exportFile);
    }

    /**
     * Exports the content as text/plain from the "logs" subdirectory; it differs from
     * requestFavoritesExport only in the directory and MIME type.
     */
    public static void requestLogExport(Context ctx, String authority, byte[] content, String exportFileName) throws Exception {
        final File exportFile = saveContentToFile(ctx, content, exportFileName, "logs");
        final Uri uri = makeFileExportUri(ctx, authority, exportFile);
        requestFileExport(ctx, uri, "text/plain");
    }

    public static void requestFavoritesExport(Context ctx, String authority, byte[] content, String exportFileName) throws Exception {
        final File exportFile = saveContentToFile(ctx, content, exportFileName, "favorites");
        final Uri uri = makeFileExportUri(ctx, authority, exportFile);
        requestFileExport(ctx, uri, "text/csv");
    }

    /**
     * The picker suggests lastSelectedFilename as the name. The result arrives in act's
     * onActivityResult under requestCode.
     */
    public static void requestFavoritesBackup(Activity act, int requestCode, String lastSelectedFilename) throws Exception {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, lastSelectedFilename);
        intent.setType("text/csv");
        act.startActivityForResult(intent, requestCode);
    }

    public static void requestFavoritesImport(Activity act, int requestCode) throws Exception {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/*");
        act.startActivityForResult(intent, requestCode);
    }

    public static void writeBackupToSelectedPath(Context ctx, Intent intent, byte[] content) throws Exception {
        // Opens the URI chosen by the ACTION_CREATE_DOCUMENT picker and copies all the bytes. The
        // input stream is closed before the output stream.
        try (OutputStream out = ctx.getContentResolver().openOutputStream(intent.getData())) {
            try (InputStream inputStream = new ByteArrayInputStream(content)) {
                ByteStreams.copy(inputStream, out);
            }
        }
    }
}
