/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.rensaren.jndn.encoding.ElementListener;
import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.encoding.Tlv;
import net.rensaren.jndn.security.KeyChain;
import net.rensaren.jndn.transport.Transport;
import net.rensaren.jndn.util.Blob;

/**
 * Sends Interests and Data over one transport, keeps the pending-interest table
 * and dispatches what arrives to the pending interests and interest filters.
 * The tables are safe to use from the transport's own thread and the caller's.
 */
public class Face implements ElementListener {

    private static final Logger LOGGER = Logger.getLogger(Face.class.getSimpleName());

    private static class PendingInterest {
        private final Interest m_interest;
        private final OnData m_onData;
        private final long m_expiry;

        PendingInterest(Interest interest, OnData onData) {
            m_interest = interest;
            m_onData = onData;
            double lifetime = interest.getInterestLifetimeMilliseconds();
            // jNDN times out an interest with a negative lifetime after a default period. Here
            // such an interest stays pending until matching Data arrives or it is removed.
            m_expiry = lifetime < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) lifetime;
        }
    }

    private final Transport m_transport;
    private final Transport.ConnectionInfo m_connectionInfo;
    private boolean m_connected = false;
    private long m_lastId = 0;
    private final Map<Long, PendingInterest> m_pendingInterests = new LinkedHashMap<>();
    private final Map<Long, InterestFilter> m_filters = new LinkedHashMap<>();
    private final Map<Long, OnInterestCallback> m_onInterests = new LinkedHashMap<>();

    public Face(Transport transport, Transport.ConnectionInfo connectionInfo) {
        m_transport = transport;
        m_connectionInfo = connectionInfo;
    }

    /**
     * The fork signs forwarder commands with it; this Face sends none.
     */
    public void setCommandSigningInfo(KeyChain keyChain, Name certificateName) {
    }

    private synchronized void connectIfNeeded() throws IOException {
        if (!m_connected) {
            m_transport.connect(m_connectionInfo, this, null);
            m_connected = true;
        }
    }

    public long setInterestFilter(Name prefix, OnInterestCallback onInterest) throws IOException {
        connectIfNeeded();
        synchronized (this) {
            long id = ++m_lastId;
            m_filters.put(id, new InterestFilter(prefix));
            m_onInterests.put(id, onInterest);
            return id;
        }
    }

    /**
     * Gives the interest a fresh nonce, keeps a copy pending and sends it.
     *
     * @return the pending interest id
     */
    public long expressInterest(Interest interest, OnData onData) throws IOException {
        connectIfNeeded();
        interest.refreshNonce();
        long id;
        synchronized (this) {
            id = ++m_lastId;
            m_pendingInterests.put(id, new PendingInterest(new Interest(interest), onData));
        }
        // jNDN's Face throws when the encoded interest exceeds its maximum NDN packet size. This
        // stub sends an encoding of any size.
        send(interest.wireEncode());
        return id;
    }

    public synchronized void removePendingInterest(long pendingInterestId) {
        m_pendingInterests.remove(pendingInterestId);
    }

    public void send(Blob encoding) throws IOException {
        connectIfNeeded();
        m_transport.send(ByteBuffer.wrap(encoding.getImmutableArray()));
    }

    /**
     * Lets the transport read what arrived, then drops expired pending interests.
     */
    public void processEvents() throws IOException, EncodingException {
        if (m_connected)
            m_transport.processEvents();

        long now = System.currentTimeMillis();
        synchronized (this) {
            m_pendingInterests.values().removeIf(pending -> pending.m_expiry <= now);
        }
    }

    @Override
    public void onReceivedElement(ByteBuffer element) {
        try {
            long[] type = new long[1];
            ByteBuffer value = Tlv.readTlv(element, type);
            if (type[0] == Tlv.INTEREST)
                dispatchInterest(Interest.wireDecode(value));
            else if (type[0] == Tlv.DATA)
                dispatchData(Data.wireDecode(value));
        }
        catch (EncodingException e) {
            LOGGER.warning("dropping element that cannot be decoded: " + e.getMessage());
        }
    }

    private void dispatchInterest(Interest interest) {
        List<Map.Entry<Long, InterestFilter>> matches = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Long, InterestFilter> entry : m_filters.entrySet()) {
                if (entry.getValue().getPrefix().isPrefixOf(interest.getName()))
                    matches.add(entry);
            }
        }
        for (Map.Entry<Long, InterestFilter> entry : matches) {
            m_onInterests.get(entry.getKey()).onInterest(entry.getValue().getPrefix(), interest, this,
                    entry.getKey(), entry.getValue());
        }
    }

    private void dispatchData(Data data) {
        List<PendingInterest> matches = new ArrayList<>();
        synchronized (this) {
            for (Iterator<PendingInterest> it = m_pendingInterests.values().iterator(); it.hasNext(); ) {
                PendingInterest pending = it.next();
                if (pending.m_interest.matchesData(data)) {
                    matches.add(pending);
                    if (!pending.m_interest.getPersistent())
                        it.remove();
                }
            }
        }
        for (PendingInterest pending : matches)
            pending.m_onData.onData(pending.m_interest, data);
    }
}
