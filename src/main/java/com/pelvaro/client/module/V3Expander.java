/*
 * Unpacks a packet whose payloads are read forward from the start while stream headers are read
 * backward from the end, turning it into a list of output chunks. Each header is either an opcode
 * that configures the shared ThinWireDecoder and coder table, or a stream whose payload is
 * decompressed by the coder or passed through. Non-raw streams are preceded by a small tag chunk
 * naming the coder and length. initialize must run first, and the getters rebuild arrays from the
 * vectors that the last expand call filled.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.util.IntHashtable;
import java.util.Vector;

public class V3Expander extends Decoder
{


	/**
	 * Header byte layout: bit 0 means expand and bit 1 tagged, while bits 2..7, masked and shifted
	 * right by 2, give the coder number 0..63.
	 */
	private static final int FLAG_EXPAND = 0x1;

	private static final int FLAG_TAGGED = 0x2;

	private static final int CODER_MASK = 0xFC;

	private static final int CONTINUATION_BIT = 0x80;

	private static final int VIRTUAL_FLAG = 0x2;

	/**
	 * Expanded CODER_SPECIAL streams are tagged as 9, and CODER_RAW streams get no tag at all.
	 */
	private static final int CODER_SPECIAL = 0x3D;

	private static final int CODER_HEADER = 0x3E;

	private static final int CODER_RAW = 0x3F;

	private static final int BOOL_FALSE = 0x0;

	private static final int BOOL_TRUE = 0x1;

	private static final int OP_DEFINE_NR_OF_CODERS = 0x0;

	private static final int OP_ASSIGN_CODER_TO_CHANNEL = 0x1;

	private static final int OP_INITIALISE_SPECIAL_THINWIRE = 0x2;

	private static final int OP_LIGHTWEIGHT_COMPRESSION = 0x3;

	private static final int OP_HEAVYWEIGHT_COMPRESSION = 0x4;

	/**
	 * First bytes of the 2-, 3- and 4-byte tag chunks that addVirtualChunk builds.
	 */
	private static final byte TAG_SHORT = 0x2F;

	private static final byte TAG_MEDIUM = 0x30;

	private static final byte TAG_LONG = 0x31;

	private static final int LENGTH_BIT_LIMIT = 20;

	private static final int LENGTH_SHIFT_LIMIT = 12;

	private static final int DEFAULT_WINDOW_BITS = 32;

	/**
	 * A header byte equal to this starts an opcode rather than a stream; read as a stream it would
	 * mean coder 62 with both flags clear.
	 */
	private static final int SPECIAL_OPCODE = 0xF8;

	/**
	 * These templates are cloned before being filled, so the shared arrays keep their zero bytes.
	 */
	private static final byte[] SHORT_TAG_TEMPLATE = { TAG_SHORT, 0 };

	private static final byte[] MEDIUM_TAG_TEMPLATE = { TAG_MEDIUM, 0, 0 };

	private static final byte[] LONG_TAG_TEMPLATE = { TAG_LONG, 0, 0, 0 };

	/**
	 * Stays null and false until initialize gets a positive power; the known opcodes and expand
	 * streams throw while disabled.
	 */
	private ThinWireDecoder coder;

	private boolean enabled;

	private DecodeResult decodeResult = new DecodeResult();

	private ExpansionCounters expansionCounters = new ExpansionCounters();

	private int nrOfCoders = 0;

	/**
	 * Keys written by opcodes, either a channel number or CODER_SPECIAL, are later looked up by a
	 * stream's coder number.
	 */
	private IntHashtable coderTable = new IntHashtable();

	/**
	 * Three parallel vectors with one entry per chunk: the bytes, an offset that is always 0
	 * because each chunk is its own array, and the length.
	 */
	private Vector outputChunks = new Vector();

	private Vector chunkFlags = new Vector();

	private Vector chunkSizes = new Vector();

	/**
	 * Returns the chunk count; results from the previous call are dropped first.
	 */
	public int expand(byte data[], int pos, int len)
			throws CloneNotSupportedException
	{
		outputChunks.removeAllElements();
		chunkFlags.removeAllElements();
		chunkSizes.removeAllElements();

		int dstPtr = pos;
		// dstPtr moves forward over payloads while prevPtr moves backward over headers, and the
		// loop stops once fewer than two bytes separate them. For a 10-byte packet at pos 0,
		// headers are read from index 9 down.
		int lastPtr = pos + len - 1;
		int prevPtr = lastPtr;

		// stream headers are read backwards from the end of the packet
		while ( prevPtr - dstPtr >= 2 )
		{

			// Example: 0xFD has bit 0 set for expand, bit 1 clear, and coder 63, which is
			// CODER_RAW.
			int streamID = data[prevPtr--] & 0xff;
			boolean flag_expand = ( streamID & FLAG_EXPAND ) != 0;
			boolean flag_tagged = ( streamID & FLAG_TAGGED ) != 0;
			int coderID = ( streamID & CODER_MASK ) >>> 2;

			int dataLength = 0;
			int shift = 7;

			if ( streamID == SPECIAL_OPCODE )
			{
				// Read backward, an opcode is a parameter count, then the opcode byte at prevPtr,
				// then its parameters at prevPtr - 1, prevPtr - 2 and so on.
				int opParamCount = data[prevPtr--] & 0xff;
				switch ( data[prevPtr] )
				{
					case OP_DEFINE_NR_OF_CODERS:
						// The coder count can be set only while enabled and before the coder
						// reports ready.
						if ( opParamCount < 1 || !enabled || coder.isReady() )
							throw new ExpansionException(
									"***Illegal use of V3_DEFINE_NR_OF_CODERS - fatal error***" );

						nrOfCoders = data[prevPtr - 1] & 0xff;

						if ( !coder.restart( nrOfCoders, 65536 ) )
						{
						}
						break;
					case OP_ASSIGN_CODER_TO_CHANNEL:
						if ( opParamCount < 2 || !enabled )
							throw new ExpansionException(
									"***Illegal use of V3_ASSIGN_CODER_TO_CHANNEL - fatal error***" );
						// Stores value under the channel key; a value not below nrOfCoders throws.
						int channel = data[prevPtr - 1] & 0xff;

						int value = data[prevPtr - 2] & 0xff;
						coderTable.put( channel, new Integer( value ) );

						if ( value >= nrOfCoders )
							throw new ExpansionException(
									"***Coder number too great***" );

						break;
					case OP_INITIALISE_SPECIAL_THINWIRE:
						if ( opParamCount < 3 || !enabled )
							throw new ExpansionException(
									"***Illegal use of V3_INITIALISE_SPECIAL_THINWIRE - fatal error***" );
						// value1 + 1 becomes the table entry for CODER_SPECIAL, and value1 +
						// value2 may not exceed nrOfCoders.
						byte value1 = data[prevPtr - 1];
						byte value2 = data[prevPtr - 2];
						byte value3 = data[prevPtr - 3];
						coderTable.put( CODER_SPECIAL, new Integer( value1 + 1 ) );

						if ( value1 + value2 > nrOfCoders )
							throw new ExpansionException(
									"***Too many coders***" );
						break;
					case OP_LIGHTWEIGHT_COMPRESSION:
						if ( opParamCount < 0 || !enabled )
							throw new ExpansionException(
									"***Illegal use of V3_LIGHTWEIGHT_OBJECT_COMPRESSION - fatal error***" );
						// The lightweight and heavyweight opcodes only set the coder's stored
						// flag, to true and false respectively, and both require expansion to be
						// enabled.
						coder.setStored( true );
						break;
					case OP_HEAVYWEIGHT_COMPRESSION:
						if ( opParamCount < 0 || !enabled )
							throw new ExpansionException(
									"***Illegal use of V3_HEAVYWEIGHT_OBJECT_COMPRESSION - fatal error***" );
						coder.setStored( false );
						break;
					// Unknown opcodes have no effect but are still skipped using their parameter
					// count.
					default:
						break;
				}

				// Skips the opcode byte and its parameters: a count of 2 at prevPtr p leaves the
				// next header at p - 3.
				prevPtr -= opParamCount + 1;
				continue;
			}

			// The length is read backward in 7-bit groups, lowest group first, and a set 0x80 bit
			// pulls in one more byte shifted 7 bits further. For example, bytes 0x85 then 0x02
			// give 5 + 2 * 128 = 261. The shift check allows at most three bytes.
			int temp = data[prevPtr--] & 0xff;

			dataLength = temp & 0x7F;
			while ( ( temp & CONTINUATION_BIT ) != 0 )
			{
				if ( ( shift ) >= 21 )
					throw new ExpansionException(
							"***Corrupt data length " + temp + "***" );
				temp = data[prevPtr--] & 0xff;
				dataLength |= temp << shift;
				shift += 7;
			}

			if ( flag_expand )
			{
				if ( !enabled )
					throw new ExpansionException(
							"***Expansion not enabled (1)***" );

				// The stream's coder number must have a nonzero table entry, which is then passed
				// to the coder as its type.
				int coderType = ( (Integer) coderTable.get( coderID ) ).intValue();
				if ( coderType == 0 )
					throw new ExpansionException( "***Undefined decoder***" );

				try
				{
					// The coder receives the payload start dstPtr, the bound lastPtr - 2 and
					// dataLength, and reports back through decodeResult.
					coder.decompress( coderID, (byte) coderType, data, dstPtr,
							lastPtr - 2, dataLength, decodeResult );
				}
				catch ( ExpansionException ee )
				{
					throw ee;
				}

				// The consumed bytes may not run into the headers already read, which begin at
				// prevPtr + 1.
				if ( ( dstPtr + decodeResult.bytesConsumed ) > ( prevPtr + 1 ) )
					throw new ExpansionException(
							"***Consumed length " + decodeResult.bytesConsumed
									+ " too long***" );

				if ( decodeResult.length != dataLength )
				{
				}

				dstPtr += decodeResult.bytesConsumed;

				// Expanded CODER_SPECIAL streams are tagged with 9 instead of their own coder
				// number.
				int compType = coderID;

				if ( coderID == CODER_SPECIAL )
					compType = 0x9;

				if ( coderID != CODER_RAW
				)
					addVirtualChunk( compType, decodeResult.length );
				// The expanded slice is copied into a new chunk, so the chunk does not share
				// decodeResult's buffer.
				addRawChunk( decodeResult.data, decodeResult.offset,
						decodeResult.length );

			}
			else
			{
				// For plain streams the low bit of the length is a flag: 21 means 10 bytes follow
				// with the flag set.
				boolean renewComp = ( dataLength & 0x1 ) != 0;
				dataLength >>>= 1;

				if ( coderID != CODER_RAW )
					addVirtualChunk( coderID, dataLength );

				addRawChunk( data, dstPtr, dataLength );

				if ( renewComp )
				{
					if ( !enabled )
						throw new ExpansionException( "***Expansion not enabled (2)" );
					// When the flag is set, the same plain bytes, already copied out, are also
					// passed to coder.compress under the coder's table entry along with the shared
					// counters.
					coder.compress( coderID,
							( (Integer) coderTable.get( coderID ) ).intValue(),
							data, dstPtr, dataLength, null ,
							0 , 0, expansionCounters );
				}

				dstPtr += dataLength;
			}

		}

		return outputChunks.size();
	}

	/**
	 * Encodes length + 1 in the smallest tag. Length 0 gives TAG_SHORT and the coder, and 10 gives
	 * TAG_MEDIUM, 11 and the coder. Length 300 gives TAG_LONG, 45, 1 and the coder, which is 301
	 * in little-endian. Lengths of 65535 and up throw.
	 */
	private void addVirtualChunk( int coderID, int dataLength )
			throws CloneNotSupportedException
	{
		dataLength++;
		if ( dataLength == 0 )
		{
		}
		else if ( dataLength == 1 )
		{
			byte[] buf = SHORT_TAG_TEMPLATE.clone();
			buf[1] = (byte) coderID;
			outputChunks.addElement( buf );
			chunkSizes.addElement( new Integer( buf.length ) );
			chunkFlags.addElement( new Integer( 0 ) );
		}
		else if ( dataLength < 256 )
		{
			byte[] buf = MEDIUM_TAG_TEMPLATE.clone();
			buf[1] = (byte) dataLength;
			buf[2] = (byte) coderID;
			outputChunks.addElement( buf );
			chunkSizes.addElement( new Integer( buf.length ) );
			chunkFlags.addElement( new Integer( 0 ) );
		}
		else if ( dataLength >= 65536 )
		{
			throw new ExpansionException( "***Too much virtual data***" );
		}
		else
		{
			byte[] buf = LONG_TAG_TEMPLATE.clone();
			buf[1] = (byte) ( dataLength );
			buf[2] = (byte) ( dataLength >>> 8 & 0xff );
			buf[3] = (byte) coderID;

			outputChunks.addElement( buf );
			chunkSizes.addElement( new Integer( buf.length ) );
			chunkFlags.addElement( new Integer( 0 ) );
		}
	}

	/**
	 * The range is copied, so the chunk does not depend on the input array afterwards, and its
	 * offset entry is 0 because the copy starts at index 0.
	 */
	private void addRawChunk( byte[] buffer, int start, int len )
	{

		byte[] raw = new byte[len];
		System.arraycopy( buffer, start, raw, 0, len );
		outputChunks.addElement( raw );
		chunkSizes.addElement( new Integer( len ) );
		chunkFlags.addElement( new Integer( 0 ) );
	}

	/**
	 * Every getter builds a fresh array from the vectors on each call, and all three index the
	 * same chunks in the same order.
	 */
	public byte[][] getBuffers()
	{
		byte[][] chunks = new byte[outputChunks.size()][];
		outputChunks.copyInto( chunks );
		return chunks;
	}

	public int[] getOffsets()
	{
		int size = chunkFlags.size();
		int[] chunkFlagsInt = new int[size];
		for ( int i = 0; i < size; i++ )
		{
			chunkFlagsInt[i] = ( (Integer) chunkFlags.elementAt( i ) )
					.intValue();
		}
		return chunkFlagsInt;
	}

	public int[] getLengths()
	{
		int size = chunkSizes.size();
		int[] chunkSizesInt = new int[size];
		for ( int i = 0; i < size; i++ )
		{
			chunkSizesInt[i] = ( (Integer) chunkSizes.elementAt( i ) )
					.intValue();
		}
		return chunkSizesInt;
	}

	/**
	 * Bit 8 of power is rejected, so 0x1FF throws. A positive power enables expansion and replaces
	 * the coder with a new one built from power cast to a byte. Zero, or a negative power without
	 * bit 8, disables it. The coder table is cleared either way, while nrOfCoders keeps its value.
	 */
	public void initialize( int power, int maxLength )
	{
		if ( ( power & 0x100 ) != 0 )
			throw new IllegalArgumentException(
					"Illegal power for V3 Expander (" + power + ")" );

		if ( power > 0 )
		{
			enabled = true;
			coder = new ThinWireDecoder( (byte) power, DEFAULT_WINDOW_BITS, false );
		}
		else
		{
			enabled = false;
		}
		coderTable.clear();
	}

}
