/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;

import net.rensaren.jndn.Data;
import net.rensaren.jndn.Name;
import net.rensaren.jndn.encoding.Tlv;
import net.rensaren.jndn.security.identity.IdentityManager;
import net.rensaren.jndn.security.pib.PibImpl;
import net.rensaren.jndn.security.tpm.TpmBackEnd;

/**
 * Signs Data with the default identity's key (SHA256withECDSA), the
 * certificate name as key locator.
 */
public class KeyChain {

    private static final int SIGNATURE_SHA256_WITH_ECDSA = 3;

    public static class Error extends Exception {

        public Error(String message) {
            super(message);
        }
    }

    private final IdentityManager m_identityManager;

    public KeyChain(IdentityManager identityManager) {
        m_identityManager = identityManager;
    }

    public IdentityManager getIdentityManager() {
        return m_identityManager;
    }

    /**
     * @throws SecurityException while there is no default identity
     */
    public Name getDefaultCertificateName() throws SecurityException {
        return m_identityManager.getDefaultCertificateName();
    }

    public Name createIdentityAndCertificate(Name identityName) throws SecurityException {
        return m_identityManager.createIdentityAndCertificate(identityName);
    }

    public void sign(Data data) throws SecurityException, TpmBackEnd.Error, PibImpl.Error, KeyChain.Error {
        Name certificateName = getDefaultCertificateName();

        ByteArrayOutputStream signatureInfo = new ByteArrayOutputStream();
        Tlv.writeTlv(signatureInfo, Tlv.SIGNATURE_TYPE, new byte[] { SIGNATURE_SHA256_WITH_ECDSA });
        Tlv.writeTlv(signatureInfo, Tlv.KEY_LOCATOR, certificateName.wireEncode());

        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(m_identityManager.getKeyPair(certificateName).getPrivate());
            signer.update(data.getSignedPortion(signatureInfo.toByteArray()));
            data.setSignature(signatureInfo.toByteArray(), signer.sign());
        }
        catch (GeneralSecurityException e) {
            throw new TpmBackEnd.Error("cannot sign: " + e.getMessage());
        }
    }
}
