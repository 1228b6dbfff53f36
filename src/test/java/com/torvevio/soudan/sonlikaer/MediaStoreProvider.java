/*
 * Keeps inserted media rows in an in-memory list and serves them back by id. insert stores a copy
 * and returns the caller's uri with the row's 1-based position appended, and getType and query
 * turn that last path segment back into the row. update and delete change nothing and report zero
 * rows.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, as far as the app uses it: rows added with insert, each under its own
 * content uri, with their data path, title and MIME type.
 */
public class MediaStoreProvider extends ContentProvider
{
    /**
     * Row n lives at list index n-1, and rows are never removed, so an id once handed out keeps
     * pointing at the same row.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        rows.add(new ContentValues(values));
        // The id is the new list size, so the first insert under some uri returns that uri with /1
        // appended, and the second returns it with /2.
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    private synchronized ContentValues row(Uri uri)
    {
        int id = Integer.parseInt(uri.getLastPathSegment());
        // Ids outside 1..size, including 0 and negatives, give null. getType then returns null and
        // query returns an empty cursor.
        return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
    }

    @Override
    public String getType(Uri uri)
    {
        ContentValues row = row(uri);
        return row != null ? row.getAsString("mime_type") : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "title", "mime_type"});
        ContentValues row = row(uri);
        if (row != null)
        {
            // Only these three columns are returned, whatever projection, selection or sort order
            // is passed, and a key missing from the stored values gives a null cell.
            cursor.addRow(new Object[] {row.get("_data"), row.get("title"), row.get("mime_type")});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
