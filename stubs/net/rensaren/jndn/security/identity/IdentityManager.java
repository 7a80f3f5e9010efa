/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.security.identity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import net.rensaren.jndn.Name;
import net.rensaren.jndn.security.SecurityException;

/**
 * Makes identities with their key pair and certificate name.
 */
public class IdentityManager {

    private final MemoryIdentityStorage m_identityStorage;
    private final MemoryPrivateKeyStorage m_privateKeyStorage;

    public IdentityManager(MemoryIdentityStorage identityStorage, MemoryPrivateKeyStorage privateKeyStorage) {
        m_identityStorage = identityStorage;
        m_privateKeyStorage = privateKeyStorage;
    }

    public synchronized Name createIdentityAndCertificate(Name identityName) throws SecurityException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair keyPair = generator.generateKeyPair();

            // Only a certificate name is made here; no certificate is built, signed or stored,
            // unlike jNDN's IdentityManager, which also creates a self-signed certificate for the
            // new key and saves it in the identity storage.
            Name certificateName = new Name(identityName).append("KEY")
                    .append("ksk-" + System.currentTimeMillis()).append("ID-CERT");
            m_privateKeyStorage.m_keyPairByCertificate.put(certificateName.toUri(), keyPair);
            m_identityStorage.m_certificateByIdentity.put(identityName.toUri(), certificateName);
            return certificateName;
        }
        catch (NoSuchAlgorithmException e) {
            throw new SecurityException("cannot make a key pair: " + e.getMessage());
        }
    }

    public synchronized void setDefaultIdentity(Name identityName) throws SecurityException {
        if (!m_identityStorage.m_certificateByIdentity.containsKey(identityName.toUri()))
            throw new SecurityException("unknown identity " + identityName.toUri());
        m_identityStorage.m_defaultIdentity = identityName;
    }

    public synchronized Name getDefaultCertificateName() throws SecurityException {
        if (m_identityStorage.m_defaultIdentity == null)
            throw new SecurityException("no default identity");
        return m_identityStorage.m_certificateByIdentity.get(m_identityStorage.m_defaultIdentity.toUri());
    }

    public synchronized KeyPair getKeyPair(Name certificateName) throws SecurityException {
        KeyPair keyPair = m_privateKeyStorage.m_keyPairByCertificate.get(certificateName.toUri());
        if (keyPair == null)
            throw new SecurityException("no key for " + certificateName.toUri());
        return keyPair;
    }
}
