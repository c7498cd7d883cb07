// STAND-IN for Android's Calendar provider (authority CalendarContract.AUTHORITY), which Robolectric
// lacks. A small ContentProvider over SQLite with the Calendars, Events and Reminders tables and the
// query/insert/update/delete forms the app uses: projection, selection with args, sort order, item
// URIs. It starts empty; whoever runs the app adds calendars and events through the ContentResolver,
// as a device's accounts would. Registered by the start and the tests, not by the app's manifest.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public final class CalendarProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name makes the database in-memory, so data lasts only as long as this provider,
        // unlike the device provider, which keeps it on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
                        + " calendar_color INTEGER, calendar_access_level INTEGER DEFAULT 700, calendar_timezone TEXT,"
                        + " sync_events INTEGER DEFAULT 1, ownerAccount TEXT, account_name TEXT, account_type TEXT)");
                db.execSQL("CREATE TABLE Events(_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, dtstart INTEGER,"
                        + " dtend INTEGER, title TEXT, eventLocation TEXT, description TEXT, rrule TEXT, rdate TEXT,"
                        + " eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, originalAllDay INTEGER,"
                        + " original_id INTEGER, originalInstanceTime INTEGER, eventStatus INTEGER, allDay INTEGER DEFAULT 0,"
                        + " exrule TEXT, exdate TEXT, _sync_id TEXT, original_sync_id TEXT, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE Reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
                        + " method INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** content://com.android.calendar/calendars|events|reminders[/id] -> table, with the id as a selection. */
    private static String table(Uri uri) {
        // Only these three paths exist here; other calendar paths such as instances or attendees
        // throw in this stub.
        switch (uri.getPathSegments().get(0)) {
            case "calendars": return "Calendars";
            case "events": return "Events";
            case "reminders": return "Reminders";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection), selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed outright here; the real provider only marks events deleted for callers
        // that are not sync adapters.
        int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection), selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike the real provider, which returns MIME types.
        return null;
    }
}
