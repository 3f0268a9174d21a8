/*
 * Loads the call log table off the main thread and then builds the call log list on it.
 * doInBackground opens the database into the fragment's dbHelper and database fields and queries
 * all rows, newest first. onPostExecute wraps the cursor in a CallLogAdapter, marks the first row
 * of each date group in sectionHeaders, and attaches the adapter and the listener fragment to the
 * list view. The fragment's fields are written here, so the fragment depends on this task having
 * finished before it uses them.
 */
package com.valvilix.tpdialer;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class LoadCallLogsTask extends AsyncTask<Void, Void, Void> {
    final CallLogFragment fragment;
    /**
     * Used as the ViewBinder and as the item click and long-click listeners; CallLogFragment
     * passes itself for both parameters.
     */
    CallLogFragment listener;

    protected Void loadInBackground(Void... arg0) {
        // Each run creates a new helper and database handle, which the delete path later uses
        // through the fragment.
        fragment.dbHelper = new DialerDatabaseHelper(fragment.getActivity());
        fragment.database = fragment.dbHelper.getReadableDatabase();

        // Newest-first order puts the first row of each date group above the others, so only that
        // row gets a header.
        fragment.cursor = fragment.database.query(DialerDatabaseHelper.CALL_LOGS_TABLE, fragment.projection,
                null, null, null, null, "date_time DESC");
        return null;
    }

    /**
     * Runs on the UI thread; it uses the activity's view hierarchy, so the fragment must still be
     * attached.
     */
    protected void populateList(Void result) {
        super.onPostExecute(result);
        fragment.listView = (ListView) fragment.getActivity().findViewById(R.id.call_log_list);
        fragment.adapter = new CallLogAdapter(this, fragment.getActivity(), R.layout.call_log_list_item, fragment.cursor,
                fragment.fromColumns, fragment.toViews, 0);


        try {
            //Prepare Headers.
            String today = null;
            String yesterday = null;
            String lastWeek = null;
            String lastMonth = null;
            SimpleDateFormat dayFormat;
            dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = new Date();

            fragment.cursor.moveToPosition(-1);
            // Sized to the row count so that CallLogAdapter can index it by list position.
            fragment.sectionHeaders = new String[fragment.cursor.getCount()];
            while (fragment.cursor.moveToNext()) {
                String strDate = fragment.cursor.getString(2);
                Date rowDay;

                // Only the date part is parsed, so the row's day counts from midnight; if any
                // value fails to parse, the catch skips the rest of this method.
                rowDay = dayFormat.parse(strDate);
                final long diff = date.getTime() - rowDay.getTime();
                // Whole days between now and that midnight: a row from earlier today gives under
                // 24 hours, so 0; a row from yesterday evening, with now at 10:00, gives 34 hours,
                // so 1.
                final long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

                // Each group labels only its first matching row; rows 30 or more days old get no
                // header.
                if (today == null && diffDays == 0) {
                    fragment.sectionHeaders[fragment.cursor.getPosition()] = "Today";
                    today = fragment.cursor.getString(2);
                } else if (yesterday == null && diffDays == 1) {
                    yesterday = fragment.cursor.getString(2);
                    fragment.sectionHeaders[fragment.cursor.getPosition()] = "Yesterday";
                } else if (lastWeek == null && diffDays > 1 && diffDays <= 7) {
                    lastWeek = fragment.cursor.getString(2);
                    fragment.sectionHeaders[fragment.cursor.getPosition()] = "Last Week";
                } else if (lastMonth == null && diffDays > 7 && diffDays < 30) {
                    lastMonth = fragment.cursor.getString(2);
                    fragment.sectionHeaders[fragment.cursor.getPosition()] = "Last Month";
                }
            }

            // Resets the cursor after the header pass.
            fragment.cursor.moveToFirst();
            fragment.adapter.setViewBinder(listener);
            // Multiple choice lets the list keep checks for the contextual delete bar.
            fragment.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            fragment.listView.setAdapter(fragment.adapter);
            fragment.listView.setOnItemClickListener(listener);
            fragment.listView.setOnItemLongClickListener(listener);

        } catch (Exception e) {
            Log.e("ng", e.getStackTrace().toString());
        }

    }

    @Override
    protected Void doInBackground(Void... arg0) {
        return loadInBackground(arg0);
    }

    @Override
    protected void onPostExecute(Void result) {
        populateList(result);
    }

    LoadCallLogsTask(CallLogFragment fragment, CallLogFragment listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

}
