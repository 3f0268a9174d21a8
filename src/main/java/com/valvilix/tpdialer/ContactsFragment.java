/*
 * Lists phone contacts from the system contacts provider, filtered by a name search. The search
 * text comes from the fragment's arguments, a search intent or the toolbar SearchView, whose
 * SearchQueryListener writes searchText and calls reloadContacts. Each load builds a CursorLoader
 * with a LIKE filter on the display name. When the rows arrive, swapFilteredCursor copies them
 * into a MatrixCursor without consecutive duplicate numbers and hands that cursor to the adapter.
 * Tapping a row sends its number to the host activity through ValueCallback.
 */
package com.valvilix.tpdialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter.ViewBinder;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ContactsFragment extends Fragment implements LoaderCallbacks, ViewBinder, OnItemClickListener {
    /**
     * The name and thumbnail columns switch on the SDK level, so the same binding code works on
     * versions with and without the primary-name and thumbnail-URI columns.
     */
    @SuppressLint("InlinedApi")
    private static final String[] fromColumns = {Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY :
            Contacts.DISPLAY_NAME, Phone.NUMBER,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    Contacts.PHOTO_THUMBNAIL_URI : Contacts.PHOTO_ID};
    private static final int toViews[] = {R.id.contact_name, R.id.contact_number, R.id.contact_thumbnail};
    /**
     * The order here fixes the indexes used elsewhere: 0 id, 1 lookup key, 2 name, 3 number, 4
     * thumbnail or photo id.
     */
    @SuppressLint("InlinedApi")
    private static final String projection[] = {Phone._ID, Phone.LOOKUP_KEY,
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ? Contacts.DISPLAY_NAME_PRIMARY :
                    Contacts.DISPLAY_NAME, Phone.NUMBER,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    Contacts.PHOTO_THUMBNAIL_URI : Contacts.PHOTO_ID};
    /**
     * The single placeholder is filled from selectionArgs in onCreateLoader.
     */
    @SuppressLint("InlinedApi")
    private static final String selection =
            Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB ?
                    Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?" :
                    Contacts.DISPLAY_NAME + " LIKE ?";
    ValueCallback listener;
    SearchView searchView;
    long contactId;
    String lookupKey;
    Uri lookupUri;
    ListView listView;
    String searchText = "";
    private SimpleCursorAdapter adapter;
    /**
     * Element 0 is overwritten on every loader creation, so the initial value is never used in a
     * query.
     */
    private String[] selectionArgs = {searchText};

    public static ContactsFragment newInstance(String searchText) {
        ContactsFragment f = new ContactsFragment();
        Bundle args = new Bundle();
        args.putString("searchString", searchText);
        f.setArguments(args);
        return f;
    }

    final void reloadContacts() {
        // Restarting loader 0 drops the running load and calls onCreateLoader again, which reads
        // the current searchText.
        getLoaderManager().restartLoader(0, null, this);
    }

    public void swapFilteredCursor(Loader loader, Cursor cursor) {
        // Copies the loaded rows into a new cursor, leaving out rows whose number
        // equals the number of the row before.
        try {

            // Creates a new matrix cursor with the same columns as projection.
            MatrixCursor matrixCursor = new MatrixCursor(projection);
            // Starting from an empty string means the first non-null number is always kept.
            String numberBefore = "";
            String number = "";

            // An empty result skips the loop, and the adapter gets an empty cursor with the same
            // columns.
            if (cursor.moveToFirst()) {
                do {
                    number = cursor.getString(3);
                    // A row without a number is skipped.
                    if (number != null && number.compareTo(numberBefore) != 0) {
                        // Only numbers equal to the previous kept number are dropped, so for the
                        // numbers A, A, B, A the rows for A, B and A are kept. Every value is
                        // copied as a string.
                        matrixCursor.addRow(new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)});
                        // Remembers the number of the row just added
                        numberBefore = number;
                    }
                } while (cursor.moveToNext());
            }
            // If anything above throws, the adapter keeps its previous cursor.
            adapter.swapCursor(matrixCursor);
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ValueCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ValueCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchText = getArguments().getString("searchString");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // Wraps the text for a substring match: "an" becomes "%an%", and an empty search gives
        // "%%", which matches every name.
        selectionArgs[0] = "%" + searchText + "%";

        // Builds the contacts query
        Loader cursorLoader = new CursorLoader(
                getActivity(),
                Phone.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.HONEYCOMB ?
                        Contacts.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE" :
                        Contacts.DISPLAY_NAME + " COLLATE NOCASE");

        return cursorLoader;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Retrieve the SearchView and plug it into SearchManager
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search item must already be in the menu; this method only configures it.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchItem.setVisible(true);
        searchView.setQueryHint(this.getActivity().getResources().getString(R.string.contact_search_hint));
        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchText.setHintTextColor(Color.WHITE);
        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        Intent intent = getActivity().getIntent();
        // If the Intent is a search Intent, search for the query
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Get the search query from the Intent
            searchText = intent.getStringExtra(SearchManager.QUERY);
        }
        // Without this, a missing query would turn into the filter "%null%" in onCreateLoader.
        if (searchText == null) {
            searchText = "";
        }

        // Initialises the loader
        getLoaderManager().initLoader(0, null, this);

        listView = (ListView) rootView.findViewById(R.id.contact_list);

        adapter =
                new SimpleCursorAdapter(
                        getActivity(),
                        R.layout.contact_list_item,
                        null,
                        fromColumns, toViews, 0);
        // Lets setViewValue handle the thumbnail column before the default binding.
        adapter.setViewBinder(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
        cursor.moveToPosition(position);

        // The adapter's cursor is the MatrixCursor, so these indexes follow projection.
        contactId = cursor.getLong(0);
        lookupKey = cursor.getString(1);
        // The lookup URI and id are kept on the fragment, but only the number (column 3) is passed
        // on.
        lookupUri = Contacts.getLookupUri(contactId, lookupKey);

        listener.onValue(cursor.getString(3));
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        swapFilteredCursor(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor when the loader's data goes away.
        adapter.swapCursor(null);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean viewHandled = false;
        // Only a missing thumbnail is handled here; every other column uses the default binding.
        if (columnIndex == 4) {
            if (cursor.getString(4) == null) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
                viewHandled = true;
            }
        }
        return viewHandled;
    }
}
