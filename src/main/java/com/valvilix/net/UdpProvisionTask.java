/*
 * Performs the same provisioning and balance exchanges as TcpProvisionTask, but over UDP: the
 * payload goes out as one datagram, and one reply datagram is awaited for up to 3 s in a 1024-byte
 * buffer. A single DatagramSocket opened in the constructor serves every send and is closed on
 * batch success, on failure and when a non-batch run ends. Outside batch mode, a failed single
 * provisioning exchange may first request a random or other-peer provisioning, when provisioning
 * has not started, and then requests a UDP retry, by peer or by provisioning server depending on
 * fileFallback. Batch mode, sigAttempts and message 14 work as in the TCP task, with a host set of
 * its own.
 */
package com.valvilix.net;

import android.os.Message;
import android.util.Log;

import com.valvilix.tpdialer.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UdpProvisionTask implements Runnable {

	String host;
	int port;
	ProvisioningManager handler;
	byte[] payload;
	byte[] buffer;
	DatagramSocket socket;
	boolean oneShot=false;
	boolean batchMode;

	DatagramPacket requestPacket;
	DatagramPacket responsePacket;

	/**
	 * A separate static set from TcpProvisionTask's, so a UDP batch run and a TCP batch run can
	 * hold the same host at once.
	 */
	static Set activeHosts=Collections.synchronizedSet(new HashSet());


	long sendTime;
	long receiveTime;

	/**
	 * Opens the socket and builds both packets up front; a failure here sets
	 * ConnectionManager.stopped and, when the exception has a message, posts message 0 with a
	 * permission or settings hint.
	 */
	public UdpProvisionTask(final byte[] payload, final String host, final int port,boolean oneShot,boolean batchMode) {
		try {
			this.payload = payload;
			Log.d("ng","Hello 2");
			socket = new DatagramSocket();
			// The datagram carries the payload with no length prefix; address and port are set
			// later in run.
			requestPacket = new DatagramPacket(payload, payload.length);
			this.host = host;
			this.port = port;
			buffer = new byte[1024];
			// A reply longer than the 1024-byte buffer is cut to fit, since a datagram receive
			// drops the excess.
			responsePacket = new DatagramPacket(buffer, buffer.length);
			socket.setSoTimeout(3000);
			handler = new ProvisioningManager(host, port, this);
			this.oneShot=oneShot;
			this.batchMode=batchMode;



		} catch(Exception ex)
		{
			ConnectionManager.stopped=true;
			if(ex.getMessage()!=null)
			{

				if(ex.getMessage().contains("Permission denied")|| ex.getMessage().contains("EACCES"))
					ConnectionManager.errorMessage="Permission Denied. Please check your permission settings";
				else
					ConnectionManager.errorMessage="Check your Settings";

				Message.obtain(MainActivity.sharedHandler,0).sendToTarget();

			}
			Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(ex));
		}


	}

	@Override
	public void run() {
		int sigAttempts=MainActivity.prefs.getInt(MainActivity.sigAttemptPrefKey,0);

		if(!batchMode) {

			if (ConnectionManager.session == null)
				ConnectionManager.balanceNotified = true;

			long prevRoundTrip = 0;

			long waitPeriod = 0;
			int i = 0;
			try {
				if (!activeHosts.isEmpty())
					activeHosts.removeAll(activeHosts);
			} catch (Exception e) {
				Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));

			}
			while (i < 3) {

				try {
					// Resolved again on each pass; a lookup failure goes to the general catch
					// below.
					requestPacket.setAddress(InetAddress.getByName(host));
					requestPacket.setPort(port);

					if (!oneShot) {
						// A single request and reply, with the 3 s timeout as the only bound.
						socket.send(requestPacket);

						socket.receive(responsePacket);

						Log.d("ng", "Provisioning Received packet successfully Bytes:" + responsePacket.getLength());

						ConnectionManager.balanceNotified = false;


						// The socket is closed here when this instance decodes provisioning, and
						// after the loop otherwise; the loop exits either way.
						if (!ProvisioningManager.provisioningDecoded) {
							ConnectionManager.session = handler;
							handler.handleProvisioningResponse(responsePacket.getData(), responsePacket.getLength(), false);

							if (socket != null)
								try {
									socket.close();
								} catch (Exception e) {
								}
						}
						break;
					}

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

					ConnectionManager.connectState = 1;
					// wait the period less the previous round trip time, and not at all when
					// the round trip took longer
					Thread.sleep(Math.max(0, (waitPeriod * 1000) - prevRoundTrip));
					// With no connect step, the round trip runs from the send to the return of
					// handleBalanceResponse.
					sendTime = System.currentTimeMillis();
					socket.send(requestPacket);

					socket.receive(responsePacket);
					handler.handleBalanceResponse(responsePacket.getData(), responsePacket.getLength());
					Log.d("ng", "Index= " + i);
					receiveTime = System.currentTimeMillis();
					prevRoundTrip = receiveTime - sendTime;
					// A hello restarts the schedule as in the TCP task: i goes to 0 and then 1 at
					// the loop's end, so the next wait is 3 s.
					if (ConnectionManager.helloReceived == 1) {
						ConnectionManager.helloReceived = 0;
						prevRoundTrip = 0;
						i = 0;
					}

				} catch (SocketTimeoutException e) {
					// A oneShot run ignores a missed reply and moves on to the next round;
					// otherwise the exchange is abandoned.
					if(!oneShot&&!ConnectionManager.stopped) {
						if (socket != null)
							try {
								socket.close();

							} catch (Exception e1) {
							}

						Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));

						// A random or other-peer provisioning is requested only when
						// ConnectionManager.provisioningStarted is false; the UDP retry below is
						// requested either way.
						if (!ConnectionManager.provisioningStarted) {

							if (ConnectionManager.fileMode)
								new ConnectionManager().connectOtherPeer(payload);
							else
								new ConnectionManager().connectRandomProvision(payload);
						}

						if (ConnectionManager.fileFallback)
							new ConnectionManager().connectUdpPeer(payload);
						else
							new ConnectionManager().connectProvisionUdp(payload);
						break;


					}

				}
				catch(Exception ex)
				{
					// Any other failure, including a lookup failure, takes the same steps as a
					// timeout.
					if(!oneShot&&!ConnectionManager.stopped) {

						if (socket != null)
							try {
								socket.close();

							} catch (Exception e1) {
							}

						Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(ex));

						if (!ConnectionManager.provisioningStarted) {

							if (ConnectionManager.fileMode)
								new ConnectionManager().connectOtherPeer(payload);
							else
								new ConnectionManager().connectRandomProvision(payload);
						}


						if (ConnectionManager.fileFallback)
							new ConnectionManager().connectUdpPeer(payload);
						else
							new ConnectionManager().connectProvisionUdp(payload);
						break;


					}

				}

				i = i + 1;

			}


			// Resets connectState, set to 1 by each round, and clears a pending hello.
			if (oneShot) {
				ConnectionManager.connectState = 0;
				if (ConnectionManager.helloReceived == 1)
					ConnectionManager.helloReceived = 0;
			}
			// Runs on every non-batch exit, including after a success that already closed the
			// socket.
			if (socket != null) {
				try {
					socket.close();

				} catch (Exception e1) {
				}
			}

		}
		else
        {
               // Only one batch run per host at a time is allowed. A second run for the same
               // host posts message 14 at once.
               if(activeHosts.add(host)) //address added if not already present

                   {
                       int i=1;

                           try {
                               Log.d("ng","BS 1  "+host+"  "+port);
                               // The address is set once and reused for every attempt.
                               requestPacket.setAddress(InetAddress.getByName(host));
                               requestPacket.setPort(port);
                           }
                           catch (Exception e) {

                               Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                               // Without an address no attempt is made.
                               i = sigAttempts + 1;
                           }
                           while (i <= sigAttempts) {

                               try {
                                   Log.d("ng","BS 2");
                                   // Each attempt reuses the one socket; a 3 s timeout or any
                                   // other exception counts as a failed attempt.
                                   socket.send(requestPacket);
                                   socket.receive(responsePacket);
                                   Log.d("ng", "Provisioning Received packet successfully Bytes:" + responsePacket.getLength());
                                   ConnectionManager.balanceNotified = false;
                                   ConnectionManager.session = handler;

                                   // Passes true, where the non-batch path passes false.
                                   handler.handleProvisioningResponse(responsePacket.getData(), responsePacket.getLength(), true);
                                   try {
                                       // Clears the whole set, releasing other hosts as well as
                                       // this one.
                                       if (!activeHosts.isEmpty())
                                           activeHosts.removeAll(activeHosts);
                                   } catch (Exception e) {
                                       Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                                   }
                                   if (socket != null)
                                   try {
                                       socket.close();
                                   } catch (Exception e) {
                                   }

                                   break;


                               } catch (Exception e) {

                                   Log.e("ng", "Provisioning init exception:" + Log.getStackTraceString(e));
                               // A failure counts as one attempt and clears the session.
                               i =i+ 1;
                               ConnectionManager.session = null;
                           }
                       }

                       // When no attempt answered, or none was made, the host is released, the
                       // socket closed and message 14 posted.
                       if(i > sigAttempts) {
                           activeHosts.remove(host);
                           if (socket != null)
                               socket.close();
                           Message.obtain(MainActivity.sharedHandler, 14).sendToTarget();
                       }

                   }
                   else
                   {
                       // Another batch run holds this host, so no request is sent.
                       Message.obtain(MainActivity.sharedHandler, 14).sendToTarget();


               }

        }

	}


}
