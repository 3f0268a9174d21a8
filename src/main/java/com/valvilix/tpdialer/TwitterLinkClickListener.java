/*
 * Opens the project's Twitter page through a standard view intent, started from the about screen,
 * so whichever app handles web links shows it.
 */
package com.valvilix.tpdialer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class TwitterLinkClickListener implements View.OnClickListener {
    final AboutUsActivity activity;

    TwitterLinkClickListener(AboutUsActivity callingActivity) {
        activity = callingActivity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://twitter.com/exampledialer"));
        activity.startActivity(intent);
    }
}
