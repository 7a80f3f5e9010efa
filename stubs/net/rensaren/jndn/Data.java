/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.encoding.Tlv;
import net.rensaren.jndn.util.Blob;

/**
 * An NDN Data packet: a name, meta info, content and, once a KeyChain signed
 * it, a signature.
 */
public class Data {

    private Name m_name;
    private MetaInfo m_metaInfo = new MetaInfo();
    private Blob m_content = new Blob();
    private byte[] m_signatureInfo = null;
    private byte[] m_signatureValue = null;

    public Data(Name name) {
        m_name = new Name(name);
    }

    public Data(Data data) {
        m_name = new Name(data.m_name);
        // Only the FinalBlockId is copied here. jNDN's Data copy constructor copies the whole
        // MetaInfo, including content type and freshness period.
        m_metaInfo = new MetaInfo();
        m_metaInfo.setFinalBlockId(data.m_metaInfo.getFinalBlockId());
        m_content = data.m_content;
        m_signatureInfo = data.m_signatureInfo;
        m_signatureValue = data.m_signatureValue;
    }

    public Name getName() {
        return m_name;
    }

    public Data setName(Name name) {
        m_name = new Name(name);
        return this;
    }

    public Blob getContent() {
        return m_content;
    }

    public Data setContent(Blob content) {
        m_content = content;
        return this;
    }

    public MetaInfo getMetaInfo() {
        return m_metaInfo;
    }

    public Data setMetaInfo(MetaInfo metaInfo) {
        m_metaInfo = metaInfo;
        return this;
    }

    /**
     * Sets the signature that a KeyChain made over getSignedPortion().
     */
    public void setSignature(byte[] signatureInfo, byte[] signatureValue) {
        m_signatureInfo = signatureInfo;
        m_signatureValue = signatureValue;
    }

    /**
     * The encoded name, meta info, content and the given signature info.
     */
    public byte[] getSignedPortion(byte[] signatureInfo) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        byte[] name = m_name.wireEncode();
        value.write(name, 0, name.length);
        ByteArrayOutputStream metaInfo = new ByteArrayOutputStream();
        if (m_metaInfo.getFinalBlockId().getValue().size() > 0) {
            ByteArrayOutputStream component = new ByteArrayOutputStream();
            Tlv.writeTlv(component, Tlv.NAME_COMPONENT, m_metaInfo.getFinalBlockId().getValue().getImmutableArray());
            Tlv.writeTlv(metaInfo, Tlv.FINAL_BLOCK_ID, component.toByteArray());
        }
        Tlv.writeTlv(value, Tlv.META_INFO, metaInfo.toByteArray());
        Tlv.writeTlv(value, Tlv.CONTENT, m_content.getImmutableArray());
        if (signatureInfo != null)
            Tlv.writeTlv(value, Tlv.SIGNATURE_INFO, signatureInfo);
        return value.toByteArray();
    }

    public Blob wireEncode() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        byte[] signed = getSignedPortion(m_signatureInfo);
        value.write(signed, 0, signed.length);
        if (m_signatureValue != null)
            Tlv.writeTlv(value, Tlv.SIGNATURE_VALUE, m_signatureValue);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Tlv.writeTlv(output, Tlv.DATA, value.toByteArray());
        return new Blob(output.toByteArray());
    }

    /**
     * Decodes the value of a Data element.
     */
    public static Data wireDecode(ByteBuffer value) throws EncodingException {
        Data data = new Data(new Name());
        long[] type = new long[1];
        while (value.hasRemaining()) {
            ByteBuffer field = Tlv.readTlv(value, type);
            if (type[0] == Tlv.NAME) {
                data.m_name = Name.wireDecode(field);
            } else if (type[0] == Tlv.CONTENT) {
                data.m_content = new Blob(Tlv.toBytes(field));
            } else if (type[0] == Tlv.SIGNATURE_INFO) {
                data.m_signatureInfo = Tlv.toBytes(field);
            } else if (type[0] == Tlv.SIGNATURE_VALUE) {
                data.m_signatureValue = Tlv.toBytes(field);
            } else if (type[0] == Tlv.META_INFO && field.hasRemaining()) {
                ByteBuffer finalBlockId = Tlv.readTlv(field, type);
                if (type[0] == Tlv.FINAL_BLOCK_ID)
                    data.m_metaInfo.setFinalBlockId(Name.wireDecode(finalBlockId).get(0));
            }
        }
        return data;
    }

    /**
     * The name's URI: caches look Data up by it.
     */
    @Override
    public String toString() {
        return m_name.toUri();
    }
}
