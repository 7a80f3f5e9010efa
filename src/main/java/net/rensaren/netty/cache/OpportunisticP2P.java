package net.rensaren.netty.cache;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Logger;

import net.rensaren.jndn.Data;
import net.rensaren.jndn.Face;
import net.rensaren.jndn.Interest;
import net.rensaren.jndn.InterestFilter;
import net.rensaren.jndn.MetaInfo;
import net.rensaren.jndn.Name;
import net.rensaren.jndn.OnData;
import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.security.KeyChain;
import net.rensaren.jndn.security.identity.IdentityManager;
import net.rensaren.jndn.security.identity.MemoryIdentityStorage;
import net.rensaren.jndn.security.identity.MemoryPrivateKeyStorage;
import net.rensaren.jndn.security.pib.PibImpl;
import net.rensaren.jndn.security.tpm.TpmBackEnd;
import net.rensaren.jndn.util.Blob;
import net.rensaren.netty.NettyException;
import net.rensaren.netty.peermanager.PeerManager;
import net.rensaren.netty.transport.NettyTransport;

/**
 * Basic opportunistic P2P cache. Registers itself with the <code>PeerManager</code>
 * to determine when peers join or come back into range.
 * <p>
 * Peers are dynamically created as unicast faces when <code>onNewPeer()</code>
 * is called by the <code>PeerManager</code>. Each <code>Face</code> gets an
 * interest filter on the configured broadcast prefix. An Interest received on
 * the broadcast prefix implies a remote peer wants to receive Data matching the
 * name following the broadcast prefix and message type.
 * <p>
 * <code>Peer</code>s keep track of the identity of the remote peer, Face interface,
 * transport, the Netty address, and a time-out state ({@link Peer#isTimedOut()}).
 * A peer is set as timed out after an interest or data message has been
 * retransmitted 3 times without an ACK. Timeouts are chosen randomly for each
 * transmission. Once a peer has timed out, events are no longer processed for
 * it until it comes back into range.
 * <p>
 * When an <code>Interest</code> is received from a peer, it is used to look up
 * matching Data in the Data cache. The broadcast prefix is stripped to index the
 * <code>Interest</code> in the Interest cache, so that matching Data added later
 * can be forwarded to the requesting peer.
 */
public class OpportunisticP2P implements Cache, OnData, PeerManager.OnNewPeer {

    private static final Logger LOGGER = Logger.getLogger(OpportunisticP2P.class.getSimpleName());

    // Range of the random time to wait for a data ACK before resending
    private static final int MIN_TIMEOUT_TIME = 1000;
    private static final int MAX_TIMEOUT_TIME = 2000;

    /**
     * The message type is the name component right after the broadcast prefix. ACK and NACK names
     * then carry DAT or INT.
     */
    private static final String MESSAGE_TYPE_SYN = "SYN";
    private static final String MESSAGE_TYPE_ACK = "ACK";
    private static final String MESSAGE_TYPE_NACK = "NACK";
    private static final String ACK_TYPE_DATA = "DAT";
    private static final String ACK_TYPE_INTEREST = "INT";

    private String LOG_PREFIX = "[UNINIT] ";

    /**
     * Broadcast prefix given at registration, prepended to all messages
     * exchanged with peers.
     */
    private String m_broadcastPrefix;
    private Name m_broadcastPrefixName;

    /* The cache needs to be able to access the transport used by the network
     * manager in order to create new peers
     */
    private TransportCallback m_transportCallback;

    /* A Peer contains all information for communication to an unicast address
     * including it's <code>Face</code> and the face's transport. We map the
     * Peer objects by their unique IDs and by the Face objects
     * that received an Interest.
     */
    public class Peer
    {
        private String m_uniqueId;
        private String m_addr;
        private Face m_face;
        private NettyTransport m_transport;
        private KeyChain m_keyChain;
        private boolean m_timedout;

        /**
         * A new peer always starts as not timed out.
         */
        public Peer(String uniqueId, String addr, Face face, KeyChain keyChain, NettyTransport transport)
        {
            m_timedout = false;
            m_uniqueId = uniqueId;
            m_addr = addr;
            m_face = face;
            m_keyChain = keyChain;
            m_transport = transport;
        }

        public String getUniqueId()
        {
            return m_uniqueId;
        }

        public String getAddr()
        {
            return m_addr;
        }

        public Face getFace()
        {
            return m_face;
        }

        public NettyTransport getTransport()
        {
            return m_transport;
        }

        public KeyChain getKeyChain()
        {
            return m_keyChain;
        }

        public void setAddr(String addr)
        {
            m_addr = addr;
        }

        public boolean isTimedOut()
        {
            return m_timedout;
        }

        public void setTimedOut(boolean timedout)
        {
            m_timedout = timedout;
        }
    }
    // Mapped by unique ID
    private Map<String, Peer> m_peers = new ConcurrentHashMap<String, Peer>();
    // Mapped by interest face
    private Map<Face, Peer> m_peerByFace = new ConcurrentHashMap<Face, Peer>();

    // In-memory keychain used to sign outgoing data and commands
    private KeyChain m_keyChain = null;
    // Lock for having multiple threads access the single-threaded Face calls
    private Semaphore m_ndnLock = new Semaphore(1);
    // Used to determine if the remote peer has received our interest
    private Map<String, Long> m_pendingInterestIdByNonce = Collections.synchronizedMap(new HashMap<String, Long>());
    // Used by onData callback to find peer that sent the original interest
    private Map<String, Peer> m_peerByInterestNonce = new ConcurrentHashMap<String, Peer>();

    // OnData callbacks for interest registry
    private Map<String, OnData> m_onDataCache = new ConcurrentHashMap<String, OnData>();
    // All URIs distributed by the running application
    private Map<String, String> m_localDataNames = new ConcurrentHashMap<String, String>();
    // All interests that are currently registered
    private AckedContentCache<Interest> m_interestCache = new AckedContentCache<Interest>();
    /**
     * Interests this node expressed, keyed by wire nonce, so an interest ACK can find the cached
     * interest.
     */
    private Map<String, Interest> m_interestByNonce = new ConcurrentHashMap<String, Interest>();
    // We want to prevent re-fetching non-persistent interests forwarded by other peers
    private Map<String, String> m_satisfiedInterests = new ConcurrentHashMap<String, String>();
    // All data that has been received from the network to fulfill interests
    private AckedContentCache<Data> m_dataCache = new AckedContentCache<Data>();
    /**
     * Original Data keyed by the nonce of each transmission, one entry per send.
     */
    private Map<String, Data> m_dataByNonce = new ConcurrentHashMap<String, Data>();

    private Random m_rand = new Random();

    @Override
    public void register(String broadcastPrefix, TransportCallback transportCallback) throws Exception
    {
        m_broadcastPrefix = broadcastPrefix;
        m_broadcastPrefixName = new Name(m_broadcastPrefix);
        m_transportCallback = transportCallback;

        MemoryIdentityStorage identityStorage = new MemoryIdentityStorage();
        MemoryPrivateKeyStorage privateKeyStorage = new MemoryPrivateKeyStorage();
        IdentityManager identityManager = new IdentityManager(identityStorage, privateKeyStorage);
        m_keyChain = new KeyChain(identityManager);
        // Don't try to create a cert if it already has a default identity
        try {
            m_keyChain.getDefaultCertificateName();
        }
        catch (net.rensaren.jndn.security.SecurityException e)
        {
            // Runs when no default certificate exists. Making the new identity the default lets
            // the getDefaultCertificateName call in onNewPeer succeed.
            m_keyChain.createIdentityAndCertificate(new Name("/test/identity"));
            m_keyChain.getIdentityManager().setDefaultIdentity(new Name("/test/identity"));
        }

        // Until register runs, log lines carry the "[UNINIT] " prefix.
        LOG_PREFIX = "[" + m_broadcastPrefix + "] ";
        LOGGER.fine(LOG_PREFIX + "starting opportunistic cachcing on " + m_broadcastPrefix);
        PeerManager.registerCallback(this);
    }

    /**
     * Called by PeerManager when a peer is seen. It is synchronized with the other handlers, so
     * the peer maps and caches change under one lock.
     */
    @Override
    public synchronized void onNewPeer(String uniqueId, String peerAddr)
    {
        // A known peer that is still reachable only has its address refreshed. A timed-out one
        // falls through and is restored below.
        Peer peer = m_peers.get(uniqueId);
        if (peer != null) {
            if (!peer.getAddr().equals(peerAddr)) {
                LOGGER.info(LOG_PREFIX + "[" + peer.getUniqueId() + "] address changing from " + peer.getAddr() + " to " + peerAddr);
                peer.setAddr(peerAddr);
                // The transport is repointed too, so the existing face reaches the new address.
                peer.getTransport().updateHostAddress(peerAddr);
            }
            if (!peer.isTimedOut()) {
                return;
            }
        }

        NettyTransport transport;

        boolean restoringPeer = peer != null;
        // Create a new peer if we're not coming back into range
        if (!restoringPeer) {
            LOGGER.info(LOG_PREFIX + "[" + uniqueId + "] [" + peerAddr + "] new peer found");
            // Get a new transport to this peer and express interest for match broadcasts
            transport = m_transportCallback.getTransport();

            Face face = new Face(transport, m_transportCallback.getConnectionInfo(peerAddr));
            try {
                face.setCommandSigningInfo(m_keyChain, m_keyChain.getDefaultCertificateName());
            }
            catch (net.rensaren.jndn.security.SecurityException e) {
                LOGGER.severe(LOG_PREFIX + "[" + uniqueId + "] [" + peerAddr + "] unable to set command signing info for new peer");
            }
            // The peer gets no keychain of its own. Command signing uses the shared m_keyChain set
            // on the face above.
            peer = new Peer(uniqueId, peerAddr, face, null, transport);

            // Broadcast interest on this face, used to determine if another peer wants content
            m_peers.put(uniqueId, peer);
            // Both maps are filled before the interest filter is set, so onInterest can resolve
            // this face as soon as the filter is active.
            m_peerByFace.put(face, peer);
            try {
                m_ndnLock.acquire();
                try {
                    face.setInterestFilter(m_broadcastPrefixName, this);
                }
                catch (Exception e) {
                    LOGGER.severe(LOG_PREFIX + "error while setting interest filter");
                    e.printStackTrace();
                }
                finally {
                    m_ndnLock.release();
                }
            }
            catch (InterruptedException e) {
                LOGGER.severe(LOG_PREFIX + "interrupted while acquiring NDN lock: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        else {
            LOGGER.info(LOG_PREFIX + "[" + uniqueId + "] old peer back in range");
            peer.setTimedOut(false);
        }

        // Data is resent only where this peer is still unacked, including entries left unacked
        // when the peer timed out.
        for (Data data : m_dataCache.values())
        {
            // If a peer hasn't been acked yet, it might have timed out on the first try
            if (!m_dataCache.hasPeerUnacked(data, peer.getUniqueId())) continue;
            LOGGER.finest(LOG_PREFIX + "[" + uniqueId + "] re-forwarding " + getDataUri(data) + " to timed out peer");
            try {
                sendData(peer, data);
            }
            catch (Exception e) {
                LOGGER.warning(LOG_PREFIX + "[" + uniqueId + "] unable to send data " + getDataUri(data));
            }
        }

        for (Interest interest : m_interestCache.values())
        {
            // If the Interest has been satisfied, no need to forward to others
            if (m_satisfiedInterests.containsKey(interest.toString())) continue;
            // We've received an ACK for this interest from this peer
            if (m_interestCache.hasPeerAcked(interest, peer.getUniqueId())) continue;
            // Skip peers that sent us this interest
            if (m_interestCache.getSentPeers(interest).contains(peer.getUniqueId())) continue;

            LOGGER.fine(LOG_PREFIX + "[" + uniqueId + "] forwarding " + interest.toUri() + " to new peer");
            try {
                expressDataInterest(peer, interest);
            }
            catch (Exception e) {
                LOGGER.warning(LOG_PREFIX + "[" + uniqueId + "] unable to express interest " + interest.toUri());
            }
        }
    }

    /**
     * Handles replies to interests sent to a peer. The prefix and type are stripped, a satisfied
     * non-persistent interest is recorded, and SYN data goes to processData.
     */
    @Override
    public synchronized void onData(Interest interest, Data data)
    {
        // The reply is matched to its peer by the nonce of the interest sent from
        // expressDataInterest.
        Peer peer = m_peerByInterestNonce.get(getInterestNonce(interest));
        if (peer == null) {
            LOGGER.warning(LOG_PREFIX + "could not find peer for interest " + interest.toUri() + "; ignoring");
            return;
        }

        LOGGER.info(LOG_PREFIX + "[" + peer.getUniqueId() + "] received data " + getDataUri(data) + " on interest " + getInterestUri(interest));

        // Pass data up to app after verification of the broadcast prefix
        Blob nonce = interest.getNonce();

        Interest interestCopy = new Interest(interest);
        Data dataCopy = new Data(data);

        // Strip off the broadcast prefix and message type
        Name interestName = interestCopy.getName();
        // Removes the broadcast prefix and the message type in one step. With prefix /a/b and a
        // wire name /a/b/SYN/x/y, the cache sees /x/y. The data name below is stripped in two
        // steps because its message type is read first.
        interestName = interestName.getSubName(m_broadcastPrefixName.size() + 1);
        interestCopy.setName(interestName);
        // The nonce was read before the rename and is set again afterwards, so the copy keeps the
        // nonce that keyed m_peerByInterestNonce.
        interestCopy.setNonce(nonce);

        // The interest on the wire is always persistent: look up the one that was cached
        Interest cachedInterest = m_interestCache.get(interestName.toUri());
        // Only a non-persistent cached interest is marked satisfied. That stops its retransmission
        // and its forwarding to peers coming back into range.
        if (cachedInterest != null && !cachedInterest.getPersistent()) {
            m_satisfiedInterests.put(cachedInterest.toString(), data.toString());
        }

        Name dataName = dataCopy.getName();
        // Data outside the broadcast prefix is dropped before the message type is read.
        if (!m_broadcastPrefixName.isPrefixOf(dataName)) {
            LOGGER.warning(LOG_PREFIX + "invalid data: " + dataName.toUri());
            return;
        }
        // Strip off the broadcast prefix
        dataName = dataName.getSubName(m_broadcastPrefixName.size());

        String msgType = dataName.get(0).getValue().toString();

        // Strip off the message type
        dataName = dataName.getSubName(1);
        dataCopy.setName(dataName);

        // Only SYN data is passed on. Other types are logged and dropped.
        if (msgType.equals("SYN")) {
            try {
                processData(peer, interestCopy, dataCopy);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            LOGGER.warning(LOG_PREFIX + "unsupported data message type: " + msgType);
        }
    }

    /**
     * Take the incoming data packet and satisfy the requesting interest from
     * the application callback. Relay data based on peers that have forward
     * interests for the data.
     *
     * @param peer Peer that sent the data
     * @param interest Interest that was satisfied
     * @param data Data that was received from the remote peer
     */
    private synchronized void processData(Peer peer, Interest interest, Data data) throws Exception
    {
        String interestUri = getInterestUri(interest);
        String dataUri = getDataUri(data);
        String dataNonce = getDataNonce(data);

        LOGGER.info(LOG_PREFIX + "[" + peer.getUniqueId() + "] received data " + getDataUri(data) + " on interest " + getInterestUri(interest));

        // Send an ACK to the peer that sent us this data
        sendAck(peer, ACK_TYPE_DATA, dataNonce);

        // Since we have received this data, no need for other peers to send it
        for (Peer p : m_peers.values()) {
            if (peer.getUniqueId().equals(p.getUniqueId())) continue;
            sendNack(p, ACK_TYPE_DATA, dataUri);
        }

        if (m_dataCache.contains(data)) {
            LOGGER.fine(LOG_PREFIX + "[" + peer.getUniqueId() + "] data " + dataUri + " already in cache, skipping");
            // Still add the acked peer since they will not re-forward it even though they have received an ACK for it
            m_dataCache.addAckedPeer(data, peer.getUniqueId());
            return;
        }

        // Store the data since noone in this broadcast domain has fulfilled the interest
        m_dataCache.add(data);
        // Determine that the peer with the content has acknowledged receiving it
        m_dataCache.addAckedPeer(data, peer.getUniqueId());
        // Also seems like they have received the interest ACK (in the
        // case where an ACK was lost, but they have the data)
        m_interestCache.addAckedPeer(interest, peer.getUniqueId());

        // Data for this interest ends the wait on its expression. The id is dropped, so the
        // timeout handler has no pending expression to withdraw.
        m_pendingInterestIdByNonce.remove(getInterestNonce(interest));

        // Reply to the requesting peers
        for (String sentPeerAddr : m_interestCache.getSentPeers(interest))
        {
            // Skip the peer that sent us the data
            if (sentPeerAddr.equals(peer.getUniqueId())) continue;

            Peer sentPeer = m_peers.get(sentPeerAddr);
            sendData(sentPeer, data);
        }

        // If there was an onData callback for the app's interest, fulfill it
        OnData onDataCallback = m_onDataCache.get(interestUri);
        if (onDataCallback != null) {
            LOGGER.finest(LOG_PREFIX + "calling app onData for interest " + interest.toUri() + " with data " + dataUri);
            onDataCallback.onData(interest, data);
            // A non-persistent callback is used once. Persistent ones stay for later data.
            if (!interest.getPersistent()) {
                LOGGER.finest(LOG_PREFIX + "removing onData callback for " + interestUri);
                m_onDataCache.remove(interestUri);
            }
        }
    }

    /**
     * Entry point for everything a peer sends on the broadcast prefix: SYN requests plus ACK and
     * NACK control messages. Any exception is logged and not rethrown.
     */
    @Override
    public synchronized void onInterest(Name prefix, Interest interest, Face face, long interestFilterId, InterestFilter filter)
    {
        try {
            Peer peer = m_peerByFace.get(face);
            if (peer == null) {
                LOGGER.severe(LOG_PREFIX + "received interest " + interest.toUri() + " with no know peer");
                return;
            }

            String nonce = getInterestNonce(interest);

            LOGGER.fine(LOG_PREFIX + "[" + peer.getUniqueId() + "] received interest " + interest.toUri() + " with nonce " + nonce);

            Interest interestCopy = new Interest(interest);
            // Strip off the broadcast prefix
            Name interestName = interestCopy.getName();
            if (!m_broadcastPrefixName.isPrefixOf(interestName)) {
                LOGGER.warning(LOG_PREFIX + "[" + peer.getUniqueId() + "] invalid interest: " + interestName.toUri());
                return;
            }
            interestName = interestName.getSubName(m_broadcastPrefixName.size());

            String msgType = interestName.get(0).getValue().toString();

            // Strip off the message type
            interestName = interestName.getSubName(1);
            interestCopy.setName(interestName);

            if (msgType.equals(MESSAGE_TYPE_SYN)) {
                processInterestSyn(peer, interestCopy, nonce);
            }
            else if (msgType.equals(MESSAGE_TYPE_ACK)) {
                // An ACK name is prefix/ACK/<type>/<nonce>. Once the prefix and message type are
                // stripped, component 0 is the type and component 1 the nonce.
                String ackType = interestName.get(0).getValue().toString();
                nonce = interestName.get(1).getValue().toString();
                if (ackType.equals(ACK_TYPE_INTEREST)) {
                    processInterestAck(peer, nonce);
                }
                else if (ackType.equals(ACK_TYPE_DATA)) {
                    processDataAck(peer, nonce);
                }
            }
            else if (msgType.equals(MESSAGE_TYPE_NACK)) {
                String ackType = interestName.get(0).getValue().toString();
                // For a NACK, component 1 is the data URI that sendNack appended as a single
                // component, not a nonce.
                nonce = interestName.get(1).getValue().toString();
                if (ackType.equals(ACK_TYPE_INTEREST)) {
                    // Interest NACKs are ignored
                }
                else if (ackType.equals(ACK_TYPE_DATA)) {
                    processDataNack(peer, nonce);
                }
            }
            else {
                LOGGER.warning(LOG_PREFIX + "unrecognized interest type " + msgType);
            }
        }
        catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + "error whle processing interest " + interest.toUri());
            e.printStackTrace();
        }
    }

    /**
     * Send matching cached data to the requesting peer. Unless a non-persistent
     * interest was satisfied, cache the interest and remember the requesting peer.
     *
     * @param peer
     * @param interest
     */
    private void processInterestSyn(Peer peer, Interest interest, String nonce) throws Exception
    {
        LOGGER.finest(LOG_PREFIX + "[" + peer.getUniqueId() + "] processing interest SYN " + interest.toUri() + " with nonce " + nonce);
        // The interest is ACKed with its wire nonce before any matching, so the sender stops
        // retransmitting even when no data is found.
        sendAck(peer, ACK_TYPE_INTEREST, nonce);

        // Find out if we already have data on this interest
        boolean sentData = false;
        for (Data data : m_dataCache.values()) {
            if (interest.matchesData(data)) {
                LOGGER.fine(LOG_PREFIX + "found matching cached data " + getDataUri(data) + " for interest " + interest.toUri());
                // Send the data back to the requesting peer
                sendData(peer, data);
                // Found data matching the interest
                sentData = true;
            }
        }
        // Don't store non-persistent interests
        if (sentData && !interest.getPersistent()) {
            return;
        }

        // A persistent or still unsatisfied interest is cached once and the requesting peer
        // recorded, so data added later through addData is forwarded to that peer.
        if (!m_interestCache.contains(interest)) {
            m_interestCache.add(interest);
        }

        m_interestCache.addSentPeer(interest, peer.getUniqueId());
    }

    /**
     * A given peer has ACK'ed our interest.
     *
     * @param peer
     * @param nonce
     */
    private void processInterestAck(Peer peer, String nonce) throws Exception
    {
        LOGGER.finest(LOG_PREFIX + "[" + peer.getUniqueId() + "] processing interest ACK for nonce " + nonce);
        // Removed on the first ACK, so a repeated ACK for the same nonce only logs a warning.
        Interest interest = m_interestByNonce.remove(nonce);
        if (interest == null) {
            LOGGER.warning(LOG_PREFIX + "[" + peer.getUniqueId() + "] interest ACK with nonce " + nonce + " has no interest");
            return;
        }
        m_interestCache.addAckedPeer(interest, peer.getUniqueId());
        m_pendingInterestIdByNonce.remove(nonce);
    }

    /**
     * A given peer has ACK'ed our data.
     *
     * @param peer
     * @param nonce
     */
    private void processDataAck(Peer peer, String nonce) throws Exception
    {
        Data data = m_dataByNonce.remove(nonce);
        if (data == null) {
            LOGGER.fine(LOG_PREFIX + "[" + peer.getUniqueId() + "] data ACK with nonce " + nonce + " has no data");
            return;
        }

        LOGGER.info(LOG_PREFIX + "[" + peer.getUniqueId() + "] received data ACK for " + getDataUri(data));
        m_dataCache.addAckedPeer(data, peer.getUniqueId());
    }

    private void processDataNack(Peer peer, String uri) throws Exception
    {
        LOGGER.fine(LOG_PREFIX + "[" + peer.getUniqueId() + "] received NACK for \"" + uri + "\"");
        Data data = m_dataCache.get(uri);
        if (data == null) {
            LOGGER.fine(LOG_PREFIX + "no data in cache for " + uri);
            return;
        }
        // Set it as if we've received the data ACK since another peer will handle it
        m_dataCache.addAckedPeer(data, peer.getUniqueId());
    }

    @Override
    public synchronized void addData(Name dataName, byte[] bytesToSend) throws IOException, EncodingException
    {
        addData(dataName, bytesToSend, -1);
    }

    /**
     * Add data to be shared to other peers and forward it to peers
     * whose cached interests match it.
     *
     * @param dataName
     * @param bytesToSend
     * @param freshnessPeriod
     * @throws IOException
     */
    public synchronized void addData(Name dataName, byte[] bytesToSend, int freshnessPeriod) throws IOException, EncodingException
    {
        Data data = new Data(dataName);
        data.setContent(new Blob(bytesToSend));

        LOGGER.fine(LOG_PREFIX + "adding " + data.getContent().size() + " bytes for data " + dataName.toUri() + " (" + m_interestCache.values().size() + " interests cached)");

        // Store the data to satisfy when a matching interest comes in
        m_dataCache.add(data);
        // Recording the URI lets addInterest skip the app's own data when answering a local
        // interest from the cache.
        m_localDataNames.put(getDataUri(data), getDataUri(data));

        // Peers that the data has already been forwarded to
        Map<String, String> peersForwarded = new HashMap<String, String>();

        for (Interest interest : m_interestCache.values())
        {
            if (interest.matchesData(data)) {
                LOGGER.finest(LOG_PREFIX + "interest " + interest.toString() + " matches data (" + m_interestCache.getSentPeers(interest).size() + ")");
                for (String uniqueId : m_interestCache.getSentPeers(interest)) {
                    LOGGER.finest(LOG_PREFIX + "peer " + uniqueId + " forwarded = " + peersForwarded.containsKey(uniqueId));
                    if (!peersForwarded.containsKey(uniqueId)) {
                        Peer peer = m_peers.get(uniqueId);
                        if (peer.isTimedOut()) {
                            LOGGER.fine(LOG_PREFIX + "not forwarding to peer " + peer.getUniqueId() + " since they are timed out");
                            continue;
                        }
                        LOGGER.fine(LOG_PREFIX + "[" + uniqueId + "] forwarding data " + getDataUri(data));
                        sendData(peer, data);
                        peersForwarded.put(uniqueId, uniqueId);
                    }
                }
            }
        }
    }

    /**
     * Handles an interest from the local app. It is answered first from data received from peers,
     * then cached and forwarded to each reachable peer that has not ACKed it.
     */
    @Override
    public synchronized void addInterest(Interest interestTemplate, OnData onDataCallback) throws Exception
    {
        Interest interest = new Interest(interestTemplate);

        String interestUri = getInterestUri(interest);

        LOGGER.fine(LOG_PREFIX + "adding interest " + interestUri);
        // Store the interest and keep track of peers we send this to
        // This interest was issued by the running application
        // Add the callback so our onData handler can deliver the data
        if (interest.getPersistent() && onDataCallback != null) {
            m_onDataCache.put(interestUri, onDataCallback);
        }

        // Is there a known cached data received from a peer that can satisfy this
        for (Data data : m_dataCache.values())
        {
            // Makes sure the local app doesn't deliver its own data prematurely
            if (m_localDataNames.containsKey(getDataUri(data))) continue;
            if (interest.matchesData(data)) {
                LOGGER.fine(LOG_PREFIX + "found received cached data " + getDataUri(data) + " that matches interest " + interest.toUri());
                if (onDataCallback != null) {
                    onDataCallback.onData(interest, data);
                }
                // A persistent interest still waits for more data
                if (!interest.getPersistent()) return;
            }
        }

        // Add to the interest store for content fulfillment
        m_interestCache.add(interest);

        // Non-persistent interests keep their callback only when not satisfied from the cache
        if (!interest.getPersistent() && onDataCallback != null) {
            m_onDataCache.put(interestUri, onDataCallback);
        }

        // Forward the interest to the reachable peers
        for (Peer peer : m_peers.values()) {
            // Don't send to peers that are timed out
            if (peer.isTimedOut()) continue;
            // Also don't send anything to peers that have ACK'd
            if (m_interestCache.hasPeerAcked(interest, peer.getUniqueId())) continue;
            expressDataInterest(peer, interest);
        }

    }

    private String getDataUri(Data data)
    {
        return data.getName().toUri();
    }

    private String getDataNonce(Data data)
    {
        // Reads back, as hex, the nonce that sendData placed in the FinalBlockId.
        return data.getMetaInfo().getFinalBlockId().getValue().toHex();
    }

    private String getInterestNonce(Interest interest)
    {
        return interest.getNonce().toHex();
    }

    private String getInterestUri(Interest interest)
    {
        return interest.getName().toUri();
    }

    private void expressDataInterest(Peer peer, Interest interest) throws IOException
    {
        expressDataInterest(peer, interest, 0);
    }

    /**
     * Pass down the interest to the intended peer by prefxing the message
     * with the broadcast prefix and a message type indicator "SYN" (for sync).
     *
     * @param interest
     * @throws IOException
     */
    private void expressDataInterest(Peer peer, Interest interest, int attempts) throws IOException
    {
        Name interestName = new Name(m_broadcastPrefixName);
        interestName.append(MESSAGE_TYPE_SYN);
        interestName.append(interest.getName());

        Interest interestToSend = new Interest(interest);
        interestToSend.setName(interestName);
        // A lifetime of -1 leaves the lifetime unset on the forwarded interest. Retransmission is
        // driven by the ACK timer below instead.
        interestToSend.setInterestLifetimeMilliseconds(-1);
        // Tell the peers that this interest is not to be fulfilled directly
        interestToSend.setPersistent(true);

        try {
            m_ndnLock.acquire();
            try {
                long interestId = peer.getFace().expressInterest(interestToSend, this);
                // Also get the nonce so we can signal an ack
                String nonce = interestToSend.getNonce().toHex();
                // This nonce keys three maps: the pending id for withdrawal on timeout, the
                // interest for processInterestAck, and the peer for onData.
                m_pendingInterestIdByNonce.put(nonce, interestId);

                LOGGER.fine(LOG_PREFIX + "[" + peer.getUniqueId() + "] expressed interest for " + interestToSend.toUri() + " with nonce " + nonce + " (attempts=" + (attempts+1) + ")");

                m_interestByNonce.put(nonce, interest);
                m_peerByInterestNonce.put(nonce, peer);

                // Add the peer as pending a response
                int timeoutTime = m_rand.nextInt(5000) + 3000;
                m_interestCache.addUnackedPeer(interest, peer.getUniqueId(), nonce, timeoutTime,
                        new AckedContentCache.TimeoutCallback<Interest>() {
                    @Override
                    public void onContentTimeout(String uniqueId, String nonce, Interest interest)
                    {
                        LOGGER.fine(LOG_PREFIX + "[" + uniqueId + "] received timeout on interest " + getInterestUri(interest) + "(" + nonce + ") (attempts=" + (attempts+1) + ")");
                        // A non-persistent interest already satisfied by a peer's data is not sent
                        // again.
                        if (m_satisfiedInterests.containsKey(interest.toString())) {
                            LOGGER.fine(LOG_PREFIX + "skipping timedout interest; already been satisified");
                            return;
                        }

                        Peer peer = m_peers.get(uniqueId);
                        if (peer == null) {
                            LOGGER.warning(LOG_PREFIX + "[" + uniqueId + "] cannot resend timedout interest, no peer");
                            return;
                        }

                        // Withdraws the previous expression from the face before resending, so
                        // only the newest nonce stays pending there.
                        Long pendingInterestId = m_pendingInterestIdByNonce.remove(nonce);
                        if (pendingInterestId != null)
                            peer.getFace().removePendingInterest(pendingInterestId);

                        if (m_interestCache.hasPeerAcked(interest, uniqueId)) {
                            LOGGER.finest(LOG_PREFIX + "[" + uniqueId + "] interest " + getInterestUri(interest) + " has been ACKed, skipping retransmit");
                            return;
                        }

                        // Set the peer to timed out state if they haven't responded
                        if (attempts == 3) {
                            LOGGER.finest(LOG_PREFIX + "[" + uniqueId + "] timeout limit of 3 reached, setting peer as timed out");
                            peer.setTimedOut(true);

                            // All of this peer's interest timers are cancelled, not only this one,
                            // since a timed-out peer is not retried until it returns.
                            m_interestCache.cancelUnackedTimers(peer.getUniqueId());
                            try {
                                // The peer stays recorded as unacked, but through the overload
                                // that takes no timeout, so no resend runs until onNewPeer
                                // restores the peer and forwards what it has not acked.
                                m_interestCache.addUnackedPeer(interest, peer.getUniqueId(), nonce);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }

                        // Timed out; re-send the interest again
                        try {
                            expressDataInterest(peer, interest, attempts+1);
                        }
                        catch (IOException e) {
                            LOGGER.severe(LOG_PREFIX + "error re-expressing interest " + getInterestUri(interest));
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Exception e) {
                LOGGER.severe(LOG_PREFIX + "error while expressing interest " + getInterestUri(interest) + " to " + peer.getUniqueId());
                e.printStackTrace();
            }
            finally {
                m_ndnLock.release();
            }
        }
        catch (InterruptedException e) {
            LOGGER.severe(LOG_PREFIX + "interrupted while acquiring NDN lock: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Every raw send holds m_ndnLock. A failed send is logged, not thrown.
     */
    private void sendBlobToPeer(Peer peer, Blob blob) throws IOException
    {
        try {
            m_ndnLock.acquire();
            try {
                peer.getFace().send(blob);
            }
            catch (Exception e) {
                LOGGER.severe(LOG_PREFIX + "error while setting sending data");
                e.printStackTrace();
            }
            finally {
                m_ndnLock.release();
            }
        }
        catch (InterruptedException e) {
            LOGGER.severe(LOG_PREFIX + "interrupted while acquiring NDN lock: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    private void sendData(Peer peer, Data data) throws IOException
    {
        sendData(peer, data, 0);
    }

    /**
     * Pass down data to the intended peer and register it as an unacked
     * peer until an ACK is received.
     *
     * @param data
     * @throws IOException
     */
    private void sendData(Peer peer, Data data, int attempts) throws IOException
    {
        Name dataName = new Name(m_broadcastPrefixName);
        dataName.append(MESSAGE_TYPE_SYN);
        dataName.append(data.getName());

        Data dataToSend = new Data(data);
        dataToSend.setName(dataName);

        // Generate a nonce using the finalBlock field
        byte[] b = new byte[6];
        m_rand.nextBytes(b);
        MetaInfo metainfo = new MetaInfo();
        Blob nonce = new Blob(b);
        metainfo.setFinalBlockId(new Name.Component(nonce));
        dataToSend.setMetaInfo(metainfo);

        // Maps the wire nonce to the original, unprefixed Data, so a data ACK resolves to the
        // entry held in m_dataCache.
        m_dataByNonce.put(getDataNonce(dataToSend), data);

        // nextInt excludes its bound, so with 1000 and 2000 the wait is 1000 to 1999 ms, drawn
        // again for each transmission.
        int timeoutTime = m_rand.nextInt(MAX_TIMEOUT_TIME - MIN_TIMEOUT_TIME) + MIN_TIMEOUT_TIME;
        try {
            m_dataCache.addUnackedPeer(data, peer.getUniqueId(), nonce.toHex(), timeoutTime, new AckedContentCache.TimeoutCallback<Data>() {
                @Override
                public void onContentTimeout(String uniqueId, String nonce, Data data)
                {
                    LOGGER.fine(LOG_PREFIX + "[" + uniqueId + "] received timeout on data " + getDataUri(data) + " (attempts=" + (attempts+1) + ")");
                    Peer peer = m_peers.get(uniqueId);
                    if (peer == null) {
                        LOGGER.warning(LOG_PREFIX + "[" + uniqueId + "] cannot resend timedout data, no peer");
                        return;
                    }

                    if (m_dataCache.hasPeerAcked(data, uniqueId)) {
                        LOGGER.finest(LOG_PREFIX + "[" + uniqueId + "] data " + getDataUri(data) + " has been ACKed, skipping retransmit");
                        return;
                    }

                    // Set the peer to timed out state if they haven't responded
                    if (attempts == 3) {
                        LOGGER.fine(LOG_PREFIX + "[" + uniqueId + "] timeout limit of 3 reached, setting peer as timed out");
                        peer.setTimedOut(true);

                        // As with interests, every data timer for this peer stops, and this data
                        // is kept as unacked so onNewPeer re-forwards it.
                        m_dataCache.cancelUnackedTimers(peer.getUniqueId());
                        try {
                            m_dataCache.addUnackedPeer(data, peer.getUniqueId(), nonce);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        return;
                    }

                    try {
                        sendData(peer, data, attempts+1);
                    }
                    catch (IOException e) {
                        LOGGER.severe(LOG_PREFIX + "error resending unacked data");
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e) {
            LOGGER.warning(LOG_PREFIX + "error adding peer " + peer.getUniqueId() + " to unacked data " + getDataUri(data));
            e.printStackTrace();
        }

        try {
            // Signed only after the name and MetaInfo are final, since both are covered by the
            // signature. A signing failure is logged and the packet is still sent.
            m_keyChain.sign(dataToSend);
        }
        catch (net.rensaren.jndn.security.SecurityException | TpmBackEnd.Error | PibImpl.Error | KeyChain.Error e) {
            LOGGER.severe("error while signing data to send: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        sendBlobToPeer(peer, dataToSend.wireEncode());
        // Counts content bytes only, not the prefix, nonce or signature. The counter is static, so
        // it sums over every instance.
        m_totalDataBytesSent += data.getContent().size();

        LOGGER.finest(LOG_PREFIX + "[" + peer.getUniqueId() + "] sent data " + dataToSend.getName().toUri() + " with nonce " + getDataNonce(dataToSend) + " (timeout=" + timeoutTime + ")");
    }

    /**
     * Alert the peer that we've received its message.
     * @param peer
     * @param ackType
     * @param nonce
     * @throws IOException
     */
    private void sendAck(Peer peer, String ackType, String nonce) throws IOException
    {
        LOGGER.info(LOG_PREFIX + "sending ACK for " + nonce);
        Name ackName = new Name(m_broadcastPrefixName);
        ackName.append(MESSAGE_TYPE_ACK);
        ackName.append(ackType);
        ackName.append(nonce);
        Interest ackInterest = new Interest(ackName);
        // ACKs and NACKs are written to the face as encoded blobs rather than expressed, so no
        // pending interest or onData callback waits for a reply. The peer receives them through
        // its interest filter on the broadcast prefix.
        ackInterest.setInterestLifetimeMilliseconds(0);
        sendBlobToPeer(peer, ackInterest.wireEncode());
        LOGGER.finest(LOG_PREFIX + "[" + peer.getUniqueId() + "] sent ACK " + ackInterest.toUri() + " for " + nonce);
    }

    /**
     * Tell the peer to NOT send anymore data for the given uri
     *
     * @param peer
     * @param ackType
     * @param uri
     * @throws IOException
     */
    private void sendNack(Peer peer, String ackType, String uri) throws IOException
    {
        LOGGER.info(LOG_PREFIX + "sending NACK for " + uri);
        Name ackName = new Name(m_broadcastPrefixName);
        ackName.append(MESSAGE_TYPE_NACK);
        ackName.append(ackType);
        ackName.append(uri);
        Interest ackInterest = new Interest(ackName);
        ackInterest.setInterestLifetimeMilliseconds(0);
        sendBlobToPeer(peer, ackInterest.wireEncode());
        LOGGER.fine(LOG_PREFIX + "[" + peer.getUniqueId() + "] sent NACK " + ackInterest.toUri() + " for " + uri);
    }

    /**
     * Static, so it is shared by every instance of this class.
     */
    private static int m_totalDataBytesSent = 0;

    @Override
    public void processEvents() throws NettyException
    {
        // 1048576 bytes is reported as 1.0 MB.
        LOGGER.info(LOG_PREFIX + "total data bytes sent: " + m_totalDataBytesSent + " (" + ((double)m_totalDataBytesSent/1024/1024) + " MB)");

        // Process events from all the peers we are connected to
        try {
            for (Peer peer : m_peers.values())
            {
                // If the peer has timed out, don't call processEvents on them
                if (peer.isTimedOut()) continue;
                // Faces of timed-out peers are not polled until onNewPeer restores the peer.
                peer.getFace().processEvents();
            }
        }
        catch (Exception e) {
            LOGGER.severe(LOG_PREFIX + "error while processing events");
            e.printStackTrace();
        }
    }
}
