/*
 * Encrypts a stream with AES-CBC under a key derived from a password by PBKDF2, and decrypts such
 * streams back. encrypt draws a fresh random salt, gets the key and an 8-byte password check from
 * one deriveKey call, writes the header, and then streams cipher text. decrypt reads the same
 * header fields in the same order through readHeader and derives again from the stored salt and
 * key length. It rejects a wrong password by the check before decrypting anything, then streams
 * plain text. The two methods share only this layout, the constants and the SecureRandom.
 */
package net.rensaren.netty.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based AES encryption of streams.
 *
 * Stream layout written by {@link #encrypt} and read by {@link #decrypt}:
 * ["AES" magic][1 byte key length in bytes (16, 24 or 32)][16 byte salt][8 byte password check][16 byte IV][cipher text].
 * The AES key and the password check both come from one PBKDF2 output over password and salt;
 * the cipher text is AES/CBC/PKCS5Padding over the whole input.
 */
public class AES {

    /**
     * Both sides must use the same algorithm, iteration count and lengths, because decrypt learns
     * only the key length and salt from the stream. Changing any of them makes existing streams
     * fail the password check or the header parse.
     */
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final byte[] MAGIC = {'A', 'E', 'S'};
    private static final int ITERATIONS = 4096;
    private static final int SALT_LENGTH = 16;
    private static final int CHECK_LENGTH = 8;
    private static final int IV_LENGTH = 16;
    private static final int BUFFER_SIZE = 4096;

    /**
     * One instance serves every call, for salts and, through Cipher.init, for the IV. SecureRandom
     * is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class InvalidKeyLengthException extends Exception {
        InvalidKeyLengthException(int length) {
            super("invalid AES key length: " + length + " (must be 128, 192 or 256)");
        }
    }

    /**
     * Raised when the provider rejects the key with InvalidKeyException, as under a crypto policy
     * that limits AES key sizes.
     */
    public static class StrongEncryptionNotAvailableException extends Exception {
        StrongEncryptionNotAvailableException(int keyLength, Throwable cause) {
            super(keyLength + " bit AES encryption is not available", cause);
        }
    }

    public static class InvalidPasswordException extends Exception {
        InvalidPasswordException() {
            super("invalid password");
        }
    }

    public static class InvalidAESStreamException extends Exception {
        InvalidAESStreamException(String message) {
            super(message);
        }

        InvalidAESStreamException(Throwable cause) {
            super("invalid AES stream", cause);
        }
    }

    private AES() { /* static methods only */ }

    /**
     * encrypts input to output with a key of the given length (128, 192 or 256 bits) derived from password
     */
    public static void encrypt(int keyLength, char[] password, InputStream input, OutputStream output)
            throws InvalidKeyLengthException, StrongEncryptionNotAvailableException, IOException {
        // The value is in bits, so 256 gives a 32-byte key.
        if (keyLength != 128 && keyLength != 192 && keyLength != 256) {
            throw new InvalidKeyLengthException(keyLength);
        }

        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        // derived holds keyLength/8 + 8 bytes. For 256 bits, bytes 0 to 31 are the key and bytes
        // 32 to 39 are the password check.
        byte[] derived = deriveKey(password, salt, keyLength);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CIPHER);
            // No IV is passed, so the cipher makes a random one from RANDOM, which getIV reads
            // back for the header. SecretKeySpec copies the key bytes, so clearing derived
            // afterwards leaves the cipher working.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, keyLength / 8, "AES"), RANDOM);
        } catch (InvalidKeyException e) {
            throw new StrongEncryptionNotAvailableException(keyLength, e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(CIPHER + " is not available", e);
        } finally {
            // Only the key part is cleared here, because the check bytes are still needed for the
            // header below.
            Arrays.fill(derived, 0, keyLength / 8, (byte) 0);
        }

        output.write(MAGIC);
        // Written as one byte (16, 24 or 32), which decrypt multiplies back into bits.
        output.write(keyLength / 8);
        output.write(salt);
        output.write(derived, keyLength / 8, CHECK_LENGTH);
        output.write(cipher.getIV());

        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // update can return null or a short array while less than a block is buffered. The
        // remainder comes out of doFinal.
        while ((read = input.read(buffer)) != -1) {
            byte[] encrypted = cipher.update(buffer, 0, read);
            if (encrypted != null) {
                output.write(encrypted);
            }
        }

        try {
            // doFinal adds PKCS5 padding, so even empty input yields one 16-byte block. This is
            // why decrypt treats a stream with no cipher text as invalid.
            output.write(cipher.doFinal());
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new IllegalStateException("AES padding failed while encrypting", e);
        }
    }

    /**
     * decrypts a stream made by encrypt from input (read to its end) to output
     */
    public static void decrypt(char[] password, InputStream input, OutputStream output)
            throws InvalidPasswordException, InvalidAESStreamException, IOException, StrongEncryptionNotAvailableException {
        if (!Arrays.equals(readHeader(input, MAGIC.length), MAGIC)) {
            throw new InvalidAESStreamException("invalid AES stream: not made by AES.encrypt");
        }
        // read() gives -1 at end of stream, which falls into the unknown key length error.
        int keyBytes = input.read();
        if (keyBytes != 16 && keyBytes != 24 && keyBytes != 32) {
            throw new InvalidAESStreamException("invalid AES stream: unknown key length " + keyBytes);
        }
        int keyLength = keyBytes * 8;

        byte[] salt = readHeader(input, SALT_LENGTH);
        byte[] check = readHeader(input, CHECK_LENGTH);
        byte[] iv = readHeader(input, IV_LENGTH);

        byte[] derived = deriveKey(password, salt, keyLength);
        // MessageDigest.isEqual takes the same time wherever the bytes differ. A wrong password is
        // reported here, before anything is written to output.
        if (!MessageDigest.isEqual(check, Arrays.copyOfRange(derived, keyBytes, keyBytes + CHECK_LENGTH))) {
            throw new InvalidPasswordException();
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, keyBytes, "AES"), new IvParameterSpec(iv));
        } catch (InvalidKeyException e) {
            throw new StrongEncryptionNotAvailableException(keyLength, e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(CIPHER + " is not available", e);
        } finally {
            // Unlike encrypt, the whole array is cleared here, since the check has already been
            // compared.
            Arrays.fill(derived, (byte) 0);
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        // Plain text is written as it is decrypted. So when doFinal fails below, output already
        // holds everything except the last block, which the cipher keeps back for unpadding.
        while ((read = input.read(buffer)) != -1) {
            total += read;
            byte[] decrypted = cipher.update(buffer, 0, read);
            if (decrypted != null) {
                output.write(decrypted);
            }
        }
        if (total == 0) {
            throw new InvalidAESStreamException("invalid AES stream: no cipher text");
        }

        try {
            output.write(cipher.doFinal());
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidAESStreamException(e);
        }
    }

    private static byte[] readHeader(InputStream input, int length) throws IOException, InvalidAESStreamException {
        // readNBytes blocks until length bytes arrive or the stream ends, so a shorter result
        // means the stream ended inside the header.
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new InvalidAESStreamException("invalid AES stream: header cut short");
        }
        return bytes;
    }

    /**
     * PBKDF2 over password and salt: the AES key followed by the password check value
     */
    private static byte[] deriveKey(char[] password, byte[] salt, int keyLength) {
        // The length argument is in bits: the key bits plus 64 check bits. For example, 256 + 64 =
        // 320 bits, which is 40 bytes.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, keyLength + CHECK_LENGTH * 8);
        try {
            return SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(KEY_DERIVATION + " is not available", e);
        } finally {
            // Clears the spec's own copy of the password. The caller's array is left as it is.
            spec.clearPassword();
        }
    }
}
