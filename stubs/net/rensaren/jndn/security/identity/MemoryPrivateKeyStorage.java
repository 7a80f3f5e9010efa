/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.security.identity;

import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps key pairs in memory, by certificate name.
 */
public class MemoryPrivateKeyStorage {

    final Map<String, KeyPair> m_keyPairByCertificate = new HashMap<>();
}
