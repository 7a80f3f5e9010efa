package net.rensaren.netty.cache;

import static net.rensaren.netty.MemoryTransport.callback;
import static net.rensaren.netty.MemoryTransport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import net.rensaren.netty.NdnChannel;
import net.rensaren.netty.sync.MessageBroadcast;

public class OpportunisticBroadcastTest {

    @Test
    public void writeReachesTheOtherDevice() throws Exception {
        List<String> atB = new CopyOnWriteArrayList<>();
        OpportunisticBroadcast cacheA = new OpportunisticBroadcast("all"), cacheB = new OpportunisticBroadcast("all");
        NdnChannel a = NdnChannel.open(), b = NdnChannel.open();
        a.connect("/bc", new MessageBroadcast(), cacheA, callback("A", true), d -> { });
        b.connect("/bc", new MessageBroadcast(), cacheB, callback("B", true), d -> atB.add(new String(d)));
        cacheA.onNewPeer("B", "B");
        cacheB.onNewPeer("A", "A");

        a.write("to all".getBytes());

        assertTrue(pump(() -> !atB.isEmpty(), a::processEvents, b::processEvents));
        assertEquals(List.of("to all"), atB);
    }
}
