/*
 * Runs a provisioning or balance exchange with a server over TCP, framing each message as a
 * two-byte big-endian length followed by the bytes, and hands each reply to its
 * ProvisioningManager. Outside batch mode, a task that is not oneShot makes a single provisioning
 * exchange guarded by a SocketWatchdog, while a oneShot task makes up to three balance rounds
 * spaced 2, 3 and 5 s, restarting the count whenever ConnectionManager.helloReceived is set. A
 * failed single exchange hands the payload to a new ConnectionManager, which tries another peer
 * when fileMode is set and a random provisioning server otherwise. Permission errors set
 * ConnectionManager.stopped and post message 0. Batch mode admits one run per host through
 * activeHosts, tries up to the saved sigAttempts count and posts message 14 when none succeeds or
 * the host is busy.
 */
package com.valvilix.net;

import android.os.Message;
import android.util.Log;

import com.valvilix.tpdialer.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TcpProvisionTask implements Runnable {

    String host;
    int port;
    /**
     * Receives each decoded reply; after a provisioning reply it is also published as
     * ConnectionManager.session.
     */
    ProvisioningManager handler;
    byte[] payload;
    /**
     * Reply buffer, 1024 bytes at first; it is replaced by a larger one when a reply announces
     * more, and the larger size is kept for later rounds.
     */
    byte[] buffer;
    Socket socket;
    int state;

    /**
     * Outside batch mode, true selects the repeated balance rounds and false the single
     * provisioning exchange.
     */
    boolean oneShot = false;
    boolean batchMode;

    OutputStream output;
    InputStream input;

    /**
     * This set is static, shared by every instance and synchronized. The batch path uses it to
     * admit one run per host at a time, and the other path empties it when it starts.
     */
    static Set activeHosts = Collections.synchronizedSet(new HashSet());

    /**
     * Timestamps of the last balance round, used to subtract its round trip from the next wait.
     */
    long sendTime;
    long receiveTime;

    /**
     * If anything here throws, such as on a null payload, the task falls back at once through a
     * new ConnectionManager, as run does after a failed exchange, and the fields set after the
     * failure keep their defaults.
     */
    public TcpProvisionTask(final byte[] payload, final String host, final int port,boolean oneShot,boolean batchMode) {
        try {
            this.host = host;
            this.port = port;
            // throws on a null payload, handled below
            int len = payload.length;
            this.payload = payload;
            this.buffer = new byte[1024];

            this.handler = new ProvisioningManager(host, port, this);
            this.oneShot = oneShot;
            state = 1;
            this.batchMode=batchMode;
        } catch (Exception ex)
        {
            Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(ex));
            if(ConnectionManager.fileMode)
                new ConnectionManager().connectOtherPeer(payload);
            else
                new ConnectionManager().connectRandomProvision(payload);
        }


    }

    @Override
    public void run() {
        // Read on both paths but used only in batch mode; when the key is absent it is 0, so the
        // batch loop makes no attempt and posts message 14 straight away.
        int sigAttempts=MainActivity.prefs.getInt(MainActivity.sigAttemptPrefKey,0);
        Log.d("ng","Hello 2 "+sigAttempts);

        if(!batchMode)
        {

            // Marks that no session exists yet; a received provisioning reply sets the flag back
            // to false.
            if(ConnectionManager.session == null)
                ConnectionManager.balanceNotified=true;

        long prevRoundTrip=0;

        long waitPeriod=0;
        int i = 0;
        try {
            // Emptying the shared set frees every host, so later batch runs can claim any host
            // again.
            if (!activeHosts.isEmpty())
                activeHosts.removeAll(activeHosts);
        } catch (Exception e) {
            Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));

        }
        // At most three passes unless a balance round resets i. The not-oneShot branch leaves
        // during its first pass by success, fallback or break, unless a failure comes after
        // ConnectionManager.stopped is set.
        while (i < 3) {

            try {
                if (!oneShot) {

                    // The watchdog closes this socket 6 s after it starts, so if connecting,
                    // sending and reading the reply take longer, the blocked call fails and the
                    // catch below falls back.
                    socket = newSocket();
                    SocketWatchdog watchdog = new SocketWatchdog(socket);
                    Thread watchdogThread = new Thread(watchdog);
                    watchdogThread.start();
                    // Both the connect and each later read give up after 5 s.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(host), port),5000);
                    socket.setSoTimeout(5000);

                    output=socket.getOutputStream();
                    input=socket.getInputStream();
                    // Length prefix, high byte first: a 300-byte payload is sent as 0x01, 0x2C and
                    // then the bytes. Only the low 16 bits of the length are sent.
                    output.write((byte) ((payload.length >> 8) & 0xffL));
                    output.write((byte) (payload.length & 0xffL));
                    output.write(payload, 0, payload.length);

                    output.flush();

                    Log.d("ng","Tcp msg sent to server successfull");


                    int b1 = input.read();
                    // End of stream before any reply byte: the server closed the connection, so
                    // this exchange is abandoned and the payload passed on.
                    if (b1 == -1) {
                        if(ConnectionManager.fileMode)
                            new ConnectionManager().connectOtherPeer(payload);
                        else
                            new ConnectionManager().connectRandomProvision(payload);
                        break;
                    }
                    b1 &= 0xff;
                    int b2 = input.read();
                    if (b2 == -1) {
                        Log.d("ng", "Error 1");

                        if(ConnectionManager.fileMode)
                            new ConnectionManager().connectOtherPeer(payload);
                        else
                            new ConnectionManager().connectRandomProvision(payload);
                        break;
                    }
                    b2 &= 0xff;
                    // Example: prefix bytes 0x04 and 0x10 give 1040, which exceeds the 1024-byte
                    // buffer, so a 1040-byte buffer replaces it.
                    int len = (b1 << 8) | b2;
                    if (len > buffer.length)
                        buffer = new byte[len];
                    int pos = 0;
                    int num = 0;
                    // Reads until the announced length arrives or the stream ends; pos ends as the
                    // count actually read, which can be below len and is what gets passed on.
                    while (pos < len) {
                        num = input.read(buffer, pos, len - pos);
                        if (num < 0)
                            break;
                        pos += num;
                    }
                    Log.d("ng", "Packet Length received =  " + pos);
                    if (pos < 0) {
                        Log.d("ng", "Error 1");
                        if(ConnectionManager.fileMode)
                            new ConnectionManager().connectOtherPeer(payload);
                        else
                            new ConnectionManager().connectRandomProvision(payload);
                        break;
                    }

                    ConnectionManager.balanceNotified = false;

                    // The decoded flag belongs to ProvisioningManager, not this task, so once any
                    // task has decoded provisioning a later reply is dropped here and session is
                    // left unchanged.
                    if (!ProvisioningManager.provisioningDecoded) {
                        ConnectionManager.session = handler;
                        handler.handleProvisioningResponse(buffer, pos, false);
                    }

                    // Closed now rather than left to the watchdog, whose later close of an already
                    // closed socket does nothing.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e("ng", "Socket closing" + Log.getStackTraceString(e));
                        }
                    }

                    break;
                }

                // Balance round wait: pass 0 waits 2 s, pass 1 waits 3 s and pass 2 waits 5 s.
                switch (i) {

                    case 0:
                        waitPeriod = 2;
                        break;
                    case 1:
                        waitPeriod = 3;
                        break;
                    case 2:
                        waitPeriod = 5;
                        break;
                }

                // Example: with a 3 s period and a 400 ms previous round trip, the sleep below is
                // 2600 ms. A round trip longer than the period gives no sleep.
                ConnectionManager.connectState = 1;
                // wait the period less the previous round trip time
                Thread.sleep(Math.max(0, (waitPeriod * 1000) - prevRoundTrip));

                // Unlike the first connection, this one has no watchdog and no connect timeout of
                // its own; reads still time out after 5 s.
                socket=newSocket(); socket.connect(new InetSocketAddress(host,port));
                socket.setSoTimeout(5000);

                output=socket.getOutputStream();
                input=socket.getInputStream();

                // Taken just before the write, so prevRoundTrip covers the whole round trip.
                sendTime=System.currentTimeMillis();

                output.write((byte) ((payload.length >> 8) & 0xffL));
                output.write((byte) (payload.length & 0xffL));
                output.write(payload, 0, payload.length);
                output.flush();

                // Same framing as above; an end of stream at either prefix byte skips the handler,
                // and the round still counts.
                int b1=input.read();
                if(b1!=-1)
                {
                    b1 &=0xff;
                    int b2=input.read();
                    if(b2!=-1)
                    {
                        b2&=0xff;
                        int len=(b1<<8)|b2;
                        if(len>buffer.length)
                            buffer=new byte[len];
                        int pos=0;
                        int num=0;

                        while(pos<len)
                        {
                            num=input.read(buffer,pos,len-pos);
                            if(num<0)
                                break;
                            pos+=num;
                        }

                        Log.d("ng", "Packet Length received =  " + pos);
                        if(pos>=0)
                        {
                            // The balance reply is handled even when the stream ended before len
                            // bytes, using the pos bytes that did arrive.
                            handler.handleBalanceResponse(buffer, pos);
                            Log.d("ng", "Index= " + i);
                            receiveTime = System.currentTimeMillis();
                            // The round trip includes the time handleBalanceResponse takes, since
                            // receiveTime is read after it returns.
                            prevRoundTrip = receiveTime - sendTime;
                            // A hello resets the schedule: i becomes 0 here and 1 after the
                            // increment at the loop's end, so the next round waits 3 s with
                            // nothing subtracted, and two more passes follow unless another hello
                            // arrives.
                            if (ConnectionManager.helloReceived == 1) {
                                ConnectionManager.helloReceived = 0;
                                prevRoundTrip = 0;
                                i = 0;
                            }
                        }

                    }

                }
                // Each round closes its own connection; the next round opens a new one.
                socket.close();

            } catch (Exception e) {

                // A failure with no message is handled like any failure other than a permission
                // error: the socket is closed and, outside oneShot and while not stopped, the
                // payload is passed on. In oneShot the loop goes on to the next round.
                if (e.getMessage() == null) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (!oneShot&& !ConnectionManager.stopped) {
                        Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));

                        if(ConnectionManager.fileMode)
                            new ConnectionManager().connectOtherPeer(payload);
                        else
                            new ConnectionManager().connectRandomProvision(payload);

                        break;
                    }

                } else {

                    // Permission failures are recognized only by message text; they stop the
                    // connection manager, post message 0 with the error text set, and end the loop
                    // in either mode.
                    if (e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES")) {
                        ConnectionManager.stopped = true;
                        ConnectionManager.errorMessage = "Permission Denied. Please check your permission settings";
                        Message.obtain(MainActivity.sharedHandler, 0).sendToTarget();
                        break;
                    } else {

                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (!oneShot && !ConnectionManager.stopped) {
                            Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                            if(ConnectionManager.fileMode)
                                new ConnectionManager().connectOtherPeer(payload);
                            else
                                new ConnectionManager().connectRandomProvision(payload);
                            break;

                        }
                    }

                }
            }

            i=i+1;
        }


       // Resets connectState, which every balance round set to 1, and clears any pending hello.
       if(oneShot)
        {
            ConnectionManager.connectState=0;
            if (ConnectionManager.helloReceived == 1)
                ConnectionManager.helloReceived = 0;
            if (socket != null) {
                try {
                    socket.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
    else
        {
            // Set.add returns false when another batch run already holds this host; this run then
            // only posts message 14.
            if(activeHosts.add(host)) //address added if not already present

            {

                int i=1;

                // Attempts are numbered 1 to sigAttempts; each failed attempt advances i, while a
                // success leaves the loop with i still within range, so message 14 is not posted.
                while (i <= sigAttempts) {

                    try {
                    socket=newSocket();
                    socket.connect(new InetSocketAddress(InetAddress.getByName(host), port),5000);
                    socket.setSoTimeout(5000);

                    output=socket.getOutputStream();
                    input=socket.getInputStream();
                    output.write((byte) ((payload.length >> 8) & 0xffL));
                    output.write((byte) (payload.length & 0xffL));
                    output.write(payload, 0, payload.length);

                    output.flush();

                    Log.d("ng","Tcp msg sent to server successfull");


                    int b1 = input.read();
                    // Server closed without replying: this counts as a failed attempt.
                    if (b1 == -1) {
                        i=i+1;


                    }
                    else
                    {
                        b1 &= 0xff;
                        int b2 = input.read();
                        if (b2 == -1) {
                            Log.d("ng", "Error 1");

                            i=i+1;

                        } else {
                            b2 &= 0xff;
                            int len = (b1 << 8) | b2;
                            if (len > buffer.length)
                                buffer = new byte[len];
                            int pos = 0;
                            int num = 0;
                            while (pos < len) {
                                num = input.read(buffer, pos, len - pos);
                                if (num < 0)
                                    break;
                                pos += num;
                            }
                            Log.d("ng", "Packet Length received =  " + pos);
                            if (pos < 0) {
                                Log.d("ng", "Error 1");
                                i=i+1;


                            }
                            else
                            {

                                ConnectionManager.balanceNotified = false;
                                ConnectionManager.session = handler;

                                // Passes true, where the non-batch path passes false.
                                handler.handleProvisioningResponse(buffer, pos, true);
                                try {
                                    // Success frees every host in the set, not just this one.
                                    if (!activeHosts.isEmpty())
                                        activeHosts.removeAll(activeHosts);
                                } catch (Exception e) {
                                    Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                                }

                                // The finally block still runs and closes this socket.
                                break;

                            }

                        }
                    }
                } catch (Exception e) {

                    // A failed attempt clears the session.
                    Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                    i =i+ 1;
                    ConnectionManager.session = null;
                } finally {
                    // Each attempt's socket is closed before the next one opens.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e("ng", "Socket closing" + Log.getStackTraceString(e));
                        }
                    }
                }
                }


                // When every attempt failed or replied empty, or with zero attempts, the host is
                // released and message 14 is posted.
                if(i > sigAttempts) {
                    activeHosts.remove(host);
                    Message.obtain(MainActivity.sharedHandler, 14).sendToTarget();
                }

            }
            else
                {
                // Host already claimed: no attempt is made and the host is left to the run that
                // holds it.
                Message.obtain(MainActivity.sharedHandler, 14).sendToTarget();
                }

        }
    }



    /**
     * Every connection in run gets a fresh, unconnected socket from here, since a closed Socket
     * cannot be connected again.
     */
    Socket newSocket() throws IOException { return new Socket(); }
}
