/*
 * Runs the TCP provisioning task over TLS by swapping in a socket from the default SSL socket
 * factory.
 */
package com.valvilix.net;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * TcpProvisionTask over TLS, with the platform's default socket factory.
 */
public class SslSocketSender extends TcpProvisionTask {

    public SslSocketSender(byte[] payload, String host, int port, boolean oneShot, boolean batchMode) {
        super(payload, host, port, oneShot, batchMode);
    }

    @Override
    Socket newSocket() throws IOException {
        // createSocket() with no arguments returns an unconnected socket, which the task is left
        // to connect.
        return SSLSocketFactory.getDefault().createSocket();
    }
}
