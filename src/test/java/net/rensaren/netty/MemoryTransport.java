/*
 * Carries elements between test devices in memory: each transport a cache asks for writes what it
 * sends into a static queue named by receiver and sender, and the receiver's processEvents drains
 * that queue into an ElementReader, which passes whole elements to the cache's listener. The
 * queues and the broadcaster set are static, so every device in the JVM shares them, and nothing
 * moves until a test drives the devices with pump or settle.
 */
package net.rensaren.netty;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.rensaren.jndn.encoding.ElementListener;
import net.rensaren.jndn.encoding.ElementReader;
import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.transport.Transport;
import net.rensaren.netty.cache.Cache;
import net.rensaren.netty.sync.Sync;
import net.rensaren.netty.transport.NettyTransport;

/**
 * Links the devices of a test in memory. What a transport sends waits in a queue keyed by
 * (receiving device, sender) until the receiving transport's processEvents(); in broadcast
 * mode a send goes to every other broadcasting device.
 */
public class MemoryTransport extends NettyTransport {

    static {
        // Sets the root logger to WARNING for every test that loads this class, keeping the
        // devices' finer log output out of test runs.
        Logger.getLogger("").setLevel(Level.WARNING);
    }

    /**
     * Sender half of a broadcast queue's key: broadcasting device B reads queue("B", "*") whoever
     * sent, and the real sender stays in each entry's key.
     */
    private static final String ANY = "*";
    private static final Map<String, Queue<Map.Entry<String, byte[]>>> QUEUES = new ConcurrentHashMap<>();
    /**
     * Devices whose transports connected in broadcast mode; a broadcast send fans out to these.
     */
    private static final Set<String> BROADCASTERS = ConcurrentHashMap.newKeySet();

    /** Something to drive: a channel, sync or cache. */
    public interface Events {
        void processEvents() throws Exception;
    }

    public static class Info extends Transport.ConnectionInfo {
        final String m_peer;

        Info(String peer) {
            m_peer = peer;
        }
    }

    private final String m_device;
    private final boolean m_broadcast;
    /**
     * The peer this transport sends to and reads from, or ANY in broadcast mode; null until
     * connect.
     */
    private String m_peer;
    private ElementReader m_reader;
    /**
     * Sender of the element being fed to the reader, so the listener can ask who sent it while
     * onReceivedData runs.
     */
    private String m_currentPeer;

    private MemoryTransport(String device, boolean broadcast) {
        m_device = device;
        m_broadcast = broadcast;
    }

    /** The transports a device's cache gets, one per peer (or one broadcast transport). */
    public static Cache.TransportCallback callback(String device, boolean broadcast) {
        return new Cache.TransportCallback() {
            @Override
            public NettyTransport getTransport() {
                return new MemoryTransport(device, broadcast);
            }

            @Override
            public Transport.ConnectionInfo getConnectionInfo(String peer) {
                return new Info(peer);
            }
        };
    }

    public static Cache.TransportCallback callback(String device) {
        return callback(device, false);
    }

    /** The elements sent from one device to another that the receiver has not processed. */
    public static Queue<Map.Entry<String, byte[]>> queue(String to, String from) {
        // Keys join receiver and sender with "|": A sending to B directly lands in "B|A", and a
        // broadcast from A lands in "B|*". Either side may create the queue first.
        return QUEUES.computeIfAbsent(to + "|" + from, k -> new ConcurrentLinkedQueue<>());
    }

    /** Drives the devices every 10 ms until done (true) or 15 s pass (false). */
    public static boolean pump(BooleanSupplier done, Events... devices) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            for (Events device : devices)
                device.processEvents();
            // done is checked after each round of driving, so pump returns as soon as one round
            // makes it true.
            if (done.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Drives the devices until nothing is on its way. */
    public static boolean settle(Events... devices) throws Exception {
        // Looks at every queue in the JVM, so elements waiting for a device not passed in keep
        // settle from finishing until the 15 s run out.
        return pump(() -> QUEUES.values().stream().allMatch(Queue::isEmpty), devices);
    }

    @Override
    public boolean isLocal(Transport.ConnectionInfo connectionInfo) {
        return false;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public void connect(Transport.ConnectionInfo connectionInfo, ElementListener listener, Runnable onConnected) {
        // In broadcast mode the connection info is ignored and the device joins BROADCASTERS.
        m_peer = m_broadcast ? ANY : ((Info) connectionInfo).m_peer;
        if (m_broadcast)
            BROADCASTERS.add(m_device);
        m_reader = new ElementReader(listener);
        if (onConnected != null)
            onConnected.run();
    }

    @Override
    public void send(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        // Copied through a duplicate, so the caller's buffer keeps its position and later changes
        // to it don't reach the receivers.
        data.duplicate().get(bytes);
        List<String> receivers = new ArrayList<>();
        if (m_broadcast) {
            for (String device : BROADCASTERS) {
                if (!device.equals(m_device))
                    receivers.add(device);
            }
        } else {
            receivers.add(m_peer);
        }
        for (String receiver : receivers)
            queue(receiver, m_broadcast ? ANY : m_device).add(Map.entry(m_device, bytes));
    }

    @Override
    public void processEvents() throws EncodingException {
        // Drains only the queue for this transport's peer; elements from other peers wait for
        // their own transports.
        Queue<Map.Entry<String, byte[]>> queue = queue(m_device, m_peer);
        for (Map.Entry<String, byte[]> element; (element = queue.poll()) != null; ) {
            m_currentPeer = element.getKey();
            m_reader.onReceivedData(ByteBuffer.wrap(element.getValue()));
        }
    }

    @Override
    public String getCurrentPeer() {
        return m_currentPeer;
    }

    /** A sync that keeps what its device sends, so a test can replay it. */
    public static class RecordingSync implements Sync {
        /**
         * Every array passed to sendData, in order, kept even if the wrapped sync then throws.
         */
        public final List<byte[]> m_sent = new ArrayList<>();
        private final Sync m_sync;

        public RecordingSync(Sync sync) {
            m_sync = sync;
        }

        @Override
        public void start(String prefix, Cache cache, Cache.TransportCallback callback, DataTransfer transfer)
                throws Exception {
            m_sync.start(prefix, cache, callback, transfer);
        }

        @Override
        public void sendData(byte[] bytes) throws Exception {
            m_sent.add(bytes);
            m_sync.sendData(bytes);
        }

        @Override
        public void processEvents() throws Exception {
            m_sync.processEvents();
        }

        @Override
        public void onData(net.rensaren.jndn.Interest interest, net.rensaren.jndn.Data data) {
            m_sync.onData(interest, data);
        }
    }
}
