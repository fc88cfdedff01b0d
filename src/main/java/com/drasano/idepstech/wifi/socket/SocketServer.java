/*
 * Console test server that prints text received on port 8088, the port SocketLog connects to.
 * Clients are served one at a time: each is read as UTF-8 until it closes, then the next accept
 * runs. main runs the server on a new thread.
 */
package com.drasano.idepstech.wifi.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketServer implements Runnable{
    @Override
    public void run() {
        ServerSocket ss = null;
        try {

            ss = new ServerSocket(8088);
        } catch (IOException e) {
            e.printStackTrace();
            // If the port cannot be bound, the thread simply ends.
            return;
        }
        // Serving is sequential, so a second client waits until the first one disconnects.
        while (true) {
            try {
                Socket s = ss.accept();
                System.out.println("客户端连接");
                DataInputStream in = new DataInputStream(s.getInputStream());
                try {
                    InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                    char[] b = new char[1024];//创建接收缓冲区
                    // Only the characters read are printed; the reader keeps a character split
                    // across reads until its last bytes arrive.
                    int n;
                    while ((n = reader.read(b)) != -1) {
                        System.out.println("收到：" + new String(b, 0, n));//打印收到的数据
                        b = new char[1024];
                    }
                } catch (Exception e) {
                } finally {
                    in.close();//关闭数据流
                }
                System.out.println("断开连接");
            } catch (Exception e) {
                // Accept or close failures are printed, and the loop goes back to accepting.
                System.out.println(e.getMessage());
            }
        }
    }
    public static void main(String[] args) {
        new Thread(new SocketServer()).start();
    }
}
