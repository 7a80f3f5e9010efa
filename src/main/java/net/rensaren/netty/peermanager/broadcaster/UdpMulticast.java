/*
 * Exchanges UDP datagrams through a multicast group. The constructor resolves the group address,
 * binds a socket to the port (15155 by default), sets the receive timeout (5000 ms by default) and
 * joins the group. After that, send addresses the group at the socket's own port, and recv returns
 * one datagram trimmed to its size.
 */
package net.rensaren.netty.peermanager.broadcaster;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

public class UdpMulticast implements Broadcaster
{
    private final static int DEFAULT_MULTICAST_PORT = 15155;
    private final static int DEFAULT_MULTICAST_TIMEOUT = 5000;
            
    private MulticastSocket multicastSocket;
    private InetAddress     address;
    private int              port;
    private int                timeout;
    
    public UdpMulticast(String address) throws IOException
    {
	this(address, DEFAULT_MULTICAST_PORT, DEFAULT_MULTICAST_TIMEOUT);
    }

    public UdpMulticast(String address, int port) throws IOException
    {
	this(address, port, DEFAULT_MULTICAST_TIMEOUT);
    }

    public UdpMulticast(String address, int port, int timeout) throws IOException
    {
	this.address = InetAddress.getByName(address);
        this.port = port;
        this.timeout = timeout;
        
	multicastSocket = new MulticastSocket(this.port);
        // With this timeout, receive throws SocketTimeoutException after the given number of
        // milliseconds without data, so recv does not block forever.
        multicastSocket.setSoTimeout(this.timeout);
        // Joining the group is what makes datagrams sent to the group address reach this socket.
        multicastSocket.joinGroup(this.address);
    }

    @Override
    public void send(byte[] data) throws IOException
    {
	DatagramPacket packet = new DatagramPacket(data, data.length, address, multicastSocket.getLocalPort());
	multicastSocket.send(packet);
    }

    @Override
    public byte[] recv(int bytes) throws IOException
    {
	// A datagram longer than the requested size is truncated to fit.
	byte[] data = new byte[bytes];
	DatagramPacket packet = new DatagramPacket(data, data.length);

	multicastSocket.receive(packet);

	return Arrays.copyOf(data, packet.getLength());
    }
}
