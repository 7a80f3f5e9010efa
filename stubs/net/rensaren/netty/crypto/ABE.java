/*
 * Stand-in for attribute-based encryption (ciphertext-policy ABE), used by AbeNdnChannel.
 * It gives NO cryptographic guarantee: the symmetric key is only wrapped with a password derived
 * from the public key, so any holder of the public key can unwrap it; the policy is only checked
 * against the device's own attribute list.
 */
package net.rensaren.netty.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ABE {

    private static final int KEY_LENGTH = 256;
    private static final Pattern TOKEN = Pattern.compile("[()]|[^\\s()]+");

    private final char[] m_password;
    private final Set<String> m_attributes = new HashSet<>();
    private final SecureRandom m_random = new SecureRandom();

    public static class ABEKey {
        public byte[] symmetricKey;
        public byte[] encryptedSymmetricKey;
    }

    /**
     * @param publicKey bytes shared by all devices
     * @param privateKey this device's attributes as UTF-8 text, separated by spaces, commas or newlines
     */
    public ABE(byte[] publicKey, byte[] privateKey) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(publicKey)) {
            hex.append(String.format("%02x", b));
        }
        m_password = hex.toString().toCharArray();

        for (String attribute : new String(privateKey, StandardCharsets.UTF_8).split("[\\s,]+")) {
            if (!attribute.isEmpty()) {
                m_attributes.add(attribute);
            }
        }
    }

    /**
     * makes a fresh random symmetric key and wraps it together with the policy
     * layout of encryptedSymmetricKey: [policy length int][policy UTF-8][AES stream of the key]
     */
    public ABEKey generateABEKey(String policy) throws Exception {
        satisfies(policy); // throws on a malformed policy

        ABEKey key = new ABEKey();
        key.symmetricKey = new byte[KEY_LENGTH / 8];
        m_random.nextBytes(key.symmetricKey);

        byte[] policyBytes = policy.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(ByteBuffer.allocate(4).putInt(policyBytes.length).array());
        output.write(policyBytes);
        AES.encrypt(KEY_LENGTH, m_password, new ByteArrayInputStream(key.symmetricKey), output);
        key.encryptedSymmetricKey = output.toByteArray();
        return key;
    }

    /**
     * @return the symmetric key, or null when this device's attributes do not satisfy the key's policy
     */
    public byte[] decryptKey(byte[] cipherKey) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(cipherKey);
        int policyLength = buffer.getInt();
        if (policyLength < 0 || policyLength > buffer.remaining()) {
            throw new IllegalArgumentException("invalid ABE cipher key: policy length " + policyLength);
        }
        String policy = new String(cipherKey, 4, policyLength, StandardCharsets.UTF_8);
        if (!satisfies(policy)) {
            return null;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AES.decrypt(m_password, new ByteArrayInputStream(cipherKey, 4 + policyLength, buffer.remaining() - policyLength), output);
        return output.toByteArray();
    }

    private boolean satisfies(String policy) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(policy);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        int[] pos = {0};
        boolean result = parseOr(tokens, pos);
        if (pos[0] != tokens.size()) {
            throw new IllegalArgumentException("malformed ABE policy \"" + policy + "\" at token " + pos[0]);
        }
        return result;
    }

    // or := and ("or" and)*
    private boolean parseOr(List<String> tokens, int[] pos) {
        boolean result = parseAnd(tokens, pos);
        while (pos[0] < tokens.size() && tokens.get(pos[0]).equalsIgnoreCase("or")) {
            pos[0]++;
            result |= parseAnd(tokens, pos);
        }
        return result;
    }

    // and := term ("and" term)*
    private boolean parseAnd(List<String> tokens, int[] pos) {
        boolean result = parseTerm(tokens, pos);
        while (pos[0] < tokens.size() && tokens.get(pos[0]).equalsIgnoreCase("and")) {
            pos[0]++;
            result &= parseTerm(tokens, pos);
        }
        return result;
    }

    // term := "(" or ")" | attribute
    private boolean parseTerm(List<String> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            throw new IllegalArgumentException("malformed ABE policy: unexpected end");
        }
        String token = tokens.get(pos[0]++);
        if (token.equals("(")) {
            boolean result = parseOr(tokens, pos);
            if (pos[0] >= tokens.size() || !tokens.get(pos[0]++).equals(")")) {
                throw new IllegalArgumentException("malformed ABE policy: missing \")\"");
            }
            return result;
        }
        if (token.equals(")") || token.equalsIgnoreCase("and") || token.equalsIgnoreCase("or")) {
            throw new IllegalArgumentException("malformed ABE policy: unexpected \"" + token + "\"");
        }
        return m_attributes.contains(token);
    }
}
