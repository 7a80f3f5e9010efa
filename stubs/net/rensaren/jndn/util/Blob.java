/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable array of bytes.
 */
public class Blob {

    private final byte[] m_bytes;

    public Blob(byte[] bytes) {
        m_bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    /**
     * An empty blob in this stub; jNDN's Blob() makes a null one.
     */
    public Blob() {
        this(new byte[0]);
    }

    public byte[] getImmutableArray() {
        return m_bytes.clone();
    }

    public int size() {
        return m_bytes.length;
    }

    public String toHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : m_bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Blob && Arrays.equals(m_bytes, ((Blob) other).m_bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(m_bytes);
    }

    /**
     * The bytes as UTF-8 text.
     */
    @Override
    public String toString() {
        return new String(m_bytes, StandardCharsets.UTF_8);
    }
}
