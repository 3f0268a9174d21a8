// Stand-in for the phone's contacts provider, which Robolectric, the app's host here, does not have: names with
// their numbers, answering the phone and phone lookup queries the app makes. The start installs the contacts of
// contacts.properties; the tests install their own.
package com.valvilix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;

import org.robolectric.Robolectric;

public class PhoneContacts extends ContentProvider {
    public static final String DEFAULT_DATA = "stubs/servers/contacts.properties";
    static final TreeMap<String, String> contacts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Registers the provider with the given name, number pairs. */
    public static void install(String... nameNumberPairs) {
        contacts.clear();
        for (int i = 0; i < nameNumberPairs.length; i += 2)
            contacts.put(nameNumberPairs[i], nameNumberPairs[i + 1]);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** Registers the provider with the name=number lines of a properties file. */
    public static void installFile(String path) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        ArrayList<String> pairs = new ArrayList<>();
        for (String name : data.stringPropertyNames()) {
            pairs.add(name);
            pairs.add(data.getProperty(name));
        }
        install(pairs.toArray(new String[0]));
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
                row.add(column.equals(ContactsContract.Contacts.DISPLAY_NAME) ? name
                        : column.equals(ContactsContract.PhoneLookup.NUMBER) || column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? number
                        : column.equals(ContactsContract.Contacts._ID) ? id : column.equals(ContactsContract.Contacts.LOOKUP_KEY) ? "key" + id : null);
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
