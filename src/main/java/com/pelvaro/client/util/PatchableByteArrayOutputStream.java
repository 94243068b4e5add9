package com.pelvaro.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A byte array output stream that can contain 'fixup' instructions directing
 * that a two- or four-byte offset is to be written into that location of the array.
 */

public final class PatchableByteArrayOutputStream extends ByteArrayOutputStream {
    private Vector offsets16;	// vector of TaggedObject entries
    private Vector offsets32;	// vector of TaggedObject entries
    private Vector lengthMarkers = new Vector();	// indexes that receive the total length

    public PatchableByteArrayOutputStream(int initialSize) {
        super(initialSize);
        offsets16 = new Vector();
        offsets32 = new Vector();
    }

    public PatchableByteArrayOutputStream() {
    	this(32);
    }

    public final void writeByte(byte b) {
        addOffset16Fixup(new byte[] { b }, 0, 1);
    }
    
    public final void addOffset16Fixup(byte[] array) {
        // add a fixup only if the non-null array is of non-zero length
        if ((array != null) && (array.length != 0)) {
            offsets16.addElement(new TaggedObject(size(), array));
        }

        // write zero for all cases
        write(0x00);
        write(0x00);
    }

	public final void addOffset32Fixup(byte[] array) {
        // add a fixup only if the non-null array is of non-zero length
        if ((array != null) && (array.length != 0)) {
            offsets32.addElement(new TaggedObject(size(), array));
        }
        
        // write zero for all cases
        write(0x00);
        write(0x00);
        write(0x00);
        write(0x00);
    }
    
	public final void addOffset16Fixup(byte[] array, int offset, int length) {
		if (array != null && (offset != 0 || length != array.length)) {
			byte[] slice = new byte[length];
			System.arraycopy(array, offset, slice, 0, length);
			array = slice;
		}
		addOffset16Fixup(array);
	}

	public final void addOffset32Fixup(byte[] array, int offset, int length) {
		if (array != null && (offset != 0 || length != array.length)) {
			byte[] slice = new byte[length];
			System.arraycopy(array, offset, slice, 0, length);
			array = slice;
		}
		addOffset32Fixup(array);
	}

    public final byte[] toByteArray() {
        if (offsets16.isEmpty() && offsets32.isEmpty()) {
            // don't waste copy cycles except where fixups are present
            return fillLengths(super.toByteArray());
        }

        byte[] fixedArray = super.toByteArray();
        
        ByteArrayOutputStream appendix = new ByteArrayOutputStream();

        // handle 16 bit offset fixups
        for (Enumeration offsets = offsets16.elements(); offsets.hasMoreElements(); ) {
            // pick up an entry in the fixups
            int offset = fixedArray.length + appendix.size();
            TaggedObject fixupEntry = (TaggedObject)offsets.nextElement();

            // add it to the appendix
            byte[] source = (byte[])fixupEntry.value;
            appendix.write(source, 0, source.length);
            
            // fixup an entry in the original array
            fixedArray[fixupEntry.index]   = (byte)(offset);
            fixedArray[fixupEntry.index+1] = (byte)(offset >> 8);
        }

        byte[] appendix16 = appendix.toByteArray();
        appendix = new ByteArrayOutputStream();

        // handle 32 bit offset fixups
        for (Enumeration offsets = offsets32.elements(); offsets.hasMoreElements(); ) {
            // pick up an entry in the fixups
            int offset = fixedArray.length + appendix16.length + appendix.size();
            TaggedObject fixupEntry = (TaggedObject)offsets.nextElement();

            // add it to the appendix
            byte[] source = (byte[])fixupEntry.value;
            appendix.write(source, 0, source.length);
            
            // fixup an entry in the original array
            fixedArray[fixupEntry.index]   = (byte)(offset);
            fixedArray[fixupEntry.index+1] = (byte)(offset >> 8);
            fixedArray[fixupEntry.index+2] = (byte)(offset >> 16);
            fixedArray[fixupEntry.index+3] = (byte)(offset >> 24);
        }

        byte[] appendix32 = appendix.toByteArray();

        // create result with fixups
        byte[] result = new byte[fixedArray.length + appendix16.length + appendix32.length];
        System.arraycopy(fixedArray,   0, result, 0,                        fixedArray.length);
        System.arraycopy(appendix16,   0, result, fixedArray.length,        appendix16.length);
        System.arraycopy(appendix32,   0, result, fixedArray.length + appendix16.length, appendix32.length);

        return fillLengths(result);
    }

    /** Reserves two bytes that receive the total length of the output. */
    public final void writeOffsetMarker() {
        lengthMarkers.addElement(new Integer(size()));
        write(0);
        write(0);
    }

    private byte[] fillLengths(byte[] result) {
        for (Enumeration e = lengthMarkers.elements(); e.hasMoreElements(); ) {
            int index = ((Integer)e.nextElement()).intValue();
            result[index] = (byte)result.length;
            result[index + 1] = (byte)(result.length >> 8);
        }
        return result;
    }

    public final void writeTo(OutputStream out) throws IOException {
        byte[] array = toByteArray();
        out.write(array, 0, array.length);
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public final void reset() {
        super.reset();
        offsets16.removeAllElements();
        offsets32.removeAllElements();
        lengthMarkers.removeAllElements();
    }
    
    public final int getTotalSize() {
        int result = super.size();
        
        for (Enumeration offsets = offsets16.elements(); offsets.hasMoreElements(); ) {
            TaggedObject entry = (TaggedObject)offsets.nextElement();
            result += ((byte[]) entry.value).length;
        }

        for (Enumeration offsets = offsets32.elements(); offsets.hasMoreElements(); ) {
            TaggedObject entry = (TaggedObject)offsets.nextElement();
            result += ((byte[]) entry.value).length;
        }

        return result;
    }
    
    public final String toString() {
    	byte[] bytes = toByteArray();
    	return new String(bytes);
    }
}
