/*
 * Checks that BulkData hands a large write to the other side as a single delivery. Channel A
 * writes 18437 random bytes on /bulk, and A and B learn of each other through their
 * OpportunisticP2P caches. B's data callback must then fire exactly once with all the bytes.
 */
package net.rensaren.netty.sync;

import static net.rensaren.netty.MemoryTransport.callback;
import static net.rensaren.netty.MemoryTransport.pump;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import net.rensaren.netty.NdnChannel;
import net.rensaren.netty.cache.OpportunisticP2P;

public class BulkDataTest {

    @Test
    public void blocksArriveAsOneWrite() throws Exception {
        // more blocks than the 20 asked for at once
        byte[] written = new byte[768 * 24 + 5];
        // A fixed seed gives the same bytes on every run.
        new Random(2).nextBytes(written);
        List<byte[]> atB = new CopyOnWriteArrayList<>();
        OpportunisticP2P cacheA = new OpportunisticP2P(), cacheB = new OpportunisticP2P();
        NdnChannel a = NdnChannel.open(), b = NdnChannel.open();
        a.connect("/bulk", new BulkData(), cacheA, callback("A"), d -> { });
        b.connect("/bulk", new BulkData(), cacheB, callback("B"), atB::add);
        cacheA.onNewPeer("B", "B");
        cacheB.onNewPeer("A", "A");

        a.write(written);

        // pump runs both channels' event loops until B's callback has fired, and returns false if
        // that never happens.
        assertTrue(pump(() -> !atB.isEmpty(), a::processEvents, b::processEvents));
        assertEquals(1, atB.size());
        assertArrayEquals(written, atB.get(0));
    }
}
