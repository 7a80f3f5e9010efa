package net.rensaren.netty.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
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
 * AsyncUdpTransport implements an asynchronous interface for communicating with other AsyncUdpTransports
 * via UDP.
 */
public class AsyncUdpTransport 
    extends NettyTransport 
	implements AsyncUdpServer.ReadCallback
{
	private static final Logger LOGGER = Logger.getLogger(AsyncUdpTransport.class.getSimpleName());

	/**
	 * 10 MiB (10 × 1024 × 1024 = 10,485,760 bytes) send buffer, requested before the channel is
	 * used.
	 */
	private static final int SNDBUF_SIZE = 1024 * 1024 * 10;
	/**
	 * nextDouble() returns values in [0, 1), so a rate of 0 never drops a packet and 1 drops every
	 * packet.
	 */
	private static final double PACKET_LOSS_RATE = 0;
	
    /**
     * The UDP port used for the all AsyncUdpTransport association.
     */
    private int m_port;

    /**
     * The UDP server doing the actual reading
     */
    private AsyncUdpServer m_server;
    
    /**
     * The Java DatagramChannel used for packet transmission.
     */
    private DatagramChannel m_channel;
    
    /**
     * The InetSocketAddress for hostAddress and the m_port.
     */
    private InetSocketAddress m_hostAddress;
            
    /**
     * Used for decoding incoming packets.
     */
    private ElementListener m_elementListener;
    
    /**
     * Used for decoding incoming packets by peer address.
     */
    private Map<String, ElementReader> m_elementReaderByHost = 
    		new HashMap<String, ElementReader>();
    
    /**
     * The IP address of the source node for the current incoming packet
     */
    private String m_currentSource;
    
	private Random m_random = new Random();
	
	private int m_packetsSent = 0;
	private int m_packetsDropped = 0;
	private int m_bytesSent = 0;
	
	/**
	 * Static, so this total is shared by every AsyncUdpTransport instance.
	 */
	private static int m_totalBytesSent = 0;
    
    /**
     * Create a new unconnected AsyncUdpTransport but don't do anything else yet.
     * Use connect() to enable communication with other nodes of the network.
     */
    public AsyncUdpTransport(int port)
    {
		super();
    	
		m_port = port;
		m_server = AsyncUdpServer.getInstance(port);
    }
    
	@Override
	public boolean isLocal(Transport.ConnectionInfo connectionInfo) { return false; }
	
	@Override
	public boolean isAsync() { return false; }
    
    /**
     * The ConnectionInfo for a AsyncUdpTransport has a host specification.
     */
    public static class ConnectionInfo extends Transport.ConnectionInfo {
        /**
         * Create a new AsyncUdpTransport::ConnectionInfo with the given host.
         * 
         * @param host The host may be a host name or a dotted IP address.
         */
        public ConnectionInfo(String host)
        {
            host_ = host;
        }
        
        /**
         * Get the host.
         * 
         * @return The host.
         */
        public final String getHost()
        {
            return host_;
        }
                
        /**
         * Encode this ConnectionInfo as a string.
         * 
         * @return The string udp://host.
         */
        @Override
        public final String toString()
        {
            return "udp://" + host_;
        }
        
        private final String host_;
    }

	/**
	 * Connect to the host given in connectionInfo.
	 * 
	 * @param connectionInfo
	 * 			AsyncUdpTransport::ConnectionInfo must be supplied here
	 * @param elementListener
	 * 			Used to decode incoming packets.
	 * @param onConnected
	 */
	@Override
	public void connect(Transport.ConnectionInfo connectionInfo, ElementListener elementListener, Runnable onConnected) throws IOException 
	{
        // Closes any earlier connection first, so reconnecting releases the old channel and the
        // old server registration.
        close();

        String hostIp = ((ConnectionInfo)connectionInfo).getHost();
        // The host name is resolved here. The registration key is the numeric address text, not
        // the host name as given.
        m_hostAddress = new InetSocketAddress(hostIp, m_port);
        // set before the server can call onRead with this host's datagrams
        m_elementListener = elementListener;
        m_server.registerReadCallback(m_hostAddress.getAddress().getHostAddress(), this);
        
		// The channel is used only for sending; reading goes through the shared server.
		m_channel = DatagramChannel.open();
		m_channel.setOption(StandardSocketOptions.SO_SNDBUF, SNDBUF_SIZE);
		m_channel.configureBlocking(false);

		// Sending to the limited broadcast address needs SO_BROADCAST set on the socket.
		if (hostIp.equals("255.255.255.255"))
			m_channel.socket().setBroadcast(true);
		
		if (onConnected != null)
			onConnected.run();
	}

    /**
     * Update the host address and move the server read callback registration to it.
     */
    @Override
	public void updateHostAddress(String addr)
    {
    	// connect must have run first; before that m_hostAddress is null and this throws
    	// NullPointerException.
    	String oldAddr = m_hostAddress.getAddress().getHostAddress();

    	// drop registration from server using the old address
    	m_server.unregisterReadCallback(oldAddr, this);
    	m_hostAddress = new InetSocketAddress(addr, m_port);
    	
    	// update the server callback's registration
    	m_server.registerReadCallback(m_hostAddress.getAddress().getHostAddress(), this);
    }

	@Override
	public void send(ByteBuffer data) throws IOException 
	{
        if (m_channel == null)
            throw new IOException("Cannot send because the socket is not open.  Use connect.");
		
        // simulate packet loss
        m_totalBytesSent += data.limit();
        if(m_random.nextDouble() < PACKET_LOSS_RATE) {
        	++m_packetsDropped;
        	return;
        }
        ++m_packetsSent;
        
        // The caller's position is restored even if sending throws, so the same buffer can be sent
        // again.
        int savePosition = data.position();
        try {
        	// In non-blocking mode send() writes the whole datagram or returns 0 and writes
        	// nothing, so this loop retries until it goes out.
        	while(data.hasRemaining()) {
        		int bytesSent = m_channel.send(data, m_hostAddress);
        		m_bytesSent += bytesSent;
        	}
        }
        finally {
        	data.position(savePosition);
        }
	}

	@Override
	public void processEvents() {}

	/**
	 * Check if this transport has been started.
	 * 
	 * @return True if the channel is open, false otherwise.
	 * @throws IOException
	 */
	@Override
	public boolean getIsConnected() throws IOException {
		// Reports only whether connect ran without a later close; it does not check isOpen().
		if(m_channel == null)
			return false;
		else
			return true;
	}
	
	@Override
	public void close() throws IOException {
		if(m_channel != null) {
            // Unregisters before closing so the server stops delivering to this transport. Setting
            // m_channel to null makes send throw and repeated close calls do nothing.
            m_server.unregisterReadCallback(m_hostAddress.getAddress().getHostAddress(), this);
			if(m_channel.isOpen())
				m_channel.close();
			
			m_channel = null;
		}
	}

	@Override
	public String getCurrentPeer() {
		return m_currentSource;
	}

	@Override
	public void onRead(AsyncUdpServer server, String srcAddr, ByteBuffer data) {
        try {
            // Set before decoding so the listener can call getCurrentPeer during onReceivedData.
            m_currentSource = srcAddr;
            
            // lazy initialization of element readers			
            ElementReader elementReader = null;
            // Lookup and insert happen under one lock, so two calls for the same new source create
            // only one reader. One reader per source keeps partial elements from different peers
            // apart.
            synchronized(m_elementReaderByHost) {
            	elementReader = m_elementReaderByHost.get(srcAddr);
            	if(elementReader == null) {
            		// A reader keeps the listener current at its creation. close does not clear
            		// the map, so readers made before a reconnect keep the old listener.
            		elementReader = new ElementReader(m_elementListener);
            		m_elementReaderByHost.put(srcAddr, elementReader);
            	}
            }
            elementReader.onReceivedData(data);
        }
        catch (EncodingException e) {
            // A decoding error is printed and the datagram dropped; the source's reader is kept.
            e.printStackTrace();
        }
	}
}
