/*
 * Wraps one ExoPlayer and the view that shows it in a given container, running each player
 * operation as a task posted to the main looper. Construction posts initialization. It builds the
 * player, adds a listener that turns end, error and item-change events into PlaybackStateListener
 * calls, and posts updateSurface to attach a fresh view. Posted tasks run in order, so calls made
 * after construction find the player. Each method skips its work while the player is null, as it
 * is after releasePlayer.
 */
package com.syrovio.system;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ExoPlayerWrapper {

    private Context context;
    private FrameLayout container;
    private SimpleExoPlayer exoPlayer;
    private StyledPlayerView playerView;

    private List<MediaItem> mediaItems;
    /**
     * Saved by pause and used by resume; without an earlier pause, resume seeks to 0 and stays
     * paused.
     */
    private Boolean playWhenReady = false;
    private long playbackPosition = 0L;

    private PlaybackStateListener playbackListener;
    /**
     * Applied to each new view in updateSurface, so replacing the view keeps it hidden or shown.
     */
    private int visibility = View.GONE;

    public interface PlaybackStateListener {
        void onPlaybackEnded();
        void onPlayerError(String message);
        void onMediaSwitched(String url);
    }

    public ExoPlayerWrapper(Context context, FrameLayout container) {

        this.context = context;
        this.container = container;
        // This first view is never added to the container; updateSurface replaces it with the one
        // that gets attached.
        this.playerView = new StyledPlayerView(context);
        this.playerView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        initializePlayer();
    }

    private void initializePlayer() {

        new Handler(Looper.getMainLooper()).post(() -> {

            exoPlayer = new SimpleExoPlayer.Builder(context).build();
            updateSurface();

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {

                    // Only the ended state is reported; buffering, ready and idle changes are not
                    // forwarded.
                    if (playbackState == Player.STATE_ENDED && playbackListener != null) {
                        playbackListener.onPlaybackEnded();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {

                    if (playbackListener != null) {
                        playbackListener.onPlayerError(error.getMessage());
                    }
                }

                @Override
                public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {

                    if (playbackListener != null && mediaItem != null) {

                        // Items without a local configuration or URI produce no callback, so the
                        // listener only ever receives a URL string.
                        if (mediaItem.localConfiguration == null) {
                            return;
                        }

                        Uri uri = mediaItem.localConfiguration.uri;
                        if (uri == null) {
                            return;
                        }

                        playbackListener.onMediaSwitched(uri.toString());
                    }

                }
            });

            playerView.setBackgroundColor(Color.BLACK);
        });
    }

    /**
     * Replaces the view rather than reusing it. The current one is detached from its parent, and a
     * new one bound to the player is added with the saved visibility. Before the player exists it
     * does nothing.
     */
    public void updateSurface() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Detach the old surface view

            if (exoPlayer == null) {
                return;
            }

            if (playerView != null) {
                ViewGroup parent = (ViewGroup) playerView.getParent();
                if (parent != null) {
                    parent.removeView(playerView);
                }
            }

            // Create new objects
            playerView = new StyledPlayerView(context);
            playerView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            playerView.setPlayer(exoPlayer);
            playerView.setBackgroundColor(Color.BLACK);
            playerView.setVisibility(visibility);

            container.addView(playerView);
        });
    }

    public void setListener(PlaybackStateListener listener) {

        playbackListener = listener;
    }

    /**
     * Builds one media item per URL, replaces the playlist and prepares it. Unlike the list
     * overload, it leaves the play-when-ready setting untouched.
     */
    public void setUrls(String[] urls) {

        new Handler(Looper.getMainLooper()).post(() -> {
            if (exoPlayer != null) {

                mediaItems = Arrays.stream(urls)
                        .map(url -> new MediaItem.Builder()
                                .setUri(Uri.parse(url))
                                .build())
                        .collect(Collectors.toList());

                exoPlayer.setMediaItems(mediaItems);
                exoPlayer.prepare();
            }
        });
    }

    /**
     * Same as the array overload, but also turns play-when-ready off, so the new list waits for
     * play or resume.
     */
    public void setUrls(List<String> urls) {

        new Handler(Looper.getMainLooper()).post(() -> {
            if (exoPlayer != null) {

                mediaItems = urls.stream()
                        .map(url -> new MediaItem.Builder()
                                .setUri(Uri.parse(url))
                                .build())
                        .collect(Collectors.toList());

                exoPlayer.setMediaItems(mediaItems);
                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(false);
            }
        });
    }

    public void releasePlayer() {

        // Release the player on the UI thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (exoPlayer != null) {
                // The view is still unattached when release comes before the posted updateSurface.
                ViewGroup parent = (ViewGroup) playerView.getParent();
                if (parent != null) {
                    parent.removeView(playerView);
                }
                exoPlayer.release();
                exoPlayer = null;
            }
        });
    }

    /**
     * Ids at or past the list size, or any call before setUrls, are ignored; a valid id seeks to
     * the start of that item and plays. Prepare is repeated because pause and stop leave the
     * player idle.
     */
    public void play(int id) {
        // Ensure playback runs on the UI thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (exoPlayer != null) {
                if (mediaItems == null || id >= mediaItems.size()) {
                    return;
                }

                exoPlayer.seekTo(id, 0L);
                exoPlayer.prepare();
                exoPlayer.setPlayWhenReady(true);
            }
        });
    }

    public void pause() {

        // Ensure playback runs on the UI thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (exoPlayer != null) {
                // Saved before stopping, because stop leaves the player idle and resume rebuilds
                // playback from these two values.
                playWhenReady = exoPlayer.getPlayWhenReady();
                playbackPosition = exoPlayer.getCurrentPosition();

                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
            }
        });
    }

    public void resume() {

        // Ensure playback runs on the UI thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (exoPlayer != null) {

                // Prepare is needed after the stop done in pause; the saved flag decides whether
                // playback restarts or stays paused.
                exoPlayer.seekTo(playbackPosition);
                exoPlayer.setPlayWhenReady(playWhenReady);
                exoPlayer.prepare();
            }
        });
    }

    public void stop() {
        // Ensure playback runs on the UI thread
        new Handler(Looper.getMainLooper()).post(() -> {
            if (exoPlayer != null) {
                exoPlayer.stop();
            }
        });
    }

    /**
     * Runs on the caller's thread rather than being posted, so it must be called on the UI thread,
     * as the activity does.
     */
    public void setVisibility(boolean isVisible) {

        visibility = isVisible ? View.VISIBLE : View.GONE;
        playerView.setVisibility(visibility);
    }
}
