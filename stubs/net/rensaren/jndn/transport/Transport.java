/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.transport;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.rensaren.jndn.encoding.ElementListener;
import net.rensaren.jndn.encoding.EncodingException;

/**
 * Carries encoded NDN elements to and from one ConnectionInfo.
 */
public abstract class Transport {

    /**
     * Where a transport connects to; each transport has its own kind.
     */
    public static class ConnectionInfo {
    }

    public abstract boolean isLocal(ConnectionInfo connectionInfo) throws IOException;

    public abstract boolean isAsync();

    public abstract void connect(ConnectionInfo connectionInfo, ElementListener elementListener, Runnable onConnected)
            throws IOException;

    public abstract void send(ByteBuffer data) throws IOException;

    public abstract void processEvents() throws IOException, EncodingException;

    /**
     * Gives false in this stub; jNDN's base Transport throws UnsupportedOperationException.
     */
    public boolean getIsConnected() throws IOException {
        return false;
    }

    public void close() throws IOException {
    }
}
