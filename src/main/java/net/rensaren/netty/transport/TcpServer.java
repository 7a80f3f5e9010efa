/*
 * Keeps one non-blocking TCP listener per port, shared through getInstance, and tracks accepted
 * client connections by their IP address. processEvents accepts every pending connection without
 * blocking. read pulls the available bytes from the connection stored for a given IP and drops
 * that connection when the peer closes it.
 */
package net.rensaren.netty.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TcpServer {

	private static final Logger LOGGER = Logger.getLogger(TcpServer.class
			.getSimpleName());

	/**
	 * Registry of servers by port. The semaphore serialises lookup and creation, so two callers
	 * asking for the same port get the same instance.
	 */
	private static Map<Integer, TcpServer> instanceByPort_ = new HashMap<Integer, TcpServer>();
	private static Semaphore lock = new Semaphore(1);

	private ServerSocketChannel channel_;
	private Map<String, SocketChannel> clientSockets_ = new HashMap<String, SocketChannel>();
	private HashMap<String, ArrayList<ByteBuffer>> clientBuffers_ = new HashMap<String, ArrayList<ByteBuffer>>();

	public static TcpServer getInstance(int port) {
		TcpServer server = null;

		try {
			// If the wait is interrupted, the stack trace is printed and null is returned.
			lock.acquire();

			try {
				server = instanceByPort_.get(port);
				if (server == null) {
					server = new TcpServer(port);
					instanceByPort_.put(port, server);
				}
			} finally {
				lock.release();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return server;
	}

	private TcpServer(int port) {
		try {
			LOGGER.log(Level.FINEST, "starting TCP server on port " + port);

			channel_ = ServerSocketChannel.open();
			channel_.configureBlocking(false);
			channel_.bind(new InetSocketAddress(port));
		} catch (Exception e) {
			if (channel_ != null)
				try {
					channel_.close();
				} catch (IOException ignored) {
				}
			// A failed open or bind closes any half-opened channel, and the IllegalStateException
			// propagates out of getInstance.
			throw new IllegalStateException("cannot start TCP server on port " + port, e);
		}
	}

	public void processEvents() throws IOException {
		if (channel_ == null)
			return;

		while (true) {
			SocketChannel socketChannel = channel_.accept();
			if (socketChannel == null)
				break;

			socketChannel.configureBlocking(false);

			// handle insertion of channel
			InetSocketAddress clientAddress = (InetSocketAddress) socketChannel
					.getRemoteAddress();

			// Keyed by IP alone, so a second connection from the same IP replaces the earlier map
			// entry without closing it.
			clientSockets_.put(clientAddress.getAddress()
					.getHostAddress(), socketChannel);
		}
	}
	
	/**
	 * Returns 0 when no connection is known for ip; otherwise it returns the byte count read,
	 * which may also be 0 if nothing is waiting. At end of stream it returns -1 and the connection
	 * is closed and forgotten.
	 */
	public int read(String ip, ByteBuffer buffer) throws IOException
	{
		SocketChannel clientChannel = clientSockets_.get(ip);
		if(clientChannel == null)
			return 0;
		
		int bytesRead = clientChannel.read(buffer);
		if (bytesRead < 0) {
			clientSockets_.remove(ip);
			clientChannel.close();
		}
		return bytesRead;
	}
}
