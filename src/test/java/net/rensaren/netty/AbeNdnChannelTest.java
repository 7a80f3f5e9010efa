/*
 * Checks that data written on an attribute-encrypted channel opens only at devices whose
 * attributes satisfy the writer's current policy, and that data arriving before its session key is
 * held until the key comes. Devices are linked in memory through MemoryTransport and driven by
 * hand.
 */
package net.rensaren.netty;

import static net.rensaren.netty.MemoryTransport.callback;
import static net.rensaren.netty.MemoryTransport.pump;
import static net.rensaren.netty.MemoryTransport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import net.rensaren.netty.cache.OpportunisticP2P;
import net.rensaren.netty.sync.MessageBroadcast;
import net.rensaren.netty.sync.Sync;

public class AbeNdnChannelTest {

    private static final byte[] PUBLIC_KEY = "shared public key".getBytes();

    private final List<OpportunisticP2P> m_caches = new ArrayList<>();

    private AbeNdnChannel device(String name, String attributes, Sync sync, List<String> received) throws Exception {
        OpportunisticP2P cache = new OpportunisticP2P();
        m_caches.add(cache);
        AbeNdnChannel channel = AbeNdnChannel.open();
        channel.connect("/abe", PUBLIC_KEY, attributes.getBytes(), sync, cache, callback(name),
                d -> received.add(d == null ? null : new String(d)));
        return channel;
    }

    @Test
    public void policyDecidesWhoReads() throws Exception {
        List<String> atB = Collections.synchronizedList(new ArrayList<>());
        List<String> atC = Collections.synchronizedList(new ArrayList<>());
        // A's sync keeps what it sends, so those messages can be replayed to a device that joins
        // later.
        MemoryTransport.RecordingSync syncA = new MemoryTransport.RecordingSync(new MessageBroadcast());
        AbeNdnChannel a = device("A", "all", syncA, new ArrayList<>());
        AbeNdnChannel b = device("B", "all doctor", new MessageBroadcast(), atB);
        AbeNdnChannel c = device("C", "nurse", new MessageBroadcast(), atC);
        // A is linked to B and C, but B and C only to A.
        m_caches.get(0).onNewPeer("B", "B");
        m_caches.get(0).onNewPeer("C", "C");
        m_caches.get(1).onNewPeer("A", "A");
        m_caches.get(2).onNewPeer("A", "A");
        // the session keys reach the devices before any data
        assertTrue(settle(a::processEvents, b::processEvents, c::processEvents));

        a.write("one".getBytes());
        assertTrue(pump(() -> atB.size() == 1 && atC.size() == 1, a::processEvents, b::processEvents, c::processEvents));
        assertEquals(List.of("one"), atB);
        // C's attributes don't satisfy the policy "one" was written under, so C is told of the
        // message but gets null rather than the text.
        assertEquals(Collections.singletonList(null), atC);

        // The new policy flips who can read: "two" opens at C and not at B.
        a.onNewPolicy("ABE", "nurse");
        a.write("two".getBytes());
        assertTrue(pump(() -> atB.size() == 2 && atC.size() == 2, a::processEvents, b::processEvents, c::processEvents));
        assertEquals(Arrays.asList("one", null), atB);
        assertEquals(Arrays.asList(null, "two"), atC);

        // data that comes before its session key waits for it
        List<String> atD = Collections.synchronizedList(new ArrayList<>());
        AbeNdnChannel d = device("D", "all", new MessageBroadcast(), atD);
        // In the recorded order the session key comes first and the data second, so index 1 is
        // "one"; fed to D first, it yields nothing until its key arrives.
        d.newDataTransfer(syncA.m_sent.get(1)); // "one", then its session key
        assertEquals(List.of(), atD);
        d.newDataTransfer(syncA.m_sent.get(0));
        assertEquals(List.of("one"), atD);
    }
}
