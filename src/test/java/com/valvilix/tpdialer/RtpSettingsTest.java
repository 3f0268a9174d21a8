/*
 * Checks the RTP settings screen's save path. Nine label/value rows are edited and saved both to
 * config_rtp.cfg on external storage and to the RTPPrefsFile preferences. A fresh activity then
 * reads them back, and nothing is written while storage is unmounted.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RtpSettingsTest {

    @Test
    public void savesNineValuesToFileAndPrefs() throws Exception {
        // Storage must be mounted for the first save; the second half unmounts it to show that the
        // file is then not written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LinearLayout rows = open();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            String key = ((TextView) row.getChildAt(0)).getText().toString();
            EditText value = (EditText) row.getChildAt(1);
            assertEquals("0", value.getText().toString());
            // Row i gets "1" followed by i (row 8 gets 18). Row 4 is left empty to show that an
            // empty field is saved as 0.
            value.setText(i == 4 ? "" : "1" + i);
            expected.append(key).append('=').append(i == 4 ? "0" : "1" + i).append("\r\n");
        }
        rows.findViewById(R.id.save_button).performClick();
        assertEquals("File Updated", ShadowToast.getTextOfLatestToast());
        File file = new File(Environment.getExternalStorageDirectory(), "config_rtp.cfg");
        // The file holds one label=value line per row in row order, each ended by CRLF; the first
        // line is row 0's label, then =10.
        assertEquals(expected.toString(), new String(Files.readAllBytes(file.toPath())));
        SharedPreferences prefs = rows.getContext().getSharedPreferences("RTPPrefsFile", Context.MODE_PRIVATE);
        // Only row 8 holds 18 and only row 4 holds 0, so these keys belong to the ninth and fifth
        // rows.
        assertEquals("18", prefs.getString("pktEncryptType", null));
        assertEquals("0", prefs.getString("seqIncType", null));
        // A newly built activity shows the saved value again: the third row reads 12.
        assertEquals("12", ((EditText) ((LinearLayout) open().getChildAt(2)).getChildAt(1)).getText().toString());

        file.delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The file was deleted above, so its absence proves that a save while unmounted writes
        // nothing.
        open().findViewById(R.id.save_button).performClick();
        assertFalse(file.exists());
    }

    /**
     * Sets up a fresh RTPSettingsActivity and returns its row list, which also contains the save
     * button.
     */
    LinearLayout open() {
        return (LinearLayout) Robolectric.buildActivity(RTPSettingsActivity.class).setup().get()
                .findViewById(R.id.rtp_settings_list);
    }
}
