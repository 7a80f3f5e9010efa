/*
 * Checks that bytes from a client connected to a TcpServer, fetched for a free port, can be read
 * back by the client's IP address. The client writes a short text, and the loop polls the server
 * until all of it arrives or five seconds pass.
 */
package net.rensaren.netty.transport;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;

public class TcpServerTest {

    @Test
    public void readsClientBytesByItsAddress() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        TcpServer server = TcpServer.getInstance(port);
        byte[] sent = "hello server".getBytes();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.getOutputStream().write(sent);
            ByteBuffer buffer = ByteBuffer.allocate(64);
            for (long end = System.currentTimeMillis() + 5000;
                    received.size() < sent.length && System.currentTimeMillis() < end; Thread.sleep(10)) {
                server.processEvents();
                buffer.clear();
                int read = server.read("127.0.0.1", buffer);
                // A read below zero adds nothing, since Math.max turns it into a zero-length
                // write.
                received.write(buffer.array(), 0, Math.max(read, 0));
            }
        }
        assertArrayEquals(sent, received.toByteArray());
    }
}
