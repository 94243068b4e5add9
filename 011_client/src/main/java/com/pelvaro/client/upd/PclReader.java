package com.pelvaro.client.upd;

import com.pelvaro.client.upd.datatypes.ByteData;
import com.pelvaro.client.upd.datatypes.CarriageReturn;
import com.pelvaro.client.upd.datatypes.LineFeed;
import com.pelvaro.client.upd.datatypes.ListByteData;
import com.pelvaro.client.upd.datatypes.PageBreak;
import com.pelvaro.client.upd.datatypes.PclCommand;
import com.pelvaro.client.upd.datatypes.PrinterCommand;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * Provides a PCL print job stream reader, one per thread
 */

public final class PclReader {
    private byte[] buffer; 
    private int position;
    private int limit;
    private DataInputStream input;

    private static Hashtable readers;

    static {
	readers = new Hashtable(5);
    }

    public static PclReader current () {
	WeakReference ref;
	ref = (WeakReference)readers.get(Thread.currentThread());
	if (null == ref || null == ref.get())
	    return null;
	else return (PclReader)ref.get();
    }

    public static PclReader open (InputStream stream) {
	WeakReference ref;
	PclReader reader;
	ref = (WeakReference)readers.get(Thread.currentThread());
	if (null == ref || null == ref.get()) {
	    reader = new PclReader(stream);
	    readers.put(Thread.currentThread(), new WeakReference(reader));
	    return reader;
	} else return (PclReader)ref.get();
    }

    private PclReader (InputStream stream) {
	buffer = new byte[515];
	position = limit = 0;
	input = new DataInputStream(new BufferedInputStream(stream));
    }

    private char readChar () throws PclDataException, EOFException  {
    	if (position == limit) {
	    int i = 0;
	    try {
		// Data starts at offset 2 so that characters can be pushed back
		i = input.read(buffer, 2, 512);

	    } catch (IOException e) {
		throw new PclDataException("***An IO Exception Occured");
	    }

	    if (i < 0) {
	    	throw new EOFException();
	    } else {
		limit = i + 2;
		position = 2;
	    }
    	}
    	return (char)buffer[position++];
    }

    private void unreadChar (char c) {
    	buffer[--position] = (byte)c;
    }

    private double readNumber ()
    	throws PclCharacterException, PclDataException, EOFException {
    	double integer = 0;
    	int scale = 1;
    	int state = 0; // 0=integer, 1=fraction
    	boolean negative = false;
 
    	while (true) {
	    char c = readChar();

	    switch (c) {
	    case '-':
	    	negative = true;
	    case '+':
	    	break;
	    case '.':
	    	state = 1;
	    	break;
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
	    	if (state == 0)
	    	    integer = integer * 10.0 + (c - (char)48);
	    	else {
	    	    scale *= 10;
	    	    integer += (c - (char)48) / (double)scale;
	    	}
	    	break;
	    default:
	    	unreadChar(c);
	    	return negative ? -integer : integer;
	    }
    	}
    }

    public ByteData readText () throws PclDataException, EOFException {
	byte[] buffer = new byte[64];
	int allocated = 64;
	int count = 0;
    	char c;

    	while (true) {
	    c = readChar();
	    switch (c) {
	    case '\u001b':
	    case '\u000c':
	    case '\n':
	    case '\r':
	    	unreadChar(c);
	    	return new ListByteData(buffer, count);
	    }
	    if (count == allocated) {
		byte[] old = buffer;
		buffer = new byte[allocated += 256];
		System.arraycopy(old, 0, buffer, 0, old.length);
	    }
	    buffer[count++] = (byte)c;
    	}
    }

    /**
     * Read a supplied length in bytes from the stream
     * Throws a PclDataException if it runs out of data with some left to read
     */
    public ByteData readBytes (int readLength) throws PclDataException {
	if (readLength < 0)
	    throw new PclDataException("***Invalid data read length " + readLength);
	int goal = readLength;
	// Grow the array as data arrives rather than trusting the declared length up front
	byte[] array = new byte[Math.min(goal, 65536)];
	int pos = 0;
	for(; position<limit && pos < goal; pos++)
	    array[pos] = buffer[position++];
	try {
	    while (pos < goal) {
		if (pos == array.length) {
		    byte[] old = array;
		    array = new byte[(int)Math.min((long)goal, 2L * old.length)];
		    System.arraycopy(old, 0, array, 0, pos);
		}
		input.readFully(array, pos, array.length - pos);
		pos = array.length;
	    }
	} catch (EOFException eof) {
	    throw new PclDataException("***Run out of data in the middle of a data read of length "
				       + goal);
	} catch (IOException io) {
	    throw new PclDataException("***An IO Exception Occured: "+io);
	}
	return new ByteData(array);
    }

    public PclCommand readElement ()
    	throws PclCharacterException, PclDataException, EOFException {
	char c = readChar();
	char symbol;
	char group;
	char letter;
	double value;

	switch (c) {
	case '\n': // Line Feed
	    return new LineFeed();

	case '\r': // Carriage Return
	    return new CarriageReturn();

	case '\f': // Page Break
	    return new PageBreak();

	case '\u001b': // Escape
	    symbol = readChar();
	    if (symbol < (char)'!') {
	    	throw new PclCharacterException("Chars < 33 not valid");

	    } else if (symbol < (char)'0') {
	    	value = 0;
	    	while (true) {
		    c = readChar();
		    if (c == '+' || c == '-' || (c >= '0' && c <= '9')) {
		    	unreadChar(c);
		    	value = readNumber();
		    } else break;
	    	}

	    	if (c < (char)'@') {
		    throw new PclCharacterException("Chars < 64 (not a number) not valid");
	    	} else if (c < (char)'_') {
		    letter = c;
		    group = 0;
		    return PrinterCommand.create(symbol, group, letter, value);

	    	} else if ('_' == c) {
		    throw new PclCharacterException("Char 95 not valid");

	    	} else if (c < (char)'\u007f') {
		    group = c;
		    while (true) {
		    	c = readChar();
		    	if (c == (char)'+' || c == (char)'-' || (c >= (char)'0' && c <= (char)'9')) {
		    	    unreadChar(c);
		    	    value = readNumber();
		    	} else break;
		    }

		    if (c < (char)'@') {
		    	throw new PclCharacterException("Chars < 64 (not a number) not valid");
		    } else if (c < (char)'_') {
	                letter = c;
	                return PrinterCommand.create(symbol, group, letter, value);
	    	    } else if ('_' == c) {
		    	throw new PclCharacterException("Char 95 not valid");
		    } else if (c < (char)'\u007f') {
			// A lower case final character combines several commands:
			// push the escape prefix back so the next read continues
			// with the following command, and use the upper case letter.
			unreadChar(group);
			unreadChar(symbol);
			unreadChar('\u001b');
			return PrinterCommand.create(symbol, group, (char)(c - 32), value);
	    	    } else {
		    	throw new PclCharacterException("Character not valid");
		    }
	    	}
		else {
		    throw new PclCharacterException("Character not valid");
		}
	    } else if (symbol < (char)'\u007f') {
	    	return PrinterCommand.createSimple(symbol);
	    } else {
	    	throw new PclCharacterException("Character not valid");
	    }
    
	default:
	    unreadChar(c);
	    PclCommand text = readText();	    
	    return text;
	}
    }
}
