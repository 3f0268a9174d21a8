/*
 * Binds call log rows through the default SimpleCursorAdapter mapping and then styles each row for
 * the owning fragment. Each row gets a selected or normal background from the list's checked
 * state, and its header text comes from the fragment's sectionHeaders array, which is indexed by
 * list position.
 */
package com.valvilix.tpdialer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class CallLogAdapter extends SimpleCursorAdapter {
    final LoadCallLogsTask task;

    CallLogAdapter(LoadCallLogsTask loadCallLogsTask, Context context, int layout, Cursor c,
                   String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.task = loadCallLogsTask;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and runs the column binding, including the
        // fragment's ViewBinder, before the styling below.
        View view = super.getView(position, convertView, parent);

        // add color which is effect when selecting listview item
        if (task.fragment.listView.isItemChecked(position)) {
            @SuppressWarnings("deprecation")
            Drawable background = task.fragment.getActivity().getResources()
                    .getDrawable(R.drawable.contact_item_selected);
            view.setBackgroundDrawable(background);
        } else {
            @SuppressWarnings("deprecation")
            Drawable background = task.fragment.getActivity().getResources()
                    .getDrawable(R.drawable.contact_item_background);
            view.setBackgroundDrawable(background);
        }

        try {
            TextView tv = (TextView) view.findViewById(R.id.call_log_header);
            // Only rows with a non-empty header entry show the header view; it is hidden on every
            // other row so that recycled rows drop stale headers.
            if (!TextUtils.isEmpty(task.fragment.sectionHeaders[position])) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(task.fragment.sectionHeaders[position]);
            } else {
                tv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("ng", e.getStackTrace().toString());
        }
        return view;
    }
}
