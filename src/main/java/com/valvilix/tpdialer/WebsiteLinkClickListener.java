/*
 * Opens the project's website through a standard view intent, started from the about screen, so
 * whichever app handles web links shows it.
 */
package com.valvilix.tpdialer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class WebsiteLinkClickListener implements View.OnClickListener {
    final AboutUsActivity activity;

    WebsiteLinkClickListener(AboutUsActivity callingActivity) {
        activity = callingActivity;
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://www.exampledialer.example/"));
        activity.startActivity(i);
    }
}
