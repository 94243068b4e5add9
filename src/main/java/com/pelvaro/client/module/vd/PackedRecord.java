/*
 * Holds one fixed-layout record: an id plus an ordered list of byte fields whose lengths are set
 * at construction. Each field stores an integer low byte first, and the typed setters coerce
 * values according to that field's FieldType. A record can be filled from a DataReader, written
 * out with a 4-byte header whose layout depends on WireOrder, deep-cloned, or merged field by
 * field with another record of the same layout.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.IOException;

public class PackedRecord implements Cloneable {

	public static final boolean DEBUG = false;

	private static final int INT_KIND = 1;
	private static final int NONE_KIND = 0;

	private static final byte HEADER_SIZE = 4;

	private int recordId = -1;

	/**
	 * Sum of all field lengths, header excluded; for example, fields of lengths {2, 1} give 3.
	 */
	private int payloadLength;

	private int fieldCount;

	private byte[][] fieldData;

	private FieldType[] fieldTypes;

	
	/**
	 * Dispatches on the runtime type of data: a non-array fills field 0, a boolean[] or int[]
	 * fills each field from the same index, and an Object[] goes through setField per element. An
	 * array must have at least fieldCount elements, and other primitive array types leave every
	 * field zero.
	 */
	public PackedRecord(int recordId, int[] fieldLengths, FieldType[] fieldTypes, Object data) {
		this(recordId, fieldLengths, fieldTypes);
		Class<?> dataClass = data.getClass();
		if (!dataClass.isArray()) {
			// scalar value
			setField(0, data);
		}
		else {
			Class<?> componentType = dataClass.getComponentType();
			if (componentType.isPrimitive()) {
				// primitive array
				if (componentType == Boolean.TYPE) {
					boolean[] booleanData = (boolean[]) data;
					setBooleanFields(booleanData);
				}
				else if (componentType == Integer.TYPE) {
					int[] intData = (int[]) data;
					setIntFields(intData);
				}
			}
			else {
				// object array
				Object[] objectData = (Object[]) data;
				setObjectFields(objectData);
			}
		}
	}
	public PackedRecord(int recordId, int[] fieldLengths, FieldType[] fieldTypes, int data) {
		this(recordId, fieldLengths, fieldTypes);
		setInt(0, data);
	}
	public PackedRecord(int recordId, int[] fieldLengths, FieldType[] fieldTypes, boolean data) {
		this(recordId, fieldLengths, fieldTypes);
		setBoolean(0, data);
	}
	/**
	 * The types array is copied, so later changes to the caller's array have no effect here. It
	 * needs at least as many entries as fieldLengths, because the setters index it by field
	 * number.
	 */
	public PackedRecord(int recordID, int[] fieldLengths, FieldType[] fieldTypes) {
		try {
			allocateFields(fieldLengths);

			this.recordId = recordID;
			this.fieldTypes = fieldTypes.clone();
		} catch (Throwable t) {
			throw t;
		}
	}
	
	/**
	 * Every field buffer starts zeroed at its fixed length, and that length never changes
	 * afterwards.
	 */
	private void allocateFields(int[] fieldLengths) {
		fieldCount = fieldLengths.length;
		payloadLength = 0;
		fieldData = new byte[fieldCount][];
		for (int i = 0; i < fieldCount; i++) {
			int length = fieldLengths[i];
			fieldData[i] = new byte[length];

			payloadLength += length;
		}
	}
	public PackedRecord(int recordID, int fieldLength,
			FieldType fieldType, Object data) {
		this(recordID, fieldLength, fieldType);

		setField(0, data);
	}
	public PackedRecord(int recordID, int fieldLength,
			FieldType fieldType, int data) {
		this(recordID, fieldLength, fieldType);
		setInt(0, data);
	}
	public PackedRecord(int recordID, int fieldLength,
			FieldType fieldType, boolean data) {
		this(recordID, fieldLength, fieldType);
		setBoolean(0, data);
	}
	/**
	 * Builds a single-field record from one-element arrays.
	 */
	public PackedRecord(int recordID, int fieldLength,
			FieldType fieldType) {
		this(recordID, new int[] { fieldLength }, new FieldType[] { fieldType });
	}
	
	/**
	 * Used only by clone, which fills in the arrays itself.
	 */
	private PackedRecord(int recordID) {
		this.recordId = recordID;
	}
	
	/**
	 * Writes data low byte first and drops any high bytes that do not fit. Length 2 with 0x1234
	 * gives {0x34, 0x12}; length 1 with 300 stores 44.
	 */
	private void setIntField(int fieldNumber, int data) {
		byte[] buffer = fieldData[fieldNumber];
		int length = buffer.length;

		if (length == 0)
			throw new IllegalStateException("length of a field cannot be 0!");

		for (int i = 0; i < length; i++) {
			buffer[i] = (byte) ((data >>> (i * 8)) & 0xff);
		}
	}
	private void setBooleanFields(boolean[] booleanData) {
		for (int i = 0; i < fieldCount; i++) {
			setBoolean(i, booleanData[i]);
		}
	}
	private void setIntFields(int[] intData) {
		for (int i = 0; i < fieldCount; i++) {
			setInt(i, intData[i]);
		}
	}
	private void setObjectFields(Object[] data) {
		for (int i = 0; i < fieldCount; i++) {
			setField(i, data[i]);
		}
	}

	/**
	 * Deep copy: each field buffer and the types array are duplicated, so writes to the clone
	 * never reach this record.
	 */
	public Object clone() {
		try {
			PackedRecord clone = new PackedRecord(recordId);
			clone.fieldCount = this.fieldCount;
			clone.payloadLength = this.payloadLength;
			clone.recordId = this.recordId;
			clone.fieldTypes = this.fieldTypes.clone();

			int fdl = fieldData.length;
			clone.fieldData = new byte[fdl][];
			for (int i = 0; i < fdl; i++) {
				clone.fieldData[i] = this.fieldData[i].clone();
			}

			return clone;
		} catch (Throwable t) {
			throw t;
		}
	}
	/**
	 * Reads the id as an int, then fills the fields.
	 */
	public void readFrom(DataReader reader) throws IOException {
		int recordId = reader.readInt();
		this.readFrom(recordId, reader, this.payloadLength);
	}
	
	/**
	 * Consumes exactly the fixed field lengths in field order, overwriting the buffers in place;
	 * the payloadLength argument is not consulted.
	 */
	public void readFrom(int recordId, DataReader reader, int payloadLength) throws IOException {
		this.recordId = recordId;
		for (int i = 0; i < fieldCount; i++) {
			int fieldLength = fieldData[i].length;
			reader.readBytes(fieldData[i], 0, fieldLength);
		}
	}
	/**
	 * Skips the record body without the 4 header bytes; a payloadLength of 10 skips 6.
	 */
	static void skipRecord(DataReader reader, int payloadLength) throws IOException {
		reader.skip(payloadLength - HEADER_SIZE);
	}
	/**
	 * LITTLE_ENDIAN writes a short with the total length and then a short with the id. BIG_ENDIAN
	 * writes the id short, the total length as a single byte, and a zero pad byte. The total is
	 * the payload plus 4, so a 3-byte payload gives 7. Any other order writes no header.
	 */
	public void encode(PatchableByteArrayOutputStream os, WireOrder wireOrder) {
		if (wireOrder == WireOrder.LITTLE_ENDIAN) {
			PacketWriter.writeShort(os, payloadLength + HEADER_SIZE);
			PacketWriter.writeShort(os, recordId);
		} else if (wireOrder == WireOrder.BIG_ENDIAN) {
			PacketWriter.writeShort(os, recordId);
			os.write(payloadLength + HEADER_SIZE);
			os.write(0); // padding
		}

		for (int i = 0; i < fieldCount; i++) {
			int length = fieldData[i].length;

			os.write(fieldData[i], 0, length);
		}
	}

	/**
	 * Reverses setIntField by masking each byte to unsigned and shifting it into place. {0x34,
	 * 0x12} gives 0x1234, and {0xFF} gives 255.
	 */
	public int getIntField(int fieldNumber) {
		byte[] data = fieldData[fieldNumber];
		int value = 0;
		int length = data.length;
		for (int b = 0; b < length; b++) {
			value |= ((((int) data[b]) & 0xff) << (b * 8));
		}

		return value;	
	}

	/**
	 * TYPE_BOOL expects a Boolean and stores 1 or 0, while TYPE_AND and TYPE_MIN expect an
	 * Integer. A mismatched type raises ClassCastException, and any other kind is ignored.
	 */
	public void setField(int fieldNumber, Object data) {
		try {
			FieldType fType = fieldTypes[fieldNumber];
			if (fType == FieldType.TYPE_BOOL) {
				setIntField(fieldNumber,
						((Boolean) data).booleanValue() ? 1 : 0);
			} else if (fType == FieldType.TYPE_AND
					|| fType == FieldType.TYPE_MIN) {
				setIntField(fieldNumber, ((Integer) data).intValue());
			}
		} catch (ClassCastException e) {


			throw e;
		}
	}
	/**
	 * TYPE_BOOL and TYPE_MIN store 1 or 0, and any other kind leaves the field unchanged.
	 */
	public void setBoolean(int fieldNumber, boolean data) {
		FieldType fType = fieldTypes[fieldNumber];
		
		if (fType == FieldType.TYPE_BOOL || fType == FieldType.TYPE_MIN) {
			setIntField(fieldNumber, (data ? 1 : 0));
		}
		else if (fType == FieldType.TYPE_AND) {
		}
	}
	/**
	 * TYPE_BOOL normalises any nonzero value to 1, so 7 is stored as 1.
	 */
	public void setInt(int fieldNumber, int data) {
		FieldType fType = fieldTypes[fieldNumber];
		if (fType == FieldType.TYPE_BOOL) {
			setIntField(fieldNumber, (data == 0) ? 0 : 1);
		}
		else if (fType == FieldType.TYPE_AND || fType == FieldType.TYPE_MIN) {
			setIntField(fieldNumber, data);
		}
	}
	/**
	 * Produces the same layout as encode in a new array of payload plus 4 bytes. For BIG_ENDIAN
	 * the pad byte stays zero from array initialisation.
	 */
	public byte[] toBytes(WireOrder wireOrder) {
		byte[] out = new byte[payloadLength + HEADER_SIZE];
		int pos = 0;
		if (wireOrder == WireOrder.LITTLE_ENDIAN) {
			PacketWriter.putShort(out, pos, payloadLength + HEADER_SIZE);
			pos += 2;
			PacketWriter.putShort(out, pos, recordId);
			pos += 2;
		} else if (wireOrder == WireOrder.BIG_ENDIAN) {
			PacketWriter.putShort(out, pos, recordId);
			pos += 2;
			out[pos++] = (byte)(payloadLength + HEADER_SIZE);
			++pos;
		}
		for (int i = 0; i < fieldCount; i++) {
			byte[] thisField = fieldData[i];
			System.arraycopy(thisField, 0, out, pos, thisField.length);
			pos += thisField.length;
		}
		return out;	
	}
	public int getId() {
		return recordId;
	}
	/**
	 * Builds a new record with this record's id, field lengths and types. TYPE_MIN keeps the
	 * smaller value (5 and 3 give 3), TYPE_AND takes the bitwise AND (6 and 3 give 2), and
	 * TYPE_BOOL gives 1 only when both values are nonzero. Any other kind becomes 0. The other
	 * record needs at least fieldCount fields.
	 */
	public PackedRecord merge(PackedRecord packedRecord) {
		int[] fieldLengths = new int[this.fieldCount];
		for (int i=0; i<this.fieldCount; i++) {
			fieldLengths[i] = this.fieldData[i].length;
		}

		PackedRecord newRec = new PackedRecord(this.recordId, fieldLengths, this.fieldTypes);
		for (int i=0; i<this.fieldCount; i++) {

			int thisIntField = this.getIntField(i);
			int otherIntField = packedRecord.getIntField(i);
			int newField = 0;

			FieldType fType = fieldTypes[i];
			if (fType == FieldType.TYPE_MIN) {
				newField = Math.min(thisIntField, otherIntField);
			} else if (fType == FieldType.TYPE_AND) {
				newField = thisIntField & otherIntField;
			} else if (fType == FieldType.TYPE_BOOL) {
				if (thisIntField == 0 || otherIntField == 0)
					newField = 0;
				else
					newField = 1;
			}
			newRec.setIntField(i, newField);
		}

		return newRec;
	}
}
