/*
 * Seeds data for stored version 1, including the saved server lists, the peer file and a cache
 * file, before MainActivity starts. It checks that start-up resets the lists, zeroes the attempt
 * count, stores version 2 and deletes both files.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void anOlderStoredVersionResetsTheProvisioningData() throws Exception {
        // The activity is built but not set up, so its files dir, cache dir and versionCodeKey can
        // be used to seed the old data before onCreate runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        SharedPreferences p = Harness.prefs();
        Harness.settings("1234", "alice", "secret");
        p.edit().putInt(activity.versionCodeKey, 1).putString(MainActivity.interProtoPrefKey, "127.0.0.1")
                .putString(MainActivity.portStorePrefKey, "0:17600").putString(MainActivity.protoStorePrefKey, "1")
                .putString(MainActivity.appProtoPrefKey, "0").putInt(MainActivity.sigAttemptPrefKey, 2).commit();
        File peers = new File(activity.getFilesDir(), "appfile.txt"), cached = new File(activity.getCacheDir(), "old");
        Files.writeString(peers.toPath(), "127.0.0.1:17600");
        Files.writeString(cached.toPath(), "x");
        controller.setup();
        // Uppercase NULL means the string "NULL" was stored; a missing key would concatenate as
        // lowercase null. The -1 default proves that a 0 was written.
        assertEquals("NULL NULL NULL NULL 0 2", p.getString(MainActivity.interProtoPrefKey, null) + " "
                + p.getString(MainActivity.portStorePrefKey, null) + " " + p.getString(MainActivity.protoStorePrefKey, null)
                + " " + p.getString(MainActivity.appProtoPrefKey, null) + " " + p.getInt(MainActivity.sigAttemptPrefKey, -1)
                + " " + p.getInt(activity.versionCodeKey, 0));
        assertFalse(peers.exists());
        assertFalse(cached.exists());
    }
}
