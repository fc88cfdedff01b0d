package com.drasano.udp;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP command link to the camera (port 8081 on GlobalState.deviceHost). connect() opens a socket,
 * sends CONNECT and, on the camera's ack, reports onConnect and sends OPEN_STREAM. Datagrams are
 * sent on a background sender thread and received on one receive thread, which hands them to
 * UdpReceiveParser. Silence for 3 s ends the link (onDisconnect if it was connected); so does
 * disconnect(), which sends DISCONNECT first.
 */
public class UdpCommander {
    private static final int PORT = 8081;
    private static final byte CMD_CONNECT = 0x30;
    private static final byte CMD_CONNECT_ACK = 0x31;
    private static final byte CMD_OPEN_STREAM = 0x32;
    private static final byte CMD_DISCONNECT = 0x33;
    private static final int TIMEOUT_MS = 3000;
    private static volatile UdpCommander instance;
    /**
     * One thread keeps sends in call order; disconnect() relies on this to close the socket only
     * after DISCONNECT.
     */
    private ExecutorService sender = Executors.newSingleThreadExecutor();
    private DatagramSocket socket;
    /**
     * Guarded by this object's monitor. It is true only between the camera's ack and the end of
     * that link.
     */
    private boolean isConnected = false;
    private volatile OnConnectListener connectListener;
    private volatile testInterface testListener;

    public static UdpCommander getInstance() {
        if (instance == null) {
            synchronized (UdpCommander.class) {
                if (instance == null) {
                    instance = new UdpCommander();
                }
            }
        }
        return instance;
    }

    public void setConnectListener(OnConnectListener listener) {
        this.connectListener = listener;
    }

    public void setTestInterface(testInterface listener) {
        this.testListener = listener;
    }

    /**
     * Returns at once; does nothing while a link is open, and sends CONNECT again while one is
     * being opened (an earlier CONNECT may have gone out before the camera could be reached).
     */
    public synchronized void connect() {
        // A non-null socket means a link is being opened or is open.
        if (socket != null) {
            if (!isConnected) {
                send(socket, CMD_CONNECT);
            }
            return;
        }
        try {
            socket = new DatagramSocket();
            // This timeout is the 3 s silence rule: the first receive that times out ends the
            // link.
            socket.setSoTimeout(TIMEOUT_MS);
        } catch (SocketException e) {
            DDLog.e("udp socket error: " + e.getMessage());
            socket = null;
            return;
        }
        // The receive thread keeps its own reference, so it can tell by socket != s whether a
        // later disconnect or connect replaced its link.
        final DatagramSocket s = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(s);
            }
        }, "udp-receive").start();
        send(s, CMD_CONNECT);
    }

    public void openStream() {
        DatagramSocket s;
        synchronized (this) {
            s = socket;
        }
        if (s != null) {
            send(s, CMD_OPEN_STREAM);
        }
    }

    public void disconnect() {
        final DatagramSocket s;
        boolean wasConnected;
        synchronized (this) {
            s = socket;
            if (s == null) {
                return;
            }
            // socket is cleared under the lock first, so the receive thread's exit sees socket !=
            // s and does not report onDisconnect a second time.
            socket = null;
            wasConnected = isConnected;
            isConnected = false;
        }
        send(s, CMD_DISCONNECT);
        // Closed after DISCONNECT has gone out; this also ends the receive thread.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                s.close();
            }
        });
        // Here the listener runs on the caller's thread; in receive() and onAck() it runs on the
        // receive thread.
        if (wasConnected && connectListener != null) {
            connectListener.onDisconnect();
        }
    }

    private void send(final DatagramSocket s, final byte cmd) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                byte[] msg = new byte[]{cmd};
                try {
                    // deviceHost is resolved on every send, so a changed host applies from the
                    // next command.
                    s.send(new DatagramPacket(msg, msg.length, InetAddress.getByName(GlobalState.deviceHost), PORT));
                    if (testListener != null) {
                        testListener.onSend(msg);
                    }
                } catch (IOException e) {
                    DDLog.e("udp send error: " + e.getMessage());
                }
            }
        });
    }

    private void receive(DatagramSocket s) {
        // 65536 covers the largest UDP payload. The buffer is reused, so each datagram is copied
        // before it is handed on.
        byte[] buffer = new byte[65536];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (testListener != null) {
                    testListener.onRev(data);
                }
                // Only a datagram of exactly one byte, 0x31, counts as the ack; everything else
                // goes to the parser.
                if (data.length == 1 && data[0] == CMD_CONNECT_ACK) {
                    onAck(s);
                } else {
                    UdpReceiveParser.getInstance().parse(data, data.length);
                }
            }
        } catch (SocketTimeoutException e) {
            DDLog.w("udp: nothing from the camera for " + TIMEOUT_MS + " ms");
        } catch (IOException e) {
            // Closed by disconnect(), or the camera's port is unreachable.
            DDLog.w("udp receive ended: " + e.getMessage());
        }
        boolean wasConnected;
        synchronized (this) {
            if (socket != s) {
                // disconnect() has already ended this link.
                return;
            }
            socket = null;
            wasConnected = isConnected;
            isConnected = false;
        }
        s.close();
        if (wasConnected && connectListener != null) {
            connectListener.onDisconnect();
        }
    }

    private void onAck(DatagramSocket s) {
        synchronized (this) {
            // Repeated acks, and acks that reach a socket no longer current, are ignored.
            if (socket != s || isConnected) {
                return;
            }
            isConnected = true;
        }
        if (connectListener != null) {
            connectListener.onConnect();
        }
        // OPEN_STREAM goes out only after onConnect has returned.
        send(s, CMD_OPEN_STREAM);
    }

    public interface OnConnectListener {
        void onConnect();

        void onDisconnect();
    }

    public interface testInterface {
        void onSend(byte[] msg);

        void onRev(byte[] bytes);
    }
}
