package net.rensaren.netty.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import net.rensaren.jndn.encoding.ElementListener;
import net.rensaren.jndn.encoding.ElementReader;
import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.transport.Transport;

/**
 * A UdpBroadcastTransport extends the abstract class Transport to implement a transport which sends and receives UDP
 * packets.  A UdpBroadcastTransport multiplexes among different remote peers, keeping one ElementReader per source
 * address. A ConnectionInfo object is associated with a hostname (or IP address) and port. The host may be either a
 * broadcast address or a specific host address (or hostname). Packets sent from this transport's own address are
 * ignored. The IP address of the sender of the packet currently being received is available from getCurrentPeer.
 * 
 * Warning: The recommended MAXDATASIZE = 8800.
 */
public class UdpBroadcastTransport extends NettyTransport {
    /**
     * Create and return a ConnectionInfo used to connect to the local forwarder or wherever this transport connects.
     */
    public static class ConnectionInfo extends Transport.ConnectionInfo {
        /**
         * Create a ConnectionInfo with the given host and port.
         * 
         * @param host The host address to which to connect where host is a name,
         * or a literal IP address.
         * @param port The port accepting UDP Interest/Data packets.
         */
        public ConnectionInfo(String host, int port) {
            addr_ = host;
            port_ = port;
        }

        /** Message Broadcast over the local network */
        public ConnectionInfo()
                throws SocketException, UnknownHostException {
            // The limited broadcast address reaches every host on the local segment.
            addr_ = "255.255.255.255";
            port_ = 7373;
        }

        public ConnectionInfo(String host) {
            addr_ = host;
            port_ = 7373;
        }

        public final String getAddr() { return addr_; }
        
        public final int getPort() { return port_; }

        /**
         * Return a string of udp://host:port
         *
         * @return A string which is formatted as udp://host:port
         */
        public final String toString() {
            return "udp://" + addr_ + ":" + port_;
        }

          private final String addr_;
          private final int port_;
      }

    private static final Logger LOGGER = Logger.getLogger(UdpBroadcastTransport.class.getName());
    private static short ETH_ID = 2222;
      
    /**
     * Check if the destination for the ConnectionInfo is local so that
     * Face.expressInterest should verify that the Interest name conforms to the
     * local host.
     *
     * @param connectionInfo This must be a ConnectionInfo.
     * @return True if the destination for the ConnectionInfo is local, otherwise false.
     */
    public boolean isLocal(Transport.ConnectionInfo connectionInfo) { return false; }
    public boolean isAsync() { return false; }
    
    /**
     * Get the address of the peer node to which we are currently receiving
     * data from. This method does not return an InetSocketAddress, instead returns a string holding
     * the IP address of the source of the signal.
     * 
     * @return The address of the peer.
     */
    public String getCurrentPeer() {return this.currentPeerAddr; }
    /**
     * Null until the first packet from another host has been processed.
     */
    private String currentPeerAddr;
    private DatagramChannel channel;
    protected ElementListener listener;
    private int bytesWritten = 0;
    private Random random = new Random();
    private double packetLossRate = 0.1;

    public UdpBroadcastTransport(String myAddr) {
      this.myAddr = myAddr;
    }
  
    /**
     * Bind to the local port to receive and send UDP packets.
     * @param connectionInfo
     * @param elementListener
     * @param onConnected
     * @throws IOException 
     */
    public void connect(Transport.ConnectionInfo connectionInfo, ElementListener elementListener, Runnable onConnected)
            throws IOException {
        // connectionInfo must be a UdpBroadcastTransport.ConnectionInfo, or the cast throws before
        // any socket is touched; the address and port are kept for every later send.
        this.broadcastAddr = ((UdpBroadcastTransport.ConnectionInfo) connectionInfo).getAddr();
        this.port = ((UdpBroadcastTransport.ConnectionInfo) connectionInfo).getPort();
        // Reconnecting closes the previous channel first so the new one can bind the port.
        if (channel != null)
            channel.close();
        channel = DatagramChannel.open();
        // Must be set before bind to take effect; it lets several sockets on this host bind the
        // same port.
        channel.socket().setReuseAddress(true);
        // Without SO_BROADCAST, sending to a broadcast address fails.
        channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
        // 8 * 1024 * 1024 = 8 MiB requested for each buffer, so datagrams are not dropped between
        // processEvents calls; the OS may grant less.
        channel.setOption(StandardSocketOptions.SO_RCVBUF, 8 * 1024 * 1024);
        channel.setOption(StandardSocketOptions.SO_SNDBUF, 8 * 1024 * 1024);
        // Binds the wildcard address on the same port used as the destination, so this transport
        // also receives its own broadcasts; processEvents drops those by comparing with myAddr.
        channel.bind(new InetSocketAddress(this.port));
        // Non-blocking, so receive returns null when nothing is pending and processEvents can
        // return.
        channel.configureBlocking(false);
        listener = elementListener;
        if (onConnected != null)
            onConnected.run();
    }

    /**
     * Send 'data' to the connected host.
     * @param data A Buffer with the bytes to send.
     * @throws IOException For I/O error, for example if the socket is not open.
     */
    public void send(ByteBuffer data) throws IOException {
        if (channel == null)
            throw new IOException
              ("Cannot send because the socket is not open.  Use connect.");

        int savePosition = data.position();
        try {
            InetSocketAddress dstAddr = new InetSocketAddress(this.broadcastAddr, this.port);
            // A datagram is sent whole or not at all; in non-blocking mode send can return 0, so
            // this retries until the buffer is consumed.
            while (data.hasRemaining())                
              channel.send(data, dstAddr);
        } finally {
            // Restores the position so the caller's buffer looks unread and can be sent again.
            data.position(savePosition);
        }
    }
  
    /**
     * Process any data to receive.  For a non-blocking transport connection,
     * this checks if data has arrived. If so, it reads the data, updates the
     * elementReader and calls their callbacks.
     * @throws IOException For I/O error.
     */
    public void processEvents() throws IOException, EncodingException {
        if (channel == null)
            return;

        // Read until no more datagrams are pending.
        while (true) {
            // A datagram longer than 8800 bytes is cut to this size by receive; the rest is
            // discarded.
            ByteBuffer buffer = ByteBuffer.allocate(8800);
            SocketAddress src = channel.receive(buffer);
            buffer.flip(); // flip after channel.receive()
            if (src == null)
              return;
                
                String srcAddr = ((InetSocketAddress) src).getAddress().getHostAddress();
                // The comparison is textual, so myAddr must be in the form getHostAddress returns,
                // a literal IP rather than a hostname, or own packets are not dropped.
                if (srcAddr.equals(this.myAddr)) 
                    continue;
                
                // One ElementReader per source IP keeps partial elements from different peers
                // apart. Senders on different ports of one host share a reader, and entries are
                // never removed.
                ElementReader elementReader = elementReaderByPeer.get(srcAddr);
                if (elementReader == null) {
                    elementReader = new ElementReader(listener);
                    elementReaderByPeer.put(srcAddr, elementReader);
                }
                
                // Set before onReceivedData so listener callbacks see the sender of this packet
                // through getCurrentPeer.
                currentPeerAddr = ((InetSocketAddress) src).getAddress().getHostAddress();   
                elementReader.onReceivedData(buffer);
        }
    }

    protected Map<String, ElementReader> elementReaderByPeer = new HashMap<String, ElementReader>();
    protected String broadcastAddr;
    protected String myAddr;
    protected int port;
}
