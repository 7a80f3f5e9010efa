/*
 * Receives UDP datagrams on a local port and queues them by sender IP so callers can pull bytes
 * per peer. getInstance keeps one server per port in a static map, so every caller using that port
 * shares one socket and one set of queues. processEvents must run first to drain pending
 * datagrams; each read call then copies from at most one queued datagram of a peer.
 */
package net.rensaren.netty.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UdpServer {
    private static final Logger LOGGER = Logger.getLogger(UdpServer.class.getSimpleName());
    private DatagramChannel channel_;
    private HashMap<String, ArrayList<ByteBuffer>> clientBuffers_;
    /**
     * Shared across the process; entries are only added, never removed.
     */
    private static Map<Integer, UdpServer> instanceByPort_ = new HashMap<Integer, UdpServer>();
    
    /**
     * On any failure the half-opened socket is closed and the cause is wrapped in an
     * IllegalStateException, so getInstance stores nothing for that port.
     */
    private UdpServer(int port) {
        clientBuffers_ = new HashMap<String, ArrayList<ByteBuffer>>();
                
        try {
            LOGGER.log(Level.FINEST, "starting UDP server on port " + port);
            this.channel_ = DatagramChannel.open();
            this.channel_.bind(new InetSocketAddress(port));
            this.channel_.configureBlocking(false);
        } catch (Exception e) {
            if (this.channel_ != null)
                this.channel_.socket().close();
            throw new IllegalStateException("cannot start UDP server on port " + port, e);
        }
    }
    
    public static UdpServer getInstance(int port) {
        UdpServer server = instanceByPort_.get(port);
        if (server == null) {
            server = new UdpServer(port);
            instanceByPort_.put(port, server);
        }
        
        return server;
    }
    
    /**
     * Loops until the non-blocking receive returns null; each datagram gets its own 8800-byte
     * buffer, and the channel discards any bytes beyond that.
     */
    public void processEvents() throws IOException {
        while (true) {
            ByteBuffer buffer = ByteBuffer.allocate(8800);
            InetSocketAddress src = (InetSocketAddress) channel_.receive(buffer);
            if (src == null)
              break;
                
            // Flipping makes each queued buffer readable from its first byte up to the datagram
            // length.
            buffer.flip(); 
            
            ArrayList<ByteBuffer> bufferList = clientBuffers_.get(src.getAddress().getHostAddress());
            if (bufferList == null) {
                bufferList = new ArrayList<ByteBuffer>();
                clientBuffers_.put(src.getAddress().getHostAddress(), bufferList);
            }
            
            bufferList.add(buffer);
        }
    }
    
    /**
     * Returns 0 when the ip has nothing queued; otherwise the caller's buffer must have free
     * space, since a zero-length copy trips the assert.
     */
    public int read(String ip, ByteBuffer buffer) {
        ArrayList<ByteBuffer> bufferList = clientBuffers_.get(ip);
        if (bufferList == null)
            return 0;
        
        if (bufferList.size() == 0)
            return 0;
        
        int bytesCopied = 0;
        ByteBuffer inputBuffer = bufferList.get(0);
            // For a 100-byte datagram and 60 free bytes, this call copies 60 and keeps the
            // datagram queued; the next call copies 40 and drops it.
            int bytesToCopy = Math.min(inputBuffer.remaining(), buffer.remaining());
            assert bytesToCopy > 0;
            byte[] bytes = new byte[bytesToCopy];
            inputBuffer.get(bytes, 0, bytesToCopy);
            buffer.put(bytes);
            bytesCopied += bytesToCopy;
            
            if (inputBuffer.remaining() == 0)
                bufferList.remove(0);
            
        return bytesCopied;
    }
    
    /**
     * Returns the IP whose bytes were copied, or null when nothing was copied.
     */
    public String read(ByteBuffer buffer) {
        List<String> peerList = new ArrayList<String>();
        peerList.addAll(clientBuffers_.keySet());
        
        if (peerList.size() == 0)
            return null;
            
        // HashMap key order is unspecified, so the peer served is not chosen by arrival time.
        String ip = peerList.get(0);    
        ArrayList<ByteBuffer> bufferList = clientBuffers_.get(ip);
        if (bufferList == null)
            return null;
        
        // A queue emptied by read(ip, buffer) keeps its key; it is cleared here without copying
        // anything on this call.
        if (bufferList.size() == 0) {
            clientBuffers_.remove(ip);
            return null;
        }
        
        int bytesCopied = 0;
        ByteBuffer inputBuffer = bufferList.get(0);
            int bytesToCopy = Math.min(inputBuffer.remaining(), buffer.remaining());
            assert bytesToCopy > 0;
            byte[] bytes = new byte[bytesToCopy];
            inputBuffer.get(bytes, 0, bytesToCopy);
            buffer.put(bytes);
            bytesCopied += bytesToCopy;
            
            if (inputBuffer.remaining() == 0) {
                bufferList.remove(0);
                if (bufferList.size() == 0)
                    clientBuffers_.remove(ip);
            }
            
        return ip;
    }
}
