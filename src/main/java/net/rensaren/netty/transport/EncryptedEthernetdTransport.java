/*
 * Adds password-based AES encryption to the Ethernetd transport. send encrypts each outgoing
 * payload before writing it to the channel that the inherited connect opens, and processEvents
 * decrypts each frame from the connected host before handing it to the inherited element reader.
 * connect must run first so that channel, hostStr and elementReader are set.
 */
package net.rensaren.netty.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import net.rensaren.jndn.encoding.EncodingException;
import net.rensaren.netty.crypto.AES;

public class EncryptedEthernetdTransport 
	extends EthernetdTransport
{
	private static final Logger LOGGER = Logger.getLogger( EncryptedEthernetdTransport.class.getName() );
    
    private String m_password;
    
    /**
     * creates a new EncryptedEthernetdTransport with the given password
     */
	public EncryptedEthernetdTransport(String password)
	{
		super();
	
		m_password = password;
	}

	@Override
	public void send (ByteBuffer data) throws IOException
	{
		try		{
			// After the copy, data's position sits at its limit; unlike the UDP transport, the
			// position is not restored.
			byte[] bytes = new byte[data.limit()];
			data.get(bytes);

			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Encryption works on whole in-memory streams, so each send produces one ciphertext
			// array, written with a single channel write.
			AES.encrypt(256, m_password.toCharArray(), input, output);
			
			byte[] encryptedBytes = output.toByteArray();
			channel.write(encryptedBytes);
		} catch (AES.InvalidKeyLengthException e) {
			throw new IOException("error encrypting and writing data to ethernetd channel", e);
		} catch (AES.StrongEncryptionNotAvailableException e) {
			throw new IOException("error encrypting and writing data to ethernetd channel", e);
		} catch (IOException e) {
			throw new IOException("error encrypting and writing data to ethernetd channel", e);
		}
	}



	@Override
	public void processEvents() throws IOException, EncodingException {
        if(channel == null)
        	return;
        
		while (true) {
        	ByteBuffer buffer = ByteBuffer.allocate(8800);
        	
	        // read returns the sender address, or null once no frame is waiting, which ends the
	        // loop.
	        String srcAddr = channel.read(buffer);
	        buffer.flip();
	        if(srcAddr == null)
	        	break;
	        
	        // Only frames from the connected MAC are decrypted, ignoring case, and other frames
	        // are dropped. Unlike the superclass, a broadcast host string does not accept every
	        // sender.
	        if(hostStr.equalsIgnoreCase(srcAddr)) 
	        {
	        	// extract all remaining data as the encrypted payload
	        	byte[] encryptedBytes = new byte[buffer.remaining()];
	        	buffer.get(encryptedBytes);
	        	
	        	// The same 8800-byte buffer is rewound to hold the plaintext; put throws
	        	// BufferOverflowException if the decrypted data is larger than that.
	        	buffer.limit(buffer.capacity());
	        	buffer.position(0);

	        	try {
		        	ByteArrayInputStream input = new ByteArrayInputStream(encryptedBytes);
		        	ByteArrayOutputStream output = new ByteArrayOutputStream();
		        	AES.decrypt(m_password.toCharArray(), input, output);
		        	buffer.put(output.toByteArray());
		        	buffer.flip();
		        	elementReader.onReceivedData(buffer);
	        	} catch (AES.InvalidPasswordException e) {
					// A frame that fails to decrypt is printed to stderr and skipped, and the loop
					// goes on to the next frame.
					e.printStackTrace();
				} catch (AES.InvalidAESStreamException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (AES.StrongEncryptionNotAvailableException e) {
					e.printStackTrace();
				}
	        }
        }
	}
}
