package com.pelvaro.client.upd;

import com.pelvaro.client.upd.datatypes.CarriageReturnCommand;
import com.pelvaro.client.upd.datatypes.LineFeed;
import com.pelvaro.client.upd.datatypes.Operation;
import com.pelvaro.client.upd.datatypes.PageBreak;
import com.pelvaro.client.upd.datatypes.PclCommand;
import com.pelvaro.client.upd.datatypes.RasterBytes;
import com.pelvaro.client.upd.datatypes.RawData;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Provides an iterator interface over the passed InputStream.
 * Implements high level functions that should be used to operate on the stream.
 */

public class PclParser implements PclConstants {
	private static final int BUFFER_SIZE = 512;
	private static final int INITIAL_ARRAY_SIZE = 64;
	private static final int GROWTH_STEP = 256;

	/**
	 * Maps each thread to a weak reference to its parser, so one thread's stream is never read by
	 * another.
	 */
	private static Hashtable readersByThread = new Hashtable(5);
	private DataInputStream input;
	// Two spare bytes at the start leave room for pushing back characters.
	private byte[] buffer = new byte[BUFFER_SIZE + 3];
	private int bufferPos = 0;
	private int bufferLimit = 0;

	/**
	 * Gets the parser of the current thread.
	 * 
	 * @return the parser owned by this thread, or null if there is none.
	 */
	public static PclParser current() {
		WeakReference ref = (WeakReference) readersByThread.get(Thread.currentThread());
		if (null != ref && null != ref.get()) {
			return (PclParser) ref.get();
		}
		return null;
	}

	/**
	 * Removes the parser of the current thread.
	 */
	public static void release() {
		readersByThread.remove(Thread.currentThread());
	}

	/**
	 * Gets the parser of the current thread. Creates a new instance if one does
	 * not exist for the current Thread.
	 * <p>
	 * If there is already a parser for this Thread, it will ignore the passed
	 * stream and return the existing parser.
	 * 
	 * @param s
	 *            The stream to read from.
	 * @return the parser owned by this thread.
	 */
	public static PclParser getInstance(InputStream s) {
		WeakReference ref = (WeakReference) readersByThread.get(Thread.currentThread());
		if (null != ref && null != ref.get()) {
			return (PclParser) ref.get();
		} else {
			PclParser r = new PclParser(s);
			// The map keys hold threads strongly; the entry stays until release() is called on
			// that thread.
			readersByThread.put(Thread.currentThread(), new WeakReference(r));
			return r;
		}
	}

	private PclParser(InputStream passedInput) {
		input = new DataInputStream(new BufferedInputStream(passedInput));
	}

	/**
	 * Basic iterator functionality.
	 * 
	 * @return next String character.
	 * @throws EOFException
	 *             when end of stream is reached.
	 */
	private char nextChar() throws PclPrintException, EOFException {
		// Check to see if the buffer is empty. If so, read in a new chunk.
		if (bufferPos == bufferLimit) {
			int bytesRead = 0;
			try {
				// The chunk lands after the two spare bytes, at index 2.
				bytesRead = input.read(buffer, 2, BUFFER_SIZE);
			} catch (IOException e) {
				throw new PclPrintException("***An IO Exception Occured");
			}
			if (bytesRead < 0)
				throw new EOFException();
			// A read of 0 bytes leaves bufferPos equal to bufferLimit, so the next call reads
			// again instead of returning stale data.
			bufferLimit = bytesRead + 2;
			bufferPos = 2;
		}
		return (char) buffer[bufferPos++];
	}

	private void pushBack(char c) {
		// Writes into the slot just consumed, so it works only right after nextChar. Three
		// pushbacks straight after a refill would go below index 0.
		buffer[--bufferPos] = (byte) c;
	}

	/**
	 * A leading minus makes the value negative, so "-5" returns -5.
	 * The first character that is not part of a number is pushed back.
	 */
	private double readNumber() throws PclCharacterException, PclPrintException, EOFException {
		int sign = 0;
		double number = 0;
		int multiplier = 1;
		boolean decimal = false;
		char c = '0';
		// Reads the characters +-.0-9
		while (true) {
			c = nextChar();
			switch (c) {
			case '+':
				sign = 0;
				continue;
			case '-':
				sign = 1;
				continue;
			case '.':
				decimal = true;
				continue;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				if (decimal) {
					multiplier *= 10;
					// Each decimal digit is scaled by a growing power of ten: "2.25" gives 2 +
					// 2/10 + 5/100.
					number += ((double) (c - '0') / multiplier);
				} else {
					number = (number * 10) + (c - '0');
				}
				break;
			default:
				// if not number then value is complete
				pushBack(c);
				return sign == 1 ? -number : number;
			}
		}
	}

	/* Public methods */

	/**
	 * @return RawData Object.
	 */
	public RawData readText() throws PclPrintException, EOFException {
		byte[] buf = new byte[INITIAL_ARRAY_SIZE];
		int pos = 0;
		int arrayLimit = INITIAL_ARRAY_SIZE;
		char c = nextChar();
		// Stops at any control character that readOperation handles and pushes it back for the
		// next call.
		while (c != ESC_CHAR && c != FORM_FEED_CHAR && c != LINE_FEED_CHAR && c != CARRIAGE_RETURN_CHAR) {
			if (pos == arrayLimit) {
				byte[] largerBuf = buf;
				// The array grows in fixed steps of 256 bytes: 64, then 320, then 576.
				buf = new byte[arrayLimit += GROWTH_STEP];
				System.arraycopy(largerBuf, 0, buf, 0, largerBuf.length);
				largerBuf = null;
			}
			buf[pos++] = (byte) c;
			c = nextChar();
		}
		pushBack(c);
		// Only the first pos bytes are valid; the array may be longer.
		return new RasterBytes(buf, pos);
	}

	/**
	 * @param i
	 *            The number of bytes to read.
	 * @return RawData Object.
	 * @throws PclPrintException
	 */
	public RawData readBytes(int i) throws PclPrintException {
		if (i < 0) {
			throw new PclPrintException("***Invalid data read length " + i);
		}
		int length = i;
		// The buffer grows as data arrives, up to the requested length.
		byte[] dataBuffer = new byte[Math.min(length, BUFFER_SIZE)];
		int dataBufferPos = 0;

		// Grab what left over we have buffered.
		while (bufferPos < bufferLimit && 0 < i) {
			if (dataBufferPos == dataBuffer.length) {
				dataBuffer = growDataBuffer(dataBuffer, length);
			}
			dataBuffer[dataBufferPos++] = buffer[bufferPos++];
			--i;
		}

		// Read the rest.
		if (i > 0) {
			try {
				while (i > 0) {
					if (dataBufferPos == dataBuffer.length) {
						dataBuffer = growDataBuffer(dataBuffer, length);
					}
					int n = Math.min(i, dataBuffer.length - dataBufferPos);
					// readFully blocks until n bytes arrive. An early end of stream becomes a
					// PclPrintException that names the requested length.
					input.readFully(dataBuffer, dataBufferPos, n);
					dataBufferPos += n;
					i -= n;
				}
			} catch (EOFException e) {
				throw new PclPrintException("***Run out of data in the middle of a data read of length " + length);
			} catch (IOException e) {
				throw new PclPrintException("***An IO Exception Occured: " + e);
			}
		}
		return new RawData(dataBuffer);
	}

	private static byte[] growDataBuffer(byte[] old, int length) {
		// The buffer doubles and never exceeds the requested length; the long math stops overflow
		// near the int limit.
		long doubled = Math.max((long) old.length * 2, BUFFER_SIZE);
		byte[] larger = new byte[(int) Math.min(length, doubled)];
		System.arraycopy(old, 0, larger, 0, old.length);
		return larger;
	}

	/**
	 * Tries to read one executable Operation from the datastream. Either an
	 * executable language command (Text datatype), or an ESC_CHAR followed by a
	 * PCL command.
	 * 
	 * @return an Operation object containing the information to execute this
	 *         Operation.
	 * @throws PclCharacterException
	 */
	public Operation readOperation() throws PclCharacterException, PclPrintException, EOFException {
		char group;
		char c = nextChar();
		switch (c) {
		case LINE_FEED_CHAR:
			return new LineFeed();
		case FORM_FEED_CHAR:
			return new PageBreak();
		case CARRIAGE_RETURN_CHAR:
			return new CarriageReturnCommand();
		case ESC_CHAR:
			// Group chars 33-47 start a parameterized command, 48-126 a two-character one.
			if ((group = nextChar()) < 33) {
				throw new PclCharacterException("Chars < 33 not valid");
			} else if (group < 48) {
				PclCommand command = null;
				double numericArgument = 0;
				char parameterGroup = group;
				char parameterCode = 0;
				char parameterIndex = 0;
				command: while (true) {
					switch (c = nextChar()) {
					// char<code>+-0-9</code>
					case '+':
					case '-':
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						// build up numericArguments
						pushBack(c);
						numericArgument = readNumber();
						break;
					default:
						// A character from 64 to 94 ends the sequence and becomes the parameter
						// code.
						if (c < 64) {
							throw new PclCharacterException("Chars < 64 (not a number) not valid");
						} else if (c < 95) {
							parameterCode = c;
							command = PclCommand.createFromParameters(parameterGroup, parameterIndex, parameterCode, numericArgument);
							break command;
						} else if ('_' == c) {
							// Char 95 not valid.
							throw new PclCharacterException("Char 95 not valid");
						} else if (c < 127) {
							if (parameterIndex != 0) {
								// Combined sequence: finish this parameter and queue the prefix for the next one.
								pushBack(parameterIndex);
								pushBack(parameterGroup);
								pushBack(ESC_CHAR);
								// Subtracting 32 turns the lowercase terminator into its uppercase
								// code.
								command = PclCommand.createFromParameters(parameterGroup, parameterIndex, (char) (c - 32), numericArgument);
								break command;
							}
							parameterIndex = c;
							break;
						} else {
							throw new PclCharacterException("Character not valid");
						}
					}
				}
				return command;
			} else if (group < 127) {
				// Two-character escape sequence
				return PclCommand.createFromCode(group);

			} else {
				throw new PclCharacterException("Character not valid");
			}

		default:
			// Any other byte begins text; it is pushed back so readText sees it.
			pushBack(c);
			return readText();
		}
	}
}
