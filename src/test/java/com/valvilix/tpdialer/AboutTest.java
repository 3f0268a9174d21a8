/*
 * Opens About from the main menu, checks the version text, and checks that each of the three links
 * starts an ACTION_VIEW intent for its URI.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsVersionAndOpensLinks() {
        MainActivity main = Harness.startMain();
        shadowOf(main).clickMenuItem(R.id.action_about_us);
        // The menu click only records the intent, so the test builds AboutUsActivity from that
        // same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        assertEquals("Version 2.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        int[] links = {R.id.fb, R.id.twitter, R.id.weblink};
        String[] uris = {"https://www.facebook.com/exampledialer", "https://twitter.com/exampledialer",
                "http://www.exampledialer.example/"};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            // getNextStartedActivity consumes the intent, so each pass checks only the intent from
            // its own click.
            Intent view = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(uris[i], view.getDataString());
        }
    }
}
