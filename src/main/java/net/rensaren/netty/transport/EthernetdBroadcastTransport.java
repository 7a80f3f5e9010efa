package net.rensaren.netty.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import net.rensaren.jndn.encoding.ElementListener;
import net.rensaren.jndn.encoding.ElementReader;
import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.transport.Transport;
import net.rensaren.netty.ethernetd.EthernetdChannel;

/**
 * The EthernetdBroadcastTransport class sends packets to the broadcast address through an
 * EthernetdChannel and treats all peers equally, keeping one element reader per peer.
 * Each EthernetdBroadcastTransport needs to be given an ethernet address so it can filter out
 * its own packets.  Failing to filter on unique addresses will result in some bad behaviour
 * when running multiple instances of this class on a single host.
 */
public class EthernetdBroadcastTransport 
	extends NettyTransport
{
	private static final Logger LOGGER = Logger.getLogger( EthernetdBroadcastTransport.class.getName() );
	
    /**
     * The same id value as in EthernetdTransport; it is passed to EthernetdChannel.connect.
     */
    private static short ETH_ID = 2222;

    private Random random = new Random();
    private double packetLossRate = .1;
    private String currentPeerAddr;
    
    protected String myAddr;
    
    /**
     * The EthernetdBroadcastTransport::ConnectionInfo extends Transport::ConnectionInfo and holds the
     * name of the network interface to connect through.
     */
    public static class ConnectionInfo extends Transport.ConnectionInfo 
    {
        /**
         * Uses the interface that holds the local host's address, and fails if none does.
         */
        public ConnectionInfo() 
        		throws SocketException, UnknownHostException
        {
            NetworkInterface defaultInteface = NetworkInterface.getByInetAddress( InetAddress.getLocalHost() );
            if (defaultInteface == null)
                throw new UnknownHostException("no network interface has the address of the local host");

            netInterface_ = defaultInteface.getName();
        }

        public ConnectionInfo(String netInterface) 
        {
            netInterface_ = netInterface;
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
                
        @Override
        public final String toString()
        {
            return "ethd://ff:ff:ff:ff:ff:ff@" + netInterface_;
        }
        
        private final String netInterface_;
    }

	protected Map<String, ElementReader> elementReaderByPeer = 
		new HashMap<String, ElementReader>();
    protected EthernetdChannel channel;
    
    protected ElementListener listener;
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
	 * create a new EthernetdBroadcastTransport that ignores packets coming from myAddress.
	 * 
	 * @param myAddress the address of the host attached to the network interface used for this transport
	 */
	public EthernetdBroadcastTransport(String myAddress)
	{
		super();
		
		myAddr = myAddress;
	}
	
	@Override
	public String getCurrentPeer()
	{
		return currentPeerAddr;
	}
	
	@Override
	public void connect(Transport.ConnectionInfo connectionInfo,
			ElementListener elementListener, 
			Runnable onConnected) 
			throws IOException
	{
		String netInterface = ((ConnectionInfo)connectionInfo).getNetInterface();
	
		// This transport always talks to the broadcast address, whatever the ConnectionInfo holds.
		hostStr = "ff:ff:ff:ff:ff:ff";
		String hostStrParts[] = hostStr.split(":");
		if (hostStrParts.length != 6) {
			throw new IOException("invalid MAC address: not long enough!");
		}
	
		for (int i = 0; i < 6; ++i) {
			try {
				hostAddr[i] = (byte)Integer.parseInt(hostStrParts[i], 16);
			} catch (Exception e) {
				throw new IOException("invalid MAC address: non-hexadecimal address!", e);
			}
		}

		channel = EthernetdChannel.open();
		channel.configureBlocking(false);
		// channel stays null until here, so send before connect throws NullPointerException.
		channel.connect(netInterface, hostAddr, ETH_ID);
		
		listener = elementListener;
	    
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
        	ByteBuffer buffer = ByteBuffer.allocate(8800);
        	
	        String srcAddr = channel.read(buffer);
	        buffer.flip();
	        if(srcAddr == null)
	        	break;
	        
	        // Drops this host's own packets. The comparison is case-sensitive, so myAddr must
	        // match the channel's address text exactly.
	        if(srcAddr.equals(myAddr))
	        	continue;
	        
        	// One reader per peer keeps partial elements from different senders from mixing.
        	ElementReader elementReader = elementReaderByPeer.get(srcAddr);
        	if(elementReader == null) {
        		elementReader = new ElementReader(listener);
        		elementReaderByPeer.put(srcAddr, elementReader);
        	}
        	
        	LOGGER.finest("["+srcAddr+"] read " + buffer.limit() + " bytes (" + hostStr + ")");
			// Set before decoding so the listener can read the sender through getCurrentPeer.
			currentPeerAddr = srcAddr;
        	elementReader.onReceivedData(buffer);
        }
	}
}
