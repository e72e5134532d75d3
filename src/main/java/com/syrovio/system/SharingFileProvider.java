/*
 * Reports a MIME type from the suffix of the Uri's last path segment: .mp4 maps to video, .mp4a
 * and .mp3 map to audio, and anything else is application/octet-stream. The suffix match is
 * case-sensitive.
 */
package com.syrovio.system;

import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

public class SharingFileProvider extends FileProvider {

    @Override
    public String getType(Uri uri) {

        Log.d("SharingFileProvider", "getType called for URI: " + uri);

        String path = uri.getLastPathSegment();
        if (path != null) {
            if (path.endsWith(".mp4")) return "video/mp4";
            if (path.endsWith(".mp4a")) return "audio/mp4a";
            if (path.endsWith(".mp3")) return "audio/mp3";
        }

        return "application/octet-stream";
    }
}
