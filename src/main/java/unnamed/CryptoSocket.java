/*
 * Wraps a delegate datagram socket so that outgoing packets pass through one cipher and incoming
 * packets through another, both built from the same parameters. send runs each packet through
 * encrypt and forwards the result to the delegate. receive loops on the delegate until decrypt
 * accepts a packet. In mode 2, a random 4-byte header is put in front of each outgoing payload and
 * stripped after decryption.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

/* ===========================================================================
 * \class UDPCryptoSocket
 * \brief A secure packetsocket that is happy for any amount of data
 * 				 anywhere.
 */

public class CryptoSocket extends DelegatingDatagramSocket
{
	/**
	 * A null spec throws. Two separate cipher instances are made so each keeps its own operation
	 * mode. Both buffers start at 1024 bytes and are only ever replaced by larger ones.
	 */
	public CryptoSocket(CipherParameters spec, int mode) throws GeneralSecurityException
	{
		if (spec != null)
		{
			// Initialize encryptor
			encryptor = CipherFactory.createCipher(spec);
			encryptor.setOperationMode(CipherConstants.ENCRYPT);

			// Initialize decryptor
			decryptor = CipherFactory.createCipher(spec);
			decryptor.setOperationMode(CipherConstants.DECRYPT);

			// Create buffers
			decryptBuffer = new byte[bufferSize];
			encryptBuffer = new byte[bufferSize];

			this.mode = mode;

			// mode 2 prefixes every packet with a random 4 byte header
			if (mode == 2)
				random = new SecureRandom();

			setImpl((DatagramSocketApi) null);
		}
		else
			throw new GeneralSecurityException("Invalid Null Cipher specifier");
	}

	public final CipherParameters getCipherSpec()
	{
		if (encryptor != null)
		{
			System.err.println("*** UDPCryptoSocket.getCipherSpec()");
			Thread.dumpStack();
			return null;
		}
		else
			return null;
	}

	public int getFlags()
	{
		return headerSize;
	}

	/**
	 * Returns null for an empty packet or a failed cipher step. In the default mode the result
	 * wraps the shared encryptBuffer, so it must be sent before the next call overwrites it; the
	 * method is synchronized for that shared buffer. Mode 2 allocates a fresh array, writes the
	 * random header output first, then writes the payload output after those bytes.
	 */
	public final synchronized DatagramPacket encrypt(DatagramPacket in)
	{
		int encReturn = 0;
		DatagramPacket out = null;
		byte[] bytes = null;
		int readLen = in.getLength();
		if (readLen <= 0)
			return null;
		int encrypted = 0;

		switch (mode)
		{
			case 2 :
				{
					bytes = new byte[encryptor.getOutputSize(readLen + 4)];
					byte[] encheader = new byte[4];
					random.nextBytes(encheader);
					encrypted = encryptor.encrypt(encheader, 0, bytes, 0, 4);
					if (encrypted < 0)
						return null;
				}
				break;
			default :
				{
					int needed = encryptor.getOutputSize(readLen);
					if (needed > encryptBuffer.length)
						encryptBuffer = new byte[needed];
					bytes = encryptBuffer;
				}
		}

		encReturn =
			encryptor.decrypt(in.getData(), in.getOffset(), bytes, encrypted, readLen);
		if (encReturn <= 0)
			return null;

		// The length covers header and payload output, for example 8 header bytes plus 16 payload
		// bytes gives 24.
		out = new DatagramPacket(bytes, 0, encReturn + encrypted, in.getAddress(), in.getPort());
		return out;
	}

	/**
	 * Lengths that are not a multiple of 8 are rejected: 20 returns null, 24 is accepted. The
	 * result is the same packet object, rewritten in place.
	 */
	public final DatagramPacket decrypt(DatagramPacket in)
	{
		int encReturn = 0;
		DatagramPacket out = null;
		int readLen = in.getLength();
		if (readLen <= 0 || (readLen % 8) != 0)
			return null;

		if (readLen > decryptBuffer.length)
			decryptBuffer = new byte[readLen];

		encReturn =
			decryptor.decrypt(in.getData(), in.getOffset(), decryptBuffer, 0, readLen);

		switch (mode)
		{
			case 2 :
				// skip the random header
				if (encReturn <= 4)
					return null;
				// After success the plaintext is copied back into the caller's array. In
				// mode 2 the random header is skipped: 20 decrypted bytes give length 16.
				System.arraycopy(decryptBuffer, 4, in.getData(), in.getOffset(), encReturn - 4);
				in.setLength(encReturn - 4);
				break;
			default :
				if (encReturn <= 0)
					return null;
				System.arraycopy(decryptBuffer, 0, in.getData(), in.getOffset(), encReturn);
				in.setLength(encReturn);
		}
		return in;

	}

	public void close()
	{
		super.delegate.close();
	}

	/**
	 * When a packet fails decryption, the caller's original array, offset and length are restored
	 * before retrying, since the delegate's receive shrinks the length to what arrived.
	 */
	public void receive(DatagramPacket packet) throws IOException
	{
		byte[] data = packet.getData();
		int offset = packet.getOffset();
		int length = packet.getLength();

		DatagramPacket crypted = null;
		while (true)
		{
			// Block until existence of data.
			super.delegate.receive(packet);

			// Decrypt the received data.
			crypted = decrypt(packet);
			if (crypted == null)
			{
				packet.setData(data, offset, length);
				Thread.yield();
			}
			else
			{
				break;
			}

		}
	}

	/**
	 * A packet that fails encryption is dropped silently, with no exception.
	 */
	public void send(DatagramPacket packet) throws IOException
	{
		DatagramPacket crypted = encrypt(packet);
		if (crypted != null)
			super.delegate.send(crypted);
	}

	public void send(DatagramPacket packet, byte flags) throws IOException
	{
		DatagramPacket crypted = encrypt(packet);
		if (crypted != null)
			super.delegate.send(crypted, flags);
	}

	private Cipher encryptor;
	private Cipher decryptor;

	private byte[] decryptBuffer;
	private byte[] encryptBuffer;
	private int mode;
	private Random random;

	private int headerSize = 5;
	private static final int bufferSize = 1024;
	private static final int maxPacketSize = 1024;
}
