/*
 * Checks PeerManager's beacon handling. A malformed beacon text does not parse, and a beacon
 * lacking a uid yields no peer. A well-formed ACK beacon makes the registered callback fire once,
 * with the uid and the source address written in the beacon.
 */
package net.rensaren.netty.peermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class PeerManagerTest {

    @Test
    public void ackBeaconNamesANewPeer() throws Exception {
        Logger.getLogger("").setLevel(Level.SEVERE);
        assertNull(BeaconData.parseBeacon("NDN Beacon?\nuid=u1\nsrc=127.0.0.2\ndst=x\ntype=ACK\nDONE\n".getBytes()));

        BlockingQueue<String> peers = new LinkedBlockingQueue<>();
        PeerManager.registerCallback((uid, addr) -> peers.add(uid + " " + addr));
        try (DatagramSocket socket = new DatagramSocket(0)) {
            int port;
            try (DatagramSocket probe = new DatagramSocket(0)) {
                // Takes a port the system reports free and closes the probe so PeerManager can
                // bind it.
                port = probe.getLocalPort();
            }
            PeerManager.startServer(port);
            InetAddress server = InetAddress.getByName("127.0.0.1");
            // a beacon without uid is dropped: no new peer
            byte[] noUid = "NDN Beacon\nsrc=127.0.0.3\ndst=127.0.0.1\ntype=ACK\n\nDONE\n".getBytes();
            socket.send(new DatagramPacket(noUid, noUid.length, server, port));
            byte[] beacon = new BeaconData("u1", "127.0.0.2", "127.0.0.1", BeaconData.ACK).getBeaconBytes();
            socket.send(new DatagramPacket(beacon, beacon.length, server, port));

            assertEquals("u1 127.0.0.2", peers.poll(5, TimeUnit.SECONDS));
            // Nothing else arrives within 200 ms, so the uid-less beacon sent first added no peer.
            assertNull(peers.poll(200, TimeUnit.MILLISECONDS));
        }
    }
}
