/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.encoding;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * NDN-TLV types and the helpers that write and read them.
 */
public class Tlv {

    public static final int INTEREST = 5;
    public static final int DATA = 6;
    public static final int NAME = 7;
    public static final int NAME_COMPONENT = 8;
    public static final int NONCE = 10;
    public static final int INTEREST_LIFETIME = 12;
    public static final int META_INFO = 20;
    public static final int CONTENT = 21;
    public static final int SIGNATURE_INFO = 22;
    public static final int SIGNATURE_VALUE = 23;
    public static final int FINAL_BLOCK_ID = 26;
    public static final int SIGNATURE_TYPE = 27;
    public static final int KEY_LOCATOR = 28;
    /** The fork's own type: the Interest is persistent */
    public static final int PERSISTENT = 200;

    public static void writeVarNumber(ByteArrayOutputStream output, long number) {
        if (number < 253) {
            output.write((int) number);
        } else if (number <= 0xFFFF) {
            output.write(253);
            output.write(ByteBuffer.allocate(2).putShort((short) number).array(), 0, 2);
        } else {
            output.write(254);
            output.write(ByteBuffer.allocate(4).putInt((int) number).array(), 0, 4);
        }
    }

    public static void writeTlv(ByteArrayOutputStream output, int type, byte[] value) {
        writeVarNumber(output, type);
        writeVarNumber(output, value.length);
        output.write(value, 0, value.length);
    }

    public static byte[] encodeNonNegativeInteger(long number) {
        return ByteBuffer.allocate(8).putLong(number).array();
    }

    /**
     * Returns the number, or -1 when the input ends before it.
     */
    public static long readVarNumber(ByteBuffer input) {
        if (!input.hasRemaining())
            return -1;
        int first = input.get() & 0xFF;
        int size = first < 253 ? 0 : first == 253 ? 2 : first == 254 ? 4 : 8;
        if (input.remaining() < size)
            return -1;
        long number = size == 0 ? first : 0;
        for (int i = 0; i < size; ++i)
            number = (number << 8) | (input.get() & 0xFF);
        return number;
    }

    /**
     * Reads the value of the next TLV, whose type is put in type[0].
     */
    public static ByteBuffer readTlv(ByteBuffer input, long[] type) throws EncodingException {
        type[0] = readVarNumber(input);
        long length = readVarNumber(input);
        if (type[0] < 0 || length < 0 || length > input.remaining())
            throw new EncodingException("truncated TLV element");
        ByteBuffer value = input.slice();
        value.limit((int) length);
        input.position(input.position() + (int) length);
        return value;
    }

    public static byte[] toBytes(ByteBuffer value) {
        byte[] bytes = new byte[value.remaining()];
        value.duplicate().get(bytes);
        return bytes;
    }

    public static long toNonNegativeInteger(ByteBuffer value) {
        long number = 0;
        while (value.hasRemaining())
            number = (number << 8) | (value.get() & 0xFF);
        return number;
    }
}
