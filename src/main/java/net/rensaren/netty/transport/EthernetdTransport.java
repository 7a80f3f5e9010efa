package net.rensaren.netty.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import net.rensaren.jndn.encoding.ElementListener;
import net.rensaren.jndn.encoding.ElementReader;
import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.transport.Transport;
import net.rensaren.netty.ethernetd.EthernetdChannel;

/**
 * Talks to one remote MAC address through an EthernetdChannel and decodes every accepted packet
 * with a single ElementReader.
 */
public class EthernetdTransport 
	extends NettyTransport
{
	private static final Logger LOGGER = Logger.getLogger( EthernetdTransport.class.getName() );
    
    private static short ETH_ID = 2222;
    
    /**
     * The EthernetdTransport::ConnectionInfo extends Transport::ConnectionInfo and holds the
     * information to specify how to identify a particular host.  In EthernetdTransport, 
     * this is done using a  MAC address and the name of the network interface to connect 
     * through.
     */
    public static class ConnectionInfo extends Transport.ConnectionInfo 
    {
        /**
         * Create a new EthernetdTransport::ConnectionInfo with the given mac address.
         * 
         * @param macAddr The MAC address of the remote host.
         */
        public ConnectionInfo(String macAddr) 
        		throws SocketException, UnknownHostException
        {
            host_ = macAddr;

            // Uses the interface that holds the local host's address, and fails if none does.
            NetworkInterface defaultInteface = NetworkInterface.getByInetAddress( InetAddress.getLocalHost() );
            if (defaultInteface == null)
                throw new UnknownHostException("no network interface has the address of the local host");

            netInterface_ = defaultInteface.getName();
        }

        /**
         * Create a new EthernetdTransport::ConnectionInfo with the given mac address and
         * network interface.
         * 
         * @param macAddr The MAC address of the remote host.
         * @param netInterface The name of the network interface.
         */
        public ConnectionInfo(String macAddr, String netInterface) 
        {
            host_ = macAddr;
            netInterface_ = netInterface;
        }
    	
        /**
         * Get the MAC address of the remote host.
         * 
         * @return The the MAC address of the remote host.
         */
        public final String getHost()
        {
            return host_;
        }
    
        /**
         * Get the name of the network interface.
         * 
         * @return The name of the network interface.
         */
        public final String getNetInterface()
        {
            return netInterface_;
        }
                
        /**
         * Encode this ConnectionInfo as a string of the form ethd://$mac_addr@$nic_name.
         * 
         * @return The string encoding of the information.
         */
        @Override
        public final String toString()
        {
            return "ethd://" + host_ + "@" + netInterface_;
        }
        
        private final String host_;
        private final String netInterface_;
    }
    
    protected EthernetdChannel channel;
    
    protected ElementReader elementReader;
    protected String hostStr;
    protected byte[] hostAddr = new byte[6];
    
	@Override
	public boolean isLocal(Transport.ConnectionInfo connectionInfo) 
	{
		return false;
	}

	@Override
	public boolean isAsync() 
	{
		return false;
	}

	/**
	 * Connect to the host specified in connectionInfo.
	 * 
	 * @param connectionInfo 
	 * 			EthernetdTransport::ConnectionInfo must be supplied here
	 * @param elementListener 
	 * 			Used to decode incoming packets.
	 * @param onConnected 
	 */
	@Override
	public void connect(Transport.ConnectionInfo connectionInfo,
			ElementListener elementListener, 
			Runnable onConnected) 
			throws IOException
	{
		String netInterface = ((ConnectionInfo)connectionInfo).getNetInterface();
	
		// parse host string into hexadecimal octets
		this.hostStr = ((ConnectionInfo)connectionInfo).getHost().toLowerCase();
		// The address must have exactly six colon-separated parts.
		String hostStrParts[] = hostStr.split(":");
		if (hostStrParts.length != 6) {
			throw new IOException("invalid MAC address: not long enough!");
		}
	
		for (int i = 0; i < 6; ++i) {
			try {
				// Parsed as base 16 and cast to byte, so "ff" (255) is stored as -1.
				hostAddr[i] = (byte)Integer.parseInt(hostStrParts[i], 16);
			} catch (Exception e) {
				throw new IOException("invalid MAC address: non-hexadecimal address!", e);
			}
		}
	
		channel = EthernetdChannel.open();
		channel.configureBlocking(false);
		channel.connect(netInterface, hostAddr, ETH_ID);
		// A new reader on each connect discards any partial element from the previous connection.
		elementReader = new ElementReader(elementListener);

		if (onConnected != null)
			onConnected.run();
	}

	@Override
	public void send (ByteBuffer data) throws IOException
	{
		channel.write(data);
	}

	@Override
	public void processEvents() throws IOException, EncodingException {
        if(channel == null)
        	return;
        
		while (true) {
        	// A fresh buffer per packet, sized for frames of up to 8800 bytes.
        	ByteBuffer buffer = ByteBuffer.allocate(8800);
        	
	        // Returns the sender's address, or null when no packet is pending in non-blocking
	        // mode.
	        String srcAddr = channel.read(buffer);
	        buffer.flip();
	        if(srcAddr == null)
	        	break;
	        
	        // When the host is the broadcast address, packets from every source are accepted;
	        // otherwise only the matching source's packets are.
	        if(hostStr.equalsIgnoreCase(srcAddr) || 
	        		hostStr.equalsIgnoreCase("ff:ff:ff:ff:ff:ff")) 
	        {
        	    elementReader.onReceivedData(buffer); }
        }
	}
}
