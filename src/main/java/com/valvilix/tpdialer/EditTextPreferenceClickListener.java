/*
 * When a text preference is clicked, moves the edit cursor to just after the last character of the
 * stored text, so typing adds to the end instead of starting at position zero.
 */
package com.valvilix.tpdialer;

import android.preference.EditTextPreference;
import android.preference.Preference;

/**
 * Set cursor at the end of text, when user clicks on it
 */
class EditTextPreferenceClickListener implements Preference.OnPreferenceClickListener {

    final SettingsActivity activity;

    EditTextPreferenceClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        EditTextPreference etp = (EditTextPreference) preference;
        // A preference with no stored text is skipped and keeps the default cursor position.
        if (etp.getText() != null)
            etp.getEditText().setSelection(etp.getText().length());
        return true;
    }
}
