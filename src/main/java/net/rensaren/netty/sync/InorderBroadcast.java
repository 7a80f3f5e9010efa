/*
 * Delivers each sender's byte stream to the callback in sequence order, whatever order the chunks
 * arrive in. Each instance publishes chunks of up to 512 bytes named DATA/<session>/<seq>, where
 * the session is a random 16-hex-character id and the sequence numbers keep rising across calls. A
 * receiver buffers chunks per session, tracks the next expected number, and on each arrival
 * delivers the contiguous run it can complete.
 */
package net.rensaren.netty.sync;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Logger;

import net.rensaren.jndn.Data;
import net.rensaren.jndn.Interest;
import net.rensaren.jndn.Name;
import net.rensaren.netty.cache.Cache;

/**
 * Implements "in order" reliable broadcast protocol
 *
 */
public class InorderBroadcast implements Sync
{
    private static final Logger LOGGER = Logger.getLogger(InorderBroadcast.class.getSimpleName());

    private final static int MAX_DATA_SIZE = 512;
    
    private Cache                     m_cache;
    private DataTransfer              m_dataTransferCallback = null;

    /**
     * Next sequence number expected from each session, starting at 0 the first time the session is
     * seen.
     */
    private HashMap<String, Integer>  m_sessionNextSeqNo = new HashMap<String, Integer>();
    /**
     * Chunks that arrived ahead of the expected number, buffered per session until the gap before
     * them is filled.
     */
    private HashMap<String, HashMap<Integer, byte[]>> m_sessionBuffers = new HashMap<String, HashMap<Integer, byte[]>>();
    private String                    m_uuid;
    /**
     * Never reset, so chunks from successive sendData calls continue one numbering and a receiver
     * cannot see where one message ends.
     */
    private int                       m_nextMessageSeqNo     = 0;

    @Override
    public void start(String ndnPrefix, Cache cache, Cache.TransportCallback transportCallback, DataTransfer dataTransferCallback) throws Exception
    {
        LOGGER.fine("starting inorder broadcast");
        
        m_cache = cache;
        m_dataTransferCallback = dataTransferCallback;
        // Session id for this instance. It must be set before sendData, which puts it in every
        // chunk name.
        m_uuid = getRandomHexString(16);
        
        m_cache.register(ndnPrefix, transportCallback);
        
        Interest dataInterest = new Interest(new Name("DATA"));
        dataInterest.setPersistent(true);
        m_cache.addInterest(dataInterest, this);
    }

    @Override
    public void onData(Interest interest, Data data)
    {
        LOGGER.finest("received data " + data.getName().toUri() + " on interest " + interest.toUri());
        
        Name dataName = data.getName();
        if (dataName.size() < 3)
        {
            LOGGER.warning("data " + dataName.toUri() + " too short");
            return;
        }
        
        byte[] bytes      = data.getContent().getImmutableArray();

        // [0] = DATA
        // [1] = session id
        // [2] = sequence of data chunk
        
        // TODO: need to prune these, maybe decay them?
        String  sessionId = dataName.get(1).getValue().toString();
        // A component that is not a number throws NumberFormatException out of this method.
        Integer seqNo     = Integer.parseInt(dataName.get(2).getValue().toString());
        
        HashMap<Integer, byte[]> dataBySeqNo = m_sessionBuffers.get(sessionId);
        if (dataBySeqNo == null)
        {
            dataBySeqNo = new HashMap<Integer, byte[]>();
            m_sessionBuffers.put(sessionId, dataBySeqNo);
        }
        
        // lets keep track of the data for this session
        dataBySeqNo.put(seqNo, bytes);
        
        if (m_sessionNextSeqNo.containsKey(sessionId) == false)
            m_sessionNextSeqNo.put(sessionId, 0);
                
        // now we must build the buffer by lining up sessions in seq order and issue the cb
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Example: with next = 0, chunk 1 arriving alone is only buffered. When chunk 0 arrives
        // later, both are removed in order, 0 followed by 1, and next becomes 2.
        int nextSeqNo      = m_sessionNextSeqNo.get(sessionId);
        
        byte[] seqBytes = null;
        while ((seqBytes = dataBySeqNo.remove(nextSeqNo)) != null)
        {
            try
            {
                buffer.write(seqBytes);
                ++nextSeqNo;
            }
            catch (Exception e)
            {
                // error writing buffer, have to try again next time
                LOGGER.warning("error adding data to buffer for sequence " + nextSeqNo);
                // Puts the chunk back and leaves the next number unchanged, so the drain retries
                // at the next arrival.
                dataBySeqNo.put(nextSeqNo, seqBytes);
                break;
            }
        }
        
        m_sessionNextSeqNo.put(sessionId, nextSeqNo);
        // Nothing is delivered when the expected chunk has not arrived yet.
        if (buffer.size() > 0)
            m_dataTransferCallback.newDataTransfer(buffer.toByteArray());
    }

    @Override
    public void sendData(byte[] bytes) throws Exception
    {
        // For example, 1200 bytes become 3 chunks of 512, 512 and 176 bytes.
        int    totalPackets = (int)Math.ceil((double)bytes.length / (double)MAX_DATA_SIZE);
        
        LOGGER.finest("sending " + bytes.length + " in " + totalPackets + " packets");
        
        // send each data packet along with its sequence number
        for (int packetNum = 0; packetNum < totalPackets; ++packetNum)
        {
            Name dataName = new Name();
            dataName.append("DATA");
            dataName.append(m_uuid);
            dataName.append(Integer.toString(m_nextMessageSeqNo));
            
            int startIdx = packetNum * MAX_DATA_SIZE;
            int endIdx   = Math.min(bytes.length, startIdx + MAX_DATA_SIZE);
            
            byte[] bytesToSend = Arrays.copyOfRange(bytes, startIdx, endIdx);
            m_cache.addData(dataName, bytesToSend);
            
            ++m_nextMessageSeqNo;
        }
    }

    @Override
    public void processEvents() throws Exception
    {
        m_cache.processEvents();
    }

    private String getRandomHexString(int numchars){
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }    
}
