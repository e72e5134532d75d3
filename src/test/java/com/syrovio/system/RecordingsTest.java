/*
 * Tests AstManagerActivity's recording downloads and sharing against a local HTTP server on a free
 * loopback port. Paths starting with /cut send the body and then throw with the response still
 * open. Paths starting with /rec get a 200 with the bytes, and anything else gets a 404; only
 * these last two kinds are counted in downloads. Each test builds a fresh activity and clears
 * FileProvider's cached roots, so share URIs resolve against this test's files dir.
 */
package com.syrovio.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * The whole body the server sends; stored, shared and copied bytes are compared with it.
     */
    private static final byte[] RECORDING = "recorded bytes".getBytes();

    /**
     * Counts requests that reach the /rec-or-404 branch; /cut requests are not counted.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private String baseUrl;
    private AstManagerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/cut")) {
                // A length of 0 makes HttpServer use chunked encoding; throwing before the final
                // chunk leaves the client with a body that breaks off.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(RECORDING);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            boolean found = exchange.getRequestURI().getPath().startsWith("/rec");
            downloads.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? RECORDING.length : -1);
            if (found) {
                exchange.getResponseBody().write(RECORDING);
            }
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.buildActivity(AstManagerActivity.class).setup().get();
        SharingTest.forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File recording(String name) {
        return new File(activity.getFilesDir(), "recordings/" + name);
    }

    @Test
    public void downloadIsQueuedIntoPublicDownloads() {
        // The name a/b.mp3 is expected to become a single file name in public Downloads, with its
        // slash percent-encoded as %2F.
        assertTrue(activity.downloadRecording("a/b.mp3", baseUrl + "rec"));
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse(baseUrl + "rec"), request.getUri());
        assertTrue(request.getDestination().toString().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/a%2Fb.mp3"));
        assertEquals("Downloading a recording a/b.mp3", request.getTitle().toString());
        assertEquals("Downloading a/b.mp3", request.getDescription().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    }

    @Test
    public void staleRecordingsAreCleared() throws Exception {
        recording("").mkdirs();
        File stale = recording("stale.mp3");
        File fresh = recording("fresh.mp3");
        Files.write(stale.toPath(), RECORDING);
        Files.write(fresh.toPath(), RECORDING);
        // Backdated two hours (7,200,000 ms), while fresh keeps the current time.
        stale.setLastModified(System.currentTimeMillis() - 7_200_000);

        // A limit of 0 must remove nothing. A limit of one hour (3,600,000 ms) removes only the
        // file that is two hours old.
        activity.clearUnusedDownloads(0);
        assertTrue(stale.exists());
        activity.clearUnusedDownloads(3_600_000);
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void audioIsDownloadedOnceAndSharedThroughTheFileProvider() throws Exception {
        // An audio share stores the file under files/recordings, which the share URI exposes as
        // the recordings path of the sharing authority.
        assertTrue(activity.shareRecording("rec.mp3", baseUrl + "rec.mp3", false));
        assertArrayEquals(RECORDING, Files.readAllBytes(recording("rec.mp3").toPath()));
        Intent share = SharingTest.sharedIntent(activity);
        assertEquals("audio/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.syrovio.system.manager4.sharing/recordings/rec.mp3", stream.toString());
        assertArrayEquals(RECORDING, SharingHelper.readUri(activity.getContentResolver(), stream));

        assertTrue(activity.shareRecording("rec.mp3", baseUrl + "rec.mp3", false));
        // The second share of the same name reuses the stored file, so the server saw only one
        // request.
        assertEquals(1, downloads.get());
    }

    @Test
    public void videoIsCopiedIntoTheMediaStore() {
        Uri media = Uri.parse("content://media/external/video/media/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Whatever is written to this URI lands in copied; a video share is expected to hand out
        // this same URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(media, copied);

        assertTrue(activity.shareRecording("rec.mp4", baseUrl + "rec.mp4", true));
        Intent share = SharingTest.sharedIntent(activity);
        assertEquals("video/*", share.getType());
        assertEquals(media, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(RECORDING, copied.toByteArray());
    }

    @Test
    public void failedDownloadSharesNothing() {
        // A 404 and a dropped connection must both return false, leave no partial file and start
        // no chooser.
        assertFalse(activity.shareRecording("gone.mp3", baseUrl + "gone.mp3", false));
        assertFalse(recording("gone.mp3").exists());
        assertFalse(activity.shareRecording("cut.mp3", baseUrl + "cut.mp3", false));
        assertFalse(recording("cut.mp3").exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
