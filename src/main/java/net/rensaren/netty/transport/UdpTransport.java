package net.rensaren.netty.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.rensaren.jndn.encoding.ElementListener;
import net.rensaren.jndn.encoding.ElementReader;
import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.transport.Transport;

/**
 * A UdpTransport extends the abstract class Transport to implement a transport which sends and receives UDP
 * packets.  A UdpTransport multiplexes among different remote peers. A single ConnectionInfo object refers to a
 * single host.
 * 
 * Warning: The recommended MAXDATASIZE = 8800.
 */
public class UdpTransport extends NettyTransport {
    private static final Logger LOGGER = Logger.getLogger(UdpTransport.class.getSimpleName());
    public static class ConnectionInfo extends Transport.ConnectionInfo {
        /**
         * The host address to send packets to.
         * @param host The host to which to connect where host is a name, or a literal IP address.
         */
        public ConnectionInfo(String host) {
          host_ = host;
        }

        public final String getHost() { return host_; }

        /**
         * Return a string of udp://host
         *
         * @return A string which is formatted as udp://host
         */
        public final String toString() {
            return "udp://" + host_;
        }

        private final String host_;
    }
    
    /**
     * Check if the destination for the ConnectionInfo is local so that
     * Face.expressInterest should verify that the Interest name conforms to the
     * local host.
     *
     * @param connectionInfo This must be a ConnectionInfo.
     * @return True if the destination for the ConnectionInfo is local, otherwise
     * false.
     */
    public boolean isLocal(Transport.ConnectionInfo connectionInfo) {
        return false;
    }

    public boolean isAsync() {
        return false;
    }

    /**
     * Create a new UdpTransport
     * @param port UDP port used both for the remote host and the shared local UdpServer.
     */
    public UdpTransport(int port) {
        // The same port is the remote port and the local port of the shared UdpServer, so all
        // UdpTransports on one port share one receiving socket.
        port_ = port;
        // Throws IllegalStateException if the port cannot be bound.
        server_ = UdpServer.getInstance(port);
    }
    
    /**
     * Connect to the host and port in the ConnectionInfo to receive packets.
     * @param connectionInfo This must be a ConnectionInfo.
     * @param elementListener The ElementListener with an onReceivedElement method
     * which will be called when elements are received.
     * @param onConnected This calls onConnected.run() when the connection has been
     * established.
     */
    public void connect(Transport.ConnectionInfo connectionInfo, ElementListener elementListener, Runnable onConnected)
            throws IOException {
        // If we are already connected, close the previous connection.
        close();

        // This channel only sends. Connecting an unbound channel binds it to an ephemeral port;
        // replies are taken from the shared UdpServer by sender IP.
        channel_ = DatagramChannel.open();
        // The host is resolved once here; connectionInfo must be a UdpTransport.ConnectionInfo or
        // the cast throws.
        channel_.connect(new InetSocketAddress(((ConnectionInfo)connectionInfo).getHost(), port_));
        channel_.configureBlocking(false);
        
        // A fresh reader per connect drops any element left partial by the previous connection.
        elementReader_ = new ElementReader(elementListener);
        if (onConnected != null)
            onConnected.run();
    }

    /**
     * Send data to the connected host.
     * @param data A Buffer with the bytes to send.
     * @throws IOException For I/O error, for example if the socket is not open.
     */
    public void send(ByteBuffer data) throws IOException {
        if (channel_ == null)
            throw new IOException
              ("Cannot send because the socket is not open.  Use connect.");

        int savePosition = data.position();
        try {
          InetSocketAddress dstAddr = (InetSocketAddress)channel_.getRemoteAddress();

          while (data.hasRemaining()) {
              // In non-blocking mode write can return 0, so the loop retries until the datagram is
              // sent.
              int bytesSent = channel_.write(data);
              
              LOGGER.log(Level.FINEST, "sent " + bytesSent + " to " + dstAddr.getHostString());
          }
        } finally {
          // Restores the position so the caller's buffer looks unread.
          data.position(savePosition);
        }
    }

    /**
     * Process any data to receive.  For a non-blocking transport connection,
     * this checks if data has arrived. If so, it reads the data, updates the
     * elementReader and calls their callbacks.
     * @throws IOException For I/O error.
     */
    public void processEvents()
            throws IOException, EncodingException {
        if (!getIsConnected())
            return;
        
        // Selects this peer's queue; datagrams from other hosts stay queued in the shared server
        // for their own transports.
        String hostIp = ((InetSocketAddress)channel_.getRemoteAddress()).getAddress().getHostAddress();
        server_.processEvents();
        while (true) {
            // Reset every pass because read copies from at most one datagram per call; the loop
            // ends when read returns 0.
            inputBuffer_.limit(inputBuffer_.capacity());
            inputBuffer_.position(0);
            int bytesRead = server_.read(hostIp, inputBuffer_);
            if (bytesRead > 0) {
                inputBuffer_.flip(); // Flip before reading.
                elementReader_.onReceivedData(inputBuffer_);
            }
            else
                // No more data to read.
                break;
        }
    }

    /**
     * Return true if this host has an open channel connected to the remote host.
     * @return True if host has opened the channel, otherwise false.
     * @throws IOException 
     */
    public boolean getIsConnected()
            throws IOException {
        if (channel_ == null)
            return false;
        else
            return channel_.isConnected();
    }
  
    /**
     * Can be called repeatedly; clearing channel_ makes getIsConnected false and send throw until
     * connect is called again.
     */
    public void close() throws IOException {
        if (channel_ != null) {
            if (channel_.isOpen())
                channel_.close();
            
            channel_ = null;
        }
    }
    
    private int port_;
    private UdpServer server_;
    private DatagramChannel channel_;
    /**
     * Same size as the UdpServer datagram buffer, so a queued datagram is normally copied in one
     * read.
     */
    private ByteBuffer inputBuffer_ = ByteBuffer.allocate(8800);
    private ElementReader elementReader_;
}
