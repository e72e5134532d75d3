package com.syrovio.system;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part by launching AstManagerActivity from the manifest with a VIEW
 * intent for the link in the system property "link", printing the app's log. Surefire's default
 * run leaves it out; run it with -Dtest=AstManagerLauncher -Dlink=...
 */
@RunWith(RobolectricTestRunner.class)
public class AstManagerLauncher {

    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        String link = System.getProperty("link", "astmanager://host/path?q=1");
        Robolectric.buildActivity(AstManagerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }
}
