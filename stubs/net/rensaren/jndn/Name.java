/*
 * Stand-in for the project's fork of the jNDN client library (net.rensaren.jndn),
 * which can't be had: a small JDK-only replacement written from the project's calls.
 */
package net.rensaren.jndn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.jndn.encoding.Tlv;
import net.rensaren.jndn.util.Blob;

/**
 * An NDN name: a list of components, written as a URI such as /a/b%2Fc.
 */
public class Name {

    public static class Component {

        private final Blob m_value;

        public Component(Blob value) {
            m_value = value;
        }

        public Component(String value) {
            this(new Blob(value.getBytes(StandardCharsets.UTF_8)));
        }

        public Blob getValue() {
            return m_value;
        }

        /**
         * A component made only of periods comes out here as just those periods, unlike jNDN,
         * which writes three extra periods so that the URI parses back to the same component.
         */
        public String toEscapedString() {
            StringBuilder result = new StringBuilder();
            for (byte b : m_value.getImmutableArray()) {
                char c = (char) (b & 0xFF);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '-' || c == '.' || c == '_' || c == '~')
                    result.append(c);
                else
                    result.append(String.format("%%%02X", (int) c));
            }
            return result.toString();
        }
    }

    private final List<Component> m_components = new ArrayList<>();

    public Name() {
    }

    public Name(Name name) {
        m_components.addAll(name.m_components);
    }

    /**
     * Parses a URI; "a/b" and "/a/b" are the same name, %XX is unescaped.
     */
    public Name(String uri) {
        // Every part is taken as a component here, so an "ndn:" scheme would become one, unlike
        // jNDN, which strips the scheme first.
        for (String part : uri.split("/")) {
            if (part.isEmpty())
                continue;
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            for (int i = 0; i < part.length(); ++i) {
                char c = part.charAt(i);
                if (c == '%' && i + 2 < part.length()) {
                    value.write(Integer.parseInt(part.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                    value.write(bytes, 0, bytes.length);
                }
            }
            m_components.add(new Component(new Blob(value.toByteArray())));
        }
    }

    /**
     * Appends the string as one component, even when it holds '/'.
     */
    public Name append(String value) {
        m_components.add(new Component(value));
        return this;
    }

    public Name append(Name name) {
        m_components.addAll(name.m_components);
        return this;
    }

    public Component get(int i) {
        return m_components.get(i >= 0 ? i : m_components.size() + i);
    }

    /**
     * The components from index start to the end.
     */
    public Name getSubName(int start) {
        Name name = new Name();
        name.m_components.addAll(m_components.subList(Math.min(start, m_components.size()), m_components.size()));
        return name;
    }

    public int size() {
        return m_components.size();
    }

    public String toUri() {
        if (m_components.isEmpty())
            return "/";
        StringBuilder uri = new StringBuilder();
        for (Component component : m_components)
            uri.append('/').append(component.toEscapedString());
        return uri.toString();
    }

    public boolean isPrefixOf(Name name) {
        if (m_components.size() > name.m_components.size())
            return false;
        for (int i = 0; i < m_components.size(); ++i) {
            if (!m_components.get(i).getValue().equals(name.m_components.get(i).getValue()))
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return toUri();
    }

    public byte[] wireEncode() {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (Component component : m_components)
            Tlv.writeTlv(value, Tlv.NAME_COMPONENT, component.getValue().getImmutableArray());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Tlv.writeTlv(output, Tlv.NAME, value.toByteArray());
        return output.toByteArray();
    }

    public static Name wireDecode(ByteBuffer value) throws EncodingException {
        Name name = new Name();
        long[] type = new long[1];
        while (value.hasRemaining()) {
            byte[] component = Tlv.toBytes(Tlv.readTlv(value, type));
            name.m_components.add(new Component(new Blob(component)));
        }
        return name;
    }
}
