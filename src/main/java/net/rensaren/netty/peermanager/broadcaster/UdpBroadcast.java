/*
 * Sends and receives UDP datagrams on one socket with broadcast enabled. The socket is bound to a
 * port, 15155 by default, and packets go to a target address at that same port number. Peers bound
 * to that port therefore hear each other. The target is either the broadcast address of the
 * interface that carries the local host's address, or an address the caller supplies.
 */
package net.rensaren.netty.peermanager.broadcaster;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;

public class UdpBroadcast implements Broadcaster
{
    private final static int DEFAULT_BROADCAST_PORT = 15155;
            
    private DatagramSocket    m_broadcastSocket;
    private InetAddress     m_address;
    private int              m_port;
    
    public UdpBroadcast() throws IOException
    {
        this(DEFAULT_BROADCAST_PORT);
    }
    
    public UdpBroadcast(int port) throws IOException
    {
        InetAddress broadcastAddr = null;
        // Chooses the interface that carries the local host's address; without one, no broadcast
        // address can be found.
        NetworkInterface defaultInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
        if (defaultInterface == null)
            throw new UnknownHostException("Could not find the default interface: no interface has the address of the local host");
        
        // IPv6 interface addresses report a null broadcast, so only IPv4 entries qualify. When
        // several qualify, the last one listed wins.
        for (InterfaceAddress tAddr : defaultInterface.getInterfaceAddresses())
            if (tAddr.getBroadcast() != null)
                broadcastAddr = tAddr.getBroadcast();
            
        if (broadcastAddr == null)
            throw new UnknownHostException("Could not establish a broadcast address on the default interface");

        m_address = broadcastAddr;
        m_port    = port;

	// The socket listens on the same port it sends to, so a node can also receive broadcasts from
	// its peers.
	m_broadcastSocket = new DatagramSocket(m_port);
	m_broadcastSocket.setBroadcast(true);
    }
    
    public UdpBroadcast(String address) throws IOException
    {
	this(address, DEFAULT_BROADCAST_PORT);
    }

    public UdpBroadcast(String address, int port) throws IOException
    {
	// The name is resolved here, and a name that cannot be resolved throws UnknownHostException.
	this(InetAddress.getByName(address), port);
    }

    public UdpBroadcast(InetAddress address, int port) throws IOException
    {
	m_address = address;
        m_port    = port;

	m_broadcastSocket = new DatagramSocket(m_port);
	m_broadcastSocket.setBroadcast(true);
    }

    @Override
    public void send(byte[] data) throws IOException
    {
	// The destination port is the socket's own bound port, which matches the port number peers
	// listen on.
	DatagramPacket packet = new DatagramPacket(data, data.length, m_address, m_broadcastSocket.getLocalPort());
	m_broadcastSocket.send(packet);
    }

    @Override
    public byte[] recv(int bytes) throws IOException
    {
	// A datagram longer than the requested size is truncated to fit this buffer.
	byte[] data = new byte[bytes];
	DatagramPacket packet = new DatagramPacket(data, data.length);

	m_broadcastSocket.receive(packet);

	// Trims the buffer to the length actually received. A 30-byte datagram read into a 1024-byte
	// buffer returns 30 bytes.
	return Arrays.copyOf(data, packet.getLength());
    }
    
}
