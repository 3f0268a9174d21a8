package com.valvilix.tpdialer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the external page in whatever app handles ACTION_VIEW for the link.
 */
class FacebookClickListener implements View.OnClickListener {
    final AboutUsActivity activity;

    FacebookClickListener(AboutUsActivity callingActivity) {
        activity = callingActivity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://www.facebook.com/exampledialer"));
        activity.startActivity(intent);
    }
}
