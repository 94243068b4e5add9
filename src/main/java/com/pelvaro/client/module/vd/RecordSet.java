/*
 * Keeps PackedRecord templates by id, with a separate presence table marking which ones hold
 * current data. get and write see only present records. read refills existing templates from the
 * wire and marks only the received ones present. merge combines this set with another into a new
 * set.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.IntKey;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.IOException;
import java.util.Enumeration;

public class RecordSet implements Cloneable {

	/**
	 * Every record ever added, present or not, keyed by id.
	 */
	IntHashtable values;
	/**
	 * Maps id to Boolean.TRUE for records that currently count as present.
	 */
	IntHashtable presence;

	public RecordSet() {
		values = new IntHashtable();
		presence = new IntHashtable();
	}
	/**
	 * Records are deep-copied but then unmarked, so the clone's get returns null and write emits
	 * nothing until put or read marks them present.
	 */
	public Object clone() {
		RecordSet clone = new RecordSet();
		for (Enumeration en = values.elements(); en.hasMoreElements();) {
			PackedRecord pr = (PackedRecord) en.nextElement();
			clone.put((PackedRecord) pr.clone());
			clone.presence.remove(pr.getId());
		}
		return clone;
	}
	public void put(PackedRecord rec) {
		int intKey = rec.getId();
		values.put(intKey, rec);
		presence.put(intKey, Boolean.TRUE);
	}
	/**
	 * Returns null for an id missing from presence even when a record is stored under it.
	 */
	public PackedRecord get(int intKey) {
		Object isPresent = presence.get(intKey);
		
		if (isPresent != null && ((Boolean) isPresent).booleanValue()) {
			return (PackedRecord) values.get(intKey);
		} else {
			return null;
		}
	}
	/**
	 * Removes the id from both tables.
	 */
	public PackedRecord remove(int intKey) {
		presence.remove(intKey);
		return (PackedRecord) values.remove(intKey);
	}
	/**
	 * Presence is cleared first, so afterwards only records received in this call are present.
	 */
	public void read(DataReader reader, int headerSize, WireOrder wireType) throws IOException {
		presence.clear();
		int recordSetLength = 0;
		int remaining = 0;
		int recordCount = 0;
		if (wireType == WireOrder.LITTLE_ENDIAN) {
			reader.readUnsignedByte();
			recordCount = reader.readUnsignedByte();
			recordSetLength = reader.readInt();
		} else if (wireType == WireOrder.BIG_ENDIAN) {
			recordSetLength = reader.readInt();
			recordCount = reader.readUnsignedByte();
			reader.readByte();
		}
		// Skips header bytes beyond the fixed part; recordSetLength 10 with headerSize 2 skips 4
		// bytes, and zero or less skips nothing.
		remaining = recordSetLength - 4 - headerSize;
		if (remaining > 0) {
			reader.skip(remaining);
		}
		for (int i = 0; i < recordCount; i++) {
					int packedRecordLength = 0;
					int packedRecordId = -1;
					if (wireType == WireOrder.LITTLE_ENDIAN) {
						packedRecordLength = reader.readInt();
						packedRecordId = reader.readInt();
					} 
					else if (wireType == WireOrder.BIG_ENDIAN) {
						packedRecordId = reader.readInt();
						packedRecordLength = reader.readUnsignedByte();
						reader.readByte();
					}
					// Only ids with a stored template are filled; the rest are skipped by their
					// declared length.
					PackedRecord destPackedRecord = (PackedRecord) values.get(packedRecordId);
					// unknown records are skipped
					if (destPackedRecord != null) {
						destPackedRecord.readFrom(packedRecordId, reader, packedRecordLength);
						presence.put(packedRecordId, Boolean.TRUE);
					} 
					else {
						PackedRecord.skipRecord(reader, packedRecordLength);
					}
		}
	}

	/**
	 * Walks the ids present in fromClient and needs a record under that id in both value tables;
	 * presence in this set is not checked. The result holds only the merged records, each marked
	 * present.
	 */
	public RecordSet merge(RecordSet fromClient) {

		IntHashtable fromClientValues = fromClient.values;

		Enumeration en = fromClient.presence.keys();

		RecordSet merged = new RecordSet();
		while (en.hasMoreElements()) {
			int packedRecordId = ((IntKey) en.nextElement()).getValue();
			final PackedRecord cachedRecord = (PackedRecord) values.get(packedRecordId);
			final PackedRecord clientRecord = (PackedRecord) fromClientValues.get(packedRecordId);

			if (cachedRecord == null || clientRecord == null)
				continue;
			merged.put(cachedRecord.merge(clientRecord));

		}
		return merged;
	}
	/**
	 * Encodes the present records in key-enumeration order into a temporary buffer, then writes a
	 * small header plus that buffer to out.
	 */
	public void write(PatchableByteArrayOutputStream out, WireOrder wireOrder) {
		PatchableByteArrayOutputStream tempOut = new PatchableByteArrayOutputStream();

		int recordsEncoded = 0;
		Enumeration en = this.presence.keys();
		while (en.hasMoreElements()) {
			int recordId = ((IntKey) en.nextElement()).getValue();
			get(recordId).encode(tempOut, wireOrder);
			++recordsEncoded;
		}

		byte[] valBytes = tempOut.toByteArray();

		PatchableByteArrayOutputStream valOut = new PatchableByteArrayOutputStream();

		// The record count byte and the fixup for the encoded bytes swap places between the two
		// wire orders.
		if (wireOrder == WireOrder.LITTLE_ENDIAN) {
			valOut.write(0);
			valOut.write(recordsEncoded);
			valOut.addOffset16Fixup(valBytes);
		}
		else {
			valOut.addOffset16Fixup(valBytes);
			valOut.write(recordsEncoded);
			valOut.write(0);
		}

		out.write(valOut.toByteArray());
	}
}
