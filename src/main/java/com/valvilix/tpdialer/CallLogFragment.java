/*
 * Shows the stored call log as a list and handles selection on it. loadCallLogs starts a
 * LoadCallLogsTask, which queries the database, fills cursor, adapter, listView and
 * sectionHeaders, and registers this fragment as the ViewBinder and click listeners. A plain click
 * passes the row's number to the host activity through ValueCallback. Long clicks toggle checks
 * and start or finish a CallLogActionModeCallback bar, whose delete path writes to the same
 * database. setViewValue reformats the raw columns for display.
 */
package com.valvilix.tpdialer;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter.ViewBinder;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallLogFragment extends Fragment implements ViewBinder, OnItemClickListener, OnItemLongClickListener {
    /**
     * Each entry here is bound to the view id at the same index in toViews.
     */
    static final String fromColumns[] = {"number", "date_time", "duration", "name", "thumbnail_uri", "call_type"};
    static final int toViews[] = {R.id.call_log_number, R.id.call_log_datetime, R.id.call_log_duration, R.id.call_log_name, R.id.call_log_thumbnail, R.id.call_log_call_type};
    /**
     * The positions in this array are the column indexes that setViewValue and onItemClick test;
     * the leading _id column gives the adapter its row ids.
     */
    static final String projection[] = {"_id", "number", "date_time", "duration", "name", "thumbnail_uri", "call_type"};
    ValueCallback callListener;
    /**
     * Non-null only while the contextual action bar is shown; onItemClick and onItemLongClick use
     * it to tell selection mode from normal clicks.
     */
    public ActionMode actionMode;
    Cursor cursor;
    DialerDatabaseHelper dbHelper;
    SQLiteDatabase database;
    SimpleCursorAdapter adapter;
    ListView listView;
    /**
     * Holds one entry per cursor row, where non-null marks the first row of a date group; it is
     * filled by LoadCallLogsTask.
     */
    String[] sectionHeaders;
    private String filterText = "";

    public static CallLogFragment newInstance() {
        CallLogFragment f = null;
        try {
            f = new CallLogFragment();
        } catch (Exception e) {
            Log.e("ng", "TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }

        return f;
    }

    /**
     * The fragment is passed both as the task's owner and as its binder and listener; each call
     * runs a new query and replaces the adapter.
     */
    public void loadCallLogs() {
        LoadCallLogsTask loadTask = new LoadCallLogsTask(this, this);
        loadTask.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement ValueCallback; otherwise attaching fails with a message
            // naming the activity.
            callListener = (ValueCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ValueCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity.showRegistrationStatus();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call_logs, container, false);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Column 1 of the projection is the number, read below when no action mode is active.
        Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
        cursor.moveToPosition(position);

        // In multiple-choice mode the list has already toggled the clicked row, so this only
        // checks whether any row is still checked.
        if (actionMode != null) {
            boolean checked = false;
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

            for (int i = 0; i < checkedItems.size() && !checked; i++) {
                checked = checkedItems.valueAt(i);
            }

            // Finishing the bar when the last check is removed runs onDestroyActionMode, which
            // clears actionMode.
            if (!checked) {
                actionMode.finish();
            }

            // Repaints rows so that their backgrounds follow the new checked states.
            adapter.notifyDataSetChanged();
        } else {
            String num = cursor.getString(1);
            callListener.onValue(num);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // A long click toggles the row itself; returning true below stops a normal click from
        // toggling it a second time.
        listView.setItemChecked(position, ! listView.isItemChecked(position));

        boolean checked = false;
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

        for (int i = 0; i < checkedItems.size() && ! checked; i++) {
            checked = checkedItems.valueAt(i);
        }

        // The bar is started only once; further long clicks only change the checks, while the last
        // uncheck closes it.
        if (checked) {
            if (actionMode == null) {
                // Start the contextual action bar
                actionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(new CallLogActionModeCallback(this));
            }

        } else if (actionMode != null) {
            actionMode.finish();
        }

        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean viewHandled = false;

        // Column indexes follow projection: 1 number, 2 date_time, 3 duration, 4 name, 5
        // thumbnail_uri, 6 call_type. Returning false leaves the default text or image binding in
        // place.
        if (columnIndex == 5) {
            // With no thumbnail a placeholder image is set; otherwise the adapter loads the image
            // from the stored URI.
            if (cursor.getString(5) == null) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
                viewHandled = true;
            }
        } else if (columnIndex == 4) {
            // An unnamed entry shows its number in the name view.
            if (cursor.getString(4) == null) {
                ((TextView) view).setText(cursor.getString(1));
                viewHandled = true;
            }
        } else if (columnIndex == 1) {
            // Without a name the number is already shown in the name view. A recycled row
            // view shows it again for a named entry.
            if (cursor.getString(4) == null) {
                view.setVisibility(View.GONE);
                viewHandled = true;
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } else if (columnIndex == 6) {
            // Call types 0 to 3 pick the outgoing, incoming, missed and disconnected icons; any
            // other value leaves the icon unchanged but still counts as handled.
            if (cursor.getInt(6) == 0) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_outgoing_holo_dark));
            }
            if (cursor.getInt(6) == 1) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_incoming_holo_dark));
            }
            if (cursor.getInt(6) == 2) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_missed_holo_dark));
            }
            if (cursor.getInt(6) == 3) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_holo_disconnected_dark));
            }
            viewHandled = true;
        } else if (columnIndex == 3) {
            // Setting a single space here also overwrites any duration left in a recycled row.
            if (cursor.getInt(6) == 2) {    //2 means Missed call, Missed call should not have duration greater than 0
                ((TextView) view).setText(" ");
                viewHandled = true;
            }
        } else if (columnIndex == 2) {

            // convert date time from sqlite.
            SimpleDateFormat storedFormat;
            SimpleDateFormat shownFormat;
            try {
                // This pattern matches what DialerUtils.getCurrentDateTime writes; the value is
                // shown as month name, day, year and a 12-hour time with AM/PM.
                storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date dateTime = storedFormat.parse(cursor.getString(2));
                shownFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.getDefault());
                ((TextView) view).setText(shownFormat.format(dateTime));
                viewHandled = true;
            } catch (Exception e) {
                // A value that cannot be parsed is still reported as handled, so the default
                // binder does not write the raw string.
                viewHandled = true;
                Log.d("ng", e.toString());
            }
        }
        return viewHandled;
    }
}
