/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.encoding.Tlv;
import net.rensaren.jndn.util.Blob;

/**
 * An NDN Interest. As in the fork, an Interest may be persistent: it is carried
 * on the wire, and a Face keeps it pending after Data satisfies it.
 */
public class Interest {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Name m_name;
    private Blob m_nonce = new Blob();
    private double m_lifetimeMilliseconds = -1;
    private boolean m_persistent = false;

    public Interest(Name name) {
        m_name = new Name(name);
    }

    public Interest(Interest interest) {
        m_name = new Name(interest.m_name);
        m_nonce = interest.m_nonce;
        m_lifetimeMilliseconds = interest.m_lifetimeMilliseconds;
        m_persistent = interest.m_persistent;
    }

    public Name getName() {
        return m_name;
    }

    public Interest setName(Name name) {
        m_name = new Name(name);
        return this;
    }

    /**
     * The nonce, an empty Blob when unset.
     */
    public Blob getNonce() {
        return m_nonce;
    }

    public Interest setNonce(Blob nonce) {
        m_nonce = nonce;
        return this;
    }

    /**
     * Sets a new random 4-byte nonce, other than the current one.
     */
    public void refreshNonce() {
        byte[] nonce = new byte[4];
        do {
            RANDOM.nextBytes(nonce);
        } while (new Blob(nonce).equals(m_nonce));
        m_nonce = new Blob(nonce);
    }

    public double getInterestLifetimeMilliseconds() {
        return m_lifetimeMilliseconds;
    }

    /**
     * A negative lifetime never expires.
     */
    public Interest setInterestLifetimeMilliseconds(double lifetime) {
        m_lifetimeMilliseconds = lifetime;
        return this;
    }

    public boolean getPersistent() {
        return m_persistent;
    }

    public Interest setPersistent(boolean persistent) {
        m_persistent = persistent;
        return this;
    }

    /**
     * True when this Interest's name is a prefix of the data's name.
     */
    public boolean matchesData(Data data) {
        return m_name.isPrefixOf(data.getName());
    }

    public String toUri() {
        return m_name.toUri();
    }

    /**
     * The name's URI, so that two Interests with one name give one string
     * whatever their nonce.
     */
    @Override
    public String toString() {
        return m_name.toUri();
    }

    public Blob wireEncode() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        byte[] name = m_name.wireEncode();
        value.write(name, 0, name.length);
        if (m_nonce.size() > 0)
            Tlv.writeTlv(value, Tlv.NONCE, m_nonce.getImmutableArray());
        if (m_lifetimeMilliseconds >= 0)
            Tlv.writeTlv(value, Tlv.INTEREST_LIFETIME, Tlv.encodeNonNegativeInteger((long) m_lifetimeMilliseconds));
        if (m_persistent)
            Tlv.writeTlv(value, Tlv.PERSISTENT, new byte[0]);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Tlv.writeTlv(output, Tlv.INTEREST, value.toByteArray());
        return new Blob(output.toByteArray());
    }

    /**
     * Decodes the value of an Interest element.
     */
    public static Interest wireDecode(ByteBuffer value) throws EncodingException {
        Interest interest = new Interest(new Name());
        long[] type = new long[1];
        while (value.hasRemaining()) {
            ByteBuffer field = Tlv.readTlv(value, type);
            if (type[0] == Tlv.NAME)
                interest.m_name = Name.wireDecode(field);
            else if (type[0] == Tlv.NONCE)
                interest.m_nonce = new Blob(Tlv.toBytes(field));
            else if (type[0] == Tlv.INTEREST_LIFETIME)
                interest.m_lifetimeMilliseconds = Tlv.toNonNegativeInteger(field);
            else if (type[0] == Tlv.PERSISTENT)
                interest.m_persistent = true;
        }
        return interest;
    }
}
