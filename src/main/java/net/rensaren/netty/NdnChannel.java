/*
 * Passes payloads to and from Sync unchanged. connect starts the sync with the caller's callback,
 * so received data goes straight to it; write sends bytes as given, and processEvents pumps the
 * sync. connect must be called before write or processEvents.
 */
package net.rensaren.netty;

import java.nio.channels.Channel;

import net.rensaren.netty.cache.Cache;
import net.rensaren.netty.sync.Sync;

public class NdnChannel implements Channel {

    private String m_ndnPrefix;

    private Sync m_sync;
    private Cache m_cache;

    private NdnChannel() { /* not accessible externally */ }

    public static NdnChannel open() {
        return new NdnChannel();
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    public void connect(String ndnPrefix, Sync sync, Cache cache,
                        Cache.TransportCallback transportCallback, Sync.DataTransfer dataTransferCallback) throws Exception {
        m_ndnPrefix = ndnPrefix;

        m_sync = sync;
        m_cache = cache;

        m_sync.start(m_ndnPrefix, m_cache, transportCallback, dataTransferCallback);
    }

    public void write(byte[] data) throws Exception {
        m_sync.sendData(data);
    }

    public void processEvents() throws Exception {
        m_sync.processEvents();
    }

    @Override
    public void close() {

    }
}
