package net.rensaren.netty.sync;

import net.rensaren.jndn.OnData;
import net.rensaren.netty.cache.Cache;

public interface Sync extends OnData
{
    // callback for when new data is returned from the synchronization protocol 
    public interface DataTransfer
    {
        public void newDataTransfer(byte[] data);
    }
    
    /**
     * start must be called first, because sendData and processEvents use the cache it receives.
     */
    public void start(String ndnPrefix, Cache cache, Cache.TransportCallback transportCallback, DataTransfer dataTransferCallbacks) throws Exception;
    public void sendData(byte[] bytes) throws Exception;
    public void processEvents() throws Exception;
}
