package com.syrovio.system;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the app's native code: takes the streaming player's three native callbacks of
 * AstManagerActivity and records them.
 */
@Implements(AstManagerActivity.class)
public class NativeCallbacksShadow extends ShadowActivity {

    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected void onStreamingPlayerPlaybackEnded() {
        calls.add("ended");
    }

    @Implementation
    protected void onStreamingPlayerError(String message) {
        calls.add("error " + message);
    }

    @Implementation
    protected void onStreamingPlayerMediaSwitched(String url) {
        calls.add("switched " + url);
    }
}
