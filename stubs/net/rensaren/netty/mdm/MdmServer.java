/*
 * Stand-in for the device-management (MDM) server that sends policies to the
 * devices. It sends one policy message [type length][type][sequence number][policy]
 * on prefix /MDM, the way MdmListener expects it (MessageBroadcast over
 * OpportunisticP2P on AsyncUdpTransport port 9000), and keeps serving it until stopped.
 *
 * Usage: MdmServer (--iface NAME | --peer ADDR) TYPE SEQUENCE_NUMBER POLICY
 */
package net.rensaren.netty.mdm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.rensaren.jndn.transport.Transport;
import net.rensaren.netty.cache.OpportunisticP2P;
import net.rensaren.netty.peermanager.PeerManager;
import net.rensaren.netty.sync.MessageBroadcast;
import net.rensaren.netty.transport.AsyncUdpTransport;
import net.rensaren.netty.transport.NettyTransport;

public class MdmServer {

    private static final int PORT = 9000;

    public static void main(String[] args) throws Exception {
        Logger.getLogger("").setLevel(Level.WARNING);

        OpportunisticP2P cache = new OpportunisticP2P();
        MessageBroadcast sync = new MessageBroadcast();
        sync.start("/MDM", cache, new OpportunisticP2P.TransportCallback() {

            @Override
            public NettyTransport getTransport() {
                return new AsyncUdpTransport(PORT);
            }

            @Override
            public Transport.ConnectionInfo getConnectionInfo(String addr) {
                return new AsyncUdpTransport.ConnectionInfo(addr);
            }
        }, null);

        byte[] type = args[2].getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(type.length);
        message.write(type);
        message.write(Integer.parseInt(args[3]));
        message.write(args[4].getBytes(StandardCharsets.UTF_8));
        sync.sendData(message.toByteArray());

        if (args[0].equals("--peer")) {
            cache.onNewPeer(args[1], args[1]);
        } else {
            PeerManager.startServer();
            PeerManager.startBeaconing(args[1]);
        }
        System.out.println("serving policy " + args[2] + " #" + args[3] + ": " + args[4]);

        while (true) {
            sync.processEvents();
            Thread.sleep(10);
        }
    }
}
