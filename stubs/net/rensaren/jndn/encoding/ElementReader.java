/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn.encoding;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Collects the bytes a transport reads and hands its listener each whole
 * element, whether several come in one read or one is split over several.
 */
public class ElementReader {

    private final ElementListener m_listener;
    private ByteArrayOutputStream m_partial = new ByteArrayOutputStream();

    public ElementReader(ElementListener listener) {
        m_listener = listener;
    }

    public void onReceivedData(ByteBuffer data) throws EncodingException {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        m_partial.write(bytes, 0, bytes.length);

        ByteBuffer input = ByteBuffer.wrap(m_partial.toByteArray());
        while (input.hasRemaining()) {
            int start = input.position();
            long type = Tlv.readVarNumber(input);
            long length = Tlv.readVarNumber(input);
            if (type != Tlv.INTEREST && type != Tlv.DATA && type != -1) {
                m_partial = new ByteArrayOutputStream();
                throw new EncodingException("not an Interest or Data element: type " + type);
            }
            if (type == -1 || length == -1 || input.remaining() < length) {
                // wait for the rest of the element
                input.position(start);
                break;
            }
            int end = input.position() + (int) length;
            ByteBuffer element = ByteBuffer.wrap(input.array(), start, end - start).slice();
            input.position(end);
            m_listener.onReceivedElement(element);
        }

        m_partial = new ByteArrayOutputStream();
        m_partial.write(input.array(), input.position(), input.remaining());
    }
}
