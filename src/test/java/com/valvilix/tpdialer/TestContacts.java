package com.valvilix.tpdialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import org.robolectric.Robolectric;

/**
 * The phone's contacts for the tests: names with their numbers, answering the phone and phone
 * lookup queries the app makes.
 */
public class TestContacts extends ContentProvider {
    static final TreeMap<String, String> contacts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Registers the provider with the given name, number pairs. */
    static void install(String... nameNumberPairs) {
        contacts.clear();
        for (int i = 0; i < nameNumberPairs.length; i += 2)
            contacts.put(nameNumberPairs[i], nameNumberPairs[i + 1]);
        Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
        // The phones query filters names with "LIKE %text%".
        String filter = lookup ? null : args[0].replace("%", "").toLowerCase(Locale.ROOT);
        MatrixCursor cursor = new MatrixCursor(projection);
        long id = 0;
        for (String name : contacts.keySet()) {
            String number = contacts.get(name);
            id++;
            if (lookup ? !number.equals(uri.getLastPathSegment()) : !name.toLowerCase(Locale.ROOT).contains(filter))
                continue;
            ArrayList<Object> row = new ArrayList<>();
            for (String column : projection)
                row.add(column.equals("display_name") ? name : column.equals("number") || column.equals("data1") ? number
                        : column.equals("_id") ? id : column.equals("lookup") ? "key" + id : null);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
