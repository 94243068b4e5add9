package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.module.protocoldriver.DriverDescriptor;
import com.pelvaro.client.module.protocoldriver.ProtocolDriver;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.net.ProtocolException;
import java.util.Random;

/**
 * Until command 6 or 7 completes, every block in both directions carries a leading command byte.
 * After that, data flows bare and is XOR-chained only while active.
 */
public final class EncryptProtocolDriver extends ProtocolDriver
{
	private static final String LOG_PREFIX = "EncryptProtDriver>  ";

	private static final DriverDescriptor DRIVER_DESCRIPTOR = new DriverDescriptor("Encryption", 1, 1,
			"PDCRYPT1", PRIORITY_HIGH);

	private static final int MODE_1 = 1;
	private static final boolean FLAG_DEFAULT = false;
	private static final int MODE_2 = 1;
	private static final int MODE_0 = 0;

	private boolean initialized = false;
	private boolean active = false;

	private byte recvChain, sendChain,	seed;

	public EncryptProtocolDriver()
	{
		super(FLAG_DEFAULT, DRIVER_DESCRIPTOR);
		// The seed is one random byte, which command 2 sends to the peer. Both chains start from
		// seed | 0x43.
		seed = (byte) new Random().nextInt();
		recvChain = (byte) (seed | 0x43);
		sendChain = (byte) (seed | 0x43);
	}

	// no lock, called from onData, dispatchCommand or handleInit
	private final void decryptBlock(byte[] buffer, int start, int length)
	{
		// Walks backwards so each byte is XORed with its neighbour while that neighbour is still
		// ciphertext. This undoes encryptBlock's forward chaining. length must be at least 1.
		int i, end = start + length - 1;
		byte save = buffer[end], key = seed; // save last byte received and 'scramble' byte
		// decrypt all but the 1st byte using previous byte...
		for (i = end; i > start; --i)
		{
			buffer[i] ^= buffer[i-1] ^ key;
		}
		buffer[start] ^= recvChain ^ key; // decrypt 1st byte using the last byte of the previous block
		// The last ciphertext byte of this block keys the first byte of the next block.
		recvChain = save; // update 'recvChain' with last byte received
	}

	// no lock, called from writeChunk or handleInit
	private final void encryptBlock(byte[] buffer, int start, int length)
	{
		int i, end = start + length - 1;
		byte key = seed; // scramble byte
		// Chains forward on already encrypted bytes. For bytes b0, b1: b0 ^= sendChain ^ seed,
		// then b1 ^= b0 ^ seed.
		buffer[start] ^= sendChain ^ key; // encrypt 1st byte using former last byte sent
		// encrypt all but the 1st byte using previous _encrypted_ byte...
		for (i = start + 1; i <= end; ++i)
			buffer[i] ^= buffer[i - 1] ^ key;
		sendChain = buffer[end]; // save last byte sent
	}

	// no lock, peer is waiting for a response...
	private void dispatchCommand(byte[] buffer, int start, int length) throws Exception
	{
		int cmd = buffer[start] & 0xff;
		switch (cmd)
		{
		case 0: // no encryption...
			// Strips the command byte before passing the data on.
			++start;
			--length;
			downstream.onData(buffer, start, length);
			break;
		case 1: // XOR-encoded data stream...
			++start;
			--length;
			decryptBlock(buffer, start, length); // decrypt block...dispatch.
			downstream.onData(buffer, start, length);
			break;
		case 3: // unsupported commands
		case 4:
		case 5:
			throw new ProtocolException("unknown cmd byte(" + cmd + ")");
		case 2: // request for the 'seed' byte...
			sendSeed();
			// MODE_1 is 1, so this always turns XOR on. initialized stays false, so later blocks
			// still carry command bytes.
			active = 1 == MODE_1; // turn on XOR encoding...
			break;
		case 6: // init encryption policy to OFF...
		case 7: // init encryption policy to ON...
			// cmd 6 yields false (off) and cmd 7 yields true (on). The command byte is skipped.
			handleInit(MODE_0 != cmd - 6, buffer, start+1, length-1);
			break;
		default:
			throw new ProtocolException("unknown cmd byte(" + cmd + ")");
		}
	}

	// no lock, server requires a response...
	private void sendSeed() throws Exception
	{
		byte[] buffer = new byte[] {0x04, 0x00, seed};
		callback.writeChunk(buffer, 0, buffer.length);
		callback.finish();
	}

	// no lock, peer waiting on response
	private void handleInit(boolean isOn, byte[] buffer, int start, int length) throws Exception
	{
		decryptBlock(buffer, start, length);
		// length must be at least 9. The signature is the last 9 decrypted bytes; "OffCrypt "
		// keeps its trailing space to fill 9.
		String signature = new String(buffer, start+length-9, 9);

		// echo the decrypted block back, re-encrypted, behind a command byte
		byte[] resp = new byte[length+1];
		System.arraycopy(buffer, start, resp, 1, length);
		// Both chains advance here, before the signature is checked.
		encryptBlock(resp, 1, resp.length - 1);

		if(isOn)
		{
			if(!"PermCrypt".equals(signature)) {
				throw new ProtocolException("encrypt init failed");
			}

			resp[0] = 7;
			initialized = true;
			active = true;
		}
		else
		{
			if(!"OffCrypt ".equals(signature)) {
				throw new ProtocolException("encrypt init failed");
			}

			resp[0] = 6;
			initialized = true;
			active = false;
		}

		callback.writeChunk(resp, 0, resp.length);
		callback.finish();
	}

	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);
		if (enable == true)
		{
			// Restores both chains to their constructor values, so chaining restarts from a fresh
			// block.
			recvChain = (byte) (seed | 0x43);
			sendChain = (byte) (seed | 0x43);
		}
	}

	public void writeHandshake(PatchableByteArrayOutputStream stream)
	{
		stream.write(1);
	}

	public void onData(byte[] buffer, int offset, int count) throws Exception
	{
		if (isEnabled())
		{
			if (initialized) // dispatch and manage "crypt" setting...
			{
				if(active)
				{
					decryptBlock(buffer, offset, count);
				}

				downstream.onData(buffer, offset, count);
			}
			else {
				dispatchCommand(buffer, offset, count);
			}
		}
		else { // driver disabled: pass data through unchanged
			downstream.onData(buffer, offset, count);
		}

	}

	public synchronized void writeChunk(byte[] buffer, int offset, int count) throws Exception
	{
		if (isEnabled())
		{
			if (initialized)
			{
				if(active) {
					// Encrypts in place, so the caller's buffer holds ciphertext afterwards.
					encryptBlock(buffer, offset, count);
				}
			}
			else
			{
				// make room for the command byte in front of the data
				if (offset < 1)
				{
					byte[] newBuffer = new byte[count + 1];
					System.arraycopy(buffer, offset, newBuffer, 1, count);
					buffer = newBuffer;
					offset = 1;
				}
				if(active) // send xor encoded
				{
					buffer[offset - 1] = 1;
					encryptBlock(buffer, offset, count);
				}
				else { // xor_encoding turned off
					buffer[offset - 1] = 0;
				}
				--offset;
				++count;
			}
		}
		callback.writeChunk(buffer, offset, count);
	}
}
