/*
 * Serves rows put in by tests as the contacts and media providers. install clears the shared
 * static tables and registers this provider under both authorities. add and its typed helpers
 * append rows keyed by content URI. query turns the rows for a URI into a MatrixCursor. Because
 * install empties the tables, tests call it before adding rows.
 */
package com.pribevex.ensilo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's contacts and media store for tests: rows put in by a test, answered for any projection.
 */
public class FakeDevice extends ContentProvider {
    /**
     * Static, so both registered instances answer from the same rows. Each row maps a column name
     * to its value.
     */
    static final Map<Uri, List<Map<String, Object>>> tables = new HashMap<>();

    static void install() {
        tables.clear();
        // Two instances are built so that queries on either authority reach this class.
        Robolectric.buildContentProvider(FakeDevice.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(FakeDevice.class).create(MediaStore.AUTHORITY);
    }

    /** Adds a row given as column, value, column, value ... */
    static void add(Uri uri, Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        // Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException at the
        // last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < columnsAndValues.length; i += 2)
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        tables.computeIfAbsent(uri, u -> new ArrayList<>()).add(row);
    }

    static void addContact(long id, String name, String number) {
        add(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name, ContactsContract.CommonDataKinds.Phone.NUMBER, number);
    }

    static void addSong(long id, String title, String artist, String path) {
        // ALBUM_ID reuses the song id, so a song added with id 2 reports album 2.
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID, id, MediaStore.Audio.Media.TITLE, title,
                MediaStore.Audio.Media.ALBUM_ID, id, MediaStore.Audio.Media.ARTIST, artist, MediaStore.Audio.Media.DATA, path);
    }

    static void addVideo(long id, String title, String path) {
        // DISPLAY_NAME is the title plus .mp4, and DURATION is a fixed 60000 stored as a string.
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID, id, MediaStore.Video.Media.TITLE, title,
                MediaStore.Video.Media.DISPLAY_NAME, title + ".mp4", MediaStore.Video.Media.DURATION, "60000", MediaStore.Video.Media.DATA, path);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, arguments and sort order are ignored. Every row stored under the exact URI
        // comes back in insertion order, and an unknown URI gives an empty cursor.
        List<Map<String, Object>> rows = tables.getOrDefault(uri, new ArrayList<>());
        if (projection == null)
            projection = rows.isEmpty() ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * The provider is read-only: writes return null or 0 and change nothing.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
