/*
 * Runs the shared loopsBack check on the ethernetd transports over interface lo, with one
 * Ethernetd daemon started before the tests and closed after them. The encrypted transport is
 * checked two more ways: a raw channel reads a frame off the wire to see that it starts with AES,
 * and a frame sent under another password must be passed over while the right one still comes
 * back. MAC addresses with too few octets or a non-hex octet must be refused at connect.
 */
package net.rensaren.netty.transport;

import static net.rensaren.netty.transport.UdpTransportsTest.loopsBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.rensaren.netty.ethernetd.Ethernetd;
import net.rensaren.netty.ethernetd.EthernetdChannel;

public class EthernetdTransportsTest {

    /**
     * The all-zero MAC that the loopback interface carries.
     */
    private static final String LO_MAC = "00:00:00:00:00:00";

    private static Ethernetd s_daemon;

    @BeforeClass
    public static void startDaemon() throws Exception {
        s_daemon = new Ethernetd();
        new Thread(s_daemon::run).start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        s_daemon.close();
    }

    @Test
    public void ethernetdTransport() throws Exception {
        loopsBack(new EthernetdTransport(), new EthernetdTransport.ConnectionInfo(LO_MAC, "lo"));
    }

    @Test
    public void ethernetdBroadcastTransport() throws Exception {
        loopsBack(new EthernetdBroadcastTransport("02:00:00:00:00:01"),
                new EthernetdBroadcastTransport.ConnectionInfo("lo"));
    }

    @Test(timeout = 10000)
    public void encryptedEthernetdTransport() throws Exception {
        // a channel on the same ethernet id sees what goes on the wire
        EthernetdChannel wire = EthernetdChannel.open();
        // Connected before loopsBack sends, so the frame is already there for the read below.
        wire.connect("lo", EthernetdChannel.BROADCAST_ADDR, (short) 2222);
        loopsBack(new EncryptedEthernetdTransport("secret"), new EthernetdTransport.ConnectionInfo(LO_MAC, "lo"));
        ByteBuffer frame = ByteBuffer.allocate(8800);
        wire.read(frame);
        assertEquals("AES", new String(frame.array(), 0, 3));
    }

    @Test(timeout = 10000)
    public void encryptedEthernetdTransportPassesOverWhatItCannotDecrypt() throws Exception {
        EthernetdChannel wire = EthernetdChannel.open();
        wire.connect("lo", EthernetdChannel.BROADCAST_ADDR, (short) 2222);
        EthernetdTransport.ConnectionInfo info = new EthernetdTransport.ConnectionInfo(LO_MAC, "lo");
        EncryptedEthernetdTransport other = new EncryptedEthernetdTransport("other");
        other.connect(info, e -> { }, null);
        // a device with another password sends just before this one
        loopsBack(new EncryptedEthernetdTransport("secret") {
            @Override
            public void send(ByteBuffer data) throws IOException {
                // The other device's frame goes out first, from a duplicate so data's position
                // stays put for super.send. loopsBack passes only if the listener gets exactly the
                // one element, so the frame it cannot decrypt must be skipped.
                other.send(data.duplicate());
                wire.read(ByteBuffer.allocate(8800));
                super.send(data);
            }
        }, info);
    }

    @Test
    public void invalidMacAddressIsRefused() {
        assertThrows(IOException.class, () -> new EthernetdTransport()
                .connect(new EthernetdTransport.ConnectionInfo("00:00:00:00:00", "lo"), e -> { }, null));
        assertThrows(IOException.class, () -> new EthernetdTransport()
                .connect(new EthernetdTransport.ConnectionInfo("00:00:00:00:00:zz", "lo"), e -> { }, null));
    }
}
