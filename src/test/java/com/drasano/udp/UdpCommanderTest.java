/*
 * Tests that UdpCommander reaches the camera when connect is called a second time while the first
 * request is still unanswered. The test's own send hook counts down sent when a request goes out,
 * and the connect listener counts down connected. Both hooks and the listener are cleared in
 * finally, because the singleton is shared.
 */
package com.drasano.udp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.WifiCamera;

/**
 * The Wi-Fi preview's UDP link: the preview asks for it when it opens (camera not reachable yet)
 * and again when the camera's Wi-Fi is joined; the second request must reach the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpCommanderTest {

    @Test
    public void connectAgainWhileTheFirstIsUnansweredReachesTheCamera() throws Exception {
        UdpCommander udp = UdpCommander.getInstance();
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch connected = new CountDownLatch(1);
        udp.setTestInterface(new UdpCommander.testInterface() {
            @Override
            public void onSend(byte[] msg) {
                sent.countDown();
            }

            @Override
            public void onRev(byte[] bytes) {
            }
        });
        udp.setConnectListener(new UdpCommander.OnConnectListener() {
            @Override
            public void onConnect() {
                connected.countDown();
            }

            @Override
            public void onDisconnect() {
            }
        });
        WifiCamera camera = new WifiCamera("127.0.0.1");
        try {
            // When the first connect is called, nothing is listening yet, so only the send is
            // confirmed.
            udp.connect();
            assertTrue(sent.await(2, TimeUnit.SECONDS));
            camera.start();
            // The camera is listening now, and this second connect must bring onConnect within 2
            // s.
            udp.connect();
            assertTrue(connected.await(2, TimeUnit.SECONDS));
        } finally {
            // Disconnecting and removing both hooks leaves the singleton idle for later tests.
            udp.disconnect();
            udp.setConnectListener(null);
            udp.setTestInterface(null);
            camera.stop();
        }
    }
}
