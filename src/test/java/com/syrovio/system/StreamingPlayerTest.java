/*
 * Runs AstManagerActivity's streaming player through its whole life: init, show, set URLs, play,
 * pause, resume, stop, hide, surface rebuild and release. NativeCallbacksShadow replaces the
 * native callbacks, which works because the Config lists the activity as instrumented, and the
 * test waits on its static calls list. Playback runs on a real thread, so each wait pumps the main
 * looper until the callback appears. The callback is then removed, so the list is empty by the
 * end.
 */
package com.syrovio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.syrovio.system.AstManagerActivity", shadows = NativeCallbacksShadow.class)
public class StreamingPlayerTest {

    private AstManagerActivity activity;

    /**
     * Looks only at direct children of the content frame and gives null once the view has been
     * removed.
     */
    private StyledPlayerView playerView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof StyledPlayerView) {
                return (StyledPlayerView) content.getChildAt(i);
            }
        }
        return null;
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Several passes, because a task run in one pass can post more tasks to the main looper.
     */
    private static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The playback thread is real: the main looper is run until the callback arrives. */
    private static void await(String call) throws InterruptedException {
        // At most 500 rounds of 20 ms of looper time plus 10 ms of real sleep, about 5 s of real
        // waiting. remove consumes the call, so waiting for the same name again needs a new
        // callback.
        for (int i = 0; i < 500 && !NativeCallbacksShadow.calls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(call + " in " + NativeCallbacksShadow.calls, NativeCallbacksShadow.calls.remove(call));
    }

    /** A WAV header announcing no frames: playing it ends at once. */
    private static String emptyWav() throws Exception {
        // A 44-byte PCM header: mono, 16-bit, 8000 Hz, so the byte rate is 16000 and the block
        // align is 2. The RIFF size is 36, which is 44 minus 8, and the data chunk is empty.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(0);
        File file = File.createTempFile("empty", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
        }
        return file.toURI().toString().replace("file:/", "file:///");
    }

    @Test
    public void drivesTheSharedPlayerAndReportsToNativeCode() throws Exception {
        // The calls list is static and shared across tests, so it is emptied before the activity
        // starts.
        NativeCallbacksShadow.calls.clear();
        activity = Robolectric.buildActivity(AstManagerActivity.class).setup().get();
        String wav = emptyWav();
        String missing = "file:///missing/recording.mp3";

        activity.initStreamingPlayer();
        idle();
        activity.showStreamingPlayer();
        assertEquals(View.VISIBLE, playerView().getVisibility());
        assertTrue(keepsScreenOn());

        // Setting URLs switches to the first one at once. Playing index 1 then switches to the
        // nonexistent file, which is expected to report Source error.
        activity.setUrlsStreamingPlayer(new String[]{wav, missing});
        await("switched " + wav);
        activity.playStreamingPlayer(1);
        await("switched " + missing);
        await("error Source error");

        activity.setUrlsStreamingPlayer(new String[]{wav});
        await("switched " + wav);
        activity.playStreamingPlayer(0);
        await("ended");
        Player player = playerView().getPlayer();
        activity.pauseStreamingPlayer();
        idle();
        // Pausing is expected to leave the player idle, not merely paused; resuming then plays the
        // empty WAV to its end again.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        activity.resumeStreamingPlayer();
        await("ended");
        activity.stopStreamingPlayer();
        // After stop, play(1) on a one-URL list must change nothing: the player stays idle and no
        // callback arrives.
        activity.playStreamingPlayer(1);
        idle();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(NativeCallbacksShadow.calls.isEmpty());

        activity.hideStreamingPlayer();
        StyledPlayerView hidden = playerView();
        assertEquals(View.GONE, hidden.getVisibility());
        assertFalse(keepsScreenOn());
        // Rebuilding the surface swaps in a new view that stays hidden and still has a player.
        activity.updateSurfaceStreamingPlayer();
        idle();
        assertNotSame(hidden, playerView());
        assertEquals(View.GONE, playerView().getVisibility());
        assertNotNull(playerView().getPlayer());

        activity.releaseStreamingPlayer();
        idle();
        // Release removes the view from the content frame.
        assertNull(playerView());
    }

    @Test
    public void recreatedActivityShowsThePlayerAndAnEarlyReleaseIsSafe() {
        // A recreated activity needs init again to get a view. A release right after init, before
        // the looper runs, must still end with no view.
        ActivityController<AstManagerActivity> controller = Robolectric.buildActivity(AstManagerActivity.class).setup();
        controller.get().initStreamingPlayer();
        idle();
        activity = controller.recreate().get();
        activity.initStreamingPlayer();
        idle();
        assertNotNull(playerView());

        activity.releaseStreamingPlayer();
        activity.initStreamingPlayer();
        activity.releaseStreamingPlayer();
        idle();
        assertNull(playerView());
    }
}
