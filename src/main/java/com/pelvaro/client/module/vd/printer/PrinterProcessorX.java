/*
 * Adds driver negotiation and javax.print printers to the printer channel handling. driversByName
 * holds the two built-in document types; when the server asks (command 76) the client offers those
 * named by the UpdDriver of its profile printers, and when the server answers (command 77) each
 * accepted driver gets its target name and moves into configuredDrivers. Only then does
 * loadPrinters2() build destinations, because createPrinterJob() skips any printer whose driver is
 * not configured. Command 69 returns page geometry for an open print session, and every other
 * command goes to the superclass.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;
import com.pelvaro.client.util.UnicodeStrings;

import java.awt.print.PageFormat;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PrinterProcessorX extends PrinterProcessor {

	/**
	 * Built-in document types by name, offered to the server; never changed after construction.
	 */
	private final Hashtable driversByName = new Hashtable();

	/**
	 * Document types the server accepted through command 77, by name; empty until then.
	 */
	private final Hashtable configuredDrivers = new Hashtable();

	private static final int FLAG_BIT_1 = 0x1;

	private static final int FLAG_BIT_2 = 0x2;

	private static final int FLAG_BIT_4 = 0x4;

	private static final int FLAG_BIT_8 = 0x8;

	private static final int FLAG_BIT_16 = 0x10;

	private static final int FLAG_BIT_256 = 0x100;

	private static final int FLAG_BIT_512 = 0x200;

	private static final int FLAG_BIT_1024 = 0x400;

	private static final int FLAG_BIT_2048 = 0x800;

	private static final int FLAG_BIT_4096 = 0x1000;

	private static final int FLAG_BIT_8192 = 0x2000;

	private static final int FLAG_BIT_16384 = 0x4000;

	private static final int FLAG_BIT_32768 = 0x8000;

	private static final int FLAG_BIT_65536 = 0x10000;

	private static final int FLAG_BIT_33554432 = 0x2000000;

	private static final int FLAG_BIT_67108864 = 0x4000000;

	private static final int FLAG_BIT_134217728 = 0x8000000;

	private static final int FLAG_BIT_268435456 = 0x10000000;

	private static final int MAX_DRIVERS = 10;

	PrinterProcessorX() {
		driversByName.put("PCL4", new PrintableDocType("PCL4"));
		driversByName.put("PS", new PostScriptDocType());
	}

	/**
	 * Returns null until command 77 has accepted the driver.
	 */
	PrintDocType getDriver(String driverName) {
		return (PrintDocType) configuredDrivers.get(driverName);
	}

	void dispatchCommand(byte command, PacketStream buffer)
		throws IOException {
		switch (command) {
			default:
				super.dispatchCommand(command, buffer);
				break;

			case 70:
				buffer.sendWindowAdjust(1);
				break;

			case 76:
				int virtualChannelId = buffer.readUnsignedByte();
				buffer.sendWindowAdjust(2);
				sendDriverList(buffer, virtualChannelId);
				break;

			case 77:
				virtualChannelId = buffer.readUnsignedByte();
				int sequenceID = buffer.readInt();
				int inputLen = buffer.readInt();
				byte updateList[] = new byte[inputLen];
				buffer.readBytes(updateList, 0, inputLen);
				// Credits the window with 6 bytes plus the length of the update list.
				buffer.sendWindowAdjust(2 + (1 + 3) + inputLen);
				applyDriverUpdates(buffer, virtualChannelId, sequenceID, updateList);
				break;

			case 69:
				virtualChannelId = buffer.readUnsignedByte();
				int printerId = buffer.readInt();
				int printerInfoLevel = buffer.readVarInt();
				int val1 = buffer.readShort();
				// Credits the window with 10 bytes before replying.
				buffer.sendWindowAdjust(10);
				sendPrinterInfo(buffer, virtualChannelId, printerId,
						printerInfoLevel, val1);
				break;

		}
	}

	/**
	 * Reply: byte 204, channel id, two zero bytes, entry count, total entry bytes, then the
	 * entries. Offering both built-in types gives count 2 and size 18, from a 10-byte PCL4 entry
	 * and an 8-byte PS entry.
	 */
	private void sendDriverList(PacketStream buffer, int virtualChannelId) {
		PatchableByteArrayOutputStream responsePacket = new PatchableByteArrayOutputStream();
		responsePacket.write(204);
		responsePacket.write(virtualChannelId);
		responsePacket.write(0);
		responsePacket.write(0);
		byte driversList[][] = buildDriverList();
		int listSize = 0;
		PacketWriter.writeShort(responsePacket, driversList.length);
		for (int i = 0; i < driversList.length; i++)
			listSize += driversList[i].length;

		PacketWriter.writeShort(responsePacket, listSize);
		for (int i = 0; i < driversList.length; i++)
			responsePacket.write(driversList[i]);

		byte newBuff[] = responsePacket.toByteArray();
		buffer.writeChunk(newBuff, 0, newBuff.length);
		buffer.finish();
	}

	private byte[][] buildDriverList() {
		// Keyed by driver name, so printers sharing a driver yield one entry, and names without a
		// built-in type are dropped; Hashtable order decides the entry order.
		Hashtable drivers = new Hashtable();
		String printersList[] = profile.getValues("user", "LocalClientPrinters");
		if (printersList != null) {
			for (int i = 0; i < printersList.length; i++) {
				String updateDriver = profile.getStringWithDefault("user",
						printersList[i], "UpdDriver", null);
				PrintDocType printDriver;
				if (updateDriver != null
						&& (printDriver = (PrintDocType) driversByName
								.get(updateDriver)) != null)
					drivers.put(printDriver.getName(), printDriver);
			}

		}
		byte buffers[][] = new byte[drivers.size()][];
		Enumeration enumeration = drivers.elements();
		for (int i = 0; enumeration.hasMoreElements(); i++) {
			PrintDocType printDriver = (PrintDocType) enumeration.nextElement();
			buffers[i] = buildDriverEntry(printDriver, true);
		}

		return buffers;
	}

	/**
	 * Entry: byte 0 is the name length with its NUL, byte 1 is 1, byte 2 is 0, bit 0 of byte 3
	 * carries accepted, then the name and two NULs; for PCL4 that is 5, 1, 0, 1 and PCL4 with two
	 * NULs, 10 bytes.
	 */
	private byte[] buildDriverEntry(PrintDocType printDriver,
			boolean accepted) {
		boolean unicode = false;
		String name = printDriver.getName();
		// unicode is fixed to false, so lengths count one byte per character and the ASCII writer
		// is used.
		int nameLength = (name.length() + 1) * (unicode ? 2 : 1);
		int filenameLength = 1;
		String payload = name + "\0" + "\0";
		byte filenamePayload[] = new byte[4 + payload.length() * (unicode ? 2 : 1)];
		filenamePayload[0] = (byte) nameLength;
		filenamePayload[1] = (byte) filenameLength;
		if (accepted)
			filenamePayload[3] |= 1;
		if (unicode)
			UnicodeStrings.writeUnicodeChars(filenamePayload, 4, payload, payload
					.length() * 2);
		else
			UnicodeStrings.writeAscii(filenamePayload, 4, payload);
		return filenamePayload;
	}

	private void applyDriverUpdates(PacketStream buffer,
			int virtualChannelId, int sequenceID, byte updateList[]) {
		int offset = 0;
		// The second int of the command is used as the number of entries to read.
		int numUpdates = sequenceID;
		while (numUpdates-- > 0) {
			// Entries follow the buildDriverEntry() layout: the first length byte covers the
			// driver name with its NUL, the second the metafile name, and bit 0 of byte 3 marks
			// acceptance. The next entry starts 4 plus both lengths later, e.g. 4 + 5 + 6 = 15
			// bytes for PCL4 with a 6-byte metafile name.
			int thisUpdateLen = updateList[offset];
			int nameLength = updateList[offset + 1];
			boolean updateExisting = (updateList[offset + 3] & 1) == 1;
			String printerDriverName = UnicodeStrings.readAscii(updateList,
					offset + 4);
			String metaFileName = UnicodeStrings.readAscii(updateList, offset
					+ 4 + thisUpdateLen);
			// Unflagged entries and unknown names leave configuredDrivers unchanged.
			if (updateExisting) {
				PrintDocType drv = (PrintDocType) driversByName.get(printerDriverName);
				if (drv != null) {
					drv.setTargetName(metaFileName);
					configuredDrivers.put(printerDriverName, drv);
				}
			}
			offset += thisUpdateLen + nameLength + 4;
		}
		// Rebuilt after the updates so each printer can find its configured driver.
		loadPrinters2(profile);
		// -51 is 205 as an unsigned byte, followed by the channel id and two zero bytes.
		byte result[] = {-51, (byte) virtualChannelId, 0, 0};
		buffer.writeChunk(result, 0, result.length);
		buffer.finish();
	}

	/**
	 * Always true for this processor.
	 */
	boolean isAvailable() {
		return true;
	}

	private void loadPrinters2(IcaProfileReader profile) {
		String printerList[] = profile.getValues("user", "LocalClientPrinters");
		if (printerList != null) {
			for (int i = 0; i < printerList.length; i++) {
				// Printers that are disabled, incomplete, not javaprinter ports, without a
				// configured driver or not available come back null and are left out.
				PrinterDestination printer = createPrinterJob(this, profile, printerList[i]);
				if (printer != null)
					printers.addElement(printer);
			}

		}
	}

	private void sendPrinterInfo(PacketStream buffer,
			int virtualChannelId, int printerId, int printerInfoLevel, int val1) {
		byte targetName[] = null;
		int errorClass = 0;
		int errorCode = 0;
		// Only level 10 carries data: with a session for printerId the destination's page data is
		// encoded, without one error class 7 and code 6 are reported with no data; other levels
		// get zero errors and no data.
		if (printerInfoLevel == 10) {
			PrinterStreamHolder session = getSession(printerId);
			if (session != null) {
				targetName = encodeJob(session.destination);
				errorClass = 0;
				errorCode = 0;
			} else {
				errorClass = 7;
				errorCode = 6;
			}
		}
		writePrinterEntry(buffer, virtualChannelId, (byte) errorClass,
				(byte) errorCode, printerInfoLevel, targetName);
	}

	/**
	 * Reply: byte 197, channel id, error class, error code, a zero int, the info level, then a
	 * short length and the data, or a zero short when there is none.
	 */
	private void writePrinterEntry(PacketStream buffer,
			int virtualChannelId, byte errorClass, byte errorCode,
			int printerInfoLevel, byte targetName[]) {
		PatchableByteArrayOutputStream responsePacket = new PatchableByteArrayOutputStream();
		responsePacket.write(197);
		responsePacket.write(virtualChannelId);
		responsePacket.write(errorClass);
		responsePacket.write(errorCode);
		PacketWriter.writeInt(responsePacket, 0);
		PacketWriter.writeInt(responsePacket, printerInfoLevel);
		if (targetName != null) {
			PacketWriter.writeShort(responsePacket, targetName.length);
			responsePacket.write(targetName);
		} else {
			PacketWriter.writeShort(responsePacket, 0);
		}
		byte resp[] = responsePacket.toByteArray();
		buffer.writeChunk(resp, 0, resp.length);
		buffer.finish();
	}

	/**
	 * Builds a 51-byte block: a flags int, thirteen shorts with width and height as the third and
	 * fourth, five zero ints and a zero byte. Only a JavaxPrinterDestination sets flags 0xc and a
	 * size; other destinations give all zeros.
	 */
	private byte[] encodeJob(PrinterDestination destination) {
		PatchableByteArrayOutputStream targetName = new PatchableByteArrayOutputStream();
		PageFormat format = null;
		int pageWidth = 0;
		int pageHeight = 0;
		int flags = 0;
		if (destination instanceof JavaxPrinterDestination) {
			JavaxPrinterDestination dest2 = (JavaxPrinterDestination) destination;
			format = dest2.getPageFormat();
			flags |= 0xc;
			// PageFormat sizes are in points of 1/72 inch, so multiplying by 2.54 * 100 / 72 gives
			// tenths of a millimetre: an A4 height of 842 points becomes 2970 and a width of 595
			// becomes 2099.
			pageHeight = (int) (format.getHeight() * 2.54 * 100D / 72D);
			pageWidth = (int) (format.getWidth() * 2.54 * 100D / 72D);
		}
		PacketWriter.writeInt(targetName, flags);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, pageWidth);
		PacketWriter.writeShort(targetName, pageHeight);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeShort(targetName, 0);
		PacketWriter.writeInt(targetName, 0);
		PacketWriter.writeInt(targetName, 0);
		PacketWriter.writeInt(targetName, 0);
		PacketWriter.writeInt(targetName, 0);
		PacketWriter.writeInt(targetName, 0);
		targetName.write(0);
		return targetName.toByteArray();
	}

	private PrinterDestination createPrinterJob(
			PrinterProcessor printerProcessor,
			IcaProfileReader icaProfile, String printerName) {
		// A printer is used only when Enabled is not false and both Port and UpdDriver are
		// non-empty.
		if (!icaProfile.getBooleanInSection("user", printerName, "Enabled", true))
			return null;
		String port = icaProfile.getStringWithDefault("user", printerName, "Port",
				null);
		String metafileName = icaProfile.getStringWithDefault("user", printerName,
				"UpdDriver", null);
		if (StringUtils.isEmpty(port) || StringUtils.isEmpty(metafileName))
			return null;
		// The port must read javaprinter#name with the prefix compared ignoring case; the physical
		// name is everything after the first #.
		int pos = port.indexOf("#");
		if (pos != -1 && port.substring(0, pos).equalsIgnoreCase("javaprinter")) {
			PrintDocType doc = getDriver(metafileName);
			if (doc == null)
				return null;
			String physName = port.substring(pos + 1);
			// Display name example: Laser [UPD:PCL4].
			String dispName = printerName + " [UPD:" + doc.getName() + "]";
			String targetName = doc.getTargetName();
			String comment = "Metafile: " + doc.getName();
			PrinterDestination dst = new JavaxPrinterDestination(dispName, physName,
					targetName, comment, doc);
			// Returned only when the destination reports itself available.
			if (dst.isAvailable())
				return dst;
			else
				return null;
		} else {
			return null;
		}
	}

	/**
	 * A javaprinter URL gets a destination whose physical name is lpdQueue and whose document type
	 * is null; other URLs go to the superclass.
	 */
	protected PrinterDestination createPrinterOfType(String name,
			String url, String lpdQueue, String targetName, String comment) {
		if (url.equalsIgnoreCase("javaprinter"))
			return new JavaxPrinterDestination(name, lpdQueue, targetName, comment,
					null);
		else
			return super.createPrinterOfType(name, url, lpdQueue, targetName, comment);
	}

}
