package net.rensaren.netty.ethernetd;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An EthernetdChannel exchanges Ethernet frames of one ethernet id with one MAC address (or the
 * broadcast address) through the ethernetd daemon listening on localhost:4596.
 *
 * The protocol between channel and daemon: once connected, the channel sends the hello
 * [iface name length 1][iface name UTF-8][ethId 2][dst MAC 6] and the daemon answers one byte
 * (0 when it uses the interface, anything else when it can't).  After that frames go both ways
 * length-prefixed (big-endian): channel to daemon [len 4][payload], sent to the connected MAC
 * address, and daemon to channel [len 4][src MAC 6][payload].
 */
public class EthernetdChannel
{
    private static final Logger LOGGER = Logger.getLogger(EthernetdChannel.class.getSimpleName());

    private static final int PORT = 4596;
    private static final int MAX_PAYLOAD = 65493;
    private static final int HEADER_SIZE = 4 + 6;

    public static final byte[] BROADCAST_ADDR = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };

    private SocketChannel m_channel;
    private boolean m_blocking = true;
    private final Object m_writeLock = new Object();

    /**
     * Bytes received from the daemon that don't make a whole frame yet (in write mode).
     */
    private final ByteBuffer m_inBuffer = ByteBuffer.allocate(HEADER_SIZE + MAX_PAYLOAD);

    private EthernetdChannel() {}

    /**
     * Create an unconnected channel; the daemon is contacted by connect().
     */
    public static EthernetdChannel open()
    {
        return new EthernetdChannel();
    }

    public void configureBlocking(boolean block) throws IOException
    {
        m_blocking = block;
        if (m_channel != null)
            m_channel.configureBlocking(block);
    }

    /**
     * Connect to the daemon and have it exchange frames of ethId with dstAddr on netInterface.
     *
     * @param netInterface the name of the network interface, e.g. "eth0"
     * @param dstAddr the 6-byte MAC address of the peer, or BROADCAST_ADDR
     * @param ethId the ethernet id (EtherType) of the frames
     */
    public void connect(String netInterface, byte[] dstAddr, short ethId) throws IOException
    {
        byte[] name = netInterface.getBytes(StandardCharsets.UTF_8);
        if (dstAddr.length != 6)
            throw new IOException("invalid MAC address: " + dstAddr.length + " bytes");
        if (name.length > 255)
            throw new IOException("invalid network interface name: " + netInterface);

        SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", PORT));
        try {
            channel.setOption(StandardSocketOptions.TCP_NODELAY, true);

            ByteBuffer hello = ByteBuffer.allocate(1 + name.length + 2 + 6);
            hello.put((byte)name.length).put(name).putShort(ethId).put(dstAddr).flip();
            while (hello.hasRemaining())
                channel.write(hello);

            ByteBuffer status = ByteBuffer.allocate(1);
            while (status.hasRemaining()) {
                if (channel.read(status) < 0)
                    throw new EOFException("ethernetd closed the connection");
            }
            if (status.get(0) != 0)
                throw new IOException("ethernetd cannot use network interface " + netInterface);

            channel.configureBlocking(m_blocking);
        } catch (IOException e) {
            channel.close();
            throw e;
        }

        if (m_channel != null)
            m_channel.close();
        m_channel = channel;
        m_inBuffer.clear();
        LOGGER.log(Level.FINEST, "connected to ethernetd on " + netInterface + " for ethernet id " + ethId);
    }

    /**
     * Send the remaining bytes of data as one frame.
     */
    public void write(ByteBuffer data) throws IOException
    {
        if (m_channel == null)
            throw new IOException("Cannot write because the channel is not connected.  Use connect.");
        if (data.remaining() > MAX_PAYLOAD)
            throw new IOException("frame too long: " + data.remaining() + " bytes");

        ByteBuffer frame = ByteBuffer.allocate(4 + data.remaining());
        frame.putInt(data.remaining()).put(data).flip();

        synchronized (m_writeLock) {
            while (frame.hasRemaining()) {
                if (m_channel.write(frame) == 0) {
                    // non-blocking and the socket buffer is full: wait until it drains
                    try (Selector selector = Selector.open()) {
                        m_channel.register(selector, SelectionKey.OP_WRITE);
                        selector.select();
                    }
                }
            }
        }
    }

    /**
     * Send data as one frame.
     */
    public void write(byte[] data) throws IOException
    {
        write(ByteBuffer.wrap(data));
    }

    /**
     * Put the payload of one received frame into buffer (as much of it as fits).
     *
     * @return the sender's MAC address as aa:bb:cc:dd:ee:ff, or null when the channel is
     * non-blocking and no whole frame has arrived yet
     */
    public String read(ByteBuffer buffer) throws IOException
    {
        if (m_channel == null)
            throw new IOException("Cannot read because the channel is not connected.  Use connect.");

        synchronized (m_inBuffer) {
            while (!hasFrame()) {
                int bytesRead = m_channel.read(m_inBuffer);
                if (bytesRead < 0)
                    throw new EOFException("ethernetd closed the connection");
                if (bytesRead == 0)
                    return null;
            }

            m_inBuffer.flip();
            int length = m_inBuffer.getInt();
            byte[] src = new byte[6];
            m_inBuffer.get(src);
            buffer.put(m_inBuffer.array(), m_inBuffer.position(), Math.min(length, buffer.remaining()));
            m_inBuffer.position(m_inBuffer.position() + length);
            m_inBuffer.compact();

            return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                    src[0], src[1], src[2], src[3], src[4], src[5]);
        }
    }

    private boolean hasFrame() throws IOException
    {
        if (m_inBuffer.position() < 4)
            return false;

        int length = m_inBuffer.getInt(0);
        if (length < 0 || length > MAX_PAYLOAD)
            throw new IOException("invalid frame length from ethernetd: " + length);

        return m_inBuffer.position() >= HEADER_SIZE + length;
    }
}
