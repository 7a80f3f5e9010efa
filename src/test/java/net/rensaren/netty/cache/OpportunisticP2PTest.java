/*
 * Checks the point-to-point cache: a write relays through a middle device to one out of A's reach;
 * data sent to a peer that never acknowledges is retried and then given up until the peer is met
 * again; and a satisfied interest is not sent to new peers, while a persistent one keeps
 * collecting matching data.
 */
package net.rensaren.netty.cache;

import static net.rensaren.netty.MemoryTransport.callback;
import static net.rensaren.netty.MemoryTransport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import net.rensaren.jndn.Interest;
import net.rensaren.jndn.Name;
import net.rensaren.jndn.encoding.Tlv;
import net.rensaren.netty.MemoryTransport;
import net.rensaren.netty.NdnChannel;
import net.rensaren.netty.sync.MessageBroadcast;

public class OpportunisticP2PTest {

    private static NdnChannel device(String name, OpportunisticP2P cache, List<String> received) throws Exception {
        NdnChannel channel = NdnChannel.open();
        channel.connect("/p2p", new MessageBroadcast(), cache, callback(name), d -> received.add(new String(d)));
        return channel;
    }

    private static long sent(String to, String from, int type) {
        // Counts elements of one TLV type waiting in the to/from queue, by the type byte each
        // element starts with.
        return MemoryTransport.queue(to, from).stream().filter(e -> e.getValue()[0] == type).count();
    }

    private static long dataSent(String to, String from) {
        return sent(to, from, Tlv.DATA);
    }

    @Test
    public void relaysToPeersOutOfRange() throws Exception {
        List<String> atB = new CopyOnWriteArrayList<>(), atC = new CopyOnWriteArrayList<>();
        OpportunisticP2P cacheA = new OpportunisticP2P(), cacheB = new OpportunisticP2P(), cacheC = new OpportunisticP2P();
        NdnChannel a = device("rA", cacheA, new CopyOnWriteArrayList<>());
        NdnChannel b = device("rB", cacheB, atB);
        NdnChannel c = device("rC", cacheC, atC);
        // A - B - C: A and C are not linked
        cacheA.onNewPeer("rB", "rB");
        cacheB.onNewPeer("rA", "rA");
        cacheB.onNewPeer("rC", "rC");
        cacheC.onNewPeer("rB", "rB");
        // Lets the peers' first exchanges finish before A writes.
        MemoryTransport.settle(a::processEvents, b::processEvents, c::processEvents);

        a.write("hop".getBytes());

        assertTrue(pump(() -> !atC.isEmpty(), a::processEvents, b::processEvents, c::processEvents));
        assertEquals(List.of("hop"), atC);
        // B, in the middle, gets the message as well as passing it on.
        assertEquals(List.of("hop"), atB);
    }

    /** What S's cache sends when it asks A for messages. */
    private static void askFromS() {
        Interest interest = new Interest(new Name("/p2p/SYN/message")).setPersistent(true);
        interest.refreshNonce();
        // Puts a persistent interest for the channel's messages straight into A's queue from S, in
        // the form S's cache would send.
        MemoryTransport.queue("A", "S").add(Map.entry("S", interest.wireEncode().getImmutableArray()));
    }

    @Test
    public void resendsUntilSilentPeerTimesOutThenAgainWhenBack() throws Exception {
        OpportunisticP2P cacheA = new OpportunisticP2P();
        NdnChannel a = device("A", cacheA, new CopyOnWriteArrayList<>());
        cacheA.onNewPeer("S", "S");
        // S asks once and is never heard again: it never ACKs
        askFromS();
        a.processEvents();

        a.write("anyone?".getBytes());
        // S's pending interest makes the write go to S at once.
        assertEquals(1, dataSent("S", "A"));
        // 3 retries, 1-2 s apart, then S is timed out
        assertTrue(pump(() -> dataSent("S", "A") >= 4, a::processEvents));
        long end = System.currentTimeMillis() + 2500;
        pump(() -> System.currentTimeMillis() > end, a::processEvents);
        // Another 2.5 s of driving brings no fifth send, so S has been timed out.
        assertEquals(4, dataSent("S", "A"));
        askFromS();
        a.processEvents();
        // While S is timed out, a new interest from it brings no data.
        assertEquals(4, dataSent("S", "A"));

        // back in range: the unacked data goes again, and A hears S again
        cacheA.onNewPeer("S", "S");
        // Meeting S again resends the unacked data inside onNewPeer itself, before any events are
        // processed.
        assertEquals(5, dataSent("S", "A"));
        a.processEvents();
        // Processing A's events then sends it once more.
        assertEquals(6, dataSent("S", "A"));
    }

    @Test
    public void satisfiedInterestStaysHomeAndPersistentOneWaitsPastCachedData() throws Exception {
        List<String> atA = new CopyOnWriteArrayList<>();
        OpportunisticP2P cacheA = new OpportunisticP2P(), cacheB = new OpportunisticP2P();
        cacheA.register("/p2p", callback("iA"));
        cacheB.register("/p2p", callback("iB"));
        cacheA.onNewPeer("iB", "iB");
        cacheB.onNewPeer("iA", "iA");
        cacheB.addData(new Name("/x/1"), new byte[] { 1 });
        cacheA.addInterest(new Interest(new Name("/x/1")), (i, d) -> atA.add(d.getName().toUri()));
        // A's one-shot interest is answered with the data B already held.
        assertTrue(pump(() -> atA.size() == 1, cacheA::processEvents, cacheB::processEvents));

        // the interest is satisfied: a peer met later is not asked for it
        cacheA.onNewPeer("iN", "iN");
        // Counted on the queue from A's transport device "iA" to the newly met peer.
        assertEquals(0, sent("iN", "iA", Tlv.INTEREST));

        // a persistent interest gets the cached data at once, and what B adds later
        cacheA.addInterest(new Interest(new Name("/x")).setPersistent(true), (i, d) -> atA.add(d.getName().toUri()));
        cacheB.addData(new Name("/x/2"), new byte[] { 2 });
        assertTrue(pump(() -> atA.size() == 3, cacheA::processEvents, cacheB::processEvents));
        // "/x/1" comes twice, once for the first interest and once for the persistent one, which
        // then also gets "/x/2".
        assertEquals(List.of("/x/1", "/x/1", "/x/2"), atA);
    }
}
