/*
 * Checks that messages written on two linked plain channels reach the other device, and that a
 * device does not receive its own writes.
 */
package net.rensaren.netty;

import static net.rensaren.netty.MemoryTransport.callback;
import static net.rensaren.netty.MemoryTransport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import net.rensaren.netty.cache.OpportunisticP2P;
import net.rensaren.netty.sync.MessageBroadcast;

public class NdnChannelTest {

    @Test
    public void writesReachTheOtherDevice() throws Exception {
        List<String> atA = new CopyOnWriteArrayList<>(), atB = new CopyOnWriteArrayList<>();
        OpportunisticP2P cacheA = new OpportunisticP2P(), cacheB = new OpportunisticP2P();
        NdnChannel a = NdnChannel.open(), b = NdnChannel.open();
        a.connect("/chat", new MessageBroadcast(), cacheA, callback("A"), d -> atA.add(new String(d)));
        b.connect("/chat", new MessageBroadcast(), cacheB, callback("B"), d -> atB.add(new String(d)));
        cacheA.onNewPeer("B", "B");
        cacheB.onNewPeer("A", "A");

        a.write("one".getBytes());
        a.write("two".getBytes());
        b.write("three".getBytes());

        // Waits until B has both of A's messages and A has B's, failing after 15 s.
        assertTrue(pump(() -> atB.size() >= 2 && atA.size() >= 1, a::processEvents, b::processEvents));
        // Compared as a set, so the test does not depend on the order in which B receives "one"
        // and "two".
        assertEquals(Set.of("one", "two"), Set.copyOf(atB));
        // A gets only B's message, not its own two writes.
        assertEquals(List.of("three"), atA);
    }
}
