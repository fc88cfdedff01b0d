/*
 * Tests the TcpClient singleton against a loopback server socket on a free port. The server's
 * first read must be the heartbeat byte 0x64. Bytes the server writes must reach onReceived one at
 * a time and in order, and a second heartbeat must follow later. The client is closed in finally,
 * because the singleton outlives the test.
 */
package com.drasano.idepstech.wifi.socket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The TcpClient heartbeat client against a loopback server opened here.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    @Test
    public void heartbeatsGoOutAndReceivedBytesAreReported() throws Exception {
        BlockingQueue<Byte> received = new LinkedBlockingQueue<>();
        TcpClient client = TcpClient.getInstance();
        client.setTcpListener(new TcpClient.OnTcpListener() {
            @Override
            public void onReceived(byte data) {
                // onReceived is called once per byte. The queue lets the test wait up to 3 s for
                // each byte.
                received.add(data);
            }

            @Override
            public void onClosed() {
            }
        });
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.connect("127.0.0.1", server.getLocalPort());
            try (Socket camera = server.accept()) {
                // Reads fail after 3 s, so a missing heartbeat fails the test instead of hanging
                // it.
                camera.setSoTimeout(3000);
                InputStream in = camera.getInputStream();
                assertEquals(0x64, in.read());
                camera.getOutputStream().write(new byte[]{101, 7});
                // 101 and 7 were written together but must be reported as two calls, in order.
                assertEquals(Byte.valueOf((byte) 101), received.poll(3, TimeUnit.SECONDS));
                assertEquals(Byte.valueOf((byte) 7), received.poll(3, TimeUnit.SECONDS));
                // A second 0x64 shows that the heartbeat repeats.
                assertEquals(0x64, in.read());
            } finally {
                client.close();
            }
        }
    }
}
