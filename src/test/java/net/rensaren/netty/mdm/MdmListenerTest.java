package net.rensaren.netty.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

import net.rensaren.jndn.Data;
import net.rensaren.jndn.MetaInfo;
import net.rensaren.jndn.Name;
import net.rensaren.jndn.util.Blob;
import net.rensaren.netty.peermanager.BeaconData;
import net.rensaren.netty.peermanager.PeerManager;

public class MdmListenerTest {

    /** What the MDM server's cache sends: the policy message as Data on /MDM/SYN/message. */
    private static ByteBuffer policyData(String id, int seqNo, String policy) throws Exception {
        // Message layout: a byte 1, the type letter, the sequence number as one byte (write keeps
        // only its low 8 bits), then the policy text.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(1);
        message.write('T');
        message.write(seqNo);
        message.write(policy.getBytes());
        Data data = new Data(new Name("/MDM/SYN/message").append(id));
        MetaInfo metaInfo = new MetaInfo();
        // The final block id repeats the id that ends the name, so /MDM/SYN/message/m1 carries
        // final block id m1.
        metaInfo.setFinalBlockId(new Name.Component(new Blob(id.getBytes())));
        data.setMetaInfo(metaInfo);
        data.setContent(new Blob(message.toByteArray()));
        return ByteBuffer.wrap(data.wireEncode().getImmutableArray());
    }

    @Test
    public void newerPolicyReachesItsTypeOnly() throws Exception {
        Logger.getLogger("").setLevel(Level.WARNING);
        List<String> policies = new CopyOnWriteArrayList<>(), others = new CopyOnWriteArrayList<>();
        MdmListener.start();
        MdmListener.registerNewPolicyCallback("T", (type, policy) -> policies.add(type + ":" + policy));
        MdmListener.registerNewPolicyCallback("U", (type, policy) -> others.add(policy));

        // the MDM server at 127.0.0.2 is found by PeerManager
        CountDownLatch found = new CountDownLatch(1);
        PeerManager.registerCallback((id, addr) -> found.countDown());
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        PeerManager.startServer(port);
        try (DatagramChannel server = DatagramChannel.open()) {
            server.bind(new InetSocketAddress("127.0.0.2", 0));
            byte[] beacon = new BeaconData("mdm", "127.0.0.2", "127.0.0.1", BeaconData.ACK).getBeaconBytes();
            server.send(ByteBuffer.wrap(beacon), new InetSocketAddress("127.0.0.1", port));
            assertTrue(found.await(5, TimeUnit.SECONDS));

            InetSocketAddress listener = new InetSocketAddress("127.0.0.1", 9000);
            server.send(policyData("m1", 5, "doctor"), listener);
            // Sequence number 3 is older than the 5 already delivered, so this message is expected
            // to be dropped; if it got through, the list would read doctor, older and the
            // assertion below would fail.
            server.send(policyData("m2", 3, "older"), listener);
            server.send(policyData("m3", 6, "nurse"), listener);
            long deadline = System.currentTimeMillis() + 5000;
            while (policies.size() < 2 && System.currentTimeMillis() < deadline)
                Thread.sleep(10);
        }
        assertEquals(List.of("T:doctor", "T:nurse"), policies);
        assertEquals(List.of(), others);
    }
}
