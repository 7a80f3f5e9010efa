/*
 * Checks that a broadcast cache delivers A's write to two peers that hear only A, and that once
 * both have acknowledged, A sends them no more interests or data after the ack timeout.
 */
package net.rensaren.netty.cache;

import static net.rensaren.netty.MemoryTransport.callback;
import static net.rensaren.netty.MemoryTransport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import net.rensaren.jndn.encoding.Tlv;
import net.rensaren.netty.MemoryTransport;
import net.rensaren.netty.NdnChannel;
import net.rensaren.netty.sync.MessageBroadcast;

public class OpportunisticBroadcastTest {

    /** Drives a device that hears only A: B and C are out of each other's range. */
    private static MemoryTransport.Events hearsOnlyA(String device, NdnChannel channel) {
        return () -> {
            // Drops everything in the device's broadcast queue not sent by A before the channel
            // reads it, so B and C never hear each other.
            MemoryTransport.queue(device, "*").removeIf(e -> !e.getKey().equals("A"));
            channel.processEvents();
        };
    }

    /** The elements of a type that A sent to a device and that wait there. */
    private static long fromA(String to, int type) {
        return MemoryTransport.queue(to, "*").stream()
                .filter(e -> e.getKey().equals("A") && e.getValue()[0] == type).count();
    }

    @Test
    public void writeReachesThePeersAndIsNotResentOnceBothAck() throws Exception {
        List<String> atB = new CopyOnWriteArrayList<>(), atC = new CopyOnWriteArrayList<>();
        OpportunisticBroadcast cacheA = new OpportunisticBroadcast("all");
        OpportunisticBroadcast cacheB = new OpportunisticBroadcast("all"), cacheC = new OpportunisticBroadcast("all");
        NdnChannel a = NdnChannel.open(), b = NdnChannel.open(), c = NdnChannel.open();
        // Broadcast transports: one send reaches every other connected device.
        a.connect("/bc", new MessageBroadcast(), cacheA, callback("A", true), d -> { });
        b.connect("/bc", new MessageBroadcast(), cacheB, callback("B", true), d -> atB.add(new String(d)));
        c.connect("/bc", new MessageBroadcast(), cacheC, callback("C", true), d -> atC.add(new String(d)));
        cacheA.onNewPeer("B", "B");
        cacheA.onNewPeer("C", "C");
        cacheB.onNewPeer("A", "A");
        cacheC.onNewPeer("A", "A");
        MemoryTransport.Events[] devices = { a::processEvents, hearsOnlyA("B", b), hearsOnlyA("C", c) };

        a.write("to all".getBytes());

        assertTrue(pump(() -> !atB.isEmpty() && !atC.isEmpty(), devices));
        assertEquals(List.of("to all"), atB);
        assertEquals(List.of("to all"), atC);
        // B and C each ACKed A's interest and data: after the 5 s ACK timeout A resends neither
        MemoryTransport.settle(devices);
        // Waits past the ack timeout with nobody driving the devices, so any resend would stay in
        // B's or C's queue.
        Thread.sleep(5500);
        for (String peer : List.of("B", "C")) {
            assertEquals(0, fromA(peer, Tlv.INTEREST));
            assertEquals(0, fromA(peer, Tlv.DATA));
        }
    }
}
