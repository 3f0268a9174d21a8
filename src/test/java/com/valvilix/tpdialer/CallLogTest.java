package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvilix.stubs.ProvisioningServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks that call-log rows fall under date headers with the right icons and texts, that a click
 * dials into the keypad, and that a multi-select delete removes two rows. The tall screen
 * qualifier lets all 7 rows be laid out as list children, which the helpers index directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CallLogTest {
    static final long DAY = DateUtils.DAY_IN_MILLIS;
    ListView list;

    @Test
    public void showsRowsUnderDateHeadersDialsAndDeletes() throws Exception {
        SQLiteDatabase db = new DialerDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Ends with a space so that a time can be appended to form the date_time text.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd ", Locale.getDefault());
        long now = new Date().getTime();
        // Columns are name, number, date_time, duration and call_type. The icon checks show types
        // 0-3 as outgoing, missed, incoming and disconnected.
        Object[][] rows = {{"Ann", "5551001", DialerUtils.getCurrentDateTime(), "01:05", 0},
                {null, "+1 555-1002", day.format(now) + "00:00:00", "", 2},
                {"Bob", "5551003", day.format(now - DAY) + "12:00:00", "00:07", 1},
                {null, "5551004", day.format(now - 3 * DAY) + "09:30:00", "00:09", 3},
                {null, "5551005", day.format(now - 5 * DAY) + "09:30:00", "00:10", 0},
                {null, "5551006", day.format(now - 10 * DAY) + "09:30:00", "00:11", 0},
                {null, "5551007", day.format(now - 40 * DAY) + "09:30:00", "00:12", 0}};
        for (Object[] r : rows)
            db.execSQL("INSERT INTO call_logs (name, number, date_time, duration, call_type) VALUES (?, ?, ?, ?, ?)", r);
        ProvisioningServer server = new ProvisioningServer();
        server.start();
        try {
            Harness.settings("1234", "alice", "secret");
            MainActivity activity = Harness.startMain();
            Harness.waitFor(() -> activity.findViewById(R.id.pager).isShown());
            ActionBar bar = activity.getSupportActionBar();
            openCallLog(activity);

            List<String> headers = new ArrayList<>();
            for (int i = 0; i < rows.length; i++)
                headers.add(row(i, R.id.call_log_header).isShown() ? text(i, R.id.call_log_header) : null);
            // Only the first row of a group shows its header. Today covers rows 0-1, Yesterday row
            // 2, Last Week the 3- and 5-day rows, and Last Month the 10- and 40-day rows.
            assertEquals(Arrays.asList("Today", null, "Yesterday", "Last Week", null, "Last Month", null), headers);
            assertEquals("Ann", text(0, R.id.call_log_name));
            assertEquals("5551001", text(0, R.id.call_log_number));
            assertEquals("01:05", text(0, R.id.call_log_duration));
            assertEquals("+1 555-1002", text(1, R.id.call_log_name));
            // A row with no name shows its number in the name view and hides the number view.
            assertEquals(View.GONE, row(1, R.id.call_log_number).getVisibility());
            // An empty duration is shown as a single space.
            assertEquals(" ", text(1, R.id.call_log_duration));
            // Shown as "MMM dd yyyy, " with a 12-hour clock, so 12:00:00 reads "12:00:00 PM".
            assertEquals(new SimpleDateFormat("MMM dd yyyy", Locale.US).format(now - DAY) + ", 12:00:00 PM",
                    text(2, R.id.call_log_datetime));
            int[] icons = {R.drawable.ic_call_outgoing_holo_dark, R.drawable.ic_call_missed_holo_dark,
                    R.drawable.ic_call_incoming_holo_dark, R.drawable.ic_call_holo_disconnected_dark};
            for (int i = 0; i < icons.length; i++)
                assertEquals(icons[i], drawable(i, R.id.call_log_call_type));
            assertEquals(R.drawable.empty_contacts, drawable(0, R.id.call_log_thumbnail));
            // The row view of a number-only entry, reused for a named one, shows the number again.
            View reused = list.getAdapter().getView(0, list.getChildAt(1), list);
            assertEquals(View.VISIBLE, reused.findViewById(R.id.call_log_number).getVisibility());

            // The number is dialled with non-digits removed: "+1 555-1002" becomes "15551002".
            list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
            assertEquals("KEYPAD", bar.getSelectedTab().getText().toString());
            assertEquals("15551002", ((TextView) activity.findViewById(R.id.digits)).getText().toString());

            // The click moved to the keypad tab, so the call log is opened again and its list
            // reloaded.
            openCallLog(activity);
            list.getChildAt(2).performLongClick();
            list.getChildAt(3).performLongClick();
            list.getChildAt(4).performLongClick();
            // Long-clicks select rows 2, 3 and 4, and this click unselects row 4 instead of
            // dialling, so the tab stays put and 2 records remain selected.
            list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
            assertEquals("CALL LOG", bar.getSelectedTab().getText().toString());
            CallLogFragment fragment = (CallLogFragment) activity.pagerAdapter.getFragment(0);
            fragment.actionMode.getMenu().performIdentifierAction(R.id.cab_action_delete, 0);
            Harness.waitForDialog("Delete 2 records?");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // 7 rows minus the 2 deleted rows.
            Harness.waitFor(() -> list.getAdapter().getCount() == 5);
            assertEquals("2 records deleted", ShadowToast.getTextOfLatestToast());
            assertEquals(5, DatabaseUtils.queryNumEntries(db, "call_logs"));
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "call_logs", "number IN ('5551003', '5551004')"));
        } finally {
            server.stop();
        }
    }

    void openCallLog(MainActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        // The current adapter is captured so the wait below needs a newly set adapter, not the old
        // list.
        Object before = list == null ? null : list.getAdapter();
        bar.selectTab(bar.getTabAt(0));
        list = (ListView) activity.findViewById(R.id.call_log_list);
        Harness.waitFor(() -> list.getAdapter() != before && list.getChildCount() == 7);
    }

    /**
     * The helpers index visible children, which match list positions only because all 7 rows fit
     * on screen.
     */
    View row(int i, int id) {
        return list.getChildAt(i).findViewById(id);
    }

    String text(int i, int id) {
        return ((TextView) row(i, id)).getText().toString();
    }

    int drawable(int i, int id) {
        return shadowOf(((ImageView) row(i, id)).getDrawable()).getCreatedFromResId();
    }
}
