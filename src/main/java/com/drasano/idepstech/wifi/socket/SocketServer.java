package com.drasano.idepstech.wifi.socket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Standalone test receiver that prints whatever text clients send. It serves one client at a time
 * on port 8088.
 */
public class SocketServer implements Runnable{
    @Override
    public void run() {
        ServerSocket ss = null;
        try {

            ss = new ServerSocket(8088);
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (true) {
            try {
                Socket s = ss.accept();
                System.out.println("客户端连接");
                DataInputStream in = new DataInputStream(s.getInputStream());
                try {
                    byte[] b = new byte[1024];//创建接收缓冲区
                    // The buffer is replaced after each read, so leftover bytes from a longer
                    // earlier read are not printed again. Zero padding up to 1024 bytes is still
                    // decoded.
                    while ((in.read(b)) != -1) {
                        System.out.println("收到：" + new String(b, "UTF-8"));//打印收到的数据
                        b = new byte[1024];
                    }
                } catch (Exception e) {
                } finally {
                    in.close();//关闭数据流
                }
                System.out.println("断开连接");
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }
    public static void main(String[] args) {
        new Thread(new SocketServer()).start();
    }
}
