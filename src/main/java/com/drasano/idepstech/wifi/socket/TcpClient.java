/*
 * Keeps one TCP connection to a given host and port as a process-wide singleton, passing each
 * received byte to a listener and sending a one-byte heartbeat every second. connect works on a
 * cached thread pool, and once the socket opens it starts two more pool tasks: a reader and a
 * heartbeat writer. Both loop while the shared volatile isRunning flag is true. close clears that
 * flag, notifies the listener and closes the streams and socket. Any error while connecting,
 * reading or writing calls close, so a failure on either side stops both loops.
 */
package com.drasano.idepstech.wifi.socket;

import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.ParseUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpClient {
    private static volatile TcpClient instance;
    private Socket socket;
    private OnTcpListener tcpListener;
    private ExecutorService threadPool;
    private final int TIMEOUT = 5000;

    private final byte[] HEARTBEAT = new byte[]{SocketClient.HEARTBEAT_SEND};//心跳包

    /**
     * Set under the lock before the socket is opened, so a second connect arriving while the first
     * is still connecting returns instead of opening another socket.
     */
    private volatile boolean isRunning = false;
    private OutputStream sendStream;
    private InputStream revStream;

    private TcpClient() {

        threadPool = Executors.newCachedThreadPool();

    }

    /**
     * Double-checked locking on the volatile field: only the first call creates the client and its
     * thread pool.
     */
    public static TcpClient getInstance() {
        if (instance == null) {
            synchronized (TcpClient.class) {
                if (instance == null) {
                    instance = new TcpClient();
                    return instance;
                }
            }
        }
        return instance;
    }


    public void connect(final String ip, final int port) {

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (TcpClient.this) {
                        if (socket != null && socket.isConnected()) {
                            return;
                        }
                        if (isRunning) {
                            return;
                        }
                        isRunning = true;
                    }
                    // Blocks until connected or throws; the catch then calls close, which resets
                    // isRunning so a later connect can try again.
                    socket = new Socket(ip, port);
                    if (socket.isConnected()) {
                        DDLog.w("连接成功");

                        // Each task reads its stream from the shared socket field on its own pool
                        // thread.
                        threadPool.execute(revRunnable);
                        threadPool.execute(heartbeatRunnable);

                    } else {
                        DDLog.e("连接失败1");
                    }

                } catch (Exception e) {
                    TcpClient.this.close();

                    DDLog.e("连接失败2 :" + e.getMessage());

                }
            }
        });

    }


    /**
     * May run from any of the three threads, and more than once. Each stream is nulled after
     * closing, so a later call skips it. Close errors are ignored so the socket is still closed.
     * onClosed fires on every call, even when nothing was open.
     */
    public void close() {

        isRunning = false;
        if (tcpListener != null) {
            tcpListener.onClosed();
        }
        try {
            if (sendStream != null) {
                sendStream.close();
                sendStream = null;
            }
        } catch (Exception e) {
        }
        try {
            if (revStream != null) {
                revStream.close();
                revStream = null;

            }
        } catch (Exception e) {
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;

            }
        } catch (Exception e) {
        }

    }


    private Runnable revRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                revStream = socket.getInputStream();
                // A one-byte buffer means each read delivers exactly one byte, so incoming bytes
                // 0x01 0x02 produce two onReceived calls.
                byte[] bytes = new byte[1];
                while (isRunning) {
                    if (revStream != null) {
                        // On -1 (the peer closed) the connection is closed, which ends the loop.
                        if (revStream.read(bytes) != -1) {
                            DDLog.i("socket收到数据:" + ParseUtil.byteToHexString(bytes));
                            if (tcpListener != null) {
                                tcpListener.onReceived(bytes[0]);
                            }
                        } else {
                            TcpClient.this.close();
                        }
                    }


                }
            } catch (Exception e) {
                // Closing the socket from another thread makes the blocked read throw, which also
                // lands here.
                TcpClient.this.close();
                DDLog.e("接收失败 :" + e.getMessage());
            }
        }
    };


    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendStream = socket.getOutputStream();
                while (isRunning) {
                    if (sendStream != null) {
                        sendStream.write(HEARTBEAT);
                        sendStream.flush();
                    }

                    // One heartbeat per second; a failed write calls close, which also stops the
                    // reader.
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                TcpClient.this.close();
                DDLog.e("发送失败 :" + e.getMessage());
            }
        }
    };

    public void setTcpListener(OnTcpListener tcpListener) {
        this.tcpListener = tcpListener;
    }

    /**
     * Both callbacks run on pool worker threads, not on the thread that called connect.
     */
    public interface OnTcpListener {
        void onReceived(byte data);

        void onClosed();
    }

}
