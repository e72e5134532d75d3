/*
 * Exercises the favorites provider end to end through the application's ContentResolver under the
 * authority com.syrovio.system.manager4.sync. The helpers insert a name and URL and read back the
 * name column in _id order. The tests cover insert, query by collection and by item, update,
 * delete, the two MIME types, and the rejection of an unknown path and of an insert at an item
 * URI.
 */
package com.syrovio.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesProviderTest {

    private static final Uri FAVORITES = Uri.parse("content://com.syrovio.system.manager4.sync/favorites");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(String name, String url) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        return resolver.insert(FAVORITES, values);
    }

    private List<String> names(Uri uri, String selection, String... args) {
        List<String> names = new ArrayList<>();
        // Sorting by _id makes the list order the insertion order, so the list comparisons are
        // stable.
        try (Cursor cursor = resolver.query(uri, new String[]{"name"}, selection, args, "_id")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void keepsFavoritesThroughTheResolver() {
        Uri first = insert("first", "http://a");
        Uri second = insert("second", "http://b");
        // With no earlier rows in this test, ids count from 1, so the second insert gets id 2.
        assertEquals(ContentUris.withAppendedId(FAVORITES, 2), second);
        assertEquals(List.of("first", "second"), names(FAVORITES, null));
        assertEquals(List.of("second"), names(FAVORITES, "url=?", "http://b"));
        // An item URI with no selection returns just its own row.
        assertEquals(List.of("first"), names(first, null));

        ContentValues renamed = new ContentValues();
        renamed.put("name", "renamed");
        assertEquals(1, resolver.update(first, renamed, null, null));
        // The item id and the caller's selection are joined with AND; row 2 is named second, not
        // other, so no row changes.
        assertEquals(0, resolver.update(second, renamed, "name=?", new String[]{"other"}));
        assertEquals(1, resolver.delete(second, null, null));
        // After row 1 is renamed and row 2 deleted, a single row is left.
        assertEquals(List.of("renamed"), names(FAVORITES, null));
    }

    @Test
    public void typesAndUnknownPaths() {
        assertEquals("vnd.android.cursor.dir/vnd.com.syrovio.system.manager4.sync.favorites", resolver.getType(FAVORITES));
        assertEquals("vnd.android.cursor.item/vnd.com.syrovio.system.manager4.sync.favorites",
                resolver.getType(ContentUris.withAppendedId(FAVORITES, 1)));
        Uri unknown = Uri.parse("content://com.syrovio.system.manager4.sync/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        // An item URI is refused for insert even though its path is known.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(ContentUris.withAppendedId(FAVORITES, 1), new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
    }
}
