/*
 * Keeps favorites in one SQLite table and serves it through the content resolver. onCreate
 * registers two URI patterns under the subclass's authority and sets up an open helper. Query,
 * update and delete turn an item URI into an extra row-id condition; whereClause and whereArgs
 * must agree that the id is the first argument. Insert is accepted only on the collection URI.
 * Writes call notifyChange on the URI the caller used, and each query cursor is tied to the URI it
 * was asked for.
 */
package com.syrovio.system;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps favorites in an app-private SQLite table, served at content://<authority>/favorites and
 * content://<authority>/favorites/<id>; a subclass supplies the authority.
 */
public abstract class FavoritesContentProvider extends ContentProvider {

    /**
     * Also serves as the URI path segment and the last part of the MIME types, so changing it
     * changes both.
     */
    private static final String TABLE = "favorites";
    /**
     * Match codes from uriMatcher; they only need to differ from each other and from NO_MATCH.
     */
    private static final int FAVORITES = 1;
    private static final int FAVORITE_ID = 2;

    private UriMatcher uriMatcher;
    private SQLiteOpenHelper dbHelper;

    protected abstract String getAuthority();

    @Override
    public boolean onCreate() {

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(getAuthority(), TABLE, FAVORITES);
        // '#' matches only a numeric segment, so a path like favorites/abc gets NO_MATCH and is
        // rejected.
        uriMatcher.addURI(getAuthority(), TABLE + "/#", FAVORITE_ID);

        // No database file is opened here; favorites.db and its table are created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new SQLiteOpenHelper(getContext(), "favorites.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT)");
            }

            // With the version fixed at 1, this is never called.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * An item URI restricts the selection to its row id, which is passed as the first parameter.
     */
    private String whereClause(Uri uri, String selection) {

        // A collection URI passes the caller's selection through unchanged, and a null selection
        // selects every row. Example: favorites/5 with selection url=? becomes _id=? AND (url=?);
        // the parentheses stop an OR in the caller's selection from escaping the id test.
        switch (uriMatcher.match(uri)) {
            case FAVORITES:
                return selection;
            case FAVORITE_ID:
                return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private String[] whereArgs(Uri uri, String[] selectionArgs) {

        if (uriMatcher.match(uri) != FAVORITE_ID) {
            return selectionArgs;
        }
        final int count = selectionArgs == null ? 0 : selectionArgs.length;
        final String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        final Cursor cursor = dbHelper.getReadableDatabase()
                .query(TABLE, projection, whereClause(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets whoever holds the cursor hear of the changes that insert, update and delete report
        // with notifyChange.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case FAVORITES:
                return "vnd.android.cursor.dir/vnd." + getAuthority() + "." + TABLE;
            case FAVORITE_ID:
                return "vnd.android.cursor.item/vnd." + getAuthority() + "." + TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Rows get their _id from AUTOINCREMENT, so an item URI such as favorites/1 is rejected
        // here.
        if (uriMatcher.match(uri) != FAVORITES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and no
        // notification is sent.
        if (id < 0) {
            return null;
        }
        final Uri itemUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final int count = dbHelper.getWritableDatabase()
                .delete(TABLE, whereClause(uri, selection), whereArgs(uri, selectionArgs));
        // Notifies even when no row was deleted, and only for the URI the caller passed, not for
        // each affected row.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final int count = dbHelper.getWritableDatabase()
                .update(TABLE, values, whereClause(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
