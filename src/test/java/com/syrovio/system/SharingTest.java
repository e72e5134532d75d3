/*
 * Checks SharingHelper together with the FileProvider at com.syrovio.system.manager4.sharing. It
 * covers MIME types by extension and exports written under files/logs and files/favorites, then
 * offered through a chooser around a SEND intent. It also covers backup and import through
 * document pickers, and reading content from VIEW and SEND intents. sharedIntent and
 * forgetFileProviderRoots are reused by RecordingsTest.
 */
package com.syrovio.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private static final String AUTHORITY = "com.syrovio.system.manager4.sharing";
    /**
     * A small CSV whose bytes must come back unchanged after being written and read back.
     */
    private static final byte[] CONTENT = "name,url\nfirst,http://a\n".getBytes();

    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity.
     */
    private final AstManagerActivity activity = Robolectric.buildActivity(AstManagerActivity.class).setup().get();
    private final ContentResolver resolver = activity.getContentResolver();

    /**
     * FileProvider caches its roots per authority in a static map, while Robolectric gives each
     * test another files dir in the same class loader: the roots are forgotten before each test.
     */
    static void forgetFileProviderRoots() throws Exception {
        // The field name must match FileProvider's private static cache, or getDeclaredField
        // throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
    }

    private static Uri sharingUri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    @Test
    public void sharedFileTypesFollowTheExtension() {
        // The type follows the extension alone, so the files need not exist. A .txt under logs is
        // expected to fall back to application/octet-stream.
        assertEquals("video/mp4", resolver.getType(sharingUri("recordings/a.mp4")));
        assertEquals("audio/mp4a", resolver.getType(sharingUri("recordings/a.mp4a")));
        assertEquals("audio/mp3", resolver.getType(sharingUri("recordings/a.mp3")));
        assertEquals("application/octet-stream", resolver.getType(sharingUri("logs/a.txt")));
    }

    /** The SEND intent inside the chooser that the activity started last. */
    static Intent sharedIntent(AstManagerActivity activity) {
        // Takes the next started activity off the queue, so each call sees a different start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The SEND intent is wrapped: ACTION_CHOOSER carries it in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    private void assertExported(String dir, String mimeType) throws Exception {
        // The export must sit at files/<dir>/export and hold CONTENT.
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(activity.getFilesDir(), dir + "/export").toPath()));
        Intent share = sharedIntent(activity);
        assertEquals(mimeType, share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(sharingUri(dir + "/export"), stream);
        // Reading through the resolver proves the shared URI really maps to that file.
        assertArrayEquals(CONTENT, SharingHelper.readUri(resolver, stream));
    }

    @Test
    public void logAndFavoritesAreExportedThroughTheChooser() throws Exception {
        // Both exports use the same name, so the second overwrites old. Both start a chooser, and
        // the first one is discarded so that sharedIntent checks the second.
        SharingHelper.requestLogExport(activity, activity.getSharingFileProviderAuthority(), "old".getBytes(), "export");
        SharingHelper.requestLogExport(activity, activity.getSharingFileProviderAuthority(), CONTENT, "export");
        shadowOf(activity).getNextStartedActivity();
        assertExported("logs", "text/plain");
        // Passing the AUTHORITY constant is expected to work the same as the activity's own
        // sharing authority.
        SharingHelper.requestFavoritesExport(activity, AUTHORITY, CONTENT, "export");
        assertExported("favorites", "text/csv");
    }

    @Test
    public void favoritesAreBackedUpAndImportedThroughDocuments() throws Exception {
        // 7 and 8 are arbitrary request codes, checked to come back with the started intents.
        SharingHelper.requestFavoritesBackup(activity, 7, "favorites.csv");
        ShadowActivity.IntentForResult backup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, backup.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, backup.intent.getAction());
        assertEquals("text/csv", backup.intent.getType());
        assertEquals("favorites.csv", backup.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.fromFile(new File(activity.getFilesDir(), "favorites.csv"));
        // A file URI stands in for the document a user would pick; the backup is written there and
        // the import reads it back.
        SharingHelper.writeBackupToSelectedPath(activity, new Intent().setData(document), CONTENT);

        SharingHelper.requestFavoritesImport(activity, 8);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, open.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, open.intent.getAction());
        assertEquals("text/*", open.intent.getType());
        assertArrayEquals(CONTENT, SharingHelper.getOpenedContent(activity, new Intent().setData(document)));
        // An intent without data gives null.
        assertNull(SharingHelper.getOpenedContent(activity, new Intent()));
    }

    @Test
    public void sharedContentIsReadFromViewAndSendIntents() throws Exception {
        File file = new File(activity.getFilesDir(), "favorites/shared.csv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), CONTENT);
        Uri uri = sharingUri("favorites/shared.csv");

        // The URI comes as the intent's data for VIEW, and as EXTRA_STREAM for SEND.
        assertArrayEquals(CONTENT, SharingHelper.getSharedContent(activity, new Intent(Intent.ACTION_VIEW, uri)));
        assertArrayEquals(CONTENT, SharingHelper.getSharedContent(activity,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)));
        // SEND with no stream, SEND with only text, and another action such as EDIT must each give
        // null.
        assertNull(SharingHelper.getSharedContent(activity, new Intent(Intent.ACTION_SEND)));
        assertNull(SharingHelper.getSharedContent(activity, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "text")));
        assertNull(SharingHelper.getSharedContent(activity, new Intent(Intent.ACTION_EDIT, uri)));
    }
}
