package net.rensaren.netty.peermanager.broadcaster;

import java.io.IOException;

/**
 * Standard interface for broadcast mechanisms
 *
 */
public interface Broadcaster {    

    /**
     * Broadcasts a block of bytes over the broadcaster
     * 
     * @param data  the buffer of information to send
     * @throw IOException on failure to broadcast the data
     */
    public void send(byte[] data) throws IOException;
    
    /**
     * Receive a block of bytes from the channel
     * 
     * @param numBytes  the number of bytes to read for the request
     * @return the slice of data received
     * @throw IOException on failure to receive the data
     */
    public byte[] recv(int numBytes) throws IOException;

}
