/*
 * Gives each UDP transport the same loop-back check: connect to the local host, send one encoded
 * Interest, and run processEvents until the listener gets it back, requiring the exact bytes and
 * nothing more. It also covers host names written in capitals, constructors failing with
 * IllegalStateException on a port already bound, and the broadcast transport on the loopback
 * broadcast address. loopsBack is also used by the ethernetd transport tests.
 */
package net.rensaren.netty.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import net.rensaren.jndn.Interest;
import net.rensaren.jndn.Name;
import net.rensaren.jndn.encoding.ElementListener;
import net.rensaren.jndn.transport.Transport;

public class UdpTransportsTest {

    private static final byte[] ELEMENT = new Interest(new Name("/a/b")).wireEncode().getImmutableArray();

    /**
     * Returns a port that was free when asked; the socket is closed on return so the transport can
     * bind it.
     */
    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends the element through the transport and checks that its listener gets it back. */
    static void loopsBack(Transport transport, Transport.ConnectionInfo info) throws Exception {
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // Copies the remaining bytes out of the element so each queued array holds one whole
        // element.
        ElementListener listener = element -> {
            byte[] bytes = new byte[element.remaining()];
            element.get(bytes);
            received.add(bytes);
        };
        transport.connect(info, listener, null);
        transport.send(ByteBuffer.wrap(ELEMENT));
        byte[] got = null;
        // Each round runs the transport's events, then waits up to 10 ms for the listener, for
        // five seconds in all.
        for (long end = System.currentTimeMillis() + 5000; got == null && System.currentTimeMillis() < end; ) {
            transport.processEvents();
            got = received.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(got);
        assertArrayEquals(ELEMENT, got);
        // No second copy of the element had arrived by the time the first was taken.
        assertTrue(received.isEmpty());
    }

    @Test
    public void asyncUdpTransport() throws Exception {
        loopsBack(new AsyncUdpTransport(freePort()), new AsyncUdpTransport.ConnectionInfo("127.0.0.1"));
    }

    @Test
    public void udpTransport() throws Exception {
        loopsBack(new UdpTransport(freePort()), new UdpTransport.ConnectionInfo("127.0.0.1"));
    }

    @Test
    public void udpTransportsByHostName() throws Exception {
        // a host name other than the one that the sender's address looks up to
        loopsBack(new UdpTransport(freePort()), new UdpTransport.ConnectionInfo("LOCALHOST"));
        loopsBack(new AsyncUdpTransport(freePort()), new AsyncUdpTransport.ConnectionInfo("LOCALHOST"));
    }

    @Test
    public void udpServersOnAPortInUseFail() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(0)) {
            assertThrows(IllegalStateException.class, () -> new UdpTransport(taken.getLocalPort()));
            assertThrows(IllegalStateException.class, () -> new AsyncUdpTransport(taken.getLocalPort()));
        }
    }

    @Test
    public void udpBroadcastTransport() throws Exception {
        loopsBack(new UdpBroadcastTransport("127.0.0.9"),
                new UdpBroadcastTransport.ConnectionInfo("127.255.255.255", freePort()));
    }
}
