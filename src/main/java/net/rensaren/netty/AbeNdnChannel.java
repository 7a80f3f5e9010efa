/*
 * Sends and receives payloads over a Sync. Outgoing data is AES-encrypted under a symmetric key
 * obtained from ABE for the current policy, and incoming data is decrypted before it reaches the
 * parent callback. connect starts the MDM listener, registers for policy changes, starts the sync
 * with this object as its receive callback, and then broadcasts a first session key; each later
 * policy change makes a new key and session id and broadcasts them. Every message begins with a
 * type byte, a one-byte session id length and the id. Data that arrives before its session key is
 * queued per session and replayed when the key message is processed.
 */
package net.rensaren.netty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Logger;

import net.rensaren.netty.cache.Cache;
import net.rensaren.netty.crypto.ABE;
import net.rensaren.netty.crypto.AES;
import net.rensaren.netty.mdm.MdmListener;
import net.rensaren.netty.sync.Sync;

public class AbeNdnChannel implements Channel, Sync.DataTransfer, MdmListener.NewPolicy {

    private static final Logger LOGGER = Logger.getLogger(AbeNdnChannel.class.getName());

    private static final String MDM_PREFIX = "/MDM";
    /**
     * First byte of every message sent through the sync; newDataTransfer uses it to decide whether
     * the rest is a session key or encrypted data.
     */
    private static final int SESSION_KEY_TYPE = 0;
    private static final int DATA_TYPE = 1;

    private String m_addr = null;

    private String m_ndnPrefix;

    private Sync m_sync;
    private Cache m_cache;
    private Sync.DataTransfer m_parentDataTransfer;

    private Sync m_mdmSync;

    private ABE m_abe;
    /**
     * Policy passed to generateABEKey; starts as "all" and is replaced by onNewPolicy.
     */
    private String m_abePolicy = "all";
    /**
     * Random 8-character hex id naming the current key, placed in the header of every outgoing
     * message so receivers can pair data with the key that encrypted it. It stays empty until
     * connect generates the first key.
     */
    private String m_currentSessionId = "";
    /**
     * Null until connect runs, and write dereferences it, so write must not be called before
     * connect.
     */
    private ABE.ABEKey m_currentAbeKey = null;
    /**
     * write takes the read side and generateAndBroadcastNewAbeKey the write side, so no message
     * pairs the session id of one key with the symmetric key of another.
     */
    private ReadWriteLock m_abeKeyLock = new ReentrantReadWriteLock();

    /**
     * Decrypted symmetric keys by session id. A null value is kept when decryptKey returned null,
     * and processData then reports that session's data as inaccessible instead of queuing it.
     */
    private Map<String, byte[]> m_sessionKeys = new HashMap<>();
    /**
     * Data messages that arrived before their session key, in arrival order; processSessionKey
     * removes a session's list and replays it.
     */
    private Map<String, List<PendingData>> m_pendingEncryptedData = new HashMap<>();

    /**
     * Holds a data message stream positioned just past its header, so decryption can later resume
     * from where parsing stopped.
     */
    private class PendingData {
        private String m_sessionId;
        private ByteArrayInputStream m_data;

        public PendingData(String id, ByteArrayInputStream data) {
            m_sessionId = id;
            m_data = data;
        }

        public String getSessionId() {
            return m_sessionId;
        }

        public ByteArrayInputStream getData() {
            return m_data;
        }
    }

    private AbeNdnChannel() { /* not accessible externally */ }

    public static AbeNdnChannel open() {
        return new AbeNdnChannel();
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    public void bind(String addr) {
        m_addr = addr;
    }

    /**
     * m_abe and m_sync must be set before generateAndBroadcastNewAbeKey, which uses both. Because
     * sync.start is given this object, incoming messages pass through newDataTransfer before
     * reaching dataTransferCallbacks.
     */
    public void connect(String ndnPrefix, byte[] publicKey, byte[] privateKey, Sync sync, Cache cache,
                        Cache.TransportCallback transportCallback, Sync.DataTransfer dataTransferCallbacks) throws Exception {
        MdmListener.start();

        MdmListener.registerNewPolicyCallback("ABE", this);

        m_ndnPrefix = ndnPrefix;

        m_abe = new ABE(publicKey, privateKey);

        m_sync = sync;
        m_cache = cache;

        m_parentDataTransfer = dataTransferCallbacks;

        m_sync.start(m_ndnPrefix, m_cache, transportCallback, this);

        generateAndBroadcastNewAbeKey();
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Turns each byte into two uppercase hex digits, high nibble first; {0x0A, 0xFF} gives "0AFF".
     * The result is the AES password in both write and processData, so sender and receiver must
     * convert keys the same way.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Appends the hex of random ints until the text is long enough, then trims it.
     * Integer.toHexString drops leading zeros, so each chunk is 1 to 8 lowercase chars: -1 gives
     * "ffffffff" and 26 gives "1a".
     */
    private String getRandomHexString(int numchars){
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }

    /**
     * Builds DATA_TYPE, the id length, the id and then the AES-256 ciphertext under the current
     * symmetric key. For id "a1b2c3d4" the header is 0x01, 0x08 and eight id bytes. The length is
     * written as a single byte, so the id must stay under 256 bytes.
     */
    public void write(byte[] data) throws Exception {

        // we want to know our abe key is not under flux while we encrypt
        m_abeKeyLock.readLock().lock();
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            output.write(DATA_TYPE);
            output.write(m_currentSessionId.getBytes().length);
            output.write(m_currentSessionId.getBytes());

            char[] password = bytesToHex(m_currentAbeKey.symmetricKey).toCharArray();

            AES.encrypt(256, password, input, output);
            data = output.toByteArray();

            // Sending happens while the read lock is still held, so a key change waits until this
            // message has gone out.
            m_sync.sendData(data);
        } catch (AES.InvalidKeyLengthException|AES.StrongEncryptionNotAvailableException|IOException e) {
            throw new NettyException("Error encrypting data to add to cache", e);
        } finally {
            m_abeKeyLock.readLock().unlock();
        }
    }

    /**
     * Incoming messages reach newDataTransfer only through these calls; the MDM sync is pumped
     * only when it has been set.
     */
    public void processEvents() throws Exception {
        m_sync.processEvents();
        if (m_mdmSync != null) {
            m_mdmSync.processEvents();
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void newDataTransfer(byte[] bytes) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(bytes);
            // On empty input read returns -1, so the array allocation below throws and the catch
            // swallows it.
            int type = input.read();

            int sessionIdLength = input.read();
            byte[] sessionIdBytes = new byte[sessionIdLength];
            input.read(sessionIdBytes);
            String sessionId = new String(sessionIdBytes);

            switch (type) {
                case SESSION_KEY_TYPE:
                    processSessionKey(sessionId, input);
                    break;
                case DATA_TYPE:
                    processData(sessionId, input);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first key message for a session is used, and repeats are ignored. The body is a
     * 4-byte length followed by the ABE-encrypted key.
     */
    private void processSessionKey(String sessionId, ByteArrayInputStream input) throws Exception {
        if (m_sessionKeys.containsKey(sessionId)) {
            // we already have the key for this session
            LOGGER.fine("already have session key for " + sessionId);
            return;
        }

        ByteBuffer b = ByteBuffer.allocate(4);
        input.read(b.array());
        // ByteBuffer is big-endian by default, matching the putInt that wrote this length in
        // generateAndBroadcastNewAbeKey.
        int cipherKeyLen = b.getInt();

        byte[] cipherKey = new byte[cipherKeyLen];
        input.read(cipherKey);

        byte[] key = m_abe.decryptKey(cipherKey);
        // Stored even when null, so later data for this session is not queued but reported as
        // inaccessible.
        m_sessionKeys.put(sessionId, key);

        // The queue is removed whether or not the key is null; with a null key the queued data is
        // dropped without any callback.
        List<PendingData> pendingDataList = m_pendingEncryptedData.remove(sessionId);
        if (key != null && pendingDataList != null) {
            // decrypt any saved data that was waiting on the session key
            for (PendingData pendingData : pendingDataList) {
                // The session is now in m_sessionKeys, so processData decrypts each queued item
                // instead of queuing it again.
                processData(pendingData.getSessionId(), pendingData.getData());
            }
        }
    }

    /**
     * There are three outcomes: with no map entry the data is queued, with a null key the parent
     * gets null, and otherwise the data is AES-decrypted with the hex form of the key and the
     * plaintext is passed on.
     */
    private void processData(String sessionId, ByteArrayInputStream input) throws Exception {
        if (!m_sessionKeys.containsKey(sessionId)) {
            // we haven't received a session key yet, save the encrypted data for later

            LOGGER.info("no key for session " + sessionId + "; caching data in pending list");

            List<PendingData> pendingDataList = m_pendingEncryptedData.get(sessionId);
            if (pendingDataList == null) {
                pendingDataList = new ArrayList<>();
                m_pendingEncryptedData.put(sessionId, pendingDataList);
            }

            pendingDataList.add(new PendingData(sessionId, input));
            return;
        }

        byte[] key = m_sessionKeys.get(sessionId);

        if (key == null) {
            LOGGER.info("session key is null for " + sessionId + " so we don't have access to this data");
            // The parent receives null for data this node may not read, so its callback must
            // accept null.
            m_parentDataTransfer.newDataTransfer(null);
        } else {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            char[] password = bytesToHex(key).toCharArray();

            AES.decrypt(password, input, output);
            m_parentDataTransfer.newDataTransfer(output.toByteArray());
        }
    }

    @Override
    public void onNewPolicy(String id, String policy) {
        LOGGER.fine("policy changing from \"" + m_abePolicy + "\" to \"" + policy + "\"");
        m_abePolicy = policy;
        generateAndBroadcastNewAbeKey();
    }

    /**
     * Swaps the key and id under the write lock, then broadcasts outside it. If generateABEKey
     * throws, the old key and id stay in use and nothing is sent.
     */
    private void generateAndBroadcastNewAbeKey() {
        LOGGER.fine("generating and broadcasting new ABE key for " + m_abePolicy);
        boolean updatedKey = false;
        m_abeKeyLock.writeLock().lock();
        try {
            m_currentAbeKey = m_abe.generateABEKey(m_abePolicy);
            // The id changes with every key, so receivers keep the keys of different generations
            // apart in m_sessionKeys.
            m_currentSessionId = getRandomHexString(8);
            updatedKey = true;
        } catch (Exception e) {
            LOGGER.severe("error while updating ABE key for policy \"" + m_abePolicy + "\"");
            e.printStackTrace();
        } finally {
            m_abeKeyLock.writeLock().unlock();
        }

        if (!updatedKey) {
            // we do not have a new key, so there is nothing to broadcast
            return;
        }

        // The key message is SESSION_KEY_TYPE, the id length, the id, a 4-byte key length and the
        // encrypted key. With an 8-char id and a 256-byte key it is 1+1+8+4+256 = 270 bytes.
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            output.write(SESSION_KEY_TYPE);
            output.write(m_currentSessionId.getBytes().length);
            output.write(m_currentSessionId.getBytes());

            ByteBuffer b = ByteBuffer.allocate(4);
            b.putInt(m_currentAbeKey.encryptedSymmetricKey.length);
            output.write(b.array());
            output.write(m_currentAbeKey.encryptedSymmetricKey);

            m_sync.sendData(output.toByteArray());
        } catch (Exception e) {
            LOGGER.warning("could not generate and/or broadcast new ABE key");
            e.printStackTrace();
        }
    }
}
