/*
 * Shares a downloaded recording through the system chooser once RecordingAction has placed it in
 * private storage. A video gets its Uri from VideoMediaStoreHelper and an audio file gets one from
 * FileProvider under the sharing authority. A send intent then carries that Uri both as a stream
 * extra and as clip data with a read grant. Errors in building the Uri or granting access are
 * logged and return false.
 */
package com.syrovio.system;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.util.List;

class ShareAction extends RecordingAction {

    ShareAction(Activity activity, String fileName, String urlString, boolean isVideo) {
        super(activity, fileName, urlString, isVideo);
    }

    @Override
    protected boolean processDownloadedContent() {

        Log.i(getLogTag(), "About to share a file at " + filePath);

        try {

            // Get a content URI for the file
            Uri uri;
            if (isVideo) {

                uri = VideoMediaStoreHelper.getOrCreateVideoUriWithContent(activity, fileName, filePath);
            } else {

                // Same authority as AstManagerActivity.getSharingFileProviderAuthority;
                // FileProvider throws IllegalArgumentException for a file outside its configured
                // paths, and that exception is caught below.
                uri = FileProvider.getUriForFile(activity,
                        "com.syrovio.system.manager4.sharing",
                        filePath);
            }

            Log.d(getLogTag(), uri.toString());

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(getMimeType());
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Attaches the URI as clip data of the intent
            shareIntent.setClipData(ClipData.newRawUri("media", uri));
            // Grant read access
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Explicitly grant URI permissions to all activities that can handle the intent
            PackageManager packageManager = activity.getPackageManager();
            // MATCH_DEFAULT_ONLY lists the activities that can receive an implicit ACTION_SEND,
            // and each one's package gets its own read grant, whichever target the user picks.
            List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(
                    shareIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
            );

            for (ResolveInfo resolveInfo : resInfoList) {
                Log.d(getLogTag(), "Granting read permission to: " + resolveInfo.activityInfo.packageName);
                activity.grantUriPermission(
                        resolveInfo.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }

            activity.startActivity(Intent.createChooser(shareIntent, "Sharing media"));

            return true;
        } catch (IllegalArgumentException e) {

            Log.e(getLogTag(), "FileProvider error: " + e.getMessage());

        } catch (SecurityException e) {

            Log.e(getLogTag(), "Security error: " + e.getMessage());

        } catch (IOException e) {

            Log.e(getLogTag(), "MediaStore error: " + e.getMessage());
        }

        // Reached only after one of the three caught exceptions.
        return false;
    }
}
