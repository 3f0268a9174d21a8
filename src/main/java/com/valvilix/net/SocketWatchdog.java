/*
 * Bounds how long a network step may take, on its own thread. Given a socket, it sleeps 6 s and
 * then closes it whether or not the exchange has finished, which makes any read still blocked on
 * it fail; an interrupt skips the close. Without a socket it waits 11 s, sets the static timedOut
 * flag and, if ConnectionManager.session is still null, posts message 13 to
 * MainActivity.sharedHandler; an interrupt posts that message early but leaves timedOut unset.
 */
package com.valvilix.net;

import android.os.Message;
import android.util.Log;

import com.valvilix.tpdialer.MainActivity;

import java.io.IOException;
import java.net.Socket;

public class SocketWatchdog implements Runnable {
    Socket socket=null;
    public static boolean timedOut=false;

    public SocketWatchdog()
    {

    }
    public SocketWatchdog(Socket socket)
    {
        this.socket=socket;
    }

    @Override
    public void run() {

        if(socket!=null)
        {
            try {
                Thread.sleep(6000);
                socket.close();
            }
            catch (InterruptedException e)
            {

            }
            catch (IOException e) {
                Log.e("ng", "Socket closing" + Log.getStackTraceString(e));

            }

        }
        else
        {

            try {
                Thread.sleep(11000);

                timedOut = true;

            } catch (InterruptedException e) {
                if (ConnectionManager.session == null) {
                    Message.obtain(MainActivity.sharedHandler, 13).sendToTarget();
                }

                e.printStackTrace();
                // The interrupt has posted already; the message below is for the timeout.
                return;
            }

            if (ConnectionManager.session == null) {
                Message.obtain(MainActivity.sharedHandler, 13).sendToTarget();

            }


        }

      }
}
