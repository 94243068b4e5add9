/*
 * Serves a drive-mapping channel. process() reads one request at a time from the inherited packet
 * stream: a code byte, a one-byte handle, then fields that depend on the code. It decodes any
 * names with the winstation's encoding, hands the work to a CdmDriverBase, and writes the reply
 * bytes that driver returns back through sendBytes. The static build and write helpers lay out
 * reply bytes, mostly low byte first, with byte 0 set to the request code plus RESPONSE_BIT and
 * fixed sizes taken from COMMAND_LENGTHS. process(IcaProfileReader) must run first: it creates the
 * shared CdmChannel, picks the driver (a reflectively loaded handler when one is available, else
 * CdmFileDriver) and maps drives A to Z. setHost supplies the winstation used for decoding and
 * packet-size limits, and onSettings reports the mapped drives from the channel and driveCount.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.DriverCallback;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.ProtocolException;

public final class CDMVirtualDriver extends VirtualDriver implements DriverCallback, DriveListener, ConfigurableItem {

	private static final VirtualDriverInfo DRIVER_INFO = new VirtualDriverInfo("Drive Mapping", 1, 4, "CTXCDM ",
			131072, 0, 0);
	/**
	 * Set in process(IcaProfileReader) and non-null once that method returns; every request
	 * handler delegates to it, so no request may be processed before the profile is read.
	 */
	CdmDriverBase driver;
	private CdmChannel channel;
	/**
	 * Stays -1 until process(IcaProfileReader) resets it to 0 and adds one per mapped drive;
	 * onSettings sizes its drive table from it, so a -1 there would give a negative array size.
	 */
	private int driveCount = -1;
	/**
	 * Read from the profile key safeLock (default true) and passed to driver.openFile and
	 * driver.setFileAttributes.
	 */
	private boolean safeLock = true;
	/**
	 * When true, a read or write access level of 0 from the profile is raised to 2 before the
	 * drive-mapping check.
	 */
	private boolean promptAlways = true;
	private static Class handlerClass;
	private static Class channelClass;
	private static Class sessionClass;
	private static Constructor handlerConstructor;
	static {
		// The optional handler is loaded only when the platform reports file-operation support;
		// its constructor must take (CdmChannel, ConnectionContext) to match the newInstance call
		// in process(IcaProfileReader).
		if (PlatformInfo.hasFileOpsSupport()) {
			try {
				handlerClass = Class.forName("com.pelvaro.client.module.vd.cdm.ReflectiveDriveHandler");
				channelClass = Class.forName("com.pelvaro.client.module.vd.cdm.CdmChannel");
				sessionClass = Class.forName("com.pelvaro.client.session.ConnectionContext");
				handlerConstructor = handlerClass.getConstructor(new Class[] { channelClass, sessionClass });
			} catch (Exception e) {
				sessionClass = null;
				channelClass = null;
				handlerClass = null;
				handlerConstructor = null;
			} catch (ClassFormatError cfe) {
				sessionClass = null;
				channelClass = null;
				handlerClass = null;
				handlerConstructor = null;
			}
		}
	}

	/**
	 * Request codes read as byte 0 of each request in process(); there is no constant for 16, so a
	 * request with code 16 reaches the default branch.
	 */
	private static final byte COMMAND_0 = 0;

	private static final byte COMMAND_1 = 1;

	private static final byte COMMAND_2 = 2;

	private static final byte COMMAND_3 = 3;

	private static final byte COMMAND_4 = 4;

	private static final byte COMMAND_5 = 5;

	private static final byte COMMAND_6 = 6;

	private static final byte COMMAND_7 = 7;

	private static final byte COMMAND_8 = 8;

	private static final byte COMMAND_9 = 9;

	private static final byte COMMAND_10 = 10;

	private static final byte COMMAND_11 = 11;

	private static final byte COMMAND_12 = 12;

	private static final byte COMMAND_13 = 13;

	private static final byte COMMAND_14 = 14;

	private static final byte COMMAND_15 = 15;

	private static final byte COMMAND_17 = 17;

	private static final byte COMMAND_18 = 18;

	private static final byte COMMAND_19 = 19;

	private static final byte COMMAND_20 = 20;

	private static final byte COMMAND_21 = 21;

	private static final byte COMMAND_22 = 22;

	private static final byte COMMAND_23 = 23;

	private static final byte COMMAND_24 = 24;

	/**
	 * Replies carry the request code plus 128 in byte 0; e.g. code 8 gives 136, written as the
	 * signed byte -120 in buildFileInfoReply.
	 */
	private static final int RESPONSE_BIT = 128;

	/**
	 * Indexed by request code, giving the fixed byte size of that reply. Codes 2 and 7, whose
	 * handlers send nothing, hold -1. Variable-length replies add their payload on top, e.g.
	 * buildFindReply allocates 9 plus the entry bytes.
	 */
	private static final int[] COMMAND_LENGTHS = { 6, 6, -1, 12, 8, 9, 9, -1, 14, 4, 10, 6, 4, 4, 4, 4, -1, 14, 6, 6, 6,
			10, 20, 10, -1 };

	private WinstationDriver winstation;
	/**
	 * Read from the profile keys MaxWindowSize2 and MaxRequestSize2 in process(IcaProfileReader),
	 * with 62500 and 4116 passed there as the last argument; both stay 0 until then and are
	 * reported by getHeightEx and getWidthEx.
	 */
	private int maxWindowSize;
	private int maxRequestSize;

	public CDMVirtualDriver() {
		super(DRIVER_INFO);
	}

	/**
	 * Handles one request; the handle byte is passed to the handler, and most reply builders echo
	 * it in byte 1. The code is read as a signed byte, so values of 128 and above arrive negative.
	 * Those values, 16 and anything above 24 all reach the default branch and raise a
	 * ProtocolException that shows the code in hex.
	 */
	protected final void process() throws IOException {
		PacketStream packetStream = super.channel;
		byte command = packetStream.readByte();
		int handle = packetStream.readUnsignedByte();
		switch (command) {
		case (COMMAND_0):
			handleCreateOrOpenFile(handle, packetStream);
			break;
		case (COMMAND_1):
			handleOpenFile(handle, packetStream);
			break;
		case (COMMAND_2):
			handleCloseFile(handle, packetStream);
			break;
		case (COMMAND_3):
			handleReadFile(handle, packetStream);
			break;
		case (COMMAND_4):
			handleWriteAt(handle, packetStream);
			break;
		case (COMMAND_5):
			handleCommand5(handle, packetStream);
			break;
		case (COMMAND_6):
			handleContinueListing(handle, packetStream);
			break;
		case (COMMAND_7):
			handleCloseSearch(handle, packetStream);
			break;
		case (COMMAND_8):
			handleGetFileInfo(handle, packetStream);
			break;
		case (COMMAND_9):
			handleLockFile(handle, packetStream);
			break;
		case (COMMAND_10):
			handleGetFileStatus(handle, packetStream);
			break;
		case (COMMAND_11):
			handleUnlockFile(handle, packetStream);
			break;
		case (COMMAND_12):
			handleDeleteFile(handle, packetStream);
			break;
		case (COMMAND_13):
			handleRenameFile(handle, packetStream);
			break;
		case (COMMAND_14):
			handleCreateDirectory(handle, packetStream);
			break;
		case (COMMAND_15):
			handleDeleteDirectory(handle, packetStream);
			break;
		case (COMMAND_17):
			handleWriteFile(handle, packetStream);
			break;
		case (COMMAND_18):
			handleSetFileAttributes(handle, packetStream);
			break;
		case (COMMAND_19):
			handleGetDiskSpace(handle, packetStream);
			break;
		case (COMMAND_20):
			handleSetFileLength(handle, packetStream);
			break;
		case (COMMAND_21):
			handleGetFileLength(handle, packetStream);
			break;
		case (COMMAND_22):
			handleAccessFile(handle, packetStream);
			break;
		case (COMMAND_23):
			handleCommand23(handle, packetStream);
			break;
		case (COMMAND_24):
			handleCommand24(handle, packetStream);
			break;
		default:
			throw new ProtocolException(
					new StringBuffer("COM unknown command: ").append(StringUtils.toHexByte(command)).toString());
		}
	}

	private void handleCommand23(int handle, PacketStream stream) throws IOException {
		// The length counts its own 4 bytes, so length - 4 payload bytes follow; e.g. a length of
		// 8 reads 4 bytes, and anything below 4 is rejected.
		int length = stream.readInt();
		if (length < 4)
			throw new ProtocolException(
					new StringBuffer("COM invalid command length: ").append(length).toString());
		byte[] bytes = new byte[length - 4];
		stream.readBytes(bytes, 0, bytes.length);
		// A payload shorter than 4 bytes is consumed and answered with nothing.
		if (bytes.length < 4)
			return;
		// Bytes 2 and 3 form a little-endian value: 0x04, 0x00 gives 4 and is answered, while
		// 0x00, 0x01 gives 256; below 4 nothing is sent.
		int version = (bytes[2] & 0xFF) + ((bytes[3] & 0xFF) << 8);
		if (version < 4)
			return;
		bytes = buildCommand23(handle);
		sendBytes(stream, bytes, 0, bytes.length);
	}

	/**
	 * Builds the fixed 10-byte reply: -105 is 151, code 23 with RESPONSE_BIT, then the handle,
	 * then constant bytes 2..9 that do not depend on the request.
	 */
	private byte[] buildCommand23(int handle) {
		byte[] bytes = new byte[COMMAND_LENGTHS[23]];
		bytes[0] = -105;
		bytes[1] = (byte) handle;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 1;
		bytes[5] = 0;
		bytes[6] = 10;
		bytes[7] = 0;
		bytes[8] = 3;
		bytes[9] = 0;
		return bytes;
	}

	/**
	 * The name length and the mode come before the name bytes; the length is used directly as an
	 * array size, so a negative value throws NegativeArraySizeException before the name is read.
	 */
	private void handleOpenFile(int handle, PacketStream stream) throws IOException {
		int filenameLength = stream.readInt();
		int mode = stream.readInt();
		byte[] b1 = new byte[filenameLength];
		stream.readBytes(b1, 0, filenameLength);
		String filename = decodeString(b1, 0, filenameLength);
		b1 = driver.openFile(handle, mode, filename, safeLock);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * 6-byte reply with byte 0 set to 129, code 1 with RESPONSE_BIT; unlike buildCreateReply,
	 * flags come before version. Each value keeps only its low 16 bits, e.g. flags 0x12345 gives
	 * bytes 0x45, 0x23.
	 */
	static byte[] buildOpenReply(int handle, int version, int flags) {
		byte[] bytes = new byte[COMMAND_LENGTHS[1]];
		bytes[0] = -127;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (flags & 255);
		bytes[3] = (byte) ((flags & 65280) >> 8);
		bytes[4] = (byte) (version & 255);
		bytes[5] = (byte) ((version & 65280) >> 8);
		return bytes;
	}

	/**
	 * The decoded name is the only input besides the handle, and the driver builds the whole
	 * reply.
	 */
	private void handleGetFileInfo(int handle, PacketStream stream) throws IOException {
		int requestIdLength = stream.readInt();
		byte[] b1 = new byte[requestIdLength];
		stream.readBytes(b1, 0, b1.length);
		String requestId = decodeString(b1, 0, requestIdLength);
		b1 = driver.getFileInfo(handle, requestId);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * Attributes and time keep their low 16 bits and date all 32, low byte first. The timestamp is
	 * written high half first: e.g. 0x00012345 fills bytes 10..13 with 0x01, 0x00, 0x45, 0x23.
	 */
	static byte[] buildFileInfoReply(int handle, int attributes, int date, int time, long timestamp) {
		byte[] bytes = new byte[COMMAND_LENGTHS[8]];
		bytes[0] = -120;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (attributes & 255);
		bytes[3] = (byte) ((attributes & 65280) >> 8);
		bytes[4] = (byte) (date & 255);
		bytes[5] = (byte) ((date & 65280) >> 8);
		bytes[6] = (byte) ((date & 16711680) >> 16);
		bytes[7] = (byte) ((date & -16777216) >> 24);
		bytes[8] = (byte) (time & 255);
		bytes[9] = (byte) ((time & 65280) >> 8);
		bytes[10] = (byte) ((timestamp & 16711680L) >> 16);
		bytes[11] = (byte) ((timestamp & -16777216L) >> 24);
		bytes[12] = (byte) (timestamp & 255L);
		bytes[13] = (byte) ((timestamp & 65280L) >> 8);
		return bytes;
	}

	/**
	 * Three ints and a one-byte search id come before the directory name; the driver receives mask
	 * before demask, the reverse of the order they were read in.
	 */
	private void handleCommand24(int handle, PacketStream stream) throws IOException {
		int dirnameLength = stream.readInt();
		int demask = stream.readInt();
		int mask = stream.readInt();
		int searchId = stream.readUnsignedByte();
		byte[] b1 = new byte[dirnameLength];
		stream.readBytes(b1, 0, b1.length);
		String dirname = decodeString(b1, 0, dirnameLength);
		b1 = driver.listDirectory(handle, mask, demask, searchId, dirname);
		sendBytes(stream, b1, 0, b1.length);

	}

	/**
	 * The header is 9 bytes for both codes; shortened picks code 5 (byte 133), otherwise code 6
	 * (byte 134). size must equal the summed entry sizes, 12 plus both name lengths per entry, or
	 * writeEntries copies past the end of the array. The entry count in byte 8 is endIndex -
	 * startIndex, cut to one byte.
	 */
	static byte[] buildFindReply(int handle, int status, int searchHandle, int size, int endIndex, DirEntry[] files, int startIndex,
			boolean shortened) {
		int cmd = (shortened) ? COMMAND_5 : COMMAND_6;
		byte[] bytes = new byte[COMMAND_LENGTHS[cmd] + size];
		bytes[0] = (byte) (cmd + RESPONSE_BIT);
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (searchHandle & 255);
		bytes[3] = (byte) ((searchHandle & 65280) >> 8);
		bytes[4] = (byte) (size & 255);
		bytes[5] = (byte) ((size & 65280) >> 8);
		bytes[6] = (byte) (status & 255);
		bytes[7] = (byte) ((status & 65280) >> 8);
		bytes[8] = (byte) (endIndex - startIndex);
		writeEntries(bytes, 9, files, endIndex, startIndex);
		return bytes;

	}

	/**
	 * Writes files[startIndex..endIndex-1] back to back from offs, advancing by 12 plus both name
	 * lengths; e.g. an entry with an 8-byte short name and no long name takes 20 bytes. Each name
	 * length keeps only its low byte, and the long name is copied only when its length is
	 * positive.
	 */
	private static void writeEntries(byte[] bytes, int offs, DirEntry[] files, int endIndex, int startIndex) {
		for (int d = startIndex; d < endIndex; ++d) {
			DirEntry fr = files[d];
			// per entry: DOS time, DOS date, size, attributes, the two name lengths, the short name
			// and the long name (DirEntry keeps the size in attributes and the attributes in flags)
			bytes[0 + offs] = (byte) (fr.dosTime & 255);
			bytes[1 + offs] = (byte) ((fr.dosTime & 65280) >> 8);
			bytes[2 + offs] = (byte) (fr.dosDate & 255);
			bytes[3 + offs] = (byte) ((fr.dosDate & 65280) >> 8);
			bytes[4 + offs] = (byte) (fr.attributes & 255);
			bytes[5 + offs] = (byte) ((fr.attributes & 65280) >> 8);
			bytes[6 + offs] = (byte) ((fr.attributes & 16711680) >> 16);
			bytes[7 + offs] = (byte) ((fr.attributes & -16777216) >> 24);
			bytes[8 + offs] = (byte) (fr.flags & 255);
			bytes[9 + offs] = (byte) ((fr.flags & 65280) >> 8);
			bytes[10 + offs] = (byte) (fr.shortNameLength & 255);
			bytes[11 + offs] = (byte) (fr.longNameLength & 255);
			System.arraycopy(fr.shortNameBytes, 0, bytes, 12 + offs, fr.shortNameLength);
			if (fr.longNameLength > 0)
				System.arraycopy(fr.longNameBytes, 0, bytes, 12 + offs + fr.shortNameLength, fr.longNameLength);
			offs += 12 + fr.longNameLength + fr.shortNameLength;
		}
	}

	/**
	 * Reads the name length and the file mode, then the name, and passes all three on unchanged.
	 */
	private void handleAccessFile(int handle, PacketStream stream) throws IOException {
		int nameLength = stream.readInt();
		int fileMode = stream.readInt();
		byte[] b1 = new byte[nameLength];
		stream.readBytes(b1, 0, b1.length);
		String name = decodeString(b1, 0, nameLength);
		b1 = driver.accessFile(handle, fileMode, name);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * Always 24 bytes, COMMAND_LENGTHS[22] of 20 plus 4. Only the result bytes and byte 20 depend
	 * on the arguments: byte 20 is 2 when access is true and 0 otherwise. Every other byte from
	 * index 4 on is fixed.
	 */
	static byte[] buildAccessReply(int handle, int result, boolean access) {
		byte[] bytes = new byte[COMMAND_LENGTHS[22] + 4];
		bytes[0] = -106;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (result & 255);
		bytes[3] = (byte) ((result & 65280) >> 8);
		bytes[7] = 4;
		bytes[6] = 4;
		bytes[5] = 4;
		bytes[4] = 4;
		bytes[11] = 2;
		bytes[10] = 2;
		bytes[9] = 2;
		bytes[8] = 2;
		bytes[12] = 0;
		bytes[13] = 16;
		bytes[15] = 0;
		bytes[14] = 0;
		bytes[19] = 0;
		bytes[18] = 0;
		bytes[17] = 0;
		bytes[16] = 0;
		if (access) {
			bytes[20] = 2;
			bytes[23] = 0;
			bytes[22] = 0;
			bytes[21] = 0;
		} else {
			bytes[23] = 0;
			bytes[22] = 0;
			bytes[21] = 0;
			bytes[20] = 0;
		}

		return bytes;
	}

	/**
	 * Five ints come before the name and are passed to the driver in the order read.
	 */
	private void handleCreateDirectory(int handle, PacketStream stream) throws IOException {
		int nameLength = stream.readInt();
		int filelength1 = stream.readInt();
		int filelength2 = stream.readInt();
		int attributes = stream.readInt();
		int length = stream.readInt();
		byte[] b1 = new byte[nameLength];
		stream.readBytes(b1, 0, b1.length);
		String name = decodeString(b1, 0, nameLength);
		b1 = driver.createDirectory(handle, filelength1, filelength2, attributes, length, name);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * 4-byte reply with byte 0 set to 142, code 14 with RESPONSE_BIT, and the low 16 bits of
	 * version.
	 */
	static byte[] buildCreateDirectoryReply(int handle, int version) {
		byte[] bytes = new byte[COMMAND_LENGTHS[14]];
		bytes[0] = -114;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (version & 255);
		bytes[3] = (byte) ((version & 65280) >> 8);
		return bytes;
	}

	/**
	 * Six ints come before the name; the driver receives them in the order read, followed by the
	 * decoded name.
	 */
	private void handleCreateOrOpenFile(int handle, PacketStream stream) throws IOException {
		int nameLength = stream.readInt();
		int desiredAccess = stream.readInt();
		int creationDisposition = stream.readInt();
		int attributes = stream.readInt();
		int flags = stream.readInt();
		int type = stream.readInt();
		byte[] b1 = new byte[nameLength];
		stream.readBytes(b1, 0, b1.length);
		String filename = decodeString(b1, 0, nameLength);
		b1 = driver.createOrOpenFile(handle, desiredAccess, creationDisposition, attributes, flags, type, filename);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * 6-byte reply with byte 0 set to 128, code 0 with RESPONSE_BIT; version comes before flags,
	 * each cut to 16 bits.
	 */
	static byte[] buildCreateReply(int handle, int version, int flags) {
		byte[] bytes = new byte[COMMAND_LENGTHS[0]];
		bytes[0] = -128;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (version & 255);
		bytes[3] = (byte) ((version & 65280) >> 8);
		bytes[4] = (byte) (flags & 255);
		bytes[5] = (byte) ((flags & 65280) >> 8);
		return bytes;
	}

	/**
	 * No name follows here, only two ints and a one-byte search handle, and the driver returns the
	 * whole reply.
	 */
	private void handleContinueListing(int handle, PacketStream stream) throws IOException {
		int searchId = stream.readInt();
		int flags = stream.readInt();
		int searchHandle = stream.readUnsignedByte();
		byte[] resp = driver.continueListing(handle, searchId, flags, searchHandle);
		sendBytes(stream, resp, 0, resp.length);
	}

	/**
	 * No reply is sent, which matches the -1 for code 7 in COMMAND_LENGTHS; only the search id
	 * reaches the driver.
	 */
	private void handleCloseSearch(int handle, PacketStream stream) throws IOException {
		int searchId = stream.readInt();
		driver.closeSearch(searchId);
	}

	/**
	 * No reply is sent, which matches the -1 for code 2 in COMMAND_LENGTHS; the request handle is
	 * not passed on.
	 */
	private void handleCloseFile(int handle, PacketStream stream) throws IOException {
		int filehandle = stream.readInt();
		driver.closeFile(filehandle);
	}

	private void handleGetFileLength(int handle, PacketStream stream) throws IOException {
		int requestType = stream.readInt();
		int requestParm = stream.readVarInt();
		int responseBytes = stream.readUnsignedByte();
		// Only a final byte of 2 produces a reply; any other value consumes the request and sends
		// nothing.
		if (responseBytes == 2) {
			byte[] resp = driver.getFileLength(handle, requestType, requestParm);
			sendBytes(stream, resp, 0, resp.length);
		}

	}

	/**
	 * Byte 1 holds requestType rather than a handle. requestParm2 keeps its low 32 bits, and
	 * requestParm and responseBytes their low 16.
	 */
	static byte[] buildLengthReply(int requestType, int requestParm, long requestParm2, int responseBytes) {
		byte[] bytes = new byte[COMMAND_LENGTHS[21]];
		bytes[0] = -107;
		bytes[1] = (byte) requestType;
		bytes[2] = (byte) (requestParm & 255);
		bytes[3] = (byte) ((requestParm & 65280) >> 8);
		bytes[4] = (byte) (requestParm2 & 255L);
		bytes[5] = (byte) ((requestParm2 & 65280L) >> 8);
		bytes[6] = (byte) ((requestParm2 & 16711680L) >> 16);
		bytes[7] = (byte) ((requestParm2 & -16777216L) >> 24);
		bytes[8] = (byte) (responseBytes & 255);
		bytes[9] = (byte) ((responseBytes >> 8) & 255);
		return bytes;
	}

	/**
	 * The buffer reserves COMMAND_LENGTHS[3], 12 header bytes, before the data; e.g. a request for
	 * 100 bytes allocates 112. Once the driver returns, len holds the count of bytes to send
	 * rather than the count requested.
	 */
	private void handleReadFile(int handle, PacketStream stream) throws IOException {
		int buffersize = stream.readInt();
		int fileoffset = stream.readVarInt();
		int len = stream.readInt();
		int cmdlen = COMMAND_LENGTHS[3];
		byte[] reply = new byte[cmdlen + len];
		// the reply header and the data read share one buffer
		len = driver.readFile(handle, buffersize, fileoffset, len, reply, cmdlen);
		sendBytes(stream, reply, 0, len);
	}

	/**
	 * Fills the 12-byte header of a read reply. Byte 0 is 131, code 3 with RESPONSE_BIT, and byte
	 * 1 is len cut to one byte. offset keeps its low 32 bits, and flags, disposition and len2
	 * their low 16.
	 */
	static void writeReadHeader(byte[] bytes, int len, int flags, int len2, int disposition, long offset) {
		bytes[0] = -125;
		bytes[1] = (byte) len;
		bytes[2] = (byte) (flags & 255);
		bytes[3] = (byte) ((flags >> 8) & 255);
		bytes[4] = (byte) (offset & 255L);
		bytes[5] = (byte) ((offset & 65280L) >> 8);
		bytes[6] = (byte) ((offset & 16711680L) >> 16);
		bytes[7] = (byte) ((offset & -16777216L) >> 24);
		bytes[8] = (byte) (disposition & 255);
		bytes[9] = (byte) ((disposition >> 8) & 255);
		bytes[10] = (byte) (len2 & 255);
		bytes[11] = (byte) ((len2 >> 8) & 255);

	}

	/**
	 * Sets byte 0 to 145, code 17 with RESPONSE_BIT, and writes no further than index 13, within
	 * the 14-byte COMMAND_LENGTHS[17] size. Byte 13 is always 0, and byte 12 is 1 only when set is
	 * false, in which case bytes 10..11 are also cleared. Bytes 1..9 keep whatever the caller
	 * wrote.
	 */
	static void writeReadFlag(byte[] bytes, boolean set) {
		bytes[0] = -111;
		if (!set) {
			int zero = 0;
			bytes[10] = (byte) (zero & 255);
			bytes[11] = (byte) ((zero >> 8) & 255);
			bytes[12] = 1;
			bytes[13] = 0;
		} else {
			bytes[12] = 0;
			bytes[13] = 0;
		}
	}

	/**
	 * Only the six header fields are read here; the reply buffer is 14 header bytes plus len, and
	 * the driver returns how many of them to send.
	 */
	private void handleWriteFile(int handle, PacketStream stream) throws IOException {
		int dispo = stream.readInt();
		int wwpFlags = stream.readInt();
		int mode = stream.readInt();
		int offset = stream.readVarInt();
		int sizelow = stream.readVarInt();
		int len = stream.readInt();
		int cmdlen = COMMAND_LENGTHS[17];
		byte[] reply = new byte[cmdlen + len];
		len = driver.writeFile(handle, dispo, offset, len, sizelow, mode, wwpFlags, reply, cmdlen);
		sendBytes(stream, reply, 0, len);
	}

	/**
	 * A single int follows the handle, and the driver builds the whole reply.
	 */
	private void handleGetFileStatus(int handle, PacketStream stream) throws IOException {
		int volumeHandle = stream.readInt();
		byte[] reply = driver.getFileStatus(handle, volumeHandle);
		sendBytes(stream, reply, 0, reply.length);
	}

	/**
	 * offset fills bytes 6..9 high 16 bits first, as in buildFileInfoReply, while flags and dispo
	 * keep their low 16 bits, low byte first.
	 */
	static byte[] buildStatusReply(int handle, int flags, int dispo, long offset) {
		byte[] bytes = new byte[COMMAND_LENGTHS[10]];
		bytes[0] = -118;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (flags & 255);
		bytes[3] = (byte) ((flags & 65280) >> 8);
		bytes[4] = (byte) (dispo & 255);
		bytes[5] = (byte) ((dispo & 65280) >> 8);
		bytes[6] = (byte) ((offset & 16711680L) >> 16);
		bytes[7] = (byte) ((offset & -16777216L) >> 24);
		bytes[8] = (byte) (offset & 255L);
		bytes[9] = (byte) ((offset & 65280L) >> 8);
		return bytes;
	}

	/**
	 * Shares driver.listDirectory with handleCommand24 but passes 0 where that handler passes
	 * mask, and puts the value read here as mask in the slot where that handler puts demask.
	 */
	private void handleCommand5(int handle, PacketStream stream) throws IOException {
		int filenameLength = stream.readInt();
		int mask = stream.readInt();
		int searchId = stream.readUnsignedByte();
		byte[] b1 = new byte[filenameLength];
		stream.readBytes(b1, 0, b1.length);
		String filename = decodeString(b1, 0, filenameLength);
		b1 = driver.listDirectory(handle, 0, mask, searchId, filename);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * The data bytes follow the three fields and are read in full before the driver is called, so
	 * len bytes must be present in the request.
	 */
	private void handleWriteAt(int handle, PacketStream stream) throws IOException {
		int offsetLow = stream.readInt();
		int offsetHigh = stream.readVarInt();
		int len = stream.readInt();
		byte[] bytes = new byte[len];
		stream.readBytes(bytes, 0, len);
		byte[] reply = driver.writeAt(handle, offsetLow, offsetHigh, len, bytes);
		sendBytes(stream, reply, 0, reply.length);
	}

	/**
	 * The byte order is result, writeLen, then position, each cut to 16 bits, which is not the
	 * parameter order.
	 */
	static byte[] buildWriteReply(int handle, int result, int position, int writeLen) {
		byte[] bytes = new byte[COMMAND_LENGTHS[4]];
		bytes[0] = -124;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (result & 255);
		bytes[3] = (byte) ((result & 65280) >> 8);
		bytes[4] = (byte) (writeLen & 255);
		bytes[5] = (byte) ((writeLen & 65280) >> 8);
		bytes[6] = (byte) (position & 255);
		bytes[7] = (byte) ((position & 65280) >> 8);
		return bytes;
	}

	private void handleSetFileLength(int handle, PacketStream stream) throws IOException {
		int fileHandle = stream.readInt();
		long filesize = stream.readVarInt();
		// readVarInt yields an int, so this mask reads it as unsigned 32-bit: -1 becomes
		// 4294967295 rather than a negative length.
		filesize &= 0xFFFFFFFFL;
		byte[] reply = driver.setFileLength(handle, fileHandle, filesize);
		sendBytes(stream, reply, 0, reply.length);
	}

	static byte[] buildSetLengthReply(int handle, int attributes, int version) {
		byte[] bytes = new byte[COMMAND_LENGTHS[20]];
		bytes[0] = -108;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (attributes & 255);
		bytes[3] = (byte) ((attributes & 65280) >> 8);
		bytes[4] = (byte) (version & 255);
		bytes[5] = (byte) ((version & 65280) >> 8);
		return bytes;
	}

	/**
	 * Both names arrive back to back in one buffer after the two length ints; e.g. lengths 5 and 7
	 * read 12 bytes and split them at 5.
	 */
	private void handleRenameFile(int handle, PacketStream stream) throws IOException {
		int oldnameLength = stream.readInt();
		int newnameLength = stream.readInt();
		byte[] b1 = new byte[oldnameLength + newnameLength];
		stream.readBytes(b1, 0, b1.length);
		String oldFilename = decodeString(b1, 0, oldnameLength);
		String newFilename = decodeString(b1, oldnameLength, newnameLength);
		b1 = driver.renameFile(handle, oldFilename, newFilename);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * 4-byte reply with byte 0 set to 141, code 13 with RESPONSE_BIT.
	 */
	static byte[] buildRenameReply(int handle, int success) {
		byte[] bufb = new byte[COMMAND_LENGTHS[13]];
		bufb[0] = -115;
		bufb[1] = (byte) handle;
		bufb[2] = (byte) (success & 255);
		bufb[3] = (byte) ((success & 65280) >> 8);
		return bufb;
	}

	private void handleDeleteFile(int handle, PacketStream stream) throws IOException {
		int filenameLength = stream.readInt();
		byte[] nameBytes = new byte[filenameLength];
		stream.readBytes(nameBytes, 0, nameBytes.length);
		String filename = decodeString(nameBytes, 0, filenameLength);
		byte[] reply = driver.deleteFile(handle, filename);
		sendBytes(stream, reply, 0, reply.length);
	}

	/**
	 * 4-byte reply with byte 0 set to 140, code 12 with RESPONSE_BIT.
	 */
	static byte[] buildDeleteReply(int handle, int success) {
		byte[] bufb = new byte[COMMAND_LENGTHS[13]];
		bufb[0] = -116;
		bufb[1] = (byte) handle;
		bufb[2] = (byte) (success & 255);
		bufb[3] = (byte) ((success & 65280) >> 8);
		return bufb;
	}

	/**
	 * The path length and the flags come before the path; the driver receives the path before the
	 * flags.
	 */
	private void handleLockFile(int handle, PacketStream stream) throws IOException {
		int pathLength = stream.readInt();
		int flags = stream.readInt();
		byte[] b1 = new byte[pathLength];
		stream.readBytes(b1, 0, b1.length);
		String path = decodeString(b1, 0, pathLength);
		b1 = driver.lockFile(handle, path, flags);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * 4-byte reply with byte 0 set to 137, code 9 with RESPONSE_BIT.
	 */
	static byte[] buildLockReply(int handle, int result) {
		byte[] bytes = new byte[COMMAND_LENGTHS[9]];
		bytes[0] = -119;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (result & 255);
		bytes[3] = (byte) ((result & 65280) >> 8);
		return bytes;
	}

	/**
	 * Three ints and no name follow the handle.
	 */
	private void handleUnlockFile(int handle, PacketStream stream) throws IOException {
		int filehandle = stream.readInt();
		int pos = stream.readInt();
		int sizelow = stream.readInt();
		byte[] reply = driver.unlockFile(handle, filehandle, pos, sizelow);
		sendBytes(stream, reply, 0, reply.length);
	}

	/**
	 * 6-byte reply with byte 0 set to 139, code 11 with RESPONSE_BIT; len comes before success,
	 * each cut to 16 bits.
	 */
	static byte[] buildUnlockReply(int handle, int len, int success) {
		byte[] bytes = new byte[COMMAND_LENGTHS[11]];
		bytes[0] = -117;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (len & 255);
		bytes[3] = (byte) ((len & 65280) >> 8);
		bytes[4] = (byte) (success & 255);
		bytes[5] = (byte) ((success & 65280) >> 8);
		return bytes;
	}

	private void handleDeleteDirectory(int handle, PacketStream stream) throws IOException {
		int dirnameLength = stream.readInt();
		byte[] b1 = new byte[dirnameLength];
		stream.readBytes(b1, 0, b1.length);
		String dirname = decodeString(b1, 0, dirnameLength);
		b1 = driver.deleteDirectory(handle, dirname);
		sendBytes(stream, b1, 0, b1.length);
	}

	/**
	 * 4-byte reply with byte 0 set to 143, code 15 with RESPONSE_BIT.
	 */
	static byte[] buildDeleteDirectoryReply(int handle, int result) {
		byte[] bytes = new byte[COMMAND_LENGTHS[15]];
		bytes[0] = -113;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (result & 255);
		bytes[3] = (byte) ((result & 65280) >> 8);
		return bytes;
	}

	/**
	 * time and date are var-ints while attributes is one unsigned byte, 0..255; safeLock from the
	 * profile is passed along.
	 */
	private void handleSetFileAttributes(int handle, PacketStream stream) throws IOException {
		int fileHandle = stream.readInt();
		int time = stream.readVarInt();
		int date = stream.readVarInt();
		int attributes = stream.readUnsignedByte();
		byte[] reply = driver.setFileAttributes(handle, fileHandle, time, date, attributes, safeLock);
		sendBytes(stream, reply, 0, reply.length);
	}

	/**
	 * 6-byte reply with byte 0 set to 146, code 18 with RESPONSE_BIT.
	 */
	static byte[] buildSetAttributesReply(int handle, int attributes, int version) {
		byte[] bufb = new byte[COMMAND_LENGTHS[18]];
		bufb[0] = -110;
		bufb[1] = (byte) handle;
		bufb[2] = (byte) (attributes & 255);
		bufb[3] = (byte) ((attributes & 65280) >> 8);
		bufb[4] = (byte) (version & 255);
		bufb[5] = (byte) ((version & 65280) >> 8);
		return bufb;
	}

	/**
	 * The available and total values arrive as var-ints and reach the driver as read.
	 */
	private void handleGetDiskSpace(int handle, PacketStream stream) throws IOException {
		int driveId = stream.readInt();
		int available = stream.readVarInt();
		int total = stream.readVarInt();
		byte[] reply = driver.getDiskSpace(handle, driveId, available, total);
		sendBytes(stream, reply, 0, reply.length);
	}

	/**
	 * 6-byte reply with byte 0 set to 147, code 19 with RESPONSE_BIT.
	 */
	static byte[] buildDiskSpaceReply(int handle, int len, int version) {
		byte[] bytes = new byte[COMMAND_LENGTHS[19]];
		bytes[0] = -109;
		bytes[1] = (byte) handle;
		bytes[2] = (byte) (len & 255);
		bytes[3] = (byte) ((len & 65280) >> 8);
		bytes[4] = (byte) (version & 255);
		bytes[5] = (byte) ((version & 65280) >> 8);
		return bytes;
	}

	/**
	 * Every reply goes out through this one chunk write on the stream the request came from.
	 */
	private void sendBytes(PacketStream stream, byte[] b, int offs, int len) throws IOException {
		stream.writeChunk(b, offs, len);
	}

	/**
	 * The reverse of decodeString: null gives an empty array, and an encoding name the JVM does
	 * not support falls back to the platform default charset.
	 */
	private byte[] toBytes(String s) {
		if (s == null)
			return new byte[0];
		try {
			return s.getBytes(winstation.getEncodingName());
		} catch (UnsupportedEncodingException uee) {
			return s.getBytes();
		}
	}

	/**
	 * Depends on the winstation set by setHost, so setHost must run before any request is handled.
	 * An unsupported encoding name falls back to the platform charset. The result is cut at the
	 * first NUL char: e.g. a decoded DATA followed by two NUL chars becomes DATA, and a zero
	 * length yields an empty string.
	 */
	String decodeString(byte[] b, int start, int len) {
		String s = null;
		try {
			s = new String(b, start, len, winstation.getEncodingName());
		} catch (UnsupportedEncodingException ex) {
		}
		if (s == null) {
			s = new String(b, start, len);
		}
		int i = s.indexOf(0);
		if (i != -1) {
			s = s.substring(0, i);
		}
		return s;
	}

	/**
	 * Stores the winstation that decodeString, toBytes and getWidth read; none of them works until
	 * this runs.
	 */
	public void setHost(Session session) {
		super.setHost(session);
		winstation = session.getWinstationDriver();
	}

	/**
	 * channel is created only in process(IcaProfileReader), so that method must run before this
	 * forwards the context to it.
	 */
	public void setSession(ConnectionContext connCtx) {
		super.setSession(connCtx);
		channel.setSession(connCtx);
	}

	/**
	 * Writes driveCount, then 4 bytes per drive (letter, 0, 1 for removable or 2 otherwise, 0) for
	 * each letter whose channel path is non-null, stopping after driveCount entries, then seven
	 * fixed shorts. Needs process(IcaProfileReader) first for the channel and a non-negative
	 * driveCount.
	 */
	public void onSettings(PatchableByteArrayOutputStream baos) {
		PacketWriter.writeShort(baos, driveCount);
		byte[] driveEntries = new byte[driveCount * 4];
		int w = 0;
		char c = 'A';
		// 91 is one past 'Z', so the scan covers at most the 26 letters.
		while (c < 91 && w < driveCount) {
			String path = channel.getPath(c);
			if (path != null) {
				driveEntries[w * 4] = (byte) c;
				driveEntries[w * 4 + 1] = 0;
				if (channel.isRemovable(c)) {
					driveEntries[w * 4 + 2] = 1;
					driveEntries[w * 4 + 3] = 0;
				} else {
					driveEntries[w * 4 + 2] = 2;
					driveEntries[w * 4 + 3] = 0;
				}
				w++;
			}
			c++;
		}
		if (w < driveCount - 1) {
			byte[] replace = driveEntries;
			driveEntries = new byte[w * 4];
			System.arraycopy(replace, 0, driveEntries, 0, w * 4);
		}
		baos.addOffset16Fixup(driveEntries);
		PacketWriter.writeShort(baos, 2);
		PacketWriter.writeShort(baos, 60);
		PacketWriter.writeShort(baos, 0);
		PacketWriter.writeShort(baos, 0);
		PacketWriter.writeShort(baos, 0);
		PacketWriter.writeShort(baos, 0);
		PacketWriter.writeShort(baos, 0);
	}

	/**
	 * Returns 1046 when the winstation's maximum packet size is at least 1460, else 498; getHeight
	 * is six times that, 6276 or 2988.
	 */
	public int getWidth() {
		if (winstation.getMaxPacketSize() >= 1460)
			return 1046;
		return 498;
	}

	public int getHeight() {
		return getWidth() * 6;
	}

	public int getWidthEx() {
		return maxRequestSize;
	}

	public int getHeightEx() {
		return maxWindowSize;
	}

	/**
	 * Must run before any request: it resets driveCount to 0, creates the shared CdmChannel and
	 * chooses the driver. Any exception from the reflective constructor is swallowed, and the
	 * finally block installs CdmFileDriver whenever no handler was built.
	 */
	public final void process(IcaProfileReader profileReader) {
		String section = "user";
		String emuSection = "WFClient";
		String prefix = "DrivePath";
		String readPrefix = "DriveReadAccess";
		String writePrefix = "DriveWriteAccess";
		String removablePrefix = "DriveRemovable";
		promptAlways = profileReader.getBoolean("CDMPromptAlways", true);
		driveCount = 0;
		channel = new CdmChannel();
		try {
			if (PlatformInfo.hasFileOpsSupport() && handlerConstructor != null)
				driver = (CdmDriverBase) handlerConstructor.newInstance(new Object[] { channel, session });
		} catch (Exception e) {
		} finally {
			if (driver == null)
				driver = new CdmFileDriver(channel, session);
		}
		// mapDrive is called once for each letter A..Z, either with the profile path or with null
		// and all flags false, and driveCount counts only the first kind.
		for (char drv = 'A'; drv <= 'Z'; ++drv) {
			String path = profileReader.getStringWithDefault(section, emuSection, prefix + drv, "");
			int reading = profileReader.getIntInSection(section, emuSection, readPrefix + drv, 10, 1);
			int writing = profileReader.getIntInSection(section, emuSection, writePrefix + drv, 10, 1);
			boolean removable = profileReader.getBooleanInSection(section, emuSection, removablePrefix + drv, false);
			// Under promptAlways, a level of 0 becomes 2, so reading == 0 can pass the check below
			// only when promptAlways is false.
			if (promptAlways) {
				if (reading == 0)
					reading = 2;
				if (writing == 0)
					writing = 2;
			}
			// A drive is mapped only when DriveEnabled plus its letter is true, its read level is
			// 0 or 2, and driver.checkDirectory accepts the path; checkDirectory runs only if the
			// first two hold. E.g. a read level of 1 leaves the drive unmapped.
			if (profileReader.getBooleanInSection(section, emuSection, "DriveEnabled" + drv, false)
					&& (reading == 0 || reading == 2) && driver.checkDirectory(path, removable)) {
				// The flags after path are reading == 2, writing == 2, writing being 0 or 2, and
				// removable; e.g. levels 2 and 0 give true, false, true.
				channel.mapDrive(drv, path, reading == 2, writing == 2, (writing == 0 || writing == 2), removable);
				driveCount++;
			} else {
				channel.mapDrive(drv, null, false, false, false, false);
			}
		}
		// safeLock is read after the drives are mapped and only affects later open and
		// set-attribute requests.
		safeLock = profileReader.getBoolean("safeLock", true);
		maxWindowSize = profileReader.getIntInSection(section, emuSection, "MaxWindowSize2", 10, 62500);
		maxRequestSize = profileReader.getIntInSection(section, emuSection, "MaxRequestSize2", 10, 4116);

	}

	/**
	 * Returns an empty string whatever dframe holds.
	 */
	private String getLabel(int dframe) {
		return "";
	}

}
