package com.valvilix.tpdialer;

import android.support.v4.view.MenuItemCompat;
import android.widget.TextView;

import com.valvilix.net.DevicePacketBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void showsTheBalanceAfterRegistration() throws Exception {
        Harness.settings("1234", "alice", "secret");
        Harness.startMain();
        Harness.waitFor(() -> "ONLINE".equals(Harness.status()) && "$12.50".equals(((TextView) MenuItemCompat
                .getActionView(MainActivity.registerStatusItem).findViewById(R.id.balance)).getText().toString()));
        // A user with no balance, of an operator the server does not know.
        Harness.settings("9999", "bob", "secret");
        new DevicePacketBuilder().sendPacket();
        Harness.waitForDialog("Balance cannot be found ");
    }
}
