/*
 * Encrypts every outgoing payload with AES-256 under a shared password before giving it to Sync,
 * and decrypts every incoming payload before passing it to the caller's callback. connect must run
 * first: it stores the password and starts the sync with this object as the receive callback,
 * which puts decryption between the sync and the parent. Messages carry no header, so the whole
 * payload is ciphertext.
 */
package net.rensaren.netty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channel;

import net.rensaren.netty.cache.Cache;
import net.rensaren.netty.crypto.AES;
import net.rensaren.netty.sync.Sync;

public class EncryptedNdnChannel implements Channel, Sync.DataTransfer {

    private String m_ndnPrefix;
    private String m_password;

    private Sync m_sync;
    private Cache m_cache;

    private Sync.DataTransfer m_parentDataTransfer;

    private EncryptedNdnChannel() { /* not accessible externally */ }

    public static EncryptedNdnChannel open() {
        return new EncryptedNdnChannel();
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    public void connect(String ndnPrefix, String password, Sync sync, Cache cache,
                        Cache.TransportCallback transportCallback, Sync.DataTransfer dataTransferCallback) throws Exception {
        m_ndnPrefix = ndnPrefix;
        m_password = password;

        m_sync = sync;
        m_cache = cache;

        m_parentDataTransfer = dataTransferCallback;

        m_sync.start(m_ndnPrefix, m_cache, transportCallback, this);
    }

    /**
     * Encryption failures are wrapped in NettyException, and data is sent only when encryption
     * succeeded.
     */
    public void write(byte[] data) throws Exception {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            AES.encrypt(256, m_password.toCharArray(), input, output);
            data = output.toByteArray();
        } catch (AES.InvalidKeyLengthException|AES.StrongEncryptionNotAvailableException|IOException e) {
            throw new NettyException("Error double encrypted data to add to cache", e);
        }

        m_sync.sendData(data);
    }

    public void processEvents() throws Exception {
        m_sync.processEvents();
    }

    @Override
    public void close() {

    }

    @Override
    public void newDataTransfer(byte[] bytes) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            AES.decrypt(m_password.toCharArray(), input, output);

            bytes = output.toByteArray();
        } catch (AES.InvalidPasswordException|AES.InvalidAESStreamException|IOException|AES.StrongEncryptionNotAvailableException e) {
            e.printStackTrace();
            return;
        }

        m_parentDataTransfer.newDataTransfer(bytes);
    }
}
