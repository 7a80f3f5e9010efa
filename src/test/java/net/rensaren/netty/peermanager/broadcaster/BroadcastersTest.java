package net.rensaren.netty.peermanager.broadcaster;

import static org.junit.Assert.assertArrayEquals;

import java.net.DatagramSocket;
import java.util.Arrays;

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
        assertArrayEquals(BLOCK, Arrays.copyOf(broadcaster.recv(1024), BLOCK.length));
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
            daemon.close();
        }
    }
}
