/*
 * Receives datagrams on one UDP port on a daemon thread and passes each datagram to the callbacks
 * registered under the sender's textual IP address. getInstance creates at most one server per
 * port, binding it and starting its thread on first request. Callbacks may be added or removed
 * from other threads while the loop runs, because the map is concurrent and each list is
 * copy-on-write.
 */
package net.rensaren.netty.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AsyncUdpServer receives the datagrams sent to one UDP port on a thread of its own and
 * hands each of them to the callbacks registered under the sender's IP address.
 */
public class AsyncUdpServer {
    private static final Logger LOGGER = Logger.getLogger(AsyncUdpServer.class.getSimpleName());
    /**
     * A longer datagram is cut to this size, because DatagramChannel.receive discards whatever
     * does not fit in the buffer.
     */
    private static final int BUFFER_SIZE = 8800;
    /**
     * Only touched inside the synchronized getInstance, so two callers asking for the same port
     * get the same server.
     */
    private static final Map<Integer, AsyncUdpServer> m_instanceByPort = new HashMap<Integer, AsyncUdpServer>();

    /**
     * Called on the server's thread for each datagram received from the address the callback
     * is registered under.
     */
    public interface ReadCallback {
        void onRead(AsyncUdpServer server, String srcAddr, ByteBuffer data);
    }

    private DatagramChannel m_channel;
    private Map<String, CopyOnWriteArrayList<ReadCallback>> m_callbacksByAddr =
            new ConcurrentHashMap<String, CopyOnWriteArrayList<ReadCallback>>();

    private AsyncUdpServer(int port) {
        try {
            LOGGER.log(Level.FINEST, "starting async UDP server on port " + port);
            m_channel = DatagramChannel.open();
            m_channel.bind(new InetSocketAddress(port));
        } catch (Exception e) {
            if (m_channel != null)
                m_channel.socket().close();
            throw new IllegalStateException("cannot start async UDP server on port " + port, e);
        }

        Thread thread = new Thread(this::receiveLoop, "AsyncUdpServer-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized AsyncUdpServer getInstance(int port) {
        AsyncUdpServer server = m_instanceByPort.get(port);
        if (server == null) {
            server = new AsyncUdpServer(port);
            m_instanceByPort.put(port, server);
        }

        return server;
    }

    public void registerReadCallback(String addr, ReadCallback callback) {
        // addIfAbsent keeps a callback registered twice for one address from running twice per
        // datagram.
        m_callbacksByAddr.computeIfAbsent(addr, k -> new CopyOnWriteArrayList<ReadCallback>()).addIfAbsent(callback);
    }

    public void unregisterReadCallback(String addr, ReadCallback callback) {
        List<ReadCallback> callbacks = m_callbacksByAddr.get(addr);
        if (callbacks != null)
            callbacks.remove(callback);
    }

    private void receiveLoop() {
        while (m_channel.isOpen()) {
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            InetSocketAddress src;
            try {
                src = (InetSocketAddress) m_channel.receive(buffer);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "error receiving datagram", e);
                // After logging, the loop checks isOpen again, so closing the channel ends the
                // thread.
                continue;
            }

            buffer.flip();

            String srcAddr = src.getAddress().getHostAddress();
            List<ReadCallback> callbacks = m_callbacksByAddr.get(srcAddr);
            if (callbacks == null)
                continue;

            for (ReadCallback callback : callbacks) {
                try {
                    // Each callback gets its own position and limit over the shared bytes, so one
                    // that reads the data leaves it whole for the next; a callback that throws is
                    // logged and the rest still run.
                    callback.onRead(this, srcAddr, buffer.duplicate());
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "read callback failed for datagram from " + srcAddr, e);
                }
            }
        }
    }
}
