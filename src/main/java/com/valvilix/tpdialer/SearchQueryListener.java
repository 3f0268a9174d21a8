/*
 * Keeps ContactsFragment's search text in step with the SearchView. Each typed change and each
 * submit stores the text on the fragment and restarts its contacts loader.
 */
package com.valvilix.tpdialer;

import android.support.v7.widget.SearchView.OnQueryTextListener;

class SearchQueryListener implements OnQueryTextListener {
    final ContactsFragment fragment;

    SearchQueryListener(ContactsFragment contactsFragment) {
        this.fragment = contactsFragment;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        fragment.searchText = newText;
        fragment.reloadContacts();
        // Returning true marks the change as handled here.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        fragment.searchText = query;
        fragment.reloadContacts();
        // Returning true tells the SearchView not to run its default submit action.
        return true;
    }
}
