/*
 * Broadcasts and receives raw frames through an Ethernetd channel, a link-layer transport
 * identified by a fixed protocol id. The static probe lets callers check for a listening Ethernetd
 * service before building an instance. Each constructor opens the channel in blocking mode and
 * connects it to the broadcast address on the chosen network interface. After that, send writes
 * whole buffers and recv returns one read trimmed to its real length.
 */
package net.rensaren.netty.peermanager.broadcaster;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.logging.Logger;

import net.rensaren.netty.ethernetd.EthernetdChannel;

public class EthernetdBroadcaster implements Broadcaster
{
    private static final Logger LOGGER = Logger.getLogger(EthernetdBroadcaster.class.getSimpleName());

    private static final short    ETH_ID    = 1111;
    
    /**
     * Opened when the field is initialised, so the channel already exists when a constructor body
     * configures and connects it.
     */
    private EthernetdChannel m_channel = EthernetdChannel.open();
    
    /**
     * Reports true only if a TCP connection to port 4596 on localhost succeeds; any exception,
     * such as a refused connection, yields false.
     */
    public static boolean IsEthernetdRunning()
    {
        Socket s;
        boolean isRunning = true;
        
        try {
            s = new Socket("localhost", 4596);
            s.close();
        }  catch (Exception e) {
            isRunning = false;
        }
        
        return isRunning;
    }
    
    public EthernetdBroadcaster() throws Exception
    {
        // Uses the interface that carries the local host's address and throws UnknownHostException
        // when no interface has that address.
        this(Optional.ofNullable(NetworkInterface.getByInetAddress(InetAddress.getLocalHost()))
                .orElseThrow(() -> new UnknownHostException("no network interface has the address of the local host")).getName());
    }
    
    public EthernetdBroadcaster(String netInterface) throws Exception
    {
        // Blocking mode makes read in recv wait until data arrives instead of returning with
        // nothing read.
        m_channel.configureBlocking(true);
        m_channel.connect(netInterface, EthernetdChannel.BROADCAST_ADDR, ETH_ID);
    }
    
    @Override
    public void send(byte[] data) throws IOException
    {
        m_channel.write(data);
    }

    @Override
    public byte[] recv(int bytes) throws IOException
    {
        byte[] data;
        // The requested size caps how much one read can return.
        ByteBuffer b = ByteBuffer.allocate(bytes);

        // Read a datagram from the channel.
        m_channel.read(b);

        // Resize buffer and retrieve data.
        b.flip();
        // After flip, limit equals the bytes actually read, so a 100-byte request that reads 40
        // bytes returns a 40-byte array.
        data = new byte[b.limit()];
        b.get(data);

        return data;
    }

}
