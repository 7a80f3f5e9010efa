/*
 * Checks that a password-encrypted channel delivers the plaintext to a device with the same
 * password, never puts the plaintext into what it sends, and delivers nothing to a device with
 * another password.
 */
package net.rensaren.netty;

import static net.rensaren.netty.MemoryTransport.callback;
import static net.rensaren.netty.MemoryTransport.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import net.rensaren.netty.cache.OpportunisticP2P;
import net.rensaren.netty.sync.MessageBroadcast;

public class EncryptedNdnChannelTest {

    @Test
    public void samePasswordGivesThePlaintext() throws Exception {
        List<String> atB = new CopyOnWriteArrayList<>();
        OpportunisticP2P cacheA = new OpportunisticP2P(), cacheB = new OpportunisticP2P();
        // Keeps A's outgoing messages so the test can inspect and replay them.
        MemoryTransport.RecordingSync syncA = new MemoryTransport.RecordingSync(new MessageBroadcast());
        EncryptedNdnChannel a = EncryptedNdnChannel.open(), b = EncryptedNdnChannel.open();
        a.connect("/secret", "pass word", syncA, cacheA, callback("A"), d -> { });
        b.connect("/secret", "pass word", new MessageBroadcast(), cacheB, callback("B"), d -> atB.add(new String(d)));
        cacheA.onNewPeer("B", "B");
        cacheB.onNewPeer("A", "A");

        a.write("meet at noon".getBytes());

        // pump drives both devices until B has something, or fails after 15 s.
        assertTrue(pump(() -> !atB.isEmpty(), a::processEvents, b::processEvents));
        assertEquals(List.of("meet at noon"), atB);
        // The message as A sent it holds no readable trace of the text.
        assertFalse(new String(syncA.m_sent.get(0)).contains("noon"));

        // a device with another password gets nothing, not the cipher text
        List<byte[]> atC = new CopyOnWriteArrayList<>();
        EncryptedNdnChannel c = EncryptedNdnChannel.open();
        c.connect("/secret", "other", new MessageBroadcast(), new OpportunisticP2P(), callback("C"), atC::add);
        // C is handed A's message directly, without any transport, and its callback must not fire
        // at all.
        c.newDataTransfer(syncA.m_sent.get(0));
        assertEquals(List.of(), atC);
    }
}
