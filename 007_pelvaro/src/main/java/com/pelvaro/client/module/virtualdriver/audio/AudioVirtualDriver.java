/*
 * Plays audio commands arriving on a channel through a local playback driver. run reads commands
 * in a loop, and processNextCommand sends each one to a handler that reads the rest of that
 * command's fields from the channel. Handlers reply through writeBufferQueryResponse or a format
 * list, and pass open, close and sample data to the AudioDriver chosen in initialize. initialize
 * must run before run, since every handler except the no-op one uses the driver. A static instance
 * count shared by all instances decides which exiting thread calls closeDriver.
 */
package com.pelvaro.client.module.virtualdriver.audio;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.virtualdriver.VirtualDriverException;
import com.pelvaro.client.OffsetOutputStream;
import com.pelvaro.client.util.PlatformInfo;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;

public class AudioVirtualDriver extends VirtualDriver {

	public AudioVirtualDriver() {
		super("Audio", MODULE_CONFIG);
	}

	/**
	 * Writes a short followed by a single byte, with the values sent as they stand.
	 */
	public void writeModuleParameters(OffsetOutputStream imageResponse) {
		AppUtil.writeShort(imageResponse, 2047);
		imageResponse.write(1);
	}

	/**
	 * Throws NoClassDefFoundError when no driver suits this platform or can be created, so the
	 * module never runs without a driver.
	 */
	public void initialize(IcaProfile icaProfile) {
		driver = createDriver();
		if (driver == null)
			throw new NoClassDefFoundError();
	}

	private static synchronized void incrementInstances() {
		++instanceCount;
	}

	/**
	 * Returns true only to the caller that brings the count back to zero: with two running
	 * instances, the first to exit gets false and the second gets true.
	 */
	private static synchronized boolean decrementInstances() {
		--instanceCount;
		if (instanceCount != 0)
			return false;
		else
			return true;
	}

	public String getModuleName() {
		return driver.getModuleName();
	}

	/**
	 * Loops until the channel throws. An EOF counts as a normal end of reading. Any other
	 * exception, including the ProtocolException for an unknown command, is reported through
	 * endWriting. An Error is reported and then rethrown. The count is raised before the loop and
	 * lowered in finally, so it stays balanced on every exit.
	 */
	public void run() {
		incrementInstances();
		try {
			while (true) {
				processNextCommand();
			}
		} catch (EOFException eofexception) {
			channel.endReading();
		} catch (Exception exception) {
			channel.endWriting(new VirtualDriverException(
					exception, this, false));
		} catch (Error error) {
			channel.endWriting(new VirtualDriverException(error, this, false));
			throw error;
		} finally {
			// Only the last instance to exit closes its driver.
			if (decrementInstances())
				driver.closeDriver();
		}
	}

	/**
	 * Sends up to two separate five-byte messages, each made of the byte 128, a short tag of 1 or
	 * 2, and then the value; a value of zero or less is skipped. For example, handleOpen passes
	 * (1, 0), so only the tag-1 message goes out, while handleWriteData passes (1, 2) and sends
	 * both.
	 */
	private final void writeBufferQueryResponse(int bufferCommand,
			int teiFormat) throws IOException {
		if (bufferCommand > 0) {
			OffsetOutputStream imageResponse = new OffsetOutputStream();
			imageResponse.write(128);
			AppUtil.writeShort(imageResponse, 1);
			AppUtil.writeShort(imageResponse, bufferCommand);
			byte imageData[] = imageResponse.toByteArray();
			channel.writeBytes(imageData, 0, imageData.length);
			channel.flush();
		}
		if (teiFormat > 0) {
			OffsetOutputStream imageResponse = new OffsetOutputStream();
			imageResponse.write(128);
			AppUtil.writeShort(imageResponse, 2);
			AppUtil.writeShort(imageResponse, teiFormat);
			byte imageData[] = imageResponse.toByteArray();
			channel.writeBytes(imageData, 0, imageData.length);
			channel.flush();
		}
	}

	/**
	 * Consumes two bytes it does not use and replies with the values 64 and 32.
	 */
	private final void handleCapabilities() throws IOException {
		@SuppressWarnings("unused")
		int i = channel.readUnsignedByte();
		@SuppressWarnings("unused")
		int k = channel.readUnsignedByte();
		writeBufferQueryResponse(64, 32);
	}

	/**
	 * Reads nine bytes after the command byte but uses only the two shorts, which go to the driver
	 * as its format and flags. The reply is sent before doOpenInit, so it does not depend on the
	 * driver opening its output.
	 */
	private void handleOpen() throws IOException {
		@SuppressWarnings("unused")
		int bufferLen = channel.readUnsignedByte();
		int teiFormat = channel.readUnsignedShort();
		int format = channel.readUnsignedShort();
		@SuppressWarnings("unused")
		int i = channel.readUnsignedByte();
		@SuppressWarnings("unused")
		int k = channel.readUnsignedByte();
		@SuppressWarnings("unused")
		int l = channel.readUnsignedByte();
		@SuppressWarnings("unused")
		int i1 = channel.readUnsignedByte();

		writeBufferQueryResponse(1, 0);
		driver.doOpenInit(teiFormat, format);
	}

	private final void handleClose() throws IOException {
		@SuppressWarnings("unused")
		int bufferLen = channel.readUnsignedByte();
		driver.doClose();
	}

	/**
	 * The command byte plus the fields read here make an 8-byte header that bufferLen includes, so
	 * only the excess is skipped. With bufferLen 12, four bytes are skipped before the i sample
	 * bytes are read and handed to the driver.
	 */
	private void handleWriteData() throws IOException {
		@SuppressWarnings("unused")
		int k = channel.readUnsignedByte();
		int bufferLen = channel.readUnsignedShort();
		int i = channel.readUnsignedShort();
		channel.skipBytes(2);
		// skip whatever follows the 8-byte header
		if (bufferLen > 8) {
			int replyLen = bufferLen - 8;
			channel.skipBytes(replyLen);
		}
		byte audio[] = new byte[i];
		channel.readFully(audio, 0, i);
		driver.writeData(audio, 0, i);
		writeBufferQueryResponse(1, 2);
	}

	/**
	 * The command byte plus the five bytes read here make a 6-byte header, so anything bufferLen
	 * declares beyond that is skipped. The reply echoes k, lists only the pairs the driver accepts
	 * in their original order, and is followed by both buffer messages. For three offered pairs
	 * with two accepted, the reply is 1+1+2+2+2*4 = 14 bytes. isUnderstoodFormat is called twice
	 * per pair, so it must give the same answer both times.
	 */
	private void handleFormatQuery() throws IOException {
		int k = channel.readUnsignedByte();
		int bufferLen = channel.readUnsignedShort();
		int countInt = channel.readUnsignedShort();
		int j = 0;
		int bufferIndex = 0;
		if (bufferLen > 6) {
			bufferIndex = bufferLen - 6;
			channel.skipBytes(bufferIndex);
		}
		int formats[] = new int[countInt];
		int flags[] = new int[countInt];
		for (int l = 0; l < countInt; l++) {
			formats[l] = channel.readUnsignedShort();
			flags[l] = channel.readUnsignedShort();
			if (driver.isUnderstoodFormat(formats[l], flags[l]))
				j++;
		}

		OffsetOutputStream imageResponse = new OffsetOutputStream();
		imageResponse.write(130);
		imageResponse.write(k);
		AppUtil.writeShort(imageResponse, 6);
		AppUtil.writeShort(imageResponse, j);
		for (int i1 = 0; i1 < countInt; i1++) {
			if (!driver.isUnderstoodFormat(formats[i1], flags[i1]))
				continue;
			AppUtil.writeShort(imageResponse, formats[i1]);
			AppUtil.writeShort(imageResponse, flags[i1]);
		}

		byte imageData[] = imageResponse.toByteArray();
		channel.writeBytes(imageData, 0, imageData.length);
		channel.flush();
		writeBufferQueryResponse(1, 1);
	}

	private final void handleNoop() throws IOException {
		channel.readUnsignedByte();
	}

	/**
	 * Handles one command per call. Each handler must consume exactly that command's bytes, or the
	 * next call reads a misaligned command byte.
	 */
	public void processNextCommand() throws IOException {
		byte command = channel.readByte();
		switch (command) {
		case 5:
			handleFormatQuery();
			break;

		case 1:
			handleOpen();
			break;

		case 3:
			handleWriteData();
			break;

		case 2:
			handleClose();
			break;

		case 0:
			handleCapabilities();
			break;

		case 4:
			handleNoop();
			break;

		default:
			throw new ProtocolException((new StringBuffer()).append(
					"Audio unknown command: ").append(AppUtil.toHexByte(command))
					.toString());
		}
	}

	public void checkClosed() {
	}

	/**
	 * Prefers the Java Sound driver unless the platform is Netscape or Linux, and otherwise falls
	 * back to the Sun audio driver. If the Java Sound branch is taken but its class cannot be
	 * loaded, null is returned without trying the other driver. Reflection failures and a loaded
	 * class that is not an AudioDriver also give null.
	 */
	private static AudioDriver createDriver() {
		try {
			if (!PlatformInfo.isNetscapeOrLinux() && PlatformInfo.isJavaSound())
				return createJ2Driver();
			if (PlatformInfo.isSunAudio())
				return createJ1Driver();
		} catch (ClassCastException ex) {
			return null;
		} catch (IllegalAccessException ex) {
			return null;
		} catch (InstantiationException ex) {
			return null;
		}
		return null;
	}

	/**
	 * Loads the class by name so it is linked only when chosen; a failed lookup gives null.
	 */
	private static AudioDriver createJ2Driver() throws InstantiationException,
			IllegalAccessException {
		Class j2audiovirtualdriverclass;
		try {
			j2audiovirtualdriverclass = Class
					.forName("com.pelvaro.client.module.virtualdriver.audio.J2AudioDriver");
		} catch (Exception exception) {
			return null;
		}
		AudioDriver module = (AudioDriver) j2audiovirtualdriverclass
				.newInstance();
		return module;
	}

	private static AudioDriver createJ1Driver() throws InstantiationException,
			IllegalAccessException {
		Class j1audiovirtualdriverclass;
		try {
			j1audiovirtualdriverclass = Class
					.forName("com.pelvaro.client.module.virtualdriver.audio.J1AudioDriver");
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
		AudioDriver driver = (AudioDriver) j1audiovirtualdriverclass
				.newInstance();
		return driver;
	}

	private static final int WRITE_END_VALUE = 2047;
	private static final int FLAG_ONE = 1;
	private static final byte CMD_INIT = 0;
	private static final byte CMD_OPEN = 1;
	private static final byte CMD_CLOSE = 2;
	private static final byte CMD_WRITE = 3;
	private static final byte CMD_NOOP = 4;
	private static final byte CMD_QUERY_FORMAT = 5;
	private static final int RESPONSE_FLAG = 128;
	private static final int STATUS_ONE = 1;
	private static final int STATUS_TWO = 2;
	private static final int FORMAT_RESPONSE_CODE = 130;
	/**
	 * Handed to the superclass constructor.
	 */
	private static final ModuleConfig MODULE_CONFIG = new ModuleConfig("Audio", 1,
			FLAG_ONE, "CTXCAM ", 4096);
	private AudioDriver driver;
	/**
	 * Shared by all instances and changed only inside the synchronized static methods.
	 */
	private static int instanceCount;
}
