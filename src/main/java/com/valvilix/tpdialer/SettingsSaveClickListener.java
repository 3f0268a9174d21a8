package com.valvilix.tpdialer;

import android.view.View;

/**
 * Save button's Click listener.
 * Closes the settings screen once the entered values pass validation.
 */
class SettingsSaveClickListener implements View.OnClickListener {

    final SettingsActivity activity;

    SettingsSaveClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The screen closes only when validation returns true; otherwise it stays open.
        if (activity.validateCredentials()) {
            activity.finish();
        }
    }
}
