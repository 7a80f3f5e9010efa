/*
 * Checks that InorderBroadcast rebuilds a write in order even when its pieces leave the sender's
 * cache out of order. A writes 3172 random bytes on /in before the caches learn of each other, and
 * B's deliveries, appended one after another, must equal the write.
 */
package net.rensaren.netty.sync;

import static net.rensaren.netty.MemoryTransport.callback;
import static net.rensaren.netty.MemoryTransport.pump;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

import net.rensaren.netty.NdnChannel;
import net.rensaren.netty.cache.OpportunisticP2P;

public class InorderBroadcastTest {

    @Test
    public void piecesArriveWholeAndInOrder() throws Exception {
        byte[] written = new byte[512 * 6 + 100];
        new Random(1).nextBytes(written);
        ByteArrayOutputStream atB = new ByteArrayOutputStream();
        OpportunisticP2P cacheA = new OpportunisticP2P(), cacheB = new OpportunisticP2P();
        NdnChannel a = NdnChannel.open(), b = NdnChannel.open();
        a.connect("/in", new InorderBroadcast(), cacheA, callback("A"), d -> { });
        b.connect("/in", new InorderBroadcast(), cacheB, callback("B"), atB::writeBytes);

        // written before the devices meet: the pieces leave A's cache in no particular order
        a.write(written);
        cacheA.onNewPeer("B", "B");
        cacheB.onNewPeer("A", "A");

        // Waits for at least as many bytes as were written; the exact comparison that follows then
        // also rules out extra or repeated pieces.
        assertTrue(pump(() -> atB.size() >= written.length, a::processEvents, b::processEvents));
        assertArrayEquals(written, atB.toByteArray());
    }
}
