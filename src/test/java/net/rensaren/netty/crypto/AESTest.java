/*
 * Checks that AES refuses bad input with its own exception for each case. A stream encrypted under
 * one password is decrypted with a wrong password, cut short by one byte, cut to its first 20
 * bytes, or replaced by unrelated bytes, and encryption is asked for an unsupported key length.
 */
package net.rensaren.netty.crypto;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class AESTest {

    /**
     * Decrypts into a throwaway buffer, since only whether decryption throws matters here.
     */
    private static void decrypt(String password, byte[] stream) throws Exception {
        AES.decrypt(password.toCharArray(), new ByteArrayInputStream(stream), new ByteArrayOutputStream());
    }

    @Test
    public void badInputIsRefused() throws Exception {
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        AES.encrypt(128, "right".toCharArray(), new ByteArrayInputStream(new byte[100]), encrypted);
        byte[] stream = encrypted.toByteArray();

        assertThrows(AES.InvalidPasswordException.class, () -> decrypt("wrong", stream));
        assertThrows(AES.InvalidAESStreamException.class, () -> decrypt("right", Arrays.copyOf(stream, stream.length - 1)));
        assertThrows(AES.InvalidAESStreamException.class, () -> decrypt("right", Arrays.copyOf(stream, 20)));
        assertThrows(AES.InvalidAESStreamException.class, () -> decrypt("right", "not made by AES".getBytes()));
        // A key length of 100 is refused, unlike the 128 used to build the stream above.
        assertThrows(AES.InvalidKeyLengthException.class, () -> AES.encrypt(100, "right".toCharArray(),
                new ByteArrayInputStream(new byte[1]), new ByteArrayOutputStream()));
    }
}
