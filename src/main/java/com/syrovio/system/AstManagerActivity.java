/*
 * Hosts a hidden media player overlay and recording helpers, and logs deep links whose scheme is
 * accepted. The player wrapper sits in one static field. initStreamingPlayer creates it over the
 * content view. The other player methods forward to it on the UI thread and do nothing while it is
 * null. releaseStreamingPlayer, also run from onDestroy, clears it. So init must come first.
 * Player events return through the listener into the three native methods. Downloads go to the
 * system DownloadManager, sharing to ShareAction, and cleanup of old private files to
 * RecordingFinder.
 */
package com.syrovio.system;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.time.Duration;

public class AstManagerActivity extends AstActivity {

    /**
     * Static, so one player is shared by every instance; it is released when the activity is
     * destroyed, so a recreated activity builds its own. initStreamingPlayer builds it only while
     * this is null.
     */
    static private ExoPlayerWrapper playerWrapper;

    /**
     * Compared without regard to case, so a link whose scheme is ASTMANAGER also passes.
     */
    private static final String[] SUPPORTED_SCHEMES = {"astmanager", "astmanager4", "com.syrovio.system.manager4"};

    @Override
    protected String getLogFileName() {
        return "astmanager.txt";
    }

    @Override
    protected String getSharingFileProviderAuthority() {
        return "com.syrovio.system.manager4.sharing";
    }

    /**
     * The helpers keep their log tag in static fields, so each new instance resets them to this
     * activity's tag; getLogFileName returns a constant, so calling it here needs no field set
     * later.
     */
    public AstManagerActivity() {

        RecordingFinder.setLogFileName(getLogFileName());
        VideoMediaStoreHelper.setLogFileName(getLogFileName());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startupIntent = getIntent();
        // Handles the link that launched the activity; links sent to an already running instance
        // arrive through onNewIntent instead.
        handleIntent(startupIntent);
    }

    @Override
    protected void onDestroy() {
        // The player's view and listener belong to this instance.
        releaseStreamingPlayer();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        handleIntent(newIntent);
    }

    /**
     * Only a VIEW intent carrying a non-null URI with an accepted scheme gets through; any other
     * intent is dropped without logging.
     */
    private void handleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }

            String scheme = uri.getScheme();
            if (scheme == null || !isSupportedScheme(scheme)) {
                // Not our intent scheme
                return;
            }

            processDeepLink(uri);
        }
    }

    private boolean isSupportedScheme(final String scheme) {

        for (final String supportedScheme : SUPPORTED_SCHEMES) {
            if (supportedScheme.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }

    private void processDeepLink(Uri uri) {

        if (uri == null) {
            return;
        }

        String host = uri.getHost();
        String path = uri.getPath();
        String query = uri.getQuery();

        Log.d("DeepLink", "Host: " + host);
        Log.d("DeepLink", "Path: " + path);
        Log.d("DeepLink", "Query: " + query);
    }

    /**
     * Returns true once the request is queued, not when the file has arrived; completion shows in
     * the system notification. The file goes to the public Downloads folder, and false means the
     * service was missing or refused the request.
     */
    public boolean downloadRecording(String fileName, String urlString) {

        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));

        final String encodedPath = Uri.encode(fileName, "UTF-8");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, encodedPath);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("Downloading a recording " + fileName);
        request.setDescription("Downloading " + fileName);

        try {

            final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                Log.e(getLogFileName(), "DownloadManager is not available");
                return false;
            }

            manager.enqueue(request);
            return true;
        } catch (SecurityException se) {
            Log.e(getLogFileName(), "Permission denied", se);
            return false;
        } catch (IllegalArgumentException iae) {
            Log.e(getLogFileName(), "Invalid arguments", iae);
            return false;
        }
    }

    /**
     * Returns true at once, whether or not a player was created; called off the UI thread, the
     * work runs later. A second call while a player exists keeps the existing one with its URLs
     * and listener.
     */
    public boolean initStreamingPlayer() {

        runOnUiThread(() -> {

            if (playerWrapper == null) {

                ExoPlayerWrapper.PlaybackStateListener listener = new ExoPlayerWrapper.PlaybackStateListener() {
                    @Override
                    public void onPlaybackEnded() {
                        AstManagerActivity.this.onStreamingPlayerPlaybackEnded();
                    }

                    @Override
                    public void onPlayerError(String message) {
                        AstManagerActivity.this.onStreamingPlayerError(message);
                    }

                    @Override
                    public void onMediaSwitched(String mediaUrl) {
                        AstManagerActivity.this.onStreamingPlayerMediaSwitched(mediaUrl);
                    }
                };

                // The view is laid over the activity's content area and starts hidden, so nothing
                // shows until show or play is called.
                FrameLayout rootLayout = getWindow().getDecorView().findViewById(android.R.id.content);
                playerWrapper = new ExoPlayerWrapper(this, rootLayout);
                playerWrapper.setListener(listener);
                playerWrapper.setVisibility(false);
            }
        });

        return true;
    }

    /**
     * Runs on the UI thread, like the other player calls; the field is cleared there so repeated
     * calls are no-ops and a later init builds a fresh wrapper.
     */
    public void releaseStreamingPlayer() {

        runOnUiThread(() -> {

            if (playerWrapper == null) {
                return;
            }

            playerWrapper.releasePlayer();
            playerWrapper = null;
        });
    }

    /**
     * A null array is dropped before posting; otherwise it replaces the player's queue, and the
     * ids given to play index into it.
     */
    public void setUrlsStreamingPlayer(String[] urls) {

        if (urls == null) {
            return;
        }

        runOnUiThread(() -> {

            if (playerWrapper != null) {
                playerWrapper.setUrls(urls);
            }
        });
    }

    /**
     * Keeps the screen awake only while the player is shown; hideStreamingPlayer clears the same
     * flag.
     */
    public void showStreamingPlayer() {

        runOnUiThread(() -> {
            if (playerWrapper != null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                playerWrapper.setVisibility(true);
            }
        });
    }

    public void hideStreamingPlayer() {

        runOnUiThread(() -> {
            if (playerWrapper != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                playerWrapper.setVisibility(false);
            }
        });
    }

    /**
     * The id is a position in the URL list last set. This shows the player but, unlike
     * showStreamingPlayer, does not set the keep-screen-on flag.
     */
    public void playStreamingPlayer(int id) {

        runOnUiThread(() -> {
            if (playerWrapper != null) {

                playerWrapper.setVisibility(true);
                playerWrapper.play(id);
            }
        });
    }

    public void pauseStreamingPlayer() {

        runOnUiThread(() -> {
            if (playerWrapper != null) {
                playerWrapper.pause();
            }
        });
    }

    public void resumeStreamingPlayer() {

        runOnUiThread(() -> {
            if (playerWrapper != null) {
                playerWrapper.resume();
            }
        });
    }

    public void stopStreamingPlayer() {

        runOnUiThread(() -> {
            if (playerWrapper != null) {
                playerWrapper.stop();
            }
        });
    }

    public void updateSurfaceStreamingPlayer() {

        runOnUiThread(() -> {
            if (playerWrapper != null) {
                playerWrapper.updateSurface();
            }
        });
    }

    /**
     * Deletes private recordings not modified within the last durationMs; zero or a negative value
     * removes nothing. Errors are logged rather than thrown, so the caller gets no sign of
     * failure.
     */
    public void clearUnusedDownloads(long durationMs) {

        if (durationMs <= 0) {
            return;
        }

        Duration duration = Duration.ofMillis(durationMs);

        try {

            RecordingFinder.clearUnusedPrivateDownloads(this, duration);
        } catch (Exception ex) {

            Log.e(getLogFileName(), "Failed to clear unused downloads", ex);
        }
    }

    public boolean shareRecording(String fileName, String urlString, boolean isVideo) {

        return (new ShareAction(this, fileName, urlString, isVideo)).execute();
    }

    /**
     * Declared native, so their bodies come from a native library; they receive the events
     * forwarded by the listener built in initStreamingPlayer.
     */
    private native void onStreamingPlayerPlaybackEnded();
    private native void onStreamingPlayerError(String message);
    private native void onStreamingPlayerMediaSwitched(String url);
}
