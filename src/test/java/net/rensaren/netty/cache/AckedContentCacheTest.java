/*
 * Checks that a peer added as unacked for a name is reported through its callback when it times
 * out unless acked first, and that the timed-out peer can no longer be added as unacked.
 */
package net.rensaren.netty.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class AckedContentCacheTest {

    @Test
    public void unackedPeersTimeOutUnlessAcked() throws Exception {
        Logger.getLogger("").setLevel(Level.WARNING);
        List<String> timedOut = new CopyOnWriteArrayList<>();
        AckedContentCache<String> cache = new AckedContentCache<>();
        cache.add("/a");
        cache.add("/b");
        // The callback gets the peer, the nonce and the name; p1 has the shorter timeout and is
        // never acked.
        cache.addUnackedPeer("/a", "p1", "n1", 100, (peer, nonce, e) -> timedOut.add(peer + " " + nonce + " " + e));
        cache.addUnackedPeer("/b", "p2", "n2", 300, (peer, nonce, e) -> timedOut.add(peer + " " + nonce + " " + e));
        // Acking p2 before its timeout keeps its callback from running.
        cache.addAckedPeer("/b", "p2");

        // Long enough for both timeouts to pass.
        Thread.sleep(600);
        assertEquals(List.of("p1 n1 /a"), timedOut);
        assertFalse(cache.hasPeerUnacked("/a", "p1"));
        assertTrue(cache.hasPeerAcked("/b", "p2"));
        // Both overloads are expected to throw for p1 after it timed out, even under a new name.
        assertThrows(Exception.class, () -> cache.addUnackedPeer("/c", "p1", "n3", 100, (p, n, e) -> { }));
        assertThrows(Exception.class, () -> cache.addUnackedPeer("/c", "p1", "n3"));
    }
}
