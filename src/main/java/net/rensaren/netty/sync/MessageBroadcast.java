/*
 * Sends each payload as one cache data item named message/<random 16-hex-character id> and hands
 * every received message to the callback. The persistent interest registered in start routes all
 * such data to onData. There is no splitting, ordering or reassembly: each data item is delivered
 * on its own, as it arrives.
 */
package net.rensaren.netty.sync;

import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.rensaren.jndn.Data;
import net.rensaren.jndn.Interest;
import net.rensaren.jndn.Name;
import net.rensaren.netty.cache.Cache;

public class MessageBroadcast implements Sync
{
    private static final Logger LOGGER = Logger.getLogger(MessageBroadcast.class.getSimpleName());
    
    private final static int MAX_DATA_SIZE = 512;
        
    private DataTransfer                            m_dataTransferCallback = null;
    private Cache                                   m_cache;
    private HashMap<String, String>                 m_messages = new HashMap<String, String>();

    @Override
    public void start(String ndnPrefix, Cache cache, Cache.TransportCallback transportCallback, DataTransfer dataTransferCallback) throws Exception
    {
        m_cache = cache;
        // Set before registering, since onData reads it once messages start arriving.
        m_dataTransferCallback = dataTransferCallback;
        m_cache.register(ndnPrefix, transportCallback);
        
        Interest messageInterest = new Interest(new Name("message"));
        // Persistent, so one interest keeps matching every message instead of being satisfied by
        // the first.
        messageInterest.setPersistent(true);
        m_cache.addInterest(messageInterest, this);
    }

    @Override
    public void onData(Interest interest, Data data)
    {
        try
        {
            LOGGER.finest("received " + data.getName().toUri() + " on interest " + interest.toUri());
            
            byte[]  bytes      = data.getContent().getImmutableArray();
            
            Name    dataName = data.getName();
            // the message id component must be present
            dataName.get(1).getValue().toString();
            
            if (m_dataTransferCallback != null)
                m_dataTransferCallback.newDataTransfer(bytes);
            
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "error processing data", e);
        }
    }
    
    @Override
    public void sendData(byte[] bytes) throws Exception
    {        
        Name messageName = new Name("message");
        // A fresh random id per call gives each message its own name, so repeated identical
        // payloads still become separate data items.
        messageName.append(getRandomHexString(16));
        
        m_cache.addData(messageName, bytes);            
    }
    
    /**
     * Appends hex forms of random ints until there are at least numchars characters, then cuts to
     * exactly numchars.
     */
    private String getRandomHexString(int numchars){
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }

    @Override
    public void processEvents() throws Exception {
        m_cache.processEvents();
    }
}
