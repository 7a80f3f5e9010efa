/*
 * A stand-in for the ethernetd daemon.  The real daemon sends and receives raw Ethernet frames on
 * a network device; this one carries each "Ethernet frame" as a UDP datagram on the interface's
 * IPv4 broadcast address (127.255.255.255 for an interface without one, such as lo), port
 * UDP_PORT (4597): [dst MAC 6][src MAC 6][ethernet id 2][payload], the source being the
 * interface's MAC address (00:00:00:00:00:00 where it has none, as on lo).
 *
 * Clients (EthernetdChannel, which describes the protocol) connect to 127.0.0.1:4596 and name an
 * interface, an ethernet id and a destination MAC address.  Their frames go to that destination;
 * each frame heard on the interface for an ethernet id goes to that id's clients on the interface
 * when its destination is the interface's MAC address or the broadcast address, the clients' own
 * frames included.  A client that doesn't read its frames loses the ones past QUEUE_SIZE.
 *
 * Run it with main() (java -cp target/classes net.rensaren.netty.ethernetd.Ethernetd), which
 * listens until the process is stopped, or in-process:
 *     Ethernetd daemon = new Ethernetd();    // listening once this returns
 *     new Thread(daemon::run).start();
 *     ...
 *     daemon.close();
 */
package net.rensaren.netty.ethernetd;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Ethernetd {
    private static final Logger LOGGER = Logger.getLogger(Ethernetd.class.getSimpleName());

    public static final int PORT = 4596;
    public static final int UDP_PORT = 4597;

    private static final int HEADER_SIZE = 6 + 6 + 2;
    private static final int MAX_DATAGRAM = 65507;
    private static final int QUEUE_SIZE = 1000;
    private static final int RCVBUF_SIZE = 4 * 1024 * 1024;
    private static final byte[] BROADCAST_ADDR = { -1, -1, -1, -1, -1, -1 };

    /** One connected EthernetdChannel: the frames for it wait in m_queue for its writer thread. */
    private static class Client {
        final short m_ethId;
        final BlockingQueue<byte[]> m_queue = new ArrayBlockingQueue<byte[]>(QUEUE_SIZE);

        Client(short ethId) { m_ethId = ethId; }
    }

    /** One network interface in use: its addresses, receive socket and clients. */
    private static class Link {
        byte[] m_mac = new byte[6];
        InetAddress m_broadcast;
        DatagramSocket m_socket;
        final List<Client> m_clients = new CopyOnWriteArrayList<Client>();
    }

    private final ServerSocket m_server = new ServerSocket();
    private final DatagramSocket m_sendSocket = new DatagramSocket();
    private final Map<String, Link> m_links = new HashMap<String, Link>();
    private final List<Socket> m_sockets = new CopyOnWriteArrayList<Socket>();

    /** Start listening on 127.0.0.1:PORT; run() then serves the clients. */
    public Ethernetd() throws IOException {
        try {
            m_sendSocket.setBroadcast(true);
            m_server.setReuseAddress(true);
            m_server.bind(new InetSocketAddress("127.0.0.1", PORT));
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public static void main(String[] args) throws IOException {
        Ethernetd daemon = new Ethernetd();
        LOGGER.info("ethernetd stand-in listening on 127.0.0.1:" + PORT + ", frames on UDP port " + UDP_PORT);
        daemon.run();
    }

    /** Accept clients until close(). */
    public void run() {
        while (!m_server.isClosed()) {
            try {
                Socket socket = m_server.accept();
                m_sockets.add(socket);
                startThread("ethernetd-client", () -> serve(socket));
            } catch (IOException e) {
                if (!m_server.isClosed())
                    LOGGER.log(Level.WARNING, "accept failed", e);
            }
        }
    }

    public synchronized void close() throws IOException {
        m_server.close();
        m_sendSocket.close();
        for (Socket socket : m_sockets)
            socket.close();
        for (Link link : m_links.values())
            link.m_socket.close();
        m_links.clear();
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        Link link = null;
        Client client = null;
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            short ethId = in.readShort();
            byte[] dst = new byte[6];
            in.readFully(dst);

            link = getLink(new String(name, StandardCharsets.UTF_8));
            socket.getOutputStream().write(link == null ? 1 : 0);
            if (link == null)
                return;

            client = new Client(ethId);
            link.m_clients.add(client);
            Client writerClient = client;
            startThread("ethernetd-writer", () -> writeFrames(socket, writerClient));

            while (true) {
                int length = in.readInt();
                if (length < 0 || length > MAX_DATAGRAM - HEADER_SIZE)
                    throw new IOException("invalid frame length " + length);

                byte[] datagram = new byte[HEADER_SIZE + length];
                ByteBuffer.wrap(datagram).put(dst).put(link.m_mac).putShort(ethId);
                in.readFully(datagram, HEADER_SIZE, length);
                m_sendSocket.send(new DatagramPacket(datagram, datagram.length, link.m_broadcast, UDP_PORT));
            }
        } catch (EOFException e) {
            // the client closed its channel
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "client connection ended", e);
        } finally {
            if (client != null)
                link.m_clients.remove(client);
            m_sockets.remove(socket);
        }
    }

    private void writeFrames(Socket socket, Client client) {
        try {
            while (!socket.isClosed()) {
                byte[] frame = client.m_queue.poll(1, TimeUnit.SECONDS);
                if (frame != null)
                    socket.getOutputStream().write(frame);
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.FINE, "cannot write to client", e);
        }
    }

    private synchronized Link getLink(String name) throws IOException {
        Link link = m_links.get(name);
        NetworkInterface netInterface = NetworkInterface.getByName(name);
        if (link != null || netInterface == null || m_server.isClosed())
            return link;

        link = new Link();
        byte[] mac = netInterface.getHardwareAddress();
        if (mac != null && mac.length == 6)
            link.m_mac = mac;
        for (InterfaceAddress address : netInterface.getInterfaceAddresses()) {
            if (link.m_broadcast == null)
                link.m_broadcast = address.getBroadcast();
        }
        if (link.m_broadcast == null)
            link.m_broadcast = InetAddress.getByName("127.255.255.255");

        // bound to the broadcast address, the socket hears this interface's frames only
        link.m_socket = new DatagramSocket(null);
        link.m_socket.setReuseAddress(true);
        link.m_socket.setBroadcast(true);
        link.m_socket.setReceiveBufferSize(RCVBUF_SIZE);
        link.m_socket.bind(new InetSocketAddress(link.m_broadcast, UDP_PORT));

        Link receiveLink = link;
        startThread("ethernetd-" + name, () -> receiveFrames(receiveLink));
        m_links.put(name, link);
        LOGGER.log(Level.FINE, "using " + name + ", broadcast address " + link.m_broadcast.getHostAddress());
        return link;
    }

    private void receiveFrames(Link link) {
        DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM], MAX_DATAGRAM);
        while (!link.m_socket.isClosed()) {
            try {
                link.m_socket.receive(packet);
            } catch (IOException e) {
                if (!link.m_socket.isClosed())
                    LOGGER.log(Level.WARNING, "receive failed", e);
                continue;
            }

            if (packet.getLength() < HEADER_SIZE)
                continue;
            ByteBuffer datagram = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
            byte[] dst = new byte[6];
            byte[] src = new byte[6];
            datagram.get(dst).get(src);
            short ethId = datagram.getShort();
            if (!Arrays.equals(dst, link.m_mac) && !Arrays.equals(dst, BROADCAST_ADDR))
                continue;

            byte[] frame = ByteBuffer.allocate(4 + 6 + datagram.remaining())
                    .putInt(datagram.remaining()).put(src).put(datagram).array();
            for (Client client : link.m_clients) {
                if (client.m_ethId == ethId && !client.m_queue.offer(frame))
                    LOGGER.log(Level.FINE, "client queue full: frame dropped");
            }
        }
    }
}
