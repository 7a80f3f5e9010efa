/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.encoding;

import java.nio.ByteBuffer;

/**
 * Receives each whole NDN-TLV element (Interest or Data) read from a transport.
 */
public interface ElementListener {

    void onReceivedElement(ByteBuffer element);
}
