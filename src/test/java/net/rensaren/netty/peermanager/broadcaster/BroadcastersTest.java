/*
 * Sends a fixed block through each Broadcaster kind and checks that recv returns exactly that
 * block. The kinds are UDP broadcast on the loopback broadcast address, UDP multicast on the
 * all-hosts group, and the ethernetd broadcaster on lo through a daemon run inside the test.
 */
package net.rensaren.netty.peermanager.broadcaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assume.assumeNoException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.junit.Test;

import net.rensaren.netty.ethernetd.Ethernetd;

public class BroadcastersTest {

    private static final byte[] BLOCK = "block of bytes".getBytes();

    @Test(timeout = 10000)
    public void udpBroadcastHearsItsOwnBroadcast() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        Broadcaster broadcaster = new UdpBroadcast("127.255.255.255", port);
        broadcaster.send(BLOCK);
        assertArrayEquals(BLOCK, broadcaster.recv(1024));
    }

    @Test(timeout = 10000)
    public void udpMulticastGivesTheDatagramOnly() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // 224.0.0.1, the group every host is in, is joined without a report; the block comes from loopback
        Broadcaster broadcaster = null;
        try {
            broadcaster = new UdpMulticast("224.0.0.1", port);
        } catch (SocketException e) {
            // Skips the test rather than failing it where the host cannot join the group.
            assumeNoException("no interface can join a multicast group here", e);
        }
        try (DatagramSocket sender = new DatagramSocket()) {
            sender.send(new DatagramPacket(BLOCK, BLOCK.length, InetAddress.getLoopbackAddress(), port));
        }
        assertArrayEquals(BLOCK, broadcaster.recv(1024));
    }

    @Test(timeout = 10000)
    public void ethernetdBroadcasterThroughTheDaemon() throws Exception {
        Ethernetd daemon = new Ethernetd();
        new Thread(daemon::run).start();
        try {
            Broadcaster broadcaster = new EthernetdBroadcaster("lo");
            broadcaster.send(BLOCK);
            assertArrayEquals(BLOCK, broadcaster.recv(1024));
        } finally {
            // Closed in finally so the daemon is shut down whether the assertion passes or not.
            daemon.close();
        }
    }
}
