/*
 * Transfers large payloads through the cache in named blocks, steered by a manifest. The sender
 * splits the bytes into blocks of up to 768 bytes and publishes a manifest header plus every block
 * as data. A receiver gets manifests through a persistent interest. For each new manifest it
 * requests a window of up to 20 blocks, and every block that arrives without finishing the
 * transfer requests the next one. All transfers, sent or received, are tracked in one map keyed by
 * manifest id. When every block is present, the reassembled bytes go to the data-transfer
 * callback.
 */
package net.rensaren.netty.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rensaren.jndn.Data;
import net.rensaren.jndn.Interest;
import net.rensaren.jndn.Name;
import net.rensaren.netty.NettyException;
import net.rensaren.netty.cache.Cache;

public class BulkData implements Sync
{
    private static final Logger LOGGER = Logger.getLogger(BulkData.class.getSimpleName());
    
    /**
     * Block size of 768 bytes. For example, 2000 bytes split into ceil(2000/768) = 3 blocks of
     * 768, 768 and 464 bytes.
     */
    private final static int MAX_DATA_SIZE = 64 * 12;
    
    /**
     * Size of the first request window. Afterwards, each received block that does not complete the
     * transfer issues one new request, which keeps the window roughly constant.
     */
    private final static int MAX_OUTSTANDING_BLOCKS = 20;
    
    private DataTransfer                                m_dataTransferCallback  = null;
    private Cache                                       m_cache;
    /**
     * Holds outgoing and incoming transfers alike. A node's own manifest therefore counts as a
     * duplicate if it comes back.
     */
    private HashMap<String, BulkDataManifest>           m_manifests  = new HashMap<String, BulkDataManifest>();
        
    @Override
    public void start(String ndnPrefix, Cache cache, Cache.TransportCallback transportCallback, DataTransfer dataTransferCallbacks) throws Exception
    {        
        // Both fields must be set before the cache is used, because onData relies on them once
        // interests are registered.
        m_cache = cache;
        m_dataTransferCallback = dataTransferCallbacks;
        
        m_cache.register(ndnPrefix, transportCallback);
        
        // we use a persistent interest here so that all 
        // received manifests go through the onData api
        Interest manifestInterest = new Interest(new Name("manifest"));
        manifestInterest.setPersistent(true);
        m_cache.addInterest(manifestInterest, this);
    }

    @Override
    public void onData(Interest interest, Data data)
    {
        try
        {
            LOGGER.finest("received " + data.getName().toUri() + " on interest " + interest.toUri());
            
            byte[]  bytes      = data.getContent().getImmutableArray();
            
            Name    dataName = data.getName();
            // The first name component selects the handler. Names whose first component is neither
            // value are ignored.
            String  dataType = dataName.get(0).getValue().toString();
            Name    remainingName = dataName.getSubName(1);
            
            // handle the following two cases
            // manifest/<uuid>          <- express interests for its blocks
            // data/<uuid>/<offset>     <- store the block
            switch (dataType)
            {
                case "manifest":
                    processManifest(remainingName, bytes);
                    break;
                case "data":
                    processData(remainingName, bytes);
                    break;
            }
            
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "ERR: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts tracking a newly received manifest and requests its first blocks.
     */
    private void processManifest(Name name, byte[] data)
    {
        try
        {
            String manifestId = name.get(0).getValue().toString();

            // check for a duplicate entry (i.e. don't restart the transfer from the
            // beginning if we have received a duplicate)
            if (m_manifests.containsKey(manifestId))
            {
                LOGGER.info("ignoring duplicate manifest " + manifestId);
                return;
            }

            // unpack the manifest header to get the block count
            BulkDataManifest manifest = new BulkDataManifest(data);

            // Registered before any block interest goes out, so a block that arrives early can
            // find its manifest.
            m_manifests.put(manifestId, manifest);

            LOGGER.fine("processing manifest " + manifestId + " with " + manifest.getTotalBlocks());

            // this is a new manifest, we add it to our tracking list
            // then we setup the first n blocks of interest on the data channel
            for (int i = 0; i < MAX_OUTSTANDING_BLOCKS; ++i)            
                expressDataBlockInterest(manifestId, manifest.popNextRemainingBlock());            
            
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "error processing manifest");
            e.printStackTrace();
        }        
    }
    
    /**
     * Stores one block and either completes the transfer or requests another block.
     */
    private void processData(Name name, byte[] data)
    {
        try
        {
            String manifestId = name.get(0).getValue().toString();
            // Expects the name layout <id>/<block number>. A missing or non-numeric component
            // throws and is logged below.
            int    blockNum   = Integer.parseInt(name.get(1).getValue().toString());
            
            // If no manifest is tracked for this id, the lookup is null and the resulting
            // exception is caught and logged below.
            BulkDataManifest manifest = m_manifests.get(manifestId);
            manifest.putBlockData(blockNum, data);

            LOGGER.info("[" + manifestId + "] transfer " + ((int)(manifest.getProgress() * 100)) + "% complete (" + manifest.getFirstMissingBlock() + ")");

            // keep the number of outstanding interests alive

            if (manifest.isComplete())
            {
                LOGGER.info("[" + manifestId + "] transfer complete");
                
                // Concatenates blocks 0..n-1 in order, whatever order they arrived in.
                byte[] fullData = manifest.getCompleteData();
                if (m_dataTransferCallback != null)
                    m_dataTransferCallback.newDataTransfer(fullData);
                
            }
            else
                expressDataBlockInterest(manifestId, manifest.popNextRemainingBlock());            
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "error processing data", e);
        }        
    }
    
    /**
     * Publishes one payload: the manifest first, then every block under its data name.
     */
    @Override
    public void sendData(byte[] bytes) throws Exception
    {
        // Immediately send a data packet containing the manifest
        // On subsequent requests the neighbors request every block piecemeal
        String manifestId = getRandomHexString(6);
        // Rounds up so the final partial block is counted.
        int    totalBlocks = (int)Math.ceil((double)bytes.length / (double)MAX_DATA_SIZE);

        BulkDataManifest manifest = new BulkDataManifest(manifestId, totalBlocks);
        // Registered locally so this node ignores its own manifest if it comes back.
        m_manifests.put(manifestId, manifest);
        
        LOGGER.fine("[" + manifestId + "] starting transfer of " + bytes.length + " bytes in " + totalBlocks + " blocks");

        // send the manifest that the blocks are unique to
        Name manifestName = new Name("manifest");
        manifestName.append(manifestId);

        byte[] manifestHeader = manifest.getHeader();
        
        m_cache.addData(manifestName, manifestHeader);
        
        for (int blockNum = 0; blockNum < totalBlocks; ++blockNum)
        {
            int startIdx = blockNum * MAX_DATA_SIZE;
            int endIdx   = Math.min(bytes.length, startIdx + MAX_DATA_SIZE);
            byte[] blockData = Arrays.copyOfRange(bytes, startIdx, endIdx);
            
            try {
                // Filling the manifest makes the sender's copy complete, so it holds the same
                // state a finished receiver would.
                manifest.putBlockData(blockNum, blockData);
            }
            catch (IOException e)
            {
                throw new NettyException("unable to add block " + blockNum + " to manifest", e);
            }

            Name blockDataName = new Name("data");
            blockDataName.append(manifestId);
            blockDataName.append(Integer.toString(blockNum));

            m_cache.addData(blockDataName, blockData);            
        }        
    }
    
    /**
     * Asks the cache for a single block, using the same name layout sendData publishes under.
     */
    private void expressDataBlockInterest(String manifestId, int blockNum) throws Exception
    {
        // A value of -1 means no blocks remain to request.
        if (blockNum == -1) return;
        
        // express interest for the requested block
        Name blockName = new Name("data");
        blockName.append(manifestId);
        blockName.append(Integer.toString(blockNum));
        
        Interest blockInterest = new Interest(blockName);
        
        LOGGER.finest("adding data interest " + blockName.toUri() + " to cache");
        m_cache.addInterest(blockInterest, this);
    }
    
    /**
     * Appends the hex form of random ints, each 1 to 8 characters, until there are at least
     * numchars characters, then cuts to exactly numchars.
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
     * Per-transfer state. The numbers still to request live in remainingBlocks, the received bytes
     * live in blockData, and the transfer is complete once blockData holds numBlocks entries.
     */
    private class BulkDataManifest
    {
        private String      id;
        private int         numBlocks;
        
        // blocks that have already been transferred
        private HashMap<Integer, byte[]>     blockData = new HashMap<Integer, byte[]>();
        
        // blocks left to be transferred
        private List<Integer>                remainingBlocks;
        
        public BulkDataManifest(String id, int numBlocks)
        {
            this.id = id;
            this.numBlocks = numBlocks;

            remainingBlocks = new ArrayList<Integer>(numBlocks);
            for (int i = 0; i < numBlocks; ++i)
                remainingBlocks.add(i);
        }
        
        /**
         * Parses the text that getHeader produces, lines of the form key=value. Both id and
         * nblocks are required; meta-info lines are matched but ignored.
         */
        public BulkDataManifest(byte[] header) throws UnsupportedEncodingException
        {
            String  headerStr =  new String(header, "UTF-8");
            String  id = "";
            int     numBlocks = -1;
            
            // parse header into fields
            Pattern fieldPattern = Pattern.compile("^(id|nblocks|meta-info)=(.*)$", Pattern.MULTILINE);
            Matcher fieldMatcher = fieldPattern.matcher(headerStr);
            
            while (fieldMatcher.find())
            {
                String key   = fieldMatcher.group(1);
                String value = fieldMatcher.group(2);
                
                switch (key)
                {
                    case "id":
                        id = value;
                        break;
                    case "nblocks":
                        // A value that is not an integer throws NumberFormatException.
                        numBlocks = Integer.parseInt(value);
                        break;
                }
            }
                        
            if (id.isEmpty()) throw new UnsupportedEncodingException("invalid manifest header, no ID specified");
            if (numBlocks == -1) throw new UnsupportedEncodingException("invalid manifest header for " + id + ", no number of blocks specified");
            
            this.id = id;
            this.numBlocks = numBlocks;

            remainingBlocks = new ArrayList<Integer>(numBlocks);
            for (int i = 0; i < numBlocks; ++i)
                remainingBlocks.add(i);
        }
        
        public String getId()
        {
            return id;
        }
        
        public int getTotalBlocks()
        {
            return numBlocks;
        }
        
        public int getNumBlocksRemaining()
        {
            return remainingBlocks.size();
        }
        
        /**
         * Fraction of blocks received. For example, 5 of 20 gives 0.25, which processData logs as
         * 25%.
         */
        public double getProgress()
        {
            return ((double)blockData.size() / (double)numBlocks);
        }
        
        /**
         * Removes a random entry from the outstanding list, or returns -1 when it is empty.
         */
        public int popRandomRemainingBlock()
        {
            if (remainingBlocks.size() == 0) return -1;
            
            int       blockIdx = ThreadLocalRandom.current().nextInt(0, remainingBlocks.size());
            Integer   blockNum = remainingBlocks.remove(blockIdx);
            return blockNum;
        }

        public int popNextRemainingBlock()
        {
            if (remainingBlocks.size() == 0) return -1;
            
            Integer   blockNum = remainingBlocks.remove(0);
            return blockNum;
        }
        
        /**
         * The first copy of a block wins; later copies are dropped, so duplicates do not change
         * the count used by isComplete.
         */
        public void putBlockData(int blockNum, byte[] data) throws IOException
        {
            if (blockData.containsKey(blockNum)) return;
                        
            blockData.put(blockNum, data);
        }
        
        public boolean isComplete()
        {
            if (blockData.size() == numBlocks) return true;
            return false;
        }
        
        /**
         * Returns the longest contiguous run of blocks starting at block 0, stopping at the first
         * gap.
         */
        public byte[] getIncompleteData() throws IOException
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            for (int i = 0; i < numBlocks; ++i)
            {
                byte[] bytes = blockData.get(i);
                if (bytes == null) break;
                
                buffer.write(bytes);
            }
            
            return buffer.toByteArray();
            
        }
        
	/**
	 * Returns the lowest block number not yet received, or -1 when all are present.
	 */
	public int getFirstMissingBlock()
	{
	    for (int i = 0; i < numBlocks; ++i)
	    {
		if (blockData.containsKey(i) == false)
		    return i;
	    }
	    
	    return -1;
	}
	
        /**
         * Must be called only once isComplete is true, since every block index from 0 to
         * numBlocks-1 is read.
         */
        public byte[] getCompleteData() throws IOException
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            for (int i = 0; i < numBlocks; ++i)
                buffer.write(blockData.get(i));
            
            return buffer.toByteArray();
        }
        
        /**
         * Produces the id and nblocks lines that the parsing constructor reads back.
         */
        public byte[] getHeader() throws UnsupportedEncodingException
        {
            String header = "";
            
            header += "id=" + id + "\n";
            header += "nblocks=" + numBlocks + "\n";
            
            return header.getBytes("UTF-8");
        }
    }
    
    @Override
    public void processEvents() throws Exception {
        m_cache.processEvents();
    }
}
