package net.rensaren.netty.cache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.logging.Logger;

import net.rensaren.jndn.Data;
import net.rensaren.jndn.Face;
import net.rensaren.jndn.Interest;
import net.rensaren.jndn.InterestFilter;
import net.rensaren.jndn.MetaInfo;
import net.rensaren.jndn.Name;
import net.rensaren.jndn.OnData;
import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.util.Blob;
import net.rensaren.netty.NettyException;
import net.rensaren.netty.peermanager.PeerManager;
import net.rensaren.netty.transport.NettyTransport;

/**
 * Pure Java implementation to opportunistically broadcast & cache content
 * <p>
 * This implementation uses interests/Data messages to broadcast to other peers.
 *
 */
public class OpportunisticBroadcast implements Cache, OnData, PeerManager.OnNewPeer {

    private static final Logger LOGGER = Logger.getLogger(
            OpportunisticBroadcast.class.getSimpleName());

    /**
     * Message types between connections for opportunistic data transfer
     */
    private static final String MESSAGE_TYPE_SYN = "SYN";
    private static final String MESSAGE_TYPE_ACK = "ACK";
    private static final String ACK_TYPE_DATA = "DAT";
    private static final String ACK_TYPE_INTEREST = "INT";

    /**
     * Milliseconds a peer has to ACK before the interest or data is resent to all peers.
     */
    private static final int ACK_TIMEOUT = 5000; // 5s
    private Name m_broadcastPrefixName;
    private String m_addr;
    private NettyTransport m_transport;
    private Face m_broadcastFace;

    /**
     * Wrapper for peer information
     */
    public class Peer {

        private String m_addr;
        private boolean m_timedout = false;

        /**
         * @param addr URI of peer
         */
        public Peer(String addr) {
            m_addr = addr;
        }

        /**
         * @return URI of peer
         */
        public String getAddr() {
            return m_addr;
        }

        /**
         * @return true if we received a timeout on a connection to the peer
         */
        public boolean getTimedOut() {
            return m_timedout;
        }

        /**
         * Mark the peer as timed out
         *
         * @param timedout timeout status
         */
        public void setTimedOut(boolean timedout) {
            m_timedout = timedout;
        }
    }

    /**
     * Concurrent maps are used because peers are added from receive callbacks and read from
     * timeout callbacks.
     */
    private Map<String, Peer> m_peers = new ConcurrentHashMap<String, Peer>();

    /**
     * The NDN lock mutex. Only one thread at a time can send on the
     * broadcastFace instance
     */
    private Semaphore m_ndnLock;

    private Semaphore m_pendingInterestIdLock;
    /**
     * Maps a nonce to the ID returned by Face.expressInterest, so a timeout can remove that
     * pending interest. Guarded by m_pendingInterestIdLock.
     */
    private Map<String, Long> m_pendingInterestIdByNonce = new HashMap<String, Long>();

    // Cache maps for callbacks, interests, and data
    private Map<String, Peer> m_peerByInterestNonce = new ConcurrentHashMap<String, Peer>();
    private Map<String, OnData> m_onDataCache = new ConcurrentHashMap<String, OnData>();
    private Map<String, String> m_localDataNames = new ConcurrentHashMap<String, String>();

    // Acked content caches for interests and data
    private AckedContentCache<Interest> m_interestCache = new AckedContentCache<Interest>();
    /**
     * Maps a nonce to the unprefixed interest it was sent for. Entries are looked up by every
     * peer's ACK and never removed here.
     */
    private Map<String, Interest> m_interestByNonce = new ConcurrentHashMap<String, Interest>();
    private AckedContentCache<Data> m_dataCache = new AckedContentCache<Data>();
    private Map<String, Data> m_dataByNonce = new ConcurrentHashMap<String, Data>();

    private String m_broadcastAddr;

    /**
     * @param broadcastAddr URI to broadcast to
     */
    public OpportunisticBroadcast(String broadcastAddr) {
        // One-permit semaphores act as mutexes: one for the face, one for
        // m_pendingInterestIdByNonce.
        m_ndnLock = new Semaphore(1);
        m_pendingInterestIdLock = new Semaphore(1);
        m_broadcastAddr = broadcastAddr;
    }

    /**
     * Registers this OpportunisticBroadcast instance with a broadcast face
     *
     * @param broadcastPrefix prefix to broadcast on
     * @param transportCallback wrapper interface for accessing a NettyTransport
     */
    @Override
    public void register(String broadcastPrefix, TransportCallback transportCallback) throws Exception {
        m_broadcastPrefixName = new Name(broadcastPrefix);

        LOGGER.fine("starting broadcast to " + m_broadcastAddr + " for opportunistic cachcing");

        // Register the peer manager + broadcast handler
        PeerManager.registerCallback(this);
        m_transport = transportCallback.getTransport();
        // The face is bound to the broadcast address. All sends and ACKs from this instance go
        // through it.
        m_broadcastFace = new Face(m_transport, transportCallback.getConnectionInfo(m_broadcastAddr));
        // m_broadcastPrefixName must be set first, since every receive path parses names by its
        // size.
        m_broadcastFace.setInterestFilter(m_broadcastPrefixName, this);

        // Express a dummy connect interest on the bare broadcast prefix
        Interest interest = new Interest(m_broadcastPrefixName);
        // Lifetime 0: this probe expects no data. Receivers drop the bare-prefix interest
        // silently.
        interest.setInterestLifetimeMilliseconds(0);
        m_broadcastFace.expressInterest(interest, new OnData() {
            @Override
            public void onData(Interest interest, Data data) {
                LOGGER.warning("received data on " + interest.toUri() + " for dummy connect interest");
            }
        });
    }

    /**
     * Callback to actions to be performed when a new peer is added to the
     * broadcast face.
     *
     * As soon as we have a new connection, we need to sync with that peer by
     * broadcasting all interests that it has not ACKed.
     *
     * @param connectionId connection ID, not used by the broadcaster
     * @param peerAddr URI of the new connection
     */
    @Override
    public void onNewPeer(String connectionId, String peerAddr) {
        // Known peer: clear its timeout; otherwise add it to the list
        if (m_peers.containsKey(peerAddr)) {
            // A reconnecting peer only has its timeout cleared. Interests are resent to it only
            // through their own ACK timers.
            m_peers.get(peerAddr).setTimedOut(false);
            return;
        }

        Peer peer = new Peer(peerAddr);
        m_peers.put(peerAddr, peer);
        LOGGER.info("[" + peerAddr + "] new peer found");

        // Get set difference of local interests and interests that the peer
        // hasn't ACkeed yet and broadcast those
        Interest interest;

        for (Iterator<Interest> it = m_interestCache.values().iterator(); it.hasNext(); ) {
            interest = it.next();

            // Broadcast the interest only if the peer has not yet ACked it
            if (!m_interestCache.hasPeerAcked(interest, peerAddr)) {
                LOGGER.fine("[" + peerAddr + "] forwarding " + interest.toUri() + " to new peer");
                try {
                    broadcastInterest(interest);
                } catch (Exception e) {
                    LOGGER.warning("[" + peerAddr + "] unable to express interest " + interest.toUri());
                }
            }
        }
    }

    /**
     * Process a received incoming data packet; the packet could be meant for us
     * in which case we run the callback or it could be rebroadcast from a peer;
     * if that is the case, then we process it and ACK it.
     */
    @Override
    public void onData(Interest interest, Data data) {
        try {
            // Check that the data is not from us
            String peerAddr = m_transport.getCurrentPeer();
            if (peerAddr.equals(m_addr)) {
                return;
            }

            // Create a new peer if necessary
            if (!m_peers.containsKey(peerAddr)) {
                // An unknown sender is registered here, which also forwards every interest it has
                // not ACKed.
                onNewPeer("", peerAddr); // default connection ID
            }
            Peer peer = m_peers.get(peerAddr);

            LOGGER.finest("[" + peerAddr + "] received data " +
                    getDataUri(data) + " on interest " + getInterestUri(interest));

            // Create a copy of the interest and data so that we don't
            // modify them
            Blob nonce = interest.getNonce();
            Interest interestCopy = new Interest(interest);
            Data dataCopy = new Data(data);

            // The interest name looks like:
            // [opportunistic broadcast interest prefix]/[SYN/ACK]/...
            // We need to get just the "..." part
            Name interestName = interestCopy.getName();

            // Drops the broadcast prefix plus the one SYN/ACK component, leaving only the
            // application name that m_interestCache and m_onDataCache are keyed on.
            interestName = interestName.getSubName(
                    m_broadcastPrefixName.size() + 1);
            interestCopy.setName(interestName);

            // Re-applies the nonce read from the original before the rename, so the copy carries
            // the same nonce the sender used.
            interestCopy.setNonce(nonce);

            // The data name looks like:
            // [opportunistic broadcast interest prefix]/[SYN/ACK]/...

            // We need to get just the "..."
            Name dataName = dataCopy.getName();

            // Check to make sure this name is valid
            if (!m_broadcastPrefixName.isPrefixOf(dataName)) {
                LOGGER.warning("invalid data: " + dataName.toUri());
                return;
            }

            // Get the message type
            dataName = dataName.getSubName(m_broadcastPrefixName.size());
            // get(0) throws if the name is only the prefix. The outer catch logs this and drops
            // the packet.
            String msgType = dataName.get(0).getValue().toString();

            // Set the data name to just the "..." part
            dataName = dataName.getSubName(1);
            dataCopy.setName(dataName);

            if (msgType.equals(MESSAGE_TYPE_SYN)) {
                try {
                    processData(peer, interestCopy, dataCopy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LOGGER.warning("unsupported data message type: " + msgType);
            }
        } catch (Exception e) {
            LOGGER.severe("error in onData: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Helper function for processing data; basically acts as an implementation
     * of onData but allows us to throw errors easier without having to handle
     * everything inline
     *
     * @param peer peer that delivered data
     * @param interest interest that data was delivered on
     * @param data data that was delivered
     */
    private void processData(Peer peer, Interest interest, Data data) throws Exception {
        String interestUri = getInterestUri(interest);
        String dataUri = getDataUri(data);
        String dataNonce = getDataNonce(data);

        // ACK the data first off
        sendAck(peer, ACK_TYPE_DATA, dataNonce);

        // If the data is already in the cache, then don't broadcast it,
        // just mark the peer as having ACK'd it
        if (m_dataCache.contains(data)) {
            LOGGER.info("[" + peer.getAddr() + "] data " + dataUri + " already in cache, skipping");
            m_dataCache.addAckedPeer(data, peer.getAddr());
            return;
        }

        // Insert the data into the cache and mark the peer as having ACK'd it
        // so that we don't resend
        m_dataCache.add(data);
        // The sender is recorded as ACKed before broadcastData runs, so broadcastData skips it and
        // never sets a resend timer for the peer that delivered this data.
        m_dataCache.addAckedPeer(data, peer.getAddr());

        // If a peer other than the sender expressed this interest to us,
        // rebroadcast the data
        for (String sentPeerAddr : m_interestCache.getSentPeers(interest)) {
            if (!sentPeerAddr.equals(peer.getAddr())) {
                broadcastData(data);
                break; // only need to rebroadcast once
            }
        }

        String msg = "[" + interestUri + "] interests:";
        for (String u : m_onDataCache.keySet()) {
            msg = msg + " " + u;
        }
        LOGGER.finest(msg);

        // Call the application callback waiting on this interest, if any
        OnData onDataCallback = m_onDataCache.get(interestUri);
        if (onDataCallback != null) {
            LOGGER.finest("calling app onData for interest " + interest.toUri() + " with data " + dataUri);
            onDataCallback.onData(interest, data);
            if (!interest.getPersistent()) {
                LOGGER.finest("removing onData callback for " + interestUri);
                m_onDataCache.remove(interestUri);
            }
        }
    }

    /**
     * Process an incoming interest
     */
    @Override
    public void onInterest(Name prefix, Interest interest, Face face, long interestFilterId, InterestFilter filter) {
        try {
            // Check that the interest is not from us
            String peerAddr = m_transport.getCurrentPeer();
            if (peerAddr.equals(m_addr)) {
                return;
            }

            LOGGER.finest("interest: " + interest.getName().toUri() + " bcast: " + m_broadcastPrefixName.toUri() +
                    " (" + (interest.getName().toUri().equals(m_broadcastPrefixName.toUri())) + ")");

            // Check for the peer and create a new Peer instance; right now, this
            // is kind of useless because connection ID's aren't being used...
            if (!m_peers.containsKey(peerAddr)) {
                onNewPeer("", peerAddr); // default connection ID of ""
            }

            Peer peer = m_peers.get(peerAddr);

            // Special interest with nothing but the prefix is just for probing peers
            if (interest.getName().toUri().equals(m_broadcastPrefixName.toUri())) {
                return; // silently drop it
            }

            // Get the nonce used for ACKing this interest
            String nonce = getInterestNonce(interest);
            LOGGER.finest("[" + peer.getAddr() + "] received interest " + interest.toUri() + " with nonce " + nonce);

            // The interest name looks like:
            // [opportunistic broadcast interest prefix]/[SYN/ACK]/...
            // We need to get just the "..." part
            Interest interestCopy = new Interest(interest);
            Name interestName = interestCopy.getName();

            // Make sure this is a valid interest to process
            if (!m_broadcastPrefixName.isPrefixOf(interestName)) {
                LOGGER.warning("[" + peer.getAddr() + "] invalid interest: " + interestName.toUri());
                return;
            }

            // Get the message type
            interestName = interestName.getSubName(m_broadcastPrefixName.size());
            String msgType = interestName.get(0).getValue().toString();

            // Get the actual interest name
            interestName = interestName.getSubName(1);
            interestCopy.setName(interestName);

            // Process the interest based on its message type
            if (msgType.equals(MESSAGE_TYPE_SYN)) {
                processInterestSyn(peer, interestCopy, nonce);
            } else if (msgType.equals(MESSAGE_TYPE_ACK)) {
                // Get the ACK type and the ACKed nonce
                String ackType = interestName.get(0).getValue().toString();
                nonce = interestName.get(1).getValue().toString();

                // Process the ACK based on what it is ACKing
                if (ackType.equals(ACK_TYPE_INTEREST)) {
                    processInterestAck(peer, nonce);
                } else if (ackType.equals(ACK_TYPE_DATA)) {
                    processDataAck(peer, nonce);
                }
            } else {
                LOGGER.warning("unrecognized interest type " + msgType);
            }
        } catch (Exception e) {
            LOGGER.severe("error whle processing interest " + interest.toUri());
            e.printStackTrace();
        }
    }

    /**
     * Adds an interest after a message from a peer
     *
     * @param peer peer that sent the interest
     * @param interest the interest in the message
     * @param nonce nonce set in the interest for ACKing purposes
     * @throws Exception
     */
    private void processInterestSyn(Peer peer, Interest interest, String nonce) throws Exception {
        // ACK back the interest first
        sendAck(peer, ACK_TYPE_INTEREST, nonce);

        // Insert the interest into the cache if it's not there so that
        // when we receive Data later, if it matches this interest we
        // forward it to the peer
        if (!m_interestCache.contains(interest)) {
            m_interestCache.add(interest);
        }

        // Mark this interest as having been received from this peer
        m_interestCache.addSentPeer(interest, peer.getAddr());

        // Check if there are any content items in the data cache that
        // satisfy this interest then send them to the peer who sent the
        // interest if they haven't sent/ACKed it
        for (Data d : m_dataCache.values()) {
            if (interest.matchesData(d)) {
                // Cached data is only sent if no resend timer is already pending for this peer and
                // the peer has not ACKed it. This avoids stacking duplicate retransmissions.
                if (!(m_dataCache.hasPeerUnacked(d, peer.getAddr()) ||
                        m_dataCache.hasPeerAcked(d, peer.getAddr()))) {
                    LOGGER.info("found unacked matching cached data " +
                            getDataUri(d) + " for interest " + interest.toUri());
                    broadcastData(d);
                }
            }
        }
    }

    /**
     * Processes an ACK on an interest by marking it as ACKed by the peer
     *
     * @param peer peer that sent the ACK
     * @param nonce nonce of the ACKed interest
     */
    private void processInterestAck(Peer peer, String nonce) throws Exception {
        // Get the interest the ACK is for; every peer ACKs the same nonce
        Interest interest = m_interestByNonce.get(nonce);
        if (interest == null) {
            LOGGER.warning("[" + peer.getAddr() + "] interest ACK with nonce " +
                    nonce + " has no interest");
            return;
        }

        // Mark that this interest was acknowledged by this peer
        m_interestCache.addAckedPeer(interest, peer.getAddr());

        // Forget the pending interest ID for this nonce
        try {
            m_pendingInterestIdLock.acquire();
            try {
                m_pendingInterestIdByNonce.remove(nonce);
            } finally {
                m_pendingInterestIdLock.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes an ACK on data by marking the data as ACKed by the sender of
     * the ACK so that we don't resend it
     *
     * @param peer peer that sent the ACK
     * @param nonce nonce of the ACKed data
     */
    private void processDataAck(Peer peer, String nonce) throws Exception {

        // Get the Data the ACK is for; every peer ACKs the same nonce
        Data data = m_dataByNonce.get(nonce);
        if (data == null) {
            LOGGER.warning("[" + peer.getAddr() + "] data ACK with nonce " +
                    nonce + " has no data");
            return;
        }

        // Mark that this data has been acknowledged by this peer
        m_dataCache.addAckedPeer(data, peer.getAddr());
    }

    /**
     * Add data to be broadcast then satisfy an interest
     *
     * @param dataName URI of the data
     * @param data data bytes to send
     */
    @Override
    public void addData(Name dataName, byte[] data) throws IOException, EncodingException {
        // -1 stands for no freshness period, which addData ignores anyway.
        addData(dataName, data, -1);
    }

    /**
     * Adds data + broadcasts it; freshnessPeriod is ignored as it cannot be
     * supported in this cache implementation
     *
     * @param dataName URI of the data
     * @param bytesToSend data bytes to send
     */
    public void addData(Name dataName, byte[] bytesToSend, int freshnessPeriod) throws IOException, EncodingException {

        // Create the NDN data object
        Data data = new Data(dataName);
        data.setContent(new Blob(bytesToSend));

        LOGGER.fine("adding " + data.getContent().size() + " bytes for data " + dataName.toUri());

        // Add data to cache
        m_dataCache.add(data);

        // Add into local data list so we don't satisfy it later
        m_localDataNames.put(getDataUri(data), getDataUri(data));

        // Check for interests in the interest cache that are looking for this
        // content
        for (Interest interest : m_interestCache.values()) {
            // Each matching interest triggers its own broadcastData call. Every call uses a fresh
            // nonce and one broadcast to all peers.
            if (interest.matchesData(data)) {
                LOGGER.fine("broadcasting data " + getDataUri(data));
                broadcastData(data);
            }
        }
    }

    /**
     * Add an interest to the cache and SYN it out to peers; if the interest has
     * been satisfied by a peer, we call onData(...).
     *
     * @param interestTemplate Interest filter to watch for
     * @param onDataCallback on data callback
     */
    @Override
    public void addInterest(Interest interestTemplate, OnData onDataCallback) throws Exception {

        // Create a new interest from the template
        Interest interest = new Interest(interestTemplate);
        String interestUri = getInterestUri(interest);

        LOGGER.fine("adding interest " + interestUri);

        // If it was persistent, then we need to keep it the onData cache
        if (interest.getPersistent() && onDataCallback != null) {
            LOGGER.finest("adding persistent onData callback for " + interestUri);
            m_onDataCache.put(interestUri, onDataCallback);
        }

        // Check if the interest has been satisfied by data in the cache;
        // Otherwise, or if it is persistent, we need to add it to the cache
        // so that the interest is sent to someone who may have it
        for (Data data : m_dataCache.values()) {
            if (!m_localDataNames.containsKey(getDataUri(data))) {
                if (interest.matchesData(data)) {
                    LOGGER.info("found received cached data " + getDataUri(data) +
                            " that matches interest " + interest.toUri());
                    if (onDataCallback != null) {
                        onDataCallback.onData(interest, data);
                    }
                    // A persistent interest still waits for more data
                    if (!interest.getPersistent()) {
                        // A non-persistent interest that was satisfied from the cache is neither
                        // cached nor expressed, and its callback is never stored.
                        return;
                    }
                }
            }
        }

        // Didn't find any content to satisfy, so add it to the cache of unacked
        // interests that need to be fired
        LOGGER.fine("adding interest " + interestUri + " to cache");
        m_interestCache.add(interest);

        // Keep the callback for a non-persistent interest until data arrives
        if (!interest.getPersistent() && onDataCallback != null) {
            LOGGER.finest("adding onData callback for " + interestUri);
            m_onDataCache.put(interestUri, onDataCallback);
        }

        // Express the interest with a custom OnData callback
        expressInterest(interest);
    }

    /**
     * Returns the URI of data as a string [data URI] ([hash code])
     *
     * @param data data to get URI for
     * @return URI of data with its hash code
     */
    private String getDataUri(Data data) {
        // The hash code makes two Data objects with the same name but different hashes distinct
        // keys in m_localDataNames.
        return data.getName().toUri() + " (" + data.hashCode() + ")";
    }

    /**
     * Returns the nonce stored in the data's final block ID, as hex
     *
     * @param data data to read the nonce from
     * @return the data nonce
     */
    private String getDataNonce(Data data) {
        // The nonce is read from the final block ID set by broadcastData. Data not sent through
        // broadcastData has no such nonce.
        return data.getMetaInfo().getFinalBlockId().getValue().toHex();
    }

    /**
     * Returns an interest's nonce as hex
     *
     * @param interest interest to read the nonce from
     * @return the interest nonce
     */
    private String getInterestNonce(Interest interest) {
        return interest.getNonce().toHex();
    }

    /**
     * Simple helper function for getting the interest URI
     *
     * @param interest interest to return URI for
     * @return the URI
     */
    private String getInterestUri(Interest interest) {
        return interest.getName().toUri();
    }

    /**
     * Express an interest to the broadcast face so that peers can satisfy the
     * interest for us
     *
     * @param interest interest to express
     */
    private void expressInterest(Interest interest) {
        try {
            // Prepend our broadcast prefix so that when receivers get it, they
            // know it was meant to be sent broadcast to everyone
            Name interestName = new Name(m_broadcastPrefixName);
            interestName.append(MESSAGE_TYPE_SYN);
            interestName.append(interest.getName());

            Interest interestToSend = new Interest(interest);
            interestToSend.setName(interestName);
            // Redelivery is driven by the ACK timeouts registered below, which re-express the
            // interest through resendFunction.
            interestToSend.setInterestLifetimeMilliseconds(-1);

            // Send out the interest, one sender at a time
            long interestId;
            // expressInterest, send and removePendingInterest on m_broadcastFace are all
            // serialized by m_ndnLock.
            m_ndnLock.acquire();
            try {
                interestId = m_broadcastFace.expressInterest(interestToSend, this);
            } finally {
                m_ndnLock.release();
            }

            // Keep a reference to this interest object so that we can find it
            // later when we receive the ACK for it
            String nonce = interestToSend.getNonce().toHex();
            m_interestByNonce.put(nonce, interest);

            LOGGER.finest("expressed interest for " + interestToSend.toUri() + " with nonce " + nonce);

            // Track the pending interest ID by nonce so it can be removed
            // on ACK or timeout
            try {
                m_pendingInterestIdLock.acquire();
                try {
                    // The map is a plain HashMap, so every access goes through
                    // m_pendingInterestIdLock.
                    m_pendingInterestIdByNonce.put(nonce, interestId);
                } finally {
                    m_pendingInterestIdLock.release();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Add to the set of unacked interests for each peer
            addUnackedInterest(interest, nonce, new Function<Interest, Void>() {
                @Override
                public Void apply(Interest interest) {
                    expressInterest(interest);
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts an interest out instead of expressing it
     * <p>
     * This is useful in cases where we are forwarding someone else's interest
     *
     * @param interest interest to broadcast
     */
    private void broadcastInterest(Interest interest) {
        try {
            // Prepend our broadcast prefix so that when receivers get it, they
            // know it was meant to be sent broadcast to everyone
            Name interestName = new Name(m_broadcastPrefixName);
            interestName.append(MESSAGE_TYPE_SYN);
            interestName.append(interest.getName());

            Interest interestToSend = new Interest(interest);
            interestToSend.setName(interestName);
            interestToSend.setInterestLifetimeMilliseconds(-1);

            // Regenerate the nonce so that if we rebroadcast this interest then
            // the other peers will respond at least the first time around
            interestToSend.setNonce(new Blob(new byte[4]));
            interestToSend.refreshNonce();

            String nonce = interestToSend.getNonce().toHex();

            // Sent as a raw encoding rather than through Face.expressInterest, so no pending
            // interest or OnData callback is registered. No ID is recorded in
            // m_pendingInterestIdByNonce for this nonce, and a timeout skips the face removal.
            broadcastBlob(interestToSend.wireEncode());

            // Keep a reference to this interest object so that we can find it
            // later when we receive the ACK for it
            m_interestByNonce.put(nonce, interest);

            addUnackedInterest(interest, nonce, new Function<Interest, Void>() {
                @Override
                public Void apply(Interest interest) {
                    broadcastInterest(interest);
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an interest to the list of unacked interests for each peer
     *
     * @param interest interest to add to unacked interest list
     * @param nonce interest nonce
     * @param resendFunction callback to resend the interest
     */
    private void addUnackedInterest(
            final Interest interest,
            final String nonce,
            final Function<Interest, Void> resendFunction) {
        // Add the interest to the list of unacked interests for peers that
        // haven't already got it pending or ACKed. Basically, this is
        // where we set our expectation for peers to ack back.
        try {
            for (Peer peer : m_peers.values()) {
                // Only add new unacked interests, there is nothing we
                // need to do if the interest is already pending for the peer
                // or the peer has already acked it
                if (!m_interestCache.hasPeerUnacked(interest, peer.getAddr()) &&
                        !m_interestCache.hasPeerAcked(interest, peer.getAddr())) {
                    m_interestCache.addUnackedPeer(interest, peer.getAddr(),
                            nonce, ACK_TIMEOUT, new AckedContentCache.TimeoutCallback<Interest>() {
                        @Override
                        public void onContentTimeout(String peerAddr, String nonce, Interest interest) {
                            LOGGER.fine("[" + peerAddr + "] received timeout on interest " + getInterestUri(interest) + "(" + nonce + ")");

                            // We lost the peer somehow
                            Peer peer = m_peers.get(peerAddr);
                            if (peer == null) {
                                LOGGER.warning("[" + peerAddr + "] cannot resend timedout interest, no peer");
                                return;
                            }

                            // Check if the interest was marked as ACKed in the meantime
                            // If so then don't resend
                            if (m_interestCache.hasPeerAcked(interest, peerAddr)) {
                                LOGGER.fine("[" + peerAddr + "] interest " + getInterestUri(interest) + " has been ACKed, skipping retransmit");
                                return;
                            }

                            try {
                                // Remove the "pending interest" from the NDN face so that we don't
                                // call the callback on the interest for now
                                m_pendingInterestIdLock.acquire();
                                try {
                                    // Removing the face's pending interest before resending keeps
                                    // the old request's OnData callback from firing alongside the
                                    // new one.
                                    Long pendingInterestId = m_pendingInterestIdByNonce.remove(nonce);
                                    if (pendingInterestId != null) {
                                        m_broadcastFace.removePendingInterest(pendingInterestId);
                                    }
                                } finally {
                                    m_pendingInterestIdLock.release();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Resend!
                            resendFunction.apply(interest);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast the NDN encoding to the broadcast face
     * <p>
     * This method grabs the NDN lock before sending to the broadcast face so
     * that only one thread sends at a time.
     *
     * @param blob encoding to send
     * @throws IOException
     */
    private void broadcastBlob(Blob blob) throws IOException {
        try {
            m_ndnLock.acquire();
            try {
                // Send failures are logged and swallowed. Callers still register resend timers, so
                // a failed send is retried on timeout.
                m_broadcastFace.send(blob);
            } catch (Exception e) {
                LOGGER.severe("error while setting sending data");
                e.printStackTrace();
            } finally {
                m_ndnLock.release();
            }
        } catch (InterruptedException e) {
            LOGGER.severe("interrupted while acquiring NDN lock: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends data out on the broadcast face and marks it as unacked for each
     * peer, resending on timeout until the peer ACKs it
     *
     * @param data data to broadcast
     * @throws IOException
     */
    private void broadcastData(Data data) throws IOException {
        // Prepend our broadcast prefix so that when receivers get it, they
        // know it was meant to be sent broadcast to everyone
        Name dataName = new Name(m_broadcastPrefixName);
        dataName.append(MESSAGE_TYPE_SYN);
        dataName.append(data.getName());

        Data dataToSend = new Data(data);
        dataToSend.setName(dataName);

        // Generate a random nonce so that we can match up data ACKs with
        // the data we sent
        byte[] b = new byte[6]; // 48-bit random nonce
        Random r = new Random();
        r.nextBytes(b);

        // Set the final block ID to the nonce for this data packet
        MetaInfo metainfo = new MetaInfo();
        Blob nonce = new Blob(b);
        metainfo.setFinalBlockId(new Name.Component(nonce));
        dataToSend.setMetaInfo(metainfo);

        // Keep track of the nonce so that each peer's ACK for it finds the data
        m_dataByNonce.put(getDataNonce(dataToSend), data);

        // Actually broadcast the data
        broadcastBlob(dataToSend.wireEncode());

        // Add this data to the unacked cache for each peer
        for (Peer peer : m_peers.values()) {
            try {
                if (!m_dataCache.hasPeerUnacked(data, peer.getAddr()) &&
                        !m_dataCache.hasPeerAcked(data, peer.getAddr())) {
                    m_dataCache.addUnackedPeer(data, peer.getAddr(), nonce.toHex(), ACK_TIMEOUT, new AckedContentCache.TimeoutCallback<Data>() {
                        @Override
                        public void onContentTimeout(String peerAddr, String nonce, Data data) {
                            LOGGER.fine("[" + peerAddr + "] received timeout on data " + getDataUri(data));

                            // We lost the peer somehow
                            Peer peer = m_peers.get(peerAddr);
                            if (peer == null) {
                                LOGGER.warning("[" + peerAddr + "] cannot resend timedout data, no peer");
                                return;
                            }

                            // Check if the data was acked in the meantime
                            if (m_dataCache.hasPeerAcked(data, peerAddr)) {
                                LOGGER.fine("[" + peerAddr + "] data " + getDataUri(data) + " has been ACKed, skipping retransmit");
                                return;
                            }

                            try {
                                // The resend goes to all peers with a new nonce. Peers that still
                                // have a pending entry, or have ACKed, get no new timer.
                                broadcastData(data);
                            } catch (IOException e) {
                                LOGGER.severe("error resending unacked data");
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                LOGGER.warning("error adding peer " + peer.getAddr() + " to unacked data " + getDataUri(data));
                e.printStackTrace();
            }
        }

        LOGGER.finest("broadcasted data " + dataToSend.getName().toUri() + " with nonce " + getDataNonce(dataToSend));
    }

    /**
     * Send an interest to a peer, ACKing content that they previousely expressed
     * an interest to us for or sent to us
     *
     * @param peer peer to send ACK to
     * @param ackType ACK type: interest or data
     * @param nonce nonce to ACK
     * @throws IOException only if there is an internal error on the broadcaster
     */
    private void sendAck(Peer peer, String ackType, String nonce) throws IOException {
        // Send the interest out as an ACK
        Name ackName = new Name(m_broadcastPrefixName);
        ackName.append(MESSAGE_TYPE_ACK);
        ackName.append(ackType);
        ackName.append(nonce);

        // Lifetime 0 with a broadcast send means the ACK reaches every peer, not only this one.
        // Each peer matches the nonce against its own maps and ignores unknown ones with a
        // warning.
        Interest ackInterest = new Interest(ackName);
        ackInterest.setInterestLifetimeMilliseconds(0);

        // Send out the ACK via the broadcast face
        broadcastBlob(ackInterest.wireEncode());

        // The peer is used only for logging, since the ACK is broadcast.
        LOGGER.finest("[" + peer.getAddr() + "] sent  ACK " + ackInterest.toUri() + " for " + nonce);
    }

    /**
     * Process any pending events on the broadcast face
     *
     * @throws NettyException only if there is an internal error in the broadcaster
     */
    @Override
    public void processEvents() throws NettyException {
        try {
            // Errors are logged and swallowed, so the caller's event loop keeps running.
            m_broadcastFace.processEvents();
        } catch (Exception e) {
            LOGGER.severe("error while processing events");
            e.printStackTrace();
        }
    }
}
