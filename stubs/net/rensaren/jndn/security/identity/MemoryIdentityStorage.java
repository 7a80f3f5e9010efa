/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.security.identity;

import java.util.HashMap;
import java.util.Map;

import net.rensaren.jndn.Name;

/**
 * Keeps each identity's certificate name, and the default identity, in memory.
 */
public class MemoryIdentityStorage {

    final Map<String, Name> m_certificateByIdentity = new HashMap<>();
    Name m_defaultIdentity = null;
}
