/*
 * Walks the dialer through each kind of provisioning answer and checks the dialog each one shows.
 * Opcodes 9999, 2000 and 3000 get their answers from the ProvisioningServer. A raw socket then
 * replies without a status line, and the stopped server gives the no-communication dialog. Last, a
 * message posted with ConnectionManager's stop flag and error text set shows that error, and its
 * OK button finishes the activity and kills the process. answer saves settings with the opcode,
 * starts MainActivity and waits for the expected message.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.valvilix.net.ConnectionManager;
import com.valvilix.net.ProvisioningManager;
import com.valvilix.stubs.ProvisioningServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningAnswersTest {

    /** Restarts the dialer with this opcode and waits for the dialog. */
    static MainActivity answer(String opcode, String dialog) {
        Harness.settings(opcode, "alice", "secret");
        MainActivity activity = Harness.startMain();
        Harness.waitForDialog(dialog);
        return activity;
    }

    @Test
    public void eachAnswerShowsItsDialog() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        provisioning.start();
        answer("9999", "Invalid Opcode! Please change the opcode");
        answer("2000", "Incorrect Settings ! Please Restart the dialer or change opcode ");
        answer("3000", "Incorrect call settings found. Call cannot be made.Please Restart the dialer or change opcode ");
        // 3000 was decoded: as a new process would, decode again. Then a peer that answers without a status.
        ProvisioningManager.provisioningDecoded = false;
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 5.
        try (ServerSocket odd = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // appfile.txt holds host:port; naming this socket makes the next start talk to it
            // instead of the ProvisioningServer.
            Files.writeString(new File(MainActivity.appContext.getFilesDir(), "appfile.txt").toPath(),
                    "127.0.0.1:" + odd.getLocalPort());
            new Thread(() -> {
                try (Socket s = odd.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // The request comes with an unsigned 16-bit length prefix; its body is read
                    // and dropped.
                    in.readFully(new byte[in.readUnsignedShort()]);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    // The reply uses the same framing: length 8, then the 8 bytes "hello=1\n",
                    // with no status line.
                    out.writeShort(8);
                    out.writeBytes("hello=1\n");
                } catch (Exception e) {
                }
            }).start();
            // Called inside the try so the socket is still open while the dialer connects.
            answer("1234", "Wrong communication ");
        }
        provisioning.stop();
        // With the server stopped, no connection succeeds and the dialer shows this message.
        MainActivity activity = answer("1234", "Unable to communicate with server! Please Restart the dialer or check your internet connection");
        // What TcpProvisionTask sets on EACCES, which no socket here gives.
        ConnectionManager.stopped = true;
        ConnectionManager.errorMessage = "Permission Denied. Please check your permission settings";
        // A what=0 message on sharedHandler makes MainActivity show the error set above.
        Message.obtain(MainActivity.sharedHandler, 0).sendToTarget();
        Harness.waitForDialog(ConnectionManager.errorMessage);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
