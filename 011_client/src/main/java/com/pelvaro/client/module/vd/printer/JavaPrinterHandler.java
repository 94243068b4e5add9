/*
 * Handles the Java-print side of the printer channel: it lists the update-capable drivers used by
 * configured client printers, applies driver updates sent by the host, answers device-capability
 * queries, and builds Java printers for "javaprinter" ports. dispatchCommand reads each command's
 * fixed fields from the OrderReader and passes them to a method that builds the reply and writes
 * and flushes it on the same stream. Codes it does not handle go to the base class. The drivers
 * table is shared by all these paths, and updatedDrivers must be filled by an update command
 * before readUpdatedPrinter can create any printer.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.Hex;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.wd.OrderReader;
import com.pelvaro.client.util.ByteArrayWriter;
import com.pelvaro.client.util.ByteStrings;
import com.pelvaro.client.util.StreamUtil;

import java.awt.print.PageFormat;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Java printer implementation
 *
 */
public final class JavaPrinterHandler extends PrinterHandler
{
	/**
	 * Driver objects keyed by the string that profile "UpdDriver" values and host update keys must
	 * match exactly; filled once in the constructor.
	 */
	private final Hashtable drivers = new Hashtable();
	/**
	 * Drivers that have received an update from the host; readUpdatedPrinter builds printers only
	 * from these.
	 */
	private final Hashtable updatedDrivers = new Hashtable();

	JavaPrinterHandler()
	{
		super();

		drivers.put("PCL4", new PatternWindow("PCL4"));
		drivers.put("PS", new CaptionWindow());
	}

	/**
	 * Returns null when the host has not yet updated the named driver.
	 */
	UniversalDriver findUpdatedDriver(String driver)
	{
		UniversalDriver result = (UniversalDriver) updatedDrivers.get(driver);

		return result;
	}

	/**
	 * This varies from the base class in that it handles the JavaPrint specific
	 * messages related to driver updating; all others go to the base class.
	 */
	void dispatchCommand(byte code, OrderReader stream) throws IOException
	{
		// Masking gives 0..255, so the byte is compared as unsigned against the case values.
		switch (code & 0xff)
		{
		case 0x4c: // c_UPDATE, DriverList
			{
				int id = stream.readUnsignedByte(); // printer id
				stream.skip(2); // skip padding

				sendDriverList(stream, id);
				break;
			}

		case 0x45: // GetDeviceCaps
			{
				// Layout read here is a 1-byte id, a 2-byte handle, signed 2-byte caps and a
				// 4-byte length; the 10 padding bytes are then consumed so the next command starts
				// at the right offset.
				int devID = stream.readUnsignedByte(); // device id
				int handle = stream.readUnsignedShort(); // handle
				int caps = stream.readShort(); // capabilities
				int buffAL = stream.readInt(); // buffer length

				stream.skip(10); // skip padding
				sendPrinterStatus(stream, devID, handle, caps, buffAL);
				break;
			}

		// Consumes one byte and sends no reply.
		case 0x46:
				stream.skip(1); // skip padding
				break;

		case 0x4d: // CMD_UPDATEDRIVERS
		{
			int id = stream.readUnsignedByte();

			int sectionCount = stream.readUnsignedShort(); // numsections
			int sectionBytes = stream.readUnsignedShort(); // len

			// Reads sectionBytes bytes of section data, which applyDriverUpdates walks using the
			// per-section headers.
			byte[] b = new byte[sectionBytes];
			stream.readFully(b, 0, b.length);

			stream.skip(6 + b.length); // skip padding

			applyDriverUpdates(stream, id, sectionCount, b);
			break;
		}

		default:

			super.dispatchCommand(code, stream);
		}
	}

	/**
	* c_UPDATE -> DriverList
	*/
	private void sendDriverList(OrderReader stream, int id) throws IOException
	{
		// Reply is 0xcc, the id, two zero bytes, a 2-byte driver count, a 2-byte total data
		// length, then the entries. Example: one "PCL4" entry of 10 bytes gives count 1 and length
		// 10.
		ByteArrayWriter buffer = new ByteArrayWriter();

		buffer.write(0xcc); // DriverInfo
		buffer.write(id); // printer id
		buffer.write(0); // btModified
		buffer.write(0); // Stripe

		byte[][] driverData = buildDriverList();
		StreamUtil.writeShort(buffer, driverData.length); // cDrivers

		// compute bytes needed
		int len = 0;

		// The total is needed up front because the length field comes before the entry bytes.
		for (int i = 0; i < driverData.length; i++)
		{
			len += driverData[i].length;
		}

		StreamUtil.writeShort(buffer, len); // cbDriversData

		// copy data
		for (int i = 0; i < driverData.length; i++)
		{
			buffer.write(driverData[i]); // rgDriversData
		}

		byte[] data = buffer.toByteArray();
		stream.write(data, 0, data.length);
		stream.flush();
	}

	private byte[][] buildDriverList()
	{
		// Keyed by driver name, so several printers sharing a driver produce one entry; entries
		// follow Hashtable order, not profile order.
		Hashtable q = new Hashtable();

		String[] good = profile.getKeys("user", "LocalClientPrinters");

		if (good != null)
		{
			for (int i = 0; i < good.length; i++)
			{
				String path = profile.getString("user", good[i], "UpdDriver", null);

				if (path != null)
				{
					UniversalDriver io = (UniversalDriver) drivers.get(path);

					if (io != null)
					{
						q.put(io.getName(), io);
					}
				}
			}
		}

		// Zero-length when there are no printers or none names a known driver, giving a count of
		// 0.
		byte[][] res = new byte[q.size()][];

		Enumeration e = q.elements();

		int inc = 0;

		for (; e.hasMoreElements(); inc++)
		{
			UniversalDriver bio = (UniversalDriver) e.nextElement();

			res[inc] = encodeDriver(bio, true);

		}

		return res;
	}

	/**
	 * Entry layout is byte 0 = name length plus one terminator, byte 1 = 1, byte 2 = 0, byte 3 bit
	 * 0 = unicoded, then the name and two NULs. Example: "PCL4" gives cc 5, a 6-character string
	 * and 10 bytes.
	 */
	private byte[] encodeDriver(UniversalDriver driver, boolean unicoded)
	{
		// the name is always written as single-byte characters
		boolean wideChars = false;

		String regKey = driver.getName();

		int cc = (regKey.length() + 1) * (wideChars ? 2 : 1);

		int len = 1;

		String ent = new String(regKey + "\0" + "\0");

		byte[] data = new byte[4 + ent.length() * (wideChars ? 2 : 1)];

		data[0] = (byte) cc; // length
		data[1] = (byte) len; // index
		// data[3] is still zero from allocation, so only bit 0 gets set.
		data[3] = (byte) (data[3] | (unicoded ? 1 : 0)); // flags

		if (wideChars)
		{
			ByteStrings.writeUnicode(data, 4, ent, 2 * ent.length());
		}
		else
		{
			ByteStrings.writeAscii(data, 4, ent);
		}

		return data;
	}

	/**
	 * Walks count sections. Only those with bit 0 of byte 3 set that name a known driver are
	 * updated and recorded. Afterwards the printer list is reloaded and a 0xcd reply with zero
	 * status and error is sent.
	 */
	private void applyDriverUpdates(OrderReader stream, int printerId, int count, byte[] data)
	{
		int inc = 0;

		while (count-- > 0)
		{
			int len = data[inc];
			int idx = data[inc + 1];

			boolean unicode = (data[inc + 3] & 1) == 1;

			String key = ByteStrings.readString(data, inc + 4);
			// The value starts byte 0 bytes after the key; in an entry built like encodeDriver's
			// "PCL4" that is offset 9, the second NUL.
			String val = ByteStrings.readString(data, inc + 4 + len);

			if (unicode)
			{
				UniversalDriver bio = (UniversalDriver) drivers.get(key);

				if (bio != null)
				{
					bio.update(val);
					updatedDrivers.put(key, bio);
				};
			}

			// The next section begins after the 4 header bytes plus the values of bytes 0 and 1;
			// byte0 5 and byte1 1 advance by 10.
			inc += data[inc] + data[inc + 1] + 4;
		}

		// Runs after updatedDrivers is filled, so freshly updated drivers yield JavaPrinter
		// entries in jobs.
		loadUpdatedPrinters(profile);

		byte[] res = new byte[]
		{
			(byte) 0xcd, // CMD_DRIVERUPDATED
			(byte) printerId, // printer id
			(byte) 0, // status
			(byte) 0, // errcode
		};

		stream.write(res, 0, res.length);
		stream.flush();
	}

	boolean supportsUpdate()
	{
		return true;
	}

	private void loadUpdatedPrinters(ProfileSettings profile)
	{
		String[] printerSet = profile.getKeys("user", "LocalClientPrinters");

		if (printerSet != null)
		{
			for (int i = 0; i < printerSet.length; i++)
			{
				PrinterDescriptor printer = readUpdatedPrinter(this, profile, printerSet[i]);

				if (printer != null)
				{
					this.jobs.addElement(printer);
				}
			}
		}
	}

	/**
	* GetDeviceCaps -> DeviceCaps
	*/
	private void sendPrinterStatus(OrderReader stream, int id, int handle, int caps, int buffAL) throws IOException
	{
		// Only caps value 10 returns capability data; any other value replies with zero status and
		// no data.
		byte status =
			0; // status
		byte errcode =
			0; // errcode

		byte[] deviceCapabilities = null;

		switch (caps)
		{
		case 10:
			PrintHandle desc = getHandle(handle);

			if (desc != null)
			{
				deviceCapabilities = encodeDeviceCaps(desc.printer);
			}
			else
			{
				status = 7;
				errcode = 6;
			}
			break;
		}

		sendDeviceCaps(stream, id, status, errcode, caps, deviceCapabilities);
	}

	/**
	* GetDeviceCaps -> DeviceCaps
	*/
	private void sendDeviceCaps(
		OrderReader stream,
		int id,
		byte status,
		byte errcode,
		int caps,
		byte[] deviceCapabilities) throws IOException
	{
		// Reply is 0xc5, the id, status, the error code, a zero int, caps as an int, then a 2-byte
		// data length followed by the data.
		ByteArrayWriter buffer = new ByteArrayWriter();

		buffer.write(0xc5); // DeviceCaps
		buffer.write(id); // printer id
		buffer.write(status);
		buffer.write(errcode);
		StreamUtil.writeInt(buffer, 0);
		StreamUtil.writeInt(buffer, caps);

		if (deviceCapabilities != null)
		{
			StreamUtil.writeShort(buffer, deviceCapabilities.length);
			buffer.write(deviceCapabilities);
		}
		else
		{
			StreamUtil.writeShort(buffer, 0);
		}

		byte[] data = buffer.toByteArray();
		stream.write(data, 0, data.length);
		stream.flush();
	}

	private byte[] encodeDeviceCaps(PrinterDescriptor pd)
	{
		// Every field except flags, width and height stays zero, and those three are set only for
		// a JavaPrinter; a trailing zero byte ends the block.
		ByteArrayWriter bio = new ByteArrayWriter();

		int fl = 0;
		int l = 0; // width
		int h = 0; // height

		if (pd instanceof JavaPrinter)
		{
			JavaPrinter pdp = (JavaPrinter) pd;
			PageFormat pf = pdp.getPageFormat();
			fl |= 0xC;

			// page size in points converted to hundredths of a centimetre
			h = (int) (pf.getHeight() * 2.54 * 100 / 72);
			// Truncates toward zero; a 595 x 842 point A4 page gives width 2099 and height 2970.
			l = (int) (pf.getWidth() * 2.54 * 100 / 72);
		}

		StreamUtil.writeInt(bio, fl); // flags
		StreamUtil.writeShort(bio, 0); // vresolution
		StreamUtil.writeShort(bio, 0); // hresolution
		StreamUtil.writeShort(bio, l); // width
		StreamUtil.writeShort(bio, h); // length
		StreamUtil.writeShort(bio, 0); // papersize
		StreamUtil.writeShort(bio, 0); // paperwidth
		StreamUtil.writeShort(bio, 0); // paperlength
		StreamUtil.writeShort(bio, 0); // padding
		StreamUtil.writeShort(bio, 0); // cjCreatorDataOffset
		StreamUtil.writeShort(bio, 0); // cjPublisherDataOffset
		StreamUtil.writeShort(bio, 0); // cjPublisherDataLength
		StreamUtil.writeShort(bio, 0); // DataOffset
		StreamUtil.writeShort(bio, 0); // DataLength
		StreamUtil.writeInt(bio, 0); // hdmTypeFace
		StreamUtil.writeInt(bio, 0); // fwWeight
		StreamUtil.writeInt(bio, 0); // fsFlags
		StreamUtil.writeInt(bio, 0); // wXRes
		StreamUtil.writeInt(bio, 0); // wYRes

		bio.write(0);

		return bio.toByteArray();
	}

	/**
	 * Returns null unless the printer is enabled (the default), Port and UpdDriver are non-empty,
	 * Port contains '#', the part before '#' equals "javaprinter" in any case, the driver was
	 * updated, and the new printer reports available.
	 */
	private PrinterDescriptor readUpdatedPrinter(PrinterHandler p, ProfileSettings profile, String printerName)
	{
		if (!profile.getBoolean("user", printerName, "Enabled", true))
			return null;

		String port = profile.getString("user", printerName, "Port", null);
		String driver = profile.getString("user", printerName, "UpdDriver", null);

		if (Hex.isEmpty(port) || Hex.isEmpty(driver))
		{
			return null;
		}

		int hash = port.indexOf("#");

		if (hash == -1)
			return null;

		String p1 = port.substring(0, hash);

		if (p1.equalsIgnoreCase("javaprinter"))
		{
			UniversalDriver pd = findUpdatedDriver(driver);

			if (pd == null)
				return null;

			// Example: port "JavaPrinter#LPT1" gives protocol "JavaPrinter" and port "LPT1".
			String lpt = port.substring(hash + 1);

			String printer = printerName + " [UPD:" + pd.getName() + "]";
			String name = pd.getDriverName();
			String comment = "Metafile: " + pd.getName();

			PrinterDescriptor result = new JavaPrinter(printer, lpt, name, comment, pd);
			return result.isAvailable() ? result : null;
		}

		return null;
	}

	/**
	 * Ports with the "javaprinter" protocol get a JavaPrinter with no update driver; all others go
	 * to the base class.
	 */
	protected PrinterDescriptor createPortPrinter(
		String printer,
		String protocol,
		String port,
		String driver,
		String comment)
	{
		if (protocol.equalsIgnoreCase("javaprinter"))
		{
			return new JavaPrinter(printer, port, driver, comment, null);
		}
		else
		{
			return super.createPortPrinter(printer, protocol, port, driver, comment);
		}
	}
}
