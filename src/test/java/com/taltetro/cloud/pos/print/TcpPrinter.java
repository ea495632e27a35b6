package com.taltetro.cloud.pos.print;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A network receipt printer for the tests: listens on 127.0.0.1 at a free port and keeps every byte
 * it is sent, as a printer on port 9100 would print it. Not a test.
 */
public class TcpPrinter extends KeptPaper implements AutoCloseable {
    private final ServerSocket server;

    TcpPrinter() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread() {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket client = server.accept()) {
                        InputStream in = client.getInputStream();
                        byte[] buf = new byte[1024];
                        for (int n; (n = in.read(buf)) >= 0; ) {
                            keep(buf, n);
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    String port() {
        return String.valueOf(server.getLocalPort());
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
