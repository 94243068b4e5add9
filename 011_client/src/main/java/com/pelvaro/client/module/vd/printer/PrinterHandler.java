/*
 * Answers a remote server's printer commands read from an order stream and writes each reply back
 * to the same stream. dispatchCommand reads one command byte and its fields, then calls a handler
 * whose reply starts with its own kind byte: 0xc0 info, 0xc1 status, 0xc2 close result, 0xc4 write
 * ack, 0xc9 add ack, 0xca remove ack and 0xcb capabilities. The printer list `jobs` is filled by
 * init from the profile and by server add requests, and open and remove search it by name,
 * ignoring case. Open handles live in `handles` from open until close, and write and close look
 * them up there. init has to run before any command, since it sets the driver, the profile and the
 * prompt flag.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.Hex;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.wd.OrderReader;
import com.pelvaro.client.util.ByteArrayWriter;
import com.pelvaro.client.util.RectangleCache;
import com.pelvaro.client.util.StreamUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.text.MessageFormat;
import java.util.Vector;

class PrinterHandler
{
	/**
	 * Printer descriptors in the order they were added; the enum index from the server is used
	 * directly as a position in this list.
	 */
	protected final Vector jobs = new Vector();
	/**
	 * Maps handle numbers in 0..0xffff to PrintHandle objects; an entry is added on open and
	 * removed on close.
	 */
	private final RectangleCache handles = new RectangleCache();
	/**
	 * Set only when the profile given to init is an IcaProfile; without it added printers get no
	 * profile applied and remove deletes no profile keys.
	 */
	private IcaProfile localProfile = null;
	private PrinterVirtualDriver pd;
	protected ProfileSettings profile = null;
	/**
	 * When false, openOutputStream writes to the file without asking the user.
	 */
	private boolean promptAlways;

	public PrinterHandler()
	{
	}

	void handleCommand(OrderReader reader) throws IOException
	{
		int code = reader.readByte();
		// The byte is passed on with its sign; dispatchCommand masks it back to 0..255.
		dispatchCommand((byte) code, reader);
	}

	void dispatchCommand(byte code, OrderReader reader) throws IOException
	{
		int id;

		// Masking with 0xff makes a negative byte compare as 128..255, which matches no case and
		// ends in the default branch.
		switch (code & 0xff)
		{
		case 0x41: // c_OpenByName
				id = reader.readUnsignedByte(); // printer id
				int lenAscii = reader.readUnsignedByte();
				int handKey = reader.readUnsignedByte();
				String name = readString(reader, lenAscii);
				name = name.trim();

				reader.skip(4 + lenAscii); // skip also the padding
				openPrinterByName(reader, id, handKey, name);
				break;

		case 0x42: // C_CLOSE
				id = reader.readUnsignedByte(); // printer id
				// Read as unsigned 16 bits, the same range openPrinterByName hands out.
				int handle = reader.readUnsignedShort();
				reader.skip(4); // skip padding

				closePrinter(reader, id, handle);
				break;

		case 0x48: // C_JOBCONTROL
				/*
				No response is sent for this command.
				*/
				id = reader.readUnsignedByte(); // device id
				// These fields are read only to move past them; nothing is stored and no reply is
				// written.
				reader.readUnsignedShort(); // handle
				reader.readUnsignedShort(); // control level
				reader.readUnsignedShort(); // jc handle
				reader.readUnsignedShort(); // control

				reader.skip(10); // skip padding
				break;

		case 0x49: // c_ADDPRINTER
				id = reader.readUnsignedByte(); // device id
				int nameLen = reader.readUnsignedByte();
				int driverLen = reader.readUnsignedByte();
				int portLen = reader.readUnsignedByte();
				int commentLen = reader.readUnsignedByte();
				reader.readShort(); // attrs

				name = readString(reader, nameLen);
				name = name.trim();
				String driver = readString(reader, driverLen);
				driver = driver.trim();
				String port = readString(reader, portLen);
				port = port.trim();
				String comment = readString(reader, commentLen);
				comment = comment.trim();

				// For example, a name of 8 bytes, a port of 6 bytes and empty driver and comment
				// give a skip of 10 + 8 + 6 = 24.
				reader.skip(10 + nameLen + driverLen + portLen + commentLen); // the command and its strings
				// a printer the server adds is kept only once the user allows its port, whatever promptAlways says
				boolean allowAdd;
				try
				{
					// The dialog shows the printer name and port; an interrupted wait counts as a
					// refusal.
					allowAdd = pd.getUiContext().dialogs.confirm(Bundles.resources.getString("PRINT_TITLE"),
						MessageFormat.format(Bundles.resources.getString("PRINT_MESSAGE"), new Object[] { name, port }));
				}
				catch (InterruptedException ex)
				{
					allowAdd = false;
				}
				if (!allowAdd)
				{
					// A refusal is answered with status 3 and error 5, the same pair writeData
					// uses when no stream can be opened, and nothing is added to the list.
					sendAddAck(reader, id, 0x03, 0x05);
					break;
				}
				// parsePrinterPort can return null, for example for an unknown protocol before
				// '#'; sendAddPrinter then acknowledges with 0/0 and adds nothing.
				sendAddPrinter(reader, id, parsePrinterPort(name, port, driver, comment));
				break;

		case 0x4a: // C_REMOVEPRINTER
				id = reader.readUnsignedByte(); // device id
				int lenAName = reader.readUnsignedByte();
				name = readString(reader, lenAName);
				name = name.trim();

				reader.skip(3 + lenAName); // skip padding

				removePrinter(reader, id, name);
				break;

		case 0x40: // C_ENUM
				id = reader.readUnsignedByte(); // printer id
				// The requested count is passed on, but sendPrinterInfo always answers with at
				// most one entry.
				int count = reader.readUnsignedShort();
				int iter = reader.readUnsignedShort();

				reader.skip(6); // skip padding

				sendPrinterInfo(reader, id, count, iter);
				break;

		case 0x44: // c_WRITE
				id = reader.readUnsignedByte(); // printer id
				handle = reader.readUnsignedShort();
				int len2 = reader.readUnsignedShort();
				// The length is unsigned 16 bits, so one write carries at most 0xffff bytes.
				byte[] data = new byte[len2];
				reader.readFully(data, 0, len2);

				reader.skip(6); // skip padding
				writeData(reader, id, handle, data);
				break;

		case 0x4b: // c_END
				id = reader.readUnsignedByte(); // printer id
				reader.readShort(); // flags

				reader.skip(6); // skip padding
				sendEnd(reader, id);
				break;

		default:
			// Any other command ends handling with a ProtocolException that carries the code in
			// hex.
			throw new ProtocolException("Printing unknown command: 0x" + Hex.toHex(code));
		}
	}

	protected PrintHandle getHandle(int handle)
	{
		// Returns null for a number with no open handle; every caller checks for that.
		return (PrintHandle) handles.get(handle);
	}

	/**
	 * c_ENUM -> c_PRINTERINFO
	 */
	private void sendPrinterInfo(OrderReader stream, int id, int max, int index) throws IOException
	{
		// Sends one entry, the one at the given index; status 8 with error 0x12 marks the end of
		// the list. With three printers, index 0 and 1 answer 0/0 with an entry, index 2 answers
		// 8/0x12 with its entry, and index 3 answers 8/0x12 with a count of 0.
		ByteArrayWriter buffer = new ByteArrayWriter();

		buffer.write(0xc0); // PrinterInfo
		buffer.write(id); // printer id

		int size = jobs.size();

		if (index >= size)
		{
			// no entry available
			buffer.write(8); // status
			buffer.write(0x12); // errcode
			StreamUtil.writeShort(buffer, 0); // count
			StreamUtil.writeShort(buffer, 0); // padding
		}
		else
		{
			// entry available
			if ((index + 1) == size)
			{
				// this is the last entry!
				buffer.write(8); // status
				buffer.write(0x12); // errcode
			}
			else
			{
				buffer.write(0); // status
				buffer.write(0); // errcode
			}

			// This branch always sends exactly one entry.
			StreamUtil.writeShort(buffer, 1); // count

			byte[] bio = encodePrinterEntry((PrinterDescriptor) jobs.elementAt(index));
			StreamUtil.writeShort(buffer, bio.length); // entrylen
			buffer.write(bio, 0, bio.length); // entry
		}

		byte[] data = buffer.toByteArray();
		stream.write(data, 0, data.length);
		stream.flush();
	}

	private String readString(OrderReader reader, int len) throws IOException
	{
		// A zero length reads nothing and returns the empty string.
		if (len == 0)
			return "";

		byte[] buffer = new byte[len];
		reader.readFully(buffer, 0, buffer.length);

		// Decodes two bytes per character as UTF-16 little-endian with no byte order mark, via the
		// encoding name passed to ClientConfig.getEncoding.
		return new String(buffer, ClientConfig.getEncoding("UnicodeLittleUnmarked"));
	}

	private byte[] encodePrinterEntry(PrinterDescriptor desc)
	{
		String name = desc.getName();
		String driver = desc.getDriver();
		String port = desc.getPort();
		String comment = desc.getComment();

		// The four strings are joined with a NUL after each, in the order name, driver, port,
		// comment.
		String ents = new String(name + "\0" + driver + "\0" + port + "\0" + comment + "\0");

		// A 10-byte header: bytes 0..3 hold the four field lengths and bytes 4..9 stay zero.
		int it = 10;
		int len1 = 1 + driver.length();
		int len2 = 1 + name.length();
		int len3 = 1 + port.length();
		int len4 = 1 + comment.length();

		// For name "P1", driver "", port "lpt" and comment "", the lengths are 3, 1, 4 and 1
		// characters, so the array is 10 + 9 * 2 = 28 bytes.
		byte[] res = new byte[it + (len1 + len2 + len3 + len4) * 2];

		// Each length counts the NUL and two bytes per character, and each is kept in a single
		// byte.
		res[0] = (byte) (2 * len2); // lengthPrinterName

		res[1] = (byte) (2 * len1); // lengthDriverName
		res[2] = (byte) (2 * len3); // lengthPortName
		res[3] = (byte) (2 * len4); // lengthCommentField

		for (int i = 0; i < ents.length(); ++i)
		{
			// Each character is written low byte first, then high byte, from offset 10.
			res[i * 2 + it] = (byte) ents.charAt(i);
			res[i * 2 + 1 + it] = (byte) (ents.charAt(i) >> 8);
		}

		return res;
	}

	/**
	 * c_OpenByName -> c_STATUS
	 */
	private void openPrinterByName(OrderReader reader, int id, int handKey, String path) throws IOException
	{
		PrinterDescriptor found = null;

		for (int i = 0; i < jobs.size(); i++)
		{
			PrinterDescriptor j = (PrinterDescriptor) jobs.elementAt(i);

			// The first printer whose name matches, ignoring case, is used.
			if (path.equalsIgnoreCase(j.getName()))
			{
				found = j;
				break;
			}
		}

		if (found == null)
		{
			// An unknown name is answered with status 8, error 2 and handle 0xffff.
			sendStatus(reader, id, 8, 2, 0xffff);
			return;
		}

		int errCode = 0;
		int handle = 0;
		int status = 0;

		try
		{
			// Takes the lowest free number, searching upward from 0.
			for (;; ++handle)
			{
				// Once all 0x10000 numbers are in use, this exception is caught below and turned
				// into an error reply.
				if (handle >= 0x10000)
					throw new IllegalStateException();

				if (handles.get(handle) == null)
				{
					handles.put(handle, new PrintHandle(found));
					break;
				}
			}
		}
		catch (IllegalStateException ex)
		{
			// no more handles left

			status = 1; // status
			errCode = 4; // errcode
			handle = 0xffff; // handle
		}

		// On success the reply carries status 0, error 0 and the new handle.
		sendStatus(reader, id, status, errCode, handle);
	}

	/**
	 * Opens the file to print to, asking the user first when prompting is
	 * enabled and the path is not trusted.
	 * @param htmlPath the path shown to the user
	 * @param realPath the path of the file to write
	 */
	OutputStream openOutputStream(String htmlPath, String realPath) throws IOException
	{
		boolean accessFile;

		// No dialog is shown when prompting is off or when ClientConfig.isTrustedPath accepts the
		// real path.
		if (!promptAlways)
		{
			accessFile = true;
		}
		else if (ClientConfig.isTrustedPath(realPath))
		{
			accessFile = true;
		}
		else
		{
			Object[] ents = new Object[]
			{
				htmlPath, realPath
			};
			String title = Bundles.resources.getString("PRINT_TITLE");
			String mes = MessageFormat.format(Bundles.resources.getString("PRINT_MESSAGE"), ents);
			try
			{
				// An interrupted wait for the user counts as a refusal.
				accessFile = pd.getUiContext().dialogs.confirm(title, mes);
			}
			catch (InterruptedException ex)
			{
				accessFile = false;
			}
		}

		if (accessFile)
			return new FileOutputStream(realPath);
		else
			throw new SecurityException("User has denied access to the filesystem for printing");
	}

	/**
	 * c_OpenByName -> c_STATUS
	 */
	private void sendStatus(OrderReader stream, int id, int status, int err, int handle) throws IOException
	{
		byte[] res = new byte[]
		{
			(byte) 0xc1, // command
			(byte) id, // printer id
			(byte) status, // status
			(byte) err, // errcode
			(byte) (handle & 0xff), // handle
			(byte) ((handle >> 8) & 0xff), // handle
		};

		stream.write(res, 0, res.length);
		stream.flush();
	}

	/**
	 * c_CLOSE -> c_ERROR
	 */
	private void closePrinter(OrderReader stream, int id, int handle) throws IOException
	{
		int status = 0;
		int err = 0;
		PrintHandle desc = getHandle(handle);

		if (desc != null)
		{
			try
			{
				// The handle is removed even when close throws, because the removal comes after
				// the catch.
				desc.close();
			}
			catch (IOException ex)
			{
				status = 0x0e; // status
				err = 0xff; // errcode
			}

			handles.remove(handle);
		}
		else
		{
			// An unknown handle is answered with status 0x0e and error 0xff; a successful close
			// gets 0/0.
			status = 0x0e; // status
			err = 0xff; // errcode
		}

		sendError(stream, id, status, err);
	}

	/**
	 * c_CLOSE -> c_ERROR
	 */
	private void sendError(OrderReader stream, int id, int status, int err) throws IOException
	{
		byte[] res = new byte[]
		{
			(byte) 0xc2, // command
			(byte) id, // printer id
			(byte) status, // status
			(byte) err, // errcode
		};

		stream.write(res, 0, res.length);
		stream.flush();
	}

	/**
	 * c_WRITE -> c_DATA_ACK
	 */
	private void writeData(OrderReader stream, int id, int handle, byte[] res) throws IOException
	{
		int status;
		int err;
		int ret = 0;

		PrintHandle desc = getHandle(handle);
		if (desc == null)
		{
			// no such handle: nothing written
			stream.skip(res.length);
			sendWriteResult(stream, id, 0x0e, 0xff, 0);
			return;
		}

		try
		{
			// Failures to get the stream land in the outer catches and are answered with status 3
			// and error 5, as is a user refusal from openOutputStream.
			OutputStream os = desc.getOutputStream();

			try
			{
				// Bytes go out one at a time, so when a write fails, ret holds how many were
				// written before it and is sent as the actual count.
				for (ret = 0; ret < res.length; ++ret)
					os.write(res[ret]);

				status = 0; // status
				err = 0; // errcode
			}
			catch (IOException ex)
			{
				status = 0x0e; // status
				err = 0xff; // errcode
			}
		}
		catch (IOException ex2)
		{
			// failed to get the stream
			status = 0x03; // status
			err = 0x05; // errcode
			ret = 0; // actual
		}
		catch (SecurityException ex3)
		{
			// failed to get the stream
			status = 0x03; // status
			err = 0x05; // errcode
			ret = 0; // actual
		}

		stream.skip(res.length);
		sendWriteResult(stream, id, status, err, ret);
	}

	/**
	 * c_WRITE -> c_DATA_ACK
	 */
	private void sendWriteResult(OrderReader stream, int id, int status, int err, int actual) throws IOException
	{
		byte[] res = new byte[]
		{
			(byte) 0xc4, // command
			(byte) id, // printer id
			(byte) status, // status
			(byte) err, // errcode
			(byte) (actual & 0xff), // actual
			(byte) ((actual >> 8) & 0xff), // actual
		};

		stream.write(res, 0, res.length);
		stream.flush();
	}

	/**
	 * c_END -> capabilities reply
	 */
	private void sendEnd(OrderReader stream, int printerId) throws IOException
	{
		// An end command is answered with capabilities, with client type and protocol both 0.
		sendCapabilities(stream, printerId, 0, 0);
	}

	/**
	 * Capabilities reply
	 */
	private void sendCapabilities(OrderReader stream, int id, int clientart, int protocol) throws IOException
	{
		ByteArrayWriter buffer = new ByteArrayWriter();

		buffer.write(0xcb); // CnxCapabilities
		buffer.write(id); // printer id
		buffer.write(clientart); // clientart
		buffer.write(protocol); // protocol
		// These five 32-bit values are the same for every printer id.
		StreamUtil.writeInt(buffer, 16);
		StreamUtil.writeInt(buffer, 3);
		StreamUtil.writeInt(buffer, 7);
		StreamUtil.writeInt(buffer, 7);
		StreamUtil.writeInt(buffer, 0);

		byte[] ret = buffer.toByteArray();
		stream.write(ret, 0, ret.length);
		stream.flush();
	}

	/**
	* c_ADDPRINTER -> c_ADDACK
	*/
	private void sendAddPrinter(OrderReader stream, int id, PrinterDescriptor io) throws IOException
	{
		int status = 0; // status
		int err = 0; // errcode

		// A null descriptor is not added, but the ack still reports 0/0.
		if (io != null)
		{
			jobs.addElement(io);

			// The profile is applied only when init was given an IcaProfile.
			if (localProfile != null)
				io.applyProfile(localProfile);
		}

		sendAddAck(stream, id, status, err);
	}

	/**
	 * c_ADDPRINTER -> c_ADDACK
	 */
	private void sendAddAck(OrderReader stream, int id, int status, int err) throws IOException
	{
		byte[] res = new byte[]
		{
			(byte) 0xc9, // command
			(byte) id, // printer id
			(byte) status, // status
			(byte) err, // errcode
		};

		stream.write(res, 0, res.length);
		stream.flush();
	}

	/**
	 * C_REMOVEPRINTER -> c_REMOVEACK
	 */
	private void removePrinter(OrderReader stream, int id, String path) throws IOException
	{
		int status = 0; // status
		int err = 0; // errcode

		int size = jobs.size();

		for (int i = 0; i < size; i++)
		{
			// Only the first match, ignoring case, is removed; with no match the ack still reports
			// 0/0.
			if (((PrinterDescriptor) jobs.elementAt(i)).getName().equalsIgnoreCase(path))
			{
				jobs.removeElementAt(i);
				break;
			}
		}

		// Profile keys are removed whether or not the name was found in the list.
		removePrinterProfile(path);
		sendRemoveAck(stream, id, status, err);
	}

	/**
	 * c_REMOVEPRINTER -> c_REMOVEACK
	 */
	private void sendRemoveAck(OrderReader stream, int id, int status, int err) throws IOException
	{
		byte[] res = new byte[]
		{
			(byte) 0xca, // command
			(byte) id, // printer id
			(byte) status, // status
			(byte) err, // errcode
		};

		stream.write(res, 0, res.length);
		stream.flush();
	}

	private void removePrinterProfile(String path)
	{
		if (localProfile == null)
			return;

		String profileName;

		// Only a name listed under LocalClientPrinters has its keys removed; any other name leaves
		// the profile as it is.
		if ((profileName = localProfile.getString("user", "LocalClientPrinters", path, null)) == null)
			return;

		// Drops the listing entry, then the Driver, Port, Comment and Fields keys of the printer's
		// own section, and saves the profile once after all removals.
		localProfile.removeKey("user", "LocalClientPrinters", path, true);

		localProfile.removeKey("user", path, "Driver", true);
		localProfile.removeKey("user", path, "Port", true);
		localProfile.removeKey("user", path, "Comment", true);
		localProfile.removeKey("user", path, "Fields", true);

		localProfile.save();
		return;
	}

	private void loadPrinters(ProfileSettings profile)
	{
		// Each key under LocalClientPrinters is a printer name, and its details are read from the
		// section with that name.
		String[] printerSet = profile.getKeys("user", "LocalClientPrinters");

		if (printerSet != null)
		{
			for (int i = 0; i < printerSet.length; i++)
			{
				PrinterDescriptor printer = readPrinterEntry(this, profile, printerSet[i]);

				if (printer != null)
				{
					// Descriptors that report themselves as not available are left out of the
					// list.
					if (printer.isAvailable())
					{
						this.jobs.addElement(printer);
					}
				}
			}
		}
	}

	// virtual functions
	public void init(ProfileSettings use, PrinterVirtualDriver v)
	{
		if (use instanceof IcaProfile)
			this.localProfile = (IcaProfile) use;

		this.profile = use;
		this.pd = v;
		// The flag defaults to true, so prompting is on unless the profile turns it off.
		this.promptAlways = this.profile.getFlag("CDMPromptAlways", true);

		// Loading runs last, after the profile, driver and flag are set, because the descriptors
		// it builds get this handler.
		loadPrinters(this.profile);
	}

	boolean supportsUpdate()
	{
		return false;
	}

	private PrinterDescriptor readPrinterEntry(PrinterHandler p, ProfileSettings models, String printerName)
	{
		// A printer is skipped when Enabled is false (it defaults to true) or when it has no port
		// or an empty one.
		if (!models.getBoolean("user", printerName, "Enabled", true))
			return null;

		String port = models.getString("user", printerName, "Port", null);

		if ((port == null) || (port.length() == 0))
			return null;

		String driver = models.getString("user", printerName, "Driver", "");
		String comment = models.getString("user", printerName, "Comment", "");

		return parsePrinterPort(printerName, port, driver, comment);
	}

	private PrinterDescriptor parsePrinterPort(String printer, String port, String driver, String comment)
	{
		// Worked cases: "file#out.prn" goes to createPortPrinter with "file" and "out.prn";
		// "srv:queue:dom" gives an LPR printer for srv and queue; "srv:515" gives an LPR printer
		// for srv and "515"; "srv:" and "out.prn" give file printers.
		int hash = port.indexOf("#");

		// port
		if (hash != -1)
		{
			// [PORT]#[CLIENT-PRINTER-LPT-PORT]
			String p = port.substring(0, hash);
			// Everything after the first '#' is kept, including any further '#'.
			String lpt = port.substring(hash + 1);

			return createPortPrinter(printer, p, lpt, driver, comment);
		}

		int coli1 = port.indexOf(":");
		// With no colon at all, this search also finds none, so both values are -1.
		int coli2 = port.indexOf(":", coli1 + 1);
		int pl = port.length();

		//
		// [SERVER]:[PRINTER]:[DOMAIN]
		//
		if ((coli1 != -1) && (coli2 != -1))
		{
			String server = port.substring(0, coli1);
			String pr = port.substring(coli1 + 1, coli2);

			// the domain is not used
			return new LprPrinter(printer, server, pr, driver, comment);
		}

		if (coli1 != -1)
		{
			// The colon has to be followed by at least one character for the port to be read as
			// address and queue.
			if (coli1 < (pl - 1))
			{
				String addrV = port.substring(0, coli1);
				String portV = port.substring(coli1 + 1, pl);

				return new LprPrinter(printer, addrV, portV, driver, comment);
			}
			else
			{
				// [ADDRESS]: is treated as a path
				String addrV = port.substring(0, coli1);

				// The whole port string, colon included, is used as the file path.
				return new FilePrinter(this, printer, port, driver, comment);
			}
		}
		else
		{
			// [PATH]
			return new FilePrinter(this, printer, port, driver, comment);
		}
	}

	protected PrinterDescriptor createPortPrinter(String printer, String protocol, String port, String driver, String comment)
	{
		// The protocol name is compared ignoring case; for "file" the text after '#' is the file
		// path.
		if (protocol.equalsIgnoreCase("file"))
		{
			// [FILE]
			return new FilePrinter(this, printer, port, driver, comment);
		}
		else if (protocol.equalsIgnoreCase("lpr"))
		{
			// [SERVER]:[PRINTER-QUEUE]
			int co = port.indexOf(":");
			// LPR needs a colon after the server; for "srv:q:x" the server is srv, the queue is q,
			// and anything after a second colon is dropped.
			if (co == -1)
				return null;
			String server = port.substring(0, co);
			port = port.substring(co + 1);
			int co2 = port.indexOf(":");
			if (co2 != -1)
				port = port.substring(0, co2);
			return new LprPrinter(printer, server, port, driver, comment);
		}

		// Any other protocol gives null, so the printer is not added.
		return null;
	}
}
