/*
 * Checks which launch intents AstManagerActivity treats as deep links by reading what it logs
 * under the DeepLink tag through ShadowLog. A handled link is expected to produce exactly three
 * lines, host, path and query, whether it comes at creation or later through newIntent.
 */
package com.syrovio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static List<String> deepLinkLines() {
        return ShadowLog.getLogsForTag("DeepLink").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void supportedSchemesInAnyCaseLogHostPathAndQuery() {
        // The mixed case is deliberate: each scheme must be recognised in any case. The log is
        // cleared on each pass, so each scheme's lines are checked alone.
        for (String scheme : new String[]{"astmanager", "ASTMANAGER4", "Com.Syrovio.System.Manager4"}) {
            ShadowLog.clear();
            Robolectric.buildActivity(AstManagerActivity.class, view(scheme + "://host/path?q=1")).setup();
            assertEquals(List.of("Host: host", "Path: /path", "Query: q=1"), deepLinkLines());
        }
    }

    @Test
    public void otherSchemesAndActionsAreIgnored() {
        Robolectric.buildActivity(AstManagerActivity.class, view("https://host/path?q=1")).setup();
        Robolectric.buildActivity(AstManagerActivity.class,
                new Intent(Intent.ACTION_SEND, Uri.parse("astmanager://host/path"))).setup();
        // An https link and a SEND action with a supported scheme must both log nothing under the
        // tag.
        assertTrue(deepLinkLines().isEmpty());
    }

    @Test
    public void linkSentToRunningActivityIsHandled() {
        ActivityController<AstManagerActivity> controller =
                Robolectric.buildActivity(AstManagerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertTrue(deepLinkLines().isEmpty());
        controller.newIntent(view("astmanager4://other?x=2"));
        // A link without a path still logs the Path line, with an empty value.
        assertEquals(List.of("Host: other", "Path: ", "Query: x=2"), deepLinkLines());
    }
}
