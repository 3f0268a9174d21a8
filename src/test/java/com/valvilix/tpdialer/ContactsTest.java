/*
 * Lists stub phone contacts on the contacts tab, checks which names appear, checks the number each
 * click puts in the keypad, and checks the search filter.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.TextView;

import com.valvilix.stubs.PhoneContacts;
import com.valvilix.stubs.ProvisioningServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    ListView list;

    @Test
    public void listsFiltersAndDialsContacts() throws Exception {
        // Pairs of name and number. Ann, Anna and Dan share a number, but the expected list leaves
        // out Anna.
        PhoneContacts.install("Ann", "+1 (555) 100-2000", "Anna", "+1 (555) 100-2000", "Bob", "555*12#",
                "Dan", "+1 (555) 100-2000", "Ivy", "+44 (20) 7000");
        ProvisioningServer server = new ProvisioningServer();
        server.start();
        try {
            Harness.settings("1234", "alice", "secret");
            // Ivy's number equals the IVR setting, and the test expects it to be dialled exactly
            // as stored.
            Harness.prefs().edit().putString("pref_key_ivr", "+44 (20) 7000").commit();
            MainActivity activity = Harness.startMain();
            Harness.waitFor(() -> activity.findViewById(R.id.pager).isShown());
            ActionBar bar = activity.getSupportActionBar();
            bar.selectTab(bar.getTabAt(2));
            list = (ListView) activity.findViewById(R.id.contact_list);
            Harness.waitFor(() -> list.getChildCount() == 4);
            assertEquals(Arrays.asList("Ann", "Bob", "Dan", "Ivy"), names());

            // Ann's number is reduced to digits, Bob's keeps * and #, and Ivy's keeps its
            // formatting. Index 2 is null because Dan is never clicked.
            String[] dialled = {"15551002000", "555*12#", null, "+44 (20) 7000"};
            for (int i : new int[] {0, 1, 3}) {
                // Each click moves to the keypad, so the contacts tab is selected again first.
                bar.selectTab(bar.getTabAt(2));
                list.performItemClick(list.getChildAt(i), i, i);
                assertEquals("KEYPAD", bar.getSelectedTab().getText().toString());
                assertEquals(dialled[i], ((TextView) activity.findViewById(R.id.digits)).getText().toString());
            }

            bar.selectTab(bar.getTabAt(2));
            ((ContactsFragment) activity.pagerAdapter.getFragment(2)).searchView.setQuery("an", false);
            Harness.waitFor(() -> list.getChildCount() == 1);
            // Dan contains "an" but does not start with it, and the test expects only Ann.
            assertEquals(Arrays.asList("Ann"), names());
        } finally {
            server.stop();
        }
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
        return names;
    }
}
