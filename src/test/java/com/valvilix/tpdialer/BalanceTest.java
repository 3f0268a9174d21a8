/*
 * Checks that the balance appears after registration, that a reply without a balance leads to the
 * "Balance cannot be found" dialog, and that a one-shot TCP task closes its connection after a
 * hello.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.MenuItemCompat;
import android.widget.TextView;

import com.valvilix.net.DevicePacketBuilder;
import com.valvilix.net.TcpProvisionTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
        // request() reads the settings at send time, so this request already carries 9999 and bob.
        new DevicePacketBuilder().sendPacket();
        Harness.waitForDialog("Balance cannot be found ");

        // The polling goes on while hellos arrive; each round closes its own connection.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(new TcpProvisionTask("type=balance\n".getBytes(), "127.0.0.1", server.getLocalPort(), true, false)).start();
            Socket round = server.accept();
            DataInputStream in = new DataInputStream(round.getInputStream());
            // The request framing is a 2-byte unsigned length and then the body, which is read in
            // full.
            in.readFully(new byte[in.readUnsignedShort()]);
            DataOutputStream out = new DataOutputStream(round.getOutputStream());
            // The reply uses the same framing: 8 is the byte length of "hello=1\n".
            out.writeShort(8);
            out.writeBytes("hello=1\n");
            round.setSoTimeout(4000);
            // -1 means the task closed the socket after the hello. The 4 s timeout turns a
            // connection left open into a failure.
            assertEquals(-1, in.read());
        }
    }
}
