/*
 * Serves a remote session's drive-mapping channel. run() loops on dispatchCommand, which reads a
 * command byte and a one-byte request number, decodes that command's fixed fields and any name
 * bytes, and passes them to a FileSystemDriver. Whatever reply bytes the driver returns are
 * written back to the same stream. Every handler depends on driveMapper and the drive table, which
 * only loadConfig creates. initialize supplies the winstation whose encoding converts names and
 * whose packet size sets the chunk size. The static build and fill methods lay out reply headers,
 * mostly low byte first, sized from COMMAND_SIZES, each starting with a code that has the high bit
 * set.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.ProfileConfigurable;
import com.pelvaro.client.ProtocolUtil;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverFailure;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.module.vd.VirtualDriverModule;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.ClientSession;
import com.pelvaro.client.session.SessionContext;
import com.pelvaro.client.util.OutputBuffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;

/**
 * Runs as its own driver thread through run(). The fields below hold profile settings loaded by
 * loadConfig, plus the winstation captured by initialize.
 */
public final class CDMVirtualDriver extends VirtualDriver
	implements VirtualDriverModule, DriveAccessFlags, ProfileConfigurable {

	/**
	 * A static descriptor shared by every instance and handed to the superclass constructor.
	 */
	private static final VirtualDriverInfo info =
		new VirtualDriverInfo("Drive Mapping", 1, 4, "CTXCDM ", 131072);

	/**
	 * Config variables
	 */
	FileSystemDriver driveMapper;
	/**
	 * Stays -1 until loadConfig counts the enabled letters. writeDriveList sizes its array from
	 * this value, so it must not run before loadConfig.
	 */
	private int driveCount = -1;
	/**
	 * Holds one entry per letter A to Z, rebuilt on each loadConfig call. A letter that is not
	 * usable is mounted with a null path.
	 */
	private DriveMappingTable driveTable;
	/**
	 * Passed through to openFile and setReadOnly. It is reloaded from the profile flag "safeLock",
	 * which defaults to true.
	 */
	private boolean safeLock = true;
	/**
	 * When true, loadConfig promotes a read or write access mode of 0 to 2 before deciding whether
	 * a drive is enabled.
	 */
	private boolean promptAlways = true;

	/**
	 * These are the wire codes matched in dispatchCommand. Code 0x10 has no constant and reaches
	 * the default case.
	 */
	private static final byte CMD_GET_VOLUME_INFO = (byte) 0x00;
	private static final byte CMD_OPEN_FILE = (byte) 0x01;
	private static final byte CMD_CLOSE_FILE = (byte) 0x02;
	private static final byte CMD_READ_FILE = (byte) 0x03;
	private static final byte CMD_WRITE_FILE = (byte) 0x04;
	private static final byte CMD_DELETE_FILE = (byte) 0x05;
	private static final byte CMD_RENAME_FILE = (byte) 0x06;
	private static final byte CMD_SET_ATTRIBUTES = (byte) 0x07;
	private static final byte CMD_GET_ATTRIBUTES = (byte) 0x08;
	private static final byte CMD_LIST_DIRECTORY = (byte) 0x09;
	private static final byte CMD_CREATE_DIRECTORY = (byte) 0x0A;
	private static final byte CMD_REMOVE_DIRECTORY = (byte) 0x0B;
	private static final byte CMD_SEEK_FILE = (byte) 0x0C;
	private static final byte CMD_FLUSH_FILE = (byte) 0x0D;
	private static final byte CMD_LOCK_FILE = (byte) 0x0E;
	private static final byte CMD_UNLOCK_FILE = (byte) 0x0F;
	private static final byte CMD_SET_TIMES = (byte) 0x11;
	private static final byte CMD_GET_FREE_SPACE = (byte) 0x12;
	private static final byte CMD_GET_VOLUME_LABEL = (byte) 0x13;
	private static final byte CMD_SET_VOLUME_LABEL = (byte) 0x14;
	private static final byte CMD_GET_FILE_SIZE = (byte) 0x15;
	private static final byte CMD_QUERY_QUOTA = (byte) 0x16;
	private static final byte CMD_ACK = (byte) 0x17;
	private static final byte CMD_CLOSE_SESSION = (byte) 0x18;

	private static final int MAX_PATH_BUFFER = 128;

	/**
	 * Indexed by command code, this gives the byte length of the fixed reply header each build
	 * method allocates. For example, entry 0x17 is 10, matching the ten bytes buildAckReply fills.
	 * The -1 entries are never read by any method here.
	 */
	private static final int[] COMMAND_SIZES = {
		// 0x00
		0x0006, // GET_VOLUME_INFO
		// 0x01
		0x0006, // OPEN_FILE
		// 0x02
		-1, // CLOSE_FILE
		// 0x03
		0x000C, // READ_FILE
		// 0x04
		0x0008, // WRITE_FILE
		// 0x05
		0x0009, // DELETE_FILE
		// 0x06
		0x0009, // RENAME_FILE
		// 0x07
		-1, // SET_ATTRIBUTES
		// 0x08
		0x000E, // GET_ATTRIBUTES
		// 0x09
		0x0004, // LIST_DIRECTORY
		// 0x0A
		0x000A, // CREATE_DIRECTORY
		// 0x0B
		0x0006, // REMOVE_DIRECTORY
		// 0x0C
		0x0004, // SEEK_FILE
		// 0x0D
		0x0004, // FLUSH_FILE
		// 0x0E
		0x0004, // LOCK_FILE
		// 0x0F
		0x0004, // UNLOCK_FILE
		// 0x10
		-1,
		// 0x11
		0x000E, // SET_TIMES
		// 0x12
		0x0006, // GET_FREE_SPACE
		// 0x13
		0x0006, // GET_VOLUME_LABEL
		// 0x14
		0x0006, // SET_VOLUME_LABEL
		// 0x15
		0x000A, // GET_FILE_SIZE
		// 0x16
		0x0014, // QUERY_QUOTA
		// 0x17
		0x000A, // ACK
		// 0x18
		-1 // CLOSE_SESSION
	};

	/**
	 * Variables associated with a running process / connection
	 */
	private WinstationDriver winstation;

	/**
	 * Constructor for the Client Drive Mapping Virtual Driver
	 */
	public CDMVirtualDriver() {
		// Registers the display name and the shared descriptor with the VirtualDriver base class.
		super("Client Drive Mapping", info);
	}

	/**
	 * run()
	 *
	 * The driver thread - reads the command byte
	 * and calls the appropriate subsequent method.
	 */
	public final void run() {
		// Loops until an exception ends the thread. End of stream is reported as a normal close.
		// Other exceptions are reported as a driver failure. Errors are reported and then
		// rethrown, so they still propagate.
		try {
			while (true) {
				dispatchCommand();
			}
		} catch (EOFException e) {
			super.stream.onEndOfStream();
		} catch (Exception e) {
			super.stream.reportFailure(new VirtualDriverFailure(e, this));
		} catch (Error e) {
			super.stream.reportFailure(new VirtualDriverFailure(e, this));
			throw e;
		}
	}

	/**
	 * Each message starts with a command byte and a request number from 0 to 255. Each handler
	 * must consume exactly the rest of its message, or every later command would be read from the
	 * wrong offset.
	 */
	private final void dispatchCommand() throws IOException {

		byte command = super.stream.readByte();
		int reqNo = super.stream.readUnsignedByte();

		// Each case maps a wire code to a handler. The fields that handler reads, and the
		// FileSystemDriver call it makes, are what define the command's behavior.
		switch (command) {
		case CMD_GET_VOLUME_INFO :
			handleOpenFile(reqNo, super.stream);
			break;

		case CMD_OPEN_FILE :
			handleCreateFile(reqNo, super.stream);
			break;

		case CMD_CLOSE_FILE :
			handleCloseFile(reqNo, super.stream);
			break;

		case CMD_READ_FILE :
			handleWriteFile(reqNo, super.stream);
			break;

		case CMD_WRITE_FILE :
			handleWriteBlock(reqNo, super.stream);
			break;

		case CMD_DELETE_FILE :
			handleSetVolumeLabel(reqNo, super.stream);
			break;

		case CMD_RENAME_FILE :
			handleReadFile(reqNo, super.stream);
			break;

		case CMD_SET_ATTRIBUTES :
			handleFlushFile(reqNo, super.stream);
			break;

		case CMD_GET_ATTRIBUTES :
			handleDeleteFile(reqNo, super.stream);
			break;

		case CMD_LIST_DIRECTORY :
			handleSetFileSize(reqNo, super.stream);
			break;

		case CMD_CREATE_DIRECTORY :
			handleGetVolumeInfo(reqNo, super.stream);
			break;

		case CMD_REMOVE_DIRECTORY :
			handleQueryQuota(reqNo, super.stream);
			break;

		case CMD_SEEK_FILE :
			handleCreateDirectory(reqNo, super.stream);
			break;

		case CMD_FLUSH_FILE :
			handleRenameWithPaths(reqNo, super.stream);
			break;

		case CMD_LOCK_FILE :
			handleRename(reqNo, super.stream);
			break;

		case CMD_UNLOCK_FILE :
			handleSetLabel(reqNo, super.stream);
			break;

		case CMD_SET_TIMES :
			handleSetAttributes(reqNo, super.stream);
			break;

		case CMD_GET_FREE_SPACE :
			handleGetDirectory(reqNo, super.stream);
			break;

		case CMD_GET_VOLUME_LABEL :
			handleListDirectory(reqNo, super.stream);
			break;

		case CMD_SET_VOLUME_LABEL :
			handleGetFreeSpace(reqNo, super.stream);
			break;

		case CMD_GET_FILE_SIZE :
			handleLockFile(reqNo, super.stream);
			break;

		case CMD_QUERY_QUOTA :
			handleGetAttributes(reqNo, super.stream);
			break;

		case CMD_ACK :
			handleAck(reqNo, super.stream);
			break;

		case CMD_CLOSE_SESSION :
			handleSeekFile(reqNo, super.stream);
			break;

		// Any code without a case, including 0x10, throws ProtocolException. run() reports this as
		// a failure and the loop stops.
		default :
			throw new ProtocolException(
				"COM unknown command: " + ProtocolUtil.toHex(command));
		}

	}

	/**
	 * Reads a 16-bit length that includes four bytes already consumed, then reads the remaining
	 * length minus 4 bytes. A reply is sent only when the count in bytes 2 and 3 is at least 4.
	 */
	private void handleAck(int reqNo, VirtualStream input)
		throws IOException {

		int length = input.readShort();
		// The count is read from buffer indexes 2 and 3, so at least 4 payload bytes (a length of
		// 8) are required. Without this check a short length would throw an index error or a
		// negative array size.
		if (length < 8) {
			throw new ProtocolException(
				"CDM invalid ack length: " + length);
		}
		byte[] buffer = new byte[length - 4];
		input.readBytes(buffer, 0, buffer.length);
		// Combines two bytes, low byte first. For example, bytes 0x05 and 0x00 give 5, which
		// passes the check below and triggers a reply.
		int numStatusBlocks =
			(buffer[2] & 0xff) + ((buffer[3] & 0xff) << 8);

		if (numStatusBlocks >= 4) {
			buffer = buildAckReply(reqNo);
			sendBytes(input, buffer, 0, buffer.length);
		}
	}

	/**
	 * Builds a 10-byte reply whose first byte is 0x97 (0x17 plus 0x80). The request number is
	 * truncated to its low 8 bits; the remaining bytes are fixed constants.
	 */
	private byte[] buildAckReply(int reqNo) {

		byte[] buffer = new byte[COMMAND_SIZES[CMD_ACK]];
		buffer[0] = (byte) 0x97;
		buffer[1] = (byte) reqNo;
		buffer[2] = (byte) 0x00;
		buffer[3] = (byte) 0x00;
		buffer[4] = (byte) 0x01;
		buffer[5] = (byte) 0x00;
		buffer[6] = (byte) 0x0a;
		buffer[7] = (byte) 0x00;
		buffer[8] = (byte) 0x03;
		buffer[9] = (byte) 0x00;
		return buffer;
	}

	/**
	 * Reads a 16-bit name length and a 16-bit mode, then the name bytes. openFile returns the
	 * complete reply, which is sent unchanged.
	 */
	private void handleCreateFile(int reqNo, VirtualStream input)
		throws IOException {

		// Read description
		int length = input.readShort();
		int mode = input.readShort();
		byte[] buffer = new byte[length];
		input.readBytes(buffer, 0, length);
		String fileName = fromBytes(buffer, 0, buffer.length);

		// Handle request
		buffer = driveMapper.openFile(reqNo, mode, fileName, safeLock);

		//Send response
		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 6-byte reply sized from entry 0x01. The request number and status are each written
	 * as 16 bits, low byte first; for example, request 0x1234 becomes 0x34 then 0x12. Higher bits
	 * are dropped.
	 */
	static byte[] buildDriveStatus(int drive, int status, int reqNo) {
		byte[] buffer = new byte[COMMAND_SIZES[0x01]];
		buffer[0] = (byte) 0x81;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((reqNo) & 0xff);
		buffer[3] = (byte) ((reqNo & 0xff00) >> 8);
		buffer[4] = (byte) ((status) & 0xff);
		buffer[5] = (byte) ((status & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Reads a name length and the name, asks getAttributes for the reply, and sends it unchanged.
	 */
	private void handleDeleteFile(int reqNo, VirtualStream input)
		throws IOException {

		// Read description
		int length = input.readShort();
		byte[] buffer = new byte[length];
		input.readBytes(buffer, 0, buffer.length);
		String fileName = fromBytes(buffer, 0, length);

		// Handle request
		buffer = driveMapper.getAttributes(reqNo, fileName);

		// Send response
		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 14-byte reply. The request number is written as a full 32 bits in bytes 4 to 7.
	 * timeofDate is written upper 16-bit half first: 0x12345678 gives bytes 10 to 13 as 0x34,
	 * 0x12, 0x78, 0x56.
	 */
	static byte[] buildSetTimes(
		int drive,
		int status,
		int reqNo,
		int fileAttr,
		long timeofDate) {
		byte[] buffer = new byte[COMMAND_SIZES[0x08]];
		buffer[0] = (byte) 0x88;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		buffer[4] = (byte) ((reqNo) & 0xff);
		buffer[5] = (byte) ((reqNo & 0xff00) >> 8);
		buffer[6] = (byte) ((reqNo & 0xff0000) >> 16);
		buffer[7] = (byte) ((reqNo & 0xff000000) >> 24);
		buffer[8] = (byte) ((fileAttr) & 0xff);
		buffer[9] = (byte) ((fileAttr & 0xff00) >> 8);
		buffer[10] = (byte) ((timeofDate & 0x00ff0000) >> 16);
		buffer[11] = (byte) ((timeofDate & 0xff000000) >> 24);
		buffer[12] = (byte) ((timeofDate & 0x000000ff));
		buffer[13] = (byte) ((timeofDate & 0x0000ff00) >> 8);
		return buffer;
	}

	/**
	 * Reads the name length, mode, attributes and a one-byte whence, then the name. openDirectory
	 * receives attributes before mode, which is the reverse of the order they are read.
	 */
	private void handleSeekFile(int reqNo, VirtualStream input)
		throws IOException {

		int length = input.readShort();
		int mode = input.readShort();
		int attributes = input.readShort();
		int whence = input.readUnsignedByte();

		byte[] buffer = new byte[length];
		input.readBytes(buffer, 0, buffer.length);
		String fileName = fromBytes(buffer, 0, buffer.length);

		buffer =
			driveMapper.openDirectory(
				reqNo,
				attributes,
				mode,
				whence,
				fileName);

		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Both reply variants use a 9-byte header (entries 5 and 6 are both 9), followed by length
	 * bytes of entry data. Byte 8 holds count minus off. For example, count 5 with off 2 sends
	 * entries 2 to 4. length must equal the sum of 12 plus both name lengths for each copied
	 * entry, or the copy runs past the array.
	 */
	static byte[] buildReadBlock(
		int drive,
		int status,
		int reqNo,
		int length,
		int count,
		FileEntry[] entries,
		int off,
		boolean longMatch) {
		// Without long matches, the reply command is 0x06.
		int command = longMatch ? 0x05 : 0x06;

		byte[] buffer = new byte[COMMAND_SIZES[command] + length];
		buffer[0] = (byte) (command + 0x80);
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((reqNo) & 0xff);
		buffer[3] = (byte) ((reqNo & 0xff00) >> 8);
		buffer[4] = (byte) ((length) & 0xff);
		buffer[5] = (byte) ((length & 0xff00) >> 8);
		buffer[6] = (byte) ((status) & 0xff);
		buffer[7] = (byte) ((status & 0xff00) >> 8);
		buffer[8] = (byte) (count - off);
		copyDirEntries(buffer, 9, entries, count, off);

		return buffer;
	}

	/**
	 * Copies entries from index minEntries up to, but not including, maxEntries. Each entry is a
	 * 12-byte record (time, date, 32-bit size, attributes, short and long name lengths) followed
	 * by the name bytes.
	 */
	private static void copyDirEntries(
		byte[] buffer,
		int offset,
		FileEntry[] entries,
		int maxEntries,
		int minEntries) {

		for (int i = minEntries; i < maxEntries; i++) {
			FileEntry entry = entries[i];
			buffer[offset + 0] = (byte) (entry.dosTime & 0xff);
			buffer[offset + 1] = (byte) ((entry.dosTime & 0xff00) >> 8);
			buffer[offset + 2] = (byte) ((entry.dosDate)  & 0xff);
			buffer[offset + 3] = (byte) ((entry.dosDate & 0xff00) >> 8);
			buffer[offset + 4] = (byte) ((entry.size) & 0xff);
			buffer[offset + 5] = (byte) ((entry.size & 0xff00) >> 8);
			buffer[offset + 6] = (byte) ((entry.size & 0xff0000) >> 16);
			buffer[offset + 7] = (byte) ((entry.size & 0xff000000) >> 24);
			buffer[offset + 8] = (byte) ((entry.attributes) & 0xff);
			buffer[offset + 9] = (byte) ((entry.attributes & 0xff00) >> 8);
			buffer[offset + 10] = (byte) ((entry.shortNameLength) & 0xff);
			buffer[offset + 11] = (byte) ((entry.longNameLength) & 0xff);
			// The short name length is read back from the header byte just written, so only its
			// low 8 bits count.
			System.arraycopy(
				entry.shortName,
				0,
				buffer,
				offset + 12,
				buffer[10 + offset]);
			// The long name is copied only when it is non-empty, and it is placed right after the
			// short name.
			if (entry.longNameLength > 0) {
				System.arraycopy(
					entry.longName,
					0,
					buffer,
					offset + 12 + buffer[10+offset],
					entry.longNameLength);
			}

			// Moves to the next record. For example, an 8-byte short name and no long name advance
			// the offset by 20.
			offset +=
				12 + entry.shortNameLength + entry.longNameLength;
		}
	}

	/**
	 * Reads a name length and a 16-bit value, then the name. queryQuota builds the reply that is
	 * sent.
	 */
	private void handleGetAttributes(int reqNo, VirtualStream input)
		throws IOException {

		int fileNameLength = input.readShort();
		int attrs = input.readShort();

		byte[] buffer = new byte[fileNameLength];
		input.readBytes(buffer, 0, buffer.length);
		String fileName = fromBytes(buffer, 0, buffer.length);

		buffer = driveMapper.queryQuota(reqNo, attrs, fileName);

		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds 24 bytes (entry 0x16 is 20, plus 4) with the status in bytes 2 and 3. The two
	 * branches write the same fixed table except byte 20, which is 2 when longNames is set and 0
	 * otherwise.
	 */
	static byte[] buildFileInfo(
		int drive,
		int status,
		boolean longNames) {
		byte[] buffer = new byte[COMMAND_SIZES[0x16] + 4];
		buffer[0] = (byte) 0x96;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		if (longNames) {
			buffer[4] = 4;
			buffer[5] = 4;
			buffer[6] = 4;
			buffer[7] = 4;
			buffer[8] = 2;
			buffer[9] = 2;
			buffer[10] = 2;
			buffer[11] = 2;
			buffer[12] = 0;
			buffer[13] = 16;
			buffer[14] = 0;
			buffer[15] = 0;
			buffer[16] = 0;
			buffer[17] = 0;
			buffer[18] = 0;
			buffer[19] = 0;
			buffer[20] = 2;
			buffer[21] = 0;
			buffer[22] = 0;
			buffer[23] = 0;
		} else {
			buffer[4] = 4;
			buffer[5] = 4;
			buffer[6] = 4;
			buffer[7] = 4;
			buffer[8] = 2;
			buffer[9] = 2;
			buffer[10] = 2;
			buffer[11] = 2;
			buffer[12] = 0;
			buffer[13] = 16;
			buffer[14] = 0;
			buffer[15] = 0;
			buffer[16] = 0;
			buffer[17] = 0;
			buffer[18] = 0;
			buffer[19] = 0;
			buffer[20] = 0;
			buffer[21] = 0;
			buffer[22] = 0;
			buffer[23] = 0;
		}
		return buffer;
	}

	private byte[] buildVolumeInfo(int drive, int reqNo) {
		byte[] label = toBytes("Java_Volume");
		byte[] buffer = new byte[COMMAND_SIZES[0x16] + 8 + label.length];
		buffer[0] = (byte) 0x96;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((reqNo) & 0xff);
		buffer[3] = (byte) ((reqNo & 0xff00) >> 8);
		buffer[4] = 4;
		buffer[5] = 4;
		buffer[6] = 4;
		buffer[7] = 4;
		buffer[8] = 2;
		buffer[9] = 2;
		buffer[10] = 2;
		buffer[11] = 2;
		buffer[12] = 0;
		buffer[13] = 16;
		buffer[14] = 0;
		buffer[15] = 0;
		buffer[16] = 0;
		buffer[17] = 0;
		buffer[18] = 0;
		buffer[19] = 0;
		buffer[20] = 0;
		buffer[21] = 0;
		buffer[22] = 0;
		buffer[23] = 0;
		buffer[24] = 0;
		buffer[25] = 11;
		buffer[26] = 0;
		buffer[27] = 0;
		System.arraycopy(label, 0, buffer, 28, label.length);
		return buffer;
	}

	/**
	 * Reads five 16-bit fields, then the path bytes. createDirectory receives them in the order
	 * they were read.
	 */
	private void handleRename(int reqNo, VirtualStream input)
		throws IOException {

		int length = input.readShort();
		int attrs = input.readShort();
		int rights = input.readShort();
		int flags = input.readShort();
		int cmdFlags = input.readShort();

		byte[] buffer = new byte[length];
		input.readBytes(buffer, 0, buffer.length);
		String path = fromBytes(buffer,0, buffer.length);

		buffer =
			driveMapper.createDirectory(
				reqNo,
				attrs,
				rights,
				flags,
				cmdFlags,
				path);

		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 4-byte reply (entry 0x0E): code, drive, and the low 16 bits of the request number.
	 */
	static byte[] buildSetLabel(int drive, int reqNo) {
		byte[] buffer = new byte[COMMAND_SIZES[0x0e]];
		buffer[0] = (byte) 0x8e;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((reqNo) & 0xff);
		buffer[3] = (byte) ((reqNo & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Reads six 16-bit fields, then the name bytes. All are passed to createFile in the order they
	 * were read.
	 */
	private void handleOpenFile(int reqNo, VirtualStream input)
		throws IOException {

		int length = input.readShort();
		int mode = input.readShort();
		int shareMode = input.readShort();
		int creationDispo = input.readShort();
		int creationOptions = input.readShort();
		int creationAttrs = input.readShort();

		byte[] buffer = new byte[length];
		input.readBytes(buffer, 0, buffer.length);
		String fileName = fromBytes(buffer, 0, buffer.length);

		buffer =
			driveMapper.createFile(
				reqNo,
				mode,
				shareMode,
				creationDispo,
				creationOptions,
				creationAttrs,
				fileName);

		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 6-byte reply with the status in bytes 2 and 3, ahead of the request number in bytes
	 * 4 and 5.
	 */
	static byte[] buildOpenFile(int drive, int status, int reqNo) {
		byte[] buffer = new byte[COMMAND_SIZES[0x00]];
		buffer[0] = (byte) 0x80;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		buffer[4] = (byte) ((reqNo) & 0xff);
		buffer[5] = (byte) ((reqNo & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Reads no name bytes. The last field is one unsigned byte, so the value passed to
	 * readDirectory is in the range 0 to 255.
	 */
	private void handleReadFile(int reqNo, VirtualStream input)
		throws IOException {
		int handle = input.readShort();
		int reserved = input.readShort();
		int length = input.readUnsignedByte();
		byte[] buffer =
			driveMapper.readDirectory(reqNo, handle, reserved, length);
		sendBytes(input, buffer, 0, buffer.length);
	}

	/**
	 * Sends no reply. It only releases the search handle, and the loop moves on to the next
	 * command.
	 */
	private void handleFlushFile(int reqNo, VirtualStream input)
		throws IOException {

		int handle = input.readShort();
		driveMapper.releaseSearch(handle);
	}

	/**
	 * Sends no reply. It only hands the handle to closeFile.
	 */
	private void handleCloseFile(int reqNo, VirtualStream input)
		throws IOException {

		int handle = input.readShort();
		driveMapper.closeFile(handle);
	}

	/**
	 * Always consumes the handle, the 32-bit offset and the one-byte mode. A reply is built and
	 * sent only when that byte is 2; any other value produces no output.
	 */
	private void handleLockFile(int reqNo, VirtualStream input)
		throws IOException {

		int handle = input.readShort();
		int offset = input.readInt();
		int whence = input.readUnsignedByte();
		if (whence == 0x02)
			{
			byte[] buffer =
				driveMapper.getFileSize(reqNo, handle, offset);
			sendBytes(input, buffer, 0, buffer.length);
			}
	}

	/**
	 * Builds a 10-byte reply: status, the low 32 bits of offset low byte first, then len as 16
	 * bits.
	 */
	static byte[] buildLockFile(
		int drive,
		int status,
		long offset,
		int len) {
		byte[] buffer = new byte[COMMAND_SIZES[0x15]];
		buffer[0] = (byte) 0x95;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		buffer[4] = (byte) ((offset & 0x000000ff));
		buffer[5] = (byte) ((offset & 0x0000ff00) >> 8);
		buffer[6] = (byte) ((offset & 0x00ff0000) >> 16);
		buffer[7] = (byte) ((offset & 0xff000000) >> 24);
		buffer[8] = (byte) ((len) & 0xff);
		buffer[9] = (byte) ((len >> 8) & 0xff);
		return buffer;
	}

	/**
	 * The third field is the byte count to read. The buffer reserves the 12-byte header (entry
	 * 0x03) ahead of the data; for example, a count of 512 allocates 524 bytes. readFile fills the
	 * buffer from offset ln and returns how many leading bytes to send.
	 */
	private void handleWriteFile(int reqNo, VirtualStream input)
		throws IOException {

		int handle = input.readShort();
		int offset = input.readInt();
		int mode = input.readShort();
		int ln = COMMAND_SIZES[0x03];
		byte[] buffer = new byte[ln + mode];
		sendBytes(
			input,
			buffer,
			0,
			driveMapper.readFile(reqNo, handle, offset, mode, buffer, ln));
	}

	/**
	 * Writes a 12-byte header into a buffer the caller already owns. The layout is handle, the low
	 * 32 bits of size, fileAttr, and the low 16 bits of timeofDate; this differs from the
	 * parameter order.
	 */
	static void fillSetTimes(
		byte[] buffer,
		int drive,
		int handle,
		int timeofDate,
		int fileAttr,
		long size) {
		buffer[0] = (byte) 0x83;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((handle) & 0xff);
		buffer[3] = (byte) ((handle >> 8) & 0xff);
		buffer[4] = (byte) ((size & 0x000000ff));
		buffer[5] = (byte) ((size & 0x0000ff00) >> 8);
		buffer[6] = (byte) ((size & 0x00ff0000) >> 16);
		buffer[7] = (byte) ((size & 0xff000000) >> 24);
		buffer[8] = (byte) ((fileAttr) & 0xff);
		buffer[9] = (byte) ((fileAttr >> 8) & 0xff);
		buffer[10] = (byte) ((timeofDate) & 0xff);
		buffer[11] = (byte) ((timeofDate >> 8) & 0xff);
	}

	/**
	 * Patches an existing reply of at least 14 bytes by replacing its code with 0x91. When
	 * enabled, only bytes 12 and 13 are cleared and bytes 10 and 11 are kept. Otherwise bytes 10
	 * and 11 are cleared and byte 12 is set to 1.
	 */
	static void buildSetFlag(byte[] buffer, boolean enabled) {
		buffer[0] = (byte) 0x91;
		if (enabled) {
			buffer[12] = (byte) 0x00;
			buffer[13] = (byte) 0x00;

		} else {
			buffer[10] = (byte) 0x00;
			buffer[11] = (byte) 0x00;
			buffer[12] = (byte) 0x01;
			buffer[13] = (byte) 0x00;
		}
	}

	/**
	 * Reads six header fields but no payload from the stream. The buffer reserves the 14-byte
	 * header (entry 0x11) plus totalLen. writeFileExtended receives the fields in a different
	 * order from how they were read and returns how many bytes to send.
	 */
	private void handleSetAttributes(int reqNo, VirtualStream input)
		throws IOException {

		int dataLen = input.readShort();
		int streamLen = input.readShort();
		int streamHandle = input.readShort();
		int setFileAttributesSize = input.readInt();
		int acl = input.readInt();
		int totalLen = input.readShort();

		int msgLen = COMMAND_SIZES[0x11];
		byte[] buffer = new byte[msgLen + totalLen];
		sendBytes(
			input,
			buffer,
			0,
			driveMapper.writeFileExtended(
				reqNo,
				dataLen,
				setFileAttributesSize,
				totalLen,
				acl,
				streamHandle,
				streamLen,
				buffer,
				msgLen));

	}

	/**
	 * Reads only a handle. getFileTime builds the whole reply.
	 */
	private void handleGetVolumeInfo(int reqNo, VirtualStream input)
		throws IOException {

		int handle = input.readShort();
		byte[] buffer = driveMapper.getFileTime(reqNo, handle);

		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 10-byte reply. size is written upper 16-bit half first: 0x00012345 gives bytes 6 to
	 * 9 as 0x01, 0x00, 0x45, 0x23.
	 */
	static byte[] buildSetFileSizeHeader(
		int drive,
		int status,
		int reqNo,
		long size) {
		byte[] buffer = new byte[COMMAND_SIZES[0x0a]];
		buffer[0] = (byte) 0x8a;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		buffer[4] = (byte) ((reqNo) & 0xff);
		buffer[5] = (byte) ((reqNo & 0xff00) >> 8);
		buffer[6] = (byte) ((size & 0x00ff0000) >> 16);
		buffer[7] = (byte) ((size & 0xff000000) >> 24);
		buffer[8] = (byte) ((size & 0x000000ff));
		buffer[9] = (byte) ((size & 0x0000ff00) >> 8);
		return buffer;
	}

	/**
	 * Reads a length, a 16-bit id and one byte, then the name bytes. openDirectory is called with
	 * 0 as its second argument, the id third and the byte fourth.
	 */
	private void handleSetVolumeLabel(int reqNo, VirtualStream input)
		throws IOException {

		int labelLen = input.readShort();
		int devId = input.readShort();
		int boff = input.readUnsignedByte();
		int i = 0;

		byte[] labelBuffer = new byte[labelLen];
		input.readBytes(labelBuffer, 0, labelBuffer.length);
		String label = fromBytes(labelBuffer, 0, labelBuffer.length);

		labelBuffer =
			driveMapper.openDirectory(reqNo, i, devId, boff, label);

		sendBytes(input, labelBuffer, 0, labelBuffer.length);

	}

	/**
	 * The message carries exactly size data bytes after its 8-byte header, and all of them are
	 * consumed before writeFile runs.
	 */
	private void handleWriteBlock(int reqNo, VirtualStream input)
		throws IOException {
		int handle = input.readShort();
		int offset = input.readInt();
		int size = input.readShort();

		// Initialize the buffer.
		byte[] buffer = new byte[size];

		// Read the block from stream.
		input.readBytes(buffer, 0, size);

		//Pass the call on (with data) to subsystem
		buffer = driveMapper.writeFile(reqNo, handle, offset, size, buffer);

		// Return reply from subsystem
		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds an 8-byte reply: status, then the 16-bit byte count recLen, then the low 16 bits of
	 * the request number.
	 */
	static byte[] buildWriteBlock(
		int drive,
		int status,
		int reqNo,
		int recLen) {
		byte[] buffer = new byte[COMMAND_SIZES[0x04]];
		buffer[0] = (byte) 0x84; // Flag
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		buffer[4] = (byte) (recLen & 0xff);
		buffer[5] = (byte) ((recLen & 0xff00) >> 8);
		buffer[6] = (byte) ((reqNo & 0xff));
		buffer[7] = (byte) ((reqNo & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * readInt's value widens to long with its sign, so a wire value above 0x7FFFFFFF reaches
	 * setFileLength as a negative number.
	 */
	private void handleGetFreeSpace(int reqNo, VirtualStream input)
		throws IOException {

		int handle = input.readShort();
		long length = input.readInt();
		byte[] buffer = driveMapper.setFileLength(reqNo, handle, length);

		sendBytes(input, buffer, 0, buffer.length);
	}

	/**
	 * Builds a 6-byte reply (entry 0x14) with the status before the request number.
	 */
	static byte[] buildReadHeader(int drive, int status, int reqNo) {
		byte[] buffer = new byte[COMMAND_SIZES[0x14]];
		buffer[0] = (byte) 0x94;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		buffer[4] = (byte) ((reqNo) & 0xff);
		buffer[5] = (byte) ((reqNo & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Both names arrive back to back in a single read and are split at oldLen. For example,
	 * lengths 5 and 7 read 12 bytes: the first name is bytes 0 to 4 and the second is bytes 5 to
	 * 11.
	 */
	private void handleRenameWithPaths(int reqNo, VirtualStream input)
		throws IOException {

		int oldLen = input.readShort();
		int newLen = input.readShort();

		byte[] buffer = new byte[oldLen+newLen];
		input.readBytes(buffer, 0, buffer.length);
		String oldName = fromBytes(buffer, 0, oldLen);
		String newName = fromBytes(buffer, oldLen, newLen);

		buffer = driveMapper.renameFile(reqNo, oldName, newName);

		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 4-byte reply of code, drive and 16-bit status.
	 */
	static byte[] buildRemoveDirectory(int drive, int status) {
		byte[] buffer = new byte[COMMAND_SIZES[0x0d]];
		buffer[0] = (byte) 0x8d;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Reads a name length and the name; deleteFile builds the reply.
	 */
	private void handleCreateDirectory(int reqNo, VirtualStream input)
		throws IOException {

		int nameLen = input.readShort();
		byte[] fileName = new byte[nameLen];
		input.readBytes(fileName, 0, fileName.length);
		String name = fromBytes(fileName, 0, fileName.length);

		fileName = driveMapper.deleteFile(reqNo, name);

		sendBytes(input, fileName, 0, fileName.length);

	}

	/**
	 * Uses code 0x8C with a size taken from entry 0x0D, which, like entry 0x0C, is 4 bytes.
	 */
	static byte[] buildCreateDirectory(int drive, int status) {
		byte[] buffer = new byte[COMMAND_SIZES[0x0d]];
		buffer[0] = (byte) 0x8c;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Reads a name length and a 16-bit id, then the name. getVolumeInfo takes the name before the
	 * id.
	 */
	private void handleSetFileSize(int reqNo, VirtualStream input)
		throws IOException {

		int devLen = input.readShort();
		int fsUnitId = input.readShort();

		byte[] devNameBuffer = new byte[devLen];
		input.readBytes(devNameBuffer, 0, devNameBuffer.length);
		String devName = fromBytes(devNameBuffer, 0, devNameBuffer.length);

		devNameBuffer =
			driveMapper.getVolumeInfo(reqNo, devName, fsUnitId);

		sendBytes(input, devNameBuffer, 0, devNameBuffer.length);

	}

	/**
	 * Builds a 4-byte reply (entry 0x09) of code, drive and status.
	 */
	static byte[] buildSetFileSize(int drive, int status) {
		byte[] buffer = new byte[COMMAND_SIZES[0x09]];
		buffer[0] = (byte) 0x89;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Reads three 16-bit fields and no name bytes. setFileTime builds the reply.
	 */
	private void handleQueryQuota(int reqNo, VirtualStream input)
		throws IOException {

		int reqLen = input.readShort();
		int quotaType = input.readShort();
		int quotaInfo = input.readShort();

		byte[] buffer =
			driveMapper.setFileTime(reqNo, reqLen, quotaType, quotaInfo);
		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 6-byte reply with the request number ahead of the 16-bit quota value.
	 */
	static byte[] buildQuotaQuery(int drive, int reqNo, int quota) {
		byte[] buffer = new byte[COMMAND_SIZES[0x0b]];
		buffer[0] = (byte) 0x8b;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((reqNo) & 0xff);
		buffer[3] = (byte) ((reqNo & 0xff00) >> 8);
		buffer[4] = (byte) ((quota) & 0xff);
		buffer[5] = (byte) ((quota & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Reads a name length and the name; deleteDirectory builds the reply.
	 */
	private void handleSetLabel(int reqNo, VirtualStream input)
		throws IOException {

		int nameLen = input.readShort();
		byte[] fileName = new byte[nameLen];
		input.readBytes(fileName, 0, fileName.length);
		String name = fromBytes(fileName, 0, fileName.length);

		fileName = driveMapper.deleteDirectory(reqNo, name);

		sendBytes(input, fileName, 0, fileName.length);

	}

	/**
	 * Builds a 4-byte reply (entry 0x0F) of code, drive and status.
	 */
	static byte[] buildSetLabelDirectory(int drive, int status) {
		byte[] buffer = new byte[COMMAND_SIZES[0x0f]];
		buffer[0] = (byte) 0x8f;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * The first field is a 16-bit value, not a length, so no name bytes follow. Two ints and one
	 * byte complete the message, and safeLock is passed along to setReadOnly.
	 */
	private void handleGetDirectory(int reqNo, VirtualStream input)
		throws IOException {

		int name = input.readShort();
		int access = input.readInt();
		int share = input.readInt();
		int createDist = input.readUnsignedByte();

		byte[] buffer =
			driveMapper.setReadOnly(
				reqNo,
				name,
				access,
				share,
				createDist,
				safeLock);

		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 6-byte reply (entry 0x12) with the status before the request number.
	 */
	static byte[] buildDirectoryQuery(int drive, int status, int reqNo) {
		byte[] buffer = new byte[COMMAND_SIZES[0x12]];
		buffer[0] = (byte) 0x92;
		buffer[1] = (byte) drive;
		buffer[2] = (byte) ((status) & 0xff);
		buffer[3] = (byte) ((status & 0xff00) >> 8);
		buffer[4] = (byte) ((reqNo) & 0xff);
		buffer[5] = (byte) ((reqNo & 0xff00) >> 8);
		return buffer;
	}

	/**
	 * Reads a 16-bit field and two ints with no trailing bytes. setFileAttributes builds the
	 * reply.
	 */
	private void handleListDirectory(int reqNo, VirtualStream input)
		throws IOException {

		int attributes = input.readShort();
		int mode = input.readInt();
		int d_options = input.readInt();

		byte[] buffer =
			driveMapper.setFileAttributes(reqNo, attributes, mode, d_options);

		sendBytes(input, buffer, 0, buffer.length);

	}

	/**
	 * Builds a 6-byte reply (entry 0x13) with the status before the request number.
	 */
	static byte[] buildListDirectory(int drive, int status, int reqNo) {
		byte[] avail = new byte[COMMAND_SIZES[0x13]];
		avail[0] = (byte) 0x93;
		avail[1] = (byte) drive;
		avail[2] = (byte) ((status) & 0xff);
		avail[3] = (byte) ((status & 0xff00) >> 8);
		avail[4] = (byte) ((reqNo) & 0xff);
		avail[5] = (byte) ((reqNo & 0xff00) >> 8);
		return avail;
	}

	/**
	 * Every reply goes out through this method, onto the same stream that commands are read from.
	 */
	private void sendBytes(VirtualStream output, byte[] bytes, int off, int len)
		throws IOException {

		output.writeBytes(bytes, off, len);

	}

	/**
	 * Returns an empty array for null. Otherwise it encodes with the winstation's encoding,
	 * falling back to the platform default when that encoding is unsupported. initialize must have
	 * run first.
	 */
	private byte[] toBytes(String s) {
		if(s==null)return new byte[0];
		try {
			return s.getBytes(winstation.getEncoding());
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * Decodes len bytes starting at off using the same encoding and the same fallback as toBytes.
	 * Every handler that carries a name relies on this method.
	 */
	String fromBytes(byte[] bytes, int off, int len) {
	    try {
	        return new String(bytes,off, len,winstation.getEncoding());
	    } catch (UnsupportedEncodingException e) {
	        return new String(bytes, off, len);
	    }
	}

	/**
	 * Captures the winstation driver. Encoding, decoding and the chunk size all read it.
	 */
	public void initialize(SessionContext s) {
		super.initialize(s);
		this.winstation = s.getWinstationDriver();
	}

	public void onSessionConfig(ClientSession session) {
		super.onSessionConfig(session);
		// The drive table only exists after loadConfig, so that call must come before this one.
		driveTable.setSession(session);
	}

	/**
	 * Writes the count, then 4 bytes per mounted letter: the letter, 0, then 1 for a persistent
	 * drive or 2 otherwise, and 0. For example, with C and F mounted and only F persistent, the
	 * bytes are C 0 2 0 F 0 1 0.
	 */
	public void writeDriveList(OutputBuffer t) {
		ProtocolUtil.write(t, driveCount);
		byte[] b = new byte[driveCount * 4];
		int i = 0;
		// Scans A through Z ('[' is the character after 'Z') and stops once driveCount entries
		// have been filled.
		for (char c = 'A';
			 c < '[' && i < driveCount;
			 c++) {
			if (null != driveTable.getMountPath(c)) {
				b[(i * 4)] = (byte)c;
				b[(i * 4) + 1] = 0;
				if (driveTable.isPersistent(c)) {
					b[(i * 4) + 2] = 1;
					b[(i * 4) + 3] = 0;
				} else {
					b[(i * 4) + 2] = 2;
					b[(i * 4) + 3] = 0;
				}
				i++;
			}
		}

		if (i < driveCount - 1) {
			byte[] b1 = b;
			b = new byte[i * 4];
			System.arraycopy(b1,0,b,0, i*4);
		}

		t.write(b);

		ProtocolUtil.write(t, 2);
		ProtocolUtil.write(t, 0x3c);
		ProtocolUtil.write(t, 0);
		ProtocolUtil.write(t, 0);
		ProtocolUtil.write(t, 0);

		ProtocolUtil.write(t, 0);
		ProtocolUtil.write(t, 0);
	}

	/**
	 * Chooses the chunk size from the packet size. For example, a packet size of 1460 or more
	 * gives 1046, and 1000 gives 498.
	 */
	public int getChunkSize() {

		if(winstation.getPacketSize() >= 1460){
			return 1046;
		} else {
			return 498;
		}
	}

	/**
	 * Allows six chunks: 6276 bytes for large packets or 2988 for small ones.
	 */
	public int getMaxBufferSize(){

		return getChunkSize() * 6;

	}

	/**
	 * Rebuilds all configuration from the profile. For each letter it reads a path, read and write
	 * access modes, and a removable flag, then decides whether to mount. The drive count is reset,
	 * so a repeated call replaces every earlier mount.
	 */
	public final void loadConfig(IcaProfile c) {

		String app = "user";
		String sec = "WFClient";
		String path = "DrivePath";
		String read = "DriveReadAccess";
		String write = "DriveWriteAccess";
		String remove = "DriveRemovable";

		this.promptAlways = c.getFlag("CDMPromptAlways", true);

		this.driveCount = 0;
		this.driveTable = new DriveMappingTable();
		for (char i = 'A'; i <= 'Z'; i++) {
			String mountPath = c.getString(app, sec, path + i, "");
			int readAccessMode = c.getInt(app, sec, read + i, 10, 1);
			int writeAccessMode = c.getInt(app, sec,write + i, 10, 1);
			boolean removable =	c.getBoolean(app, sec, remove + i, false);

			// With prompting enabled, access mode 0 is treated as mode 2.
			if (this.promptAlways) {
				if (readAccessMode == 0) readAccessMode = 2;
				if (writeAccessMode == 0) writeAccessMode = 2;
			}
			// A letter is mounted only when DriveEnabled is set for it, its read mode is 0 or 2,
			// and checkDirectory accepts the path. Otherwise it gets a null path, which
			// writeDriveList skips.
			if (!c.getBoolean(app, sec, "DriveEnabled" + i, false)
				|| (readAccessMode != 0
				&& readAccessMode != 2) || !FileSystemDriver.checkDirectory(mountPath, removable)) {
				this.driveTable.mount(i, null, false, false, false, false);
			} else {
				// The flags are: read mode equals 2, write mode equals 2, write mode is 0 or 2,
				// and removable. For example, with prompting on, read 0 becomes 2 and write 1
				// leaves both write flags false.
				this.driveTable.mount(i, mountPath, readAccessMode == 2, writeAccessMode == 2,
					writeAccessMode == 0 || writeAccessMode == 2, removable);
				this.driveCount++;
			}
		}

		// Reads the lock setting, which later reaches openFile and setReadOnly.
		this.safeLock = c.getFlag("safeLock", true);

		// Built last so that it receives the finished table. It replaces any previous mapper.
		this.driveMapper = new FileSystemDriver(this.driveTable, super.context);
	}
}
