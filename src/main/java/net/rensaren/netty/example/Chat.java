/*
 * Runs one chat node. It reads options and picks a transport kind, cache, sync and channel,
 * connects the channel, and then loops forever sending typed lines and processing events. The
 * transport callback builds transports and connection info for the chosen kind. Peers come either
 * from the command line, handed straight to the cache, or from PeerManager discovery when none are
 * given. A daemon thread reads standard input into a queue, so only the main thread writes to the
 * channel and calls processEvents.
 */
package net.rensaren.netty.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.rensaren.jndn.transport.Transport;
import net.rensaren.netty.AbeNdnChannel;
import net.rensaren.netty.EncryptedNdnChannel;
import net.rensaren.netty.NdnChannel;
import net.rensaren.netty.cache.Cache;
import net.rensaren.netty.cache.OpportunisticBroadcast;
import net.rensaren.netty.cache.OpportunisticP2P;
import net.rensaren.netty.peermanager.PeerManager;
import net.rensaren.netty.sync.BulkData;
import net.rensaren.netty.sync.InorderBroadcast;
import net.rensaren.netty.sync.MessageBroadcast;
import net.rensaren.netty.sync.Sync;
import net.rensaren.netty.transport.AsyncUdpTransport;
import net.rensaren.netty.transport.EncryptedEthernetdTransport;
import net.rensaren.netty.transport.EthernetdBroadcastTransport;
import net.rensaren.netty.transport.EthernetdTransport;
import net.rensaren.netty.transport.NettyTransport;
import net.rensaren.netty.transport.UdpBroadcastTransport;
import net.rensaren.netty.transport.UdpServer;
import net.rensaren.netty.transport.UdpTransport;

/**
 * One device that chats through the library: each line typed on standard input
 * is written to the channel, each transfer that arrives is printed.
 * <p>
 * Options: --channel plain|encrypted|abe, --password TEXT, --public-key FILE,
 * --private-key FILE, --sync message|inorder|bulk, --cache p2p|broadcast,
 * --transport async-udp|udp|udp-broadcast|ethernetd|ethernetd-broadcast|encrypted-ethernetd,
 * --port N, --iface NAME, --peer ADDR (may repeat), --prefix NAME.
 */
public class Chat {

    private static final String BROADCAST_MAC = "ff:ff:ff:ff:ff:ff";

    private static Map<String, String> m_options = new HashMap<>();
    private static List<String> m_peers = new ArrayList<>();

    private static String option(String name, String defaultValue) {
        return m_options.getOrDefault(name, defaultValue);
    }

    public static void main(String[] args) throws Exception {
        // Arguments are read in pairs. A trailing name without a value is ignored, a repeated
        // option keeps its last value, and only --peer collects every value it is given.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--peer"))
                m_peers.add(args[i + 1]);
            else
                m_options.put(args[i], args[i + 1]);
        }
        // the caches log every event; keep the chat readable
        Logger.getLogger("").setLevel(Level.WARNING);

        String kind = option("--transport", "async-udp");
        String iface = option("--iface", "lo");
        NetworkInterface nif = NetworkInterface.getByName(iface);
        String myAddr = null;
        String broadcastAddr = BROADCAST_MAC;
        if (kind.equals("ethernetd-broadcast")) {
            myAddr = macAddress(nif);
        } else {
            for (InterfaceAddress addr : nif.getInterfaceAddresses()) {
                if (addr.getAddress() instanceof Inet4Address) {
                    myAddr = addr.getAddress().getHostAddress();
                    broadcastAddr = addr.getBroadcast() != null ? addr.getBroadcast().getHostAddress() : "127.255.255.255";
                }
            }
        }

        // Any --cache value other than broadcast selects OpportunisticP2P, so broadcastAddr is
        // passed only to OpportunisticBroadcast.
        Cache cache = option("--cache", "p2p").equals("broadcast")
                ? new OpportunisticBroadcast(broadcastAddr) : new OpportunisticP2P();
        // Values other than inorder and bulk, including an absent option, give MessageBroadcast.
        Sync sync = option("--sync", "message").equals("inorder") ? new InorderBroadcast()
                : option("--sync", "message").equals("bulk") ? new BulkData() : new MessageBroadcast();

        // Anonymous classes can capture only effectively final locals, and myAddr is assigned more
        // than once above, hence this copy.
        final String ownAddr = myAddr;
        final int port = Integer.parseInt(option("--port", "7373"));
        final String password = option("--password", "");
        Cache.TransportCallback transportCallback = new Cache.TransportCallback() {

            @Override
            public NettyTransport getTransport() {
                // Each call builds a new transport of the chosen kind. Unknown kinds fall back to
                // async UDP here and in getConnectionInfo, so the two switches must stay in step.
                switch (kind) {
                    case "udp": return new UdpTransport(port);
                    case "udp-broadcast": return new UdpBroadcastTransport(ownAddr);
                    case "ethernetd": return new EthernetdTransport();
                    case "ethernetd-broadcast": return new EthernetdBroadcastTransport(ownAddr);
                    case "encrypted-ethernetd": return new EncryptedEthernetdTransport(password);
                    default: return new AsyncUdpTransport(port);
                }
            }

            @Override
            public Transport.ConnectionInfo getConnectionInfo(String peer) {
                switch (kind) {
                    case "udp": return new UdpTransport.ConnectionInfo(peer);
                    case "udp-broadcast": return new UdpBroadcastTransport.ConnectionInfo(peer, port);
                    case "ethernetd":
                    // encrypted-ethernetd uses the plain ethernetd connection info.
                    // ethernetd-broadcast ignores peer and names only the interface.
                    case "encrypted-ethernetd": return new EthernetdTransport.ConnectionInfo(peer, iface);
                    case "ethernetd-broadcast": return new EthernetdBroadcastTransport.ConnectionInfo(iface);
                    default: return new AsyncUdpTransport.ConnectionInfo(peer);
                }
            }
        };

        Sync.DataTransfer dataTransfer = new Sync.DataTransfer() {

            @Override
            public void newDataTransfer(byte[] data) {
                // A null transfer prints as "no access" instead of text.
                System.out.println("received: " + (data == null ? "no access" : new String(data, StandardCharsets.UTF_8)));
            }
        };

        String prefix = option("--prefix", "/chat");
        NdnChannel plain = null;
        EncryptedNdnChannel encrypted = null;
        AbeNdnChannel abe = null;
        // Only one of plain, encrypted and abe is assigned, and unknown --channel values give the
        // plain channel. The main loop below checks each of the three for null.
        switch (option("--channel", "plain")) {
            case "encrypted":
                encrypted = EncryptedNdnChannel.open();
                encrypted.connect(prefix, password, sync, cache, transportCallback, dataTransfer);
                break;
            case "abe":
                abe = AbeNdnChannel.open();
                abe.connect(prefix, Files.readAllBytes(Paths.get(option("--public-key", ""))),
                        Files.readAllBytes(Paths.get(option("--private-key", ""))), sync, cache, transportCallback, dataTransfer);
                break;
            default:
                plain = NdnChannel.open();
                plain.connect(prefix, sync, cache, transportCallback, dataTransfer);
        }

        // bind the udp transport's server before a peer can send to it
        if (kind.equals("udp"))
            UdpServer.getInstance(port);
        // Without --peer, the node finds peers through PeerManager's server and beacons on the
        // interface. With peers given, discovery is not started and each address goes straight to
        // the cache.
        if (m_peers.isEmpty()) {
            PeerManager.startServer();
            PeerManager.startBeaconing(iface);
        }
        // The cast requires the chosen cache to implement PeerManager.OnNewPeer. The peer string
        // is passed as both arguments.
        for (String peer : m_peers)
            ((PeerManager.OnNewPeer) cache).onNewPeer(peer, peer);

        // The queue hands lines from the reader thread to the main thread. Every channel call
        // therefore stays on the main thread while readLine blocks elsewhere.
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = input.readLine()) != null; )
                    lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the reader cannot keep the JVM alive on its own. End of input only stops
        // new lines; the main loop keeps receiving.
        reader.setDaemon(true);
        reader.start();

        // Each pass drains all queued lines, lets the channel process events, then sleeps 10 ms.
        // The loop has no exit.
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                if (plain != null) plain.write(bytes);
                if (encrypted != null) encrypted.write(bytes);
                if (abe != null) abe.write(bytes);
            }
            if (plain != null) plain.processEvents();
            if (encrypted != null) encrypted.processEvents();
            if (abe != null) abe.processEvents();
            Thread.sleep(10);
        }
    }

    /**
     * The interface's MAC address as aa:bb:cc:dd:ee:ff (00:00:00:00:00:00 where it has none).
     */
    private static String macAddress(NetworkInterface nif) throws Exception {
        byte[] mac = nif.getHardwareAddress();
        if (mac == null)
            mac = new byte[6];
        StringBuilder text = new StringBuilder();
        // A colon goes before every byte except the first, so bytes 0x0a and 0xff give "0a:ff".
        for (byte b : mac)
            text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
        return text.toString();
    }
}
