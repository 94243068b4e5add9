/*
 * Mix virtual channel that dispatches each request on its command number. Echo replies with the
 * sum of two arguments, print writes the payload text to a configured file or to standard output,
 * and time replies with the current local date and time. Until driverInitialize runs, outputFile
 * is null and print output goes to standard output. driverInfo advertises the buffer size to the
 * host as a 2-byte value.
 */
package com.pelvaro.client.sdkexamples.mix;

import com.pelvaro.client.sdk.ICAProfile;
import com.pelvaro.client.sdk.Marshall;
import com.pelvaro.client.sdk.VirtualChannel;
import com.pelvaro.client.sdk.VirtualChannelParameters;
import com.pelvaro.client.sdk.VirtualChannelStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.TimeZone;

// The class name is looked up by CanLoad.
public final class b extends VirtualChannel {
	private static final String CHANNEL_NAME = "Mix";
	private static final String OUTPUT_FILE_PROPERTY = "OutputFileName";

	private static final int MIN_VERSION = 1;
	private static final int MAX_VERSION = 1;
	private static final int CMD_ECHO = 0;
	private static final int CMD_PRINT = 1;
	private static final int CMD_TIME = 2;

	/**
	 * Reported only through driverInfo, as a 2-byte value.
	 */
	private int bufferSize = 1024;

	/**
	 * Null when the profile has no OutputFileName entry, which sends print output to standard
	 * output.
	 */
	private String outputFile;

	private static final VirtualChannelParameters CHANNEL_PARAMS = new VirtualChannelParameters(
			"Mix", MIN_VERSION, MAX_VERSION, CHANNEL_NAME);

	public b() {
		super(CHANNEL_PARAMS);
	}

	@Override
	public final void processCommand(VirtualChannelStream stream) throws IOException{
		// Building the packet reads the whole request from the stream, payload included, before
		// the command is dispatched.
		MixPacket packet = new MixPacket(this, stream);
		
		switch (packet.getCommand()) {
		case CMD_ECHO:
			//execute echo
			echoPacket(packet, stream);
			break;
		case CMD_PRINT:
			//execute write output
			writeOutput(packet);
			break;
		case CMD_TIME:
			//execute send time
			sendTime(packet, stream);
			break;
		// An unknown command still has its bytes read by the MixPacket constructor, so the stream
		// stays positioned at the next request.
		default:
			// unknown commands are ignored
			break;
		}
	}

	@Override
	public void driverInfo(ByteArrayOutputStream out) {
		Marshall.writeInt2(out, bufferSize);
	}

	@Override
	public final void driverInitialize(ICAProfile profile) {
		// The null default leaves outputFile null when the property is absent.
		outputFile = profile.getStringProperty("global", "Mix", OUTPUT_FILE_PROPERTY, null);
	}


	private void writeOutput(MixPacket packet) throws EOFException {
		String output = packet.getPayloadString();

		if (outputFile == null) {
			System.out.println(output);
			return;
		}
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		PrintWriter pw = null;
		try {
			// The file is opened in append mode, so each print adds a line instead of replacing
			// the file.
			fos = new FileOutputStream(this.outputFile, true);
			osw= new OutputStreamWriter(fos);
			// Autoflush on println pushes the line through the writer into fos before fos is
			// closed.
			pw = new PrintWriter(osw, true);
			pw.println(output);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	private void sendTime(MixPacket packet, VirtualChannelStream stream) throws EOFException  {
		Calendar curTime = Calendar.getInstance();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		//push data in the order in which we want to send them
		Marshall.writeInt4(out, curTime.get(Calendar.SECOND));
		Marshall.writeInt4(out, curTime.get(Calendar.MINUTE));
		Marshall.writeInt4(out, curTime.get(Calendar.HOUR_OF_DAY));
		Marshall.writeInt4(out, curTime.get(Calendar.DAY_OF_MONTH));
		// Calendar months are zero-based, with January as 0.
		Marshall.writeInt4(out, curTime.get(Calendar.MONTH));
		Marshall.writeInt4(out, curTime.get(Calendar.YEAR));
		// Calendar.DAY_OF_WEEK is 1 for Sunday, so subtracting 1 sends 0 for Sunday through 6 for
		// Saturday.
		Marshall.writeInt4(out, curTime.get(Calendar.DAY_OF_WEEK) - 1);
		Marshall.writeInt4(out, curTime.get(Calendar.DAY_OF_YEAR));
		// The value is 1 if the default time zone is in daylight time at this instant, and 0
		// otherwise.
		Marshall.writeInt4(out, TimeZone.getDefault().inDaylightTime(curTime.getTime()) ? 1
				: 0);
		byte[] dataToSend = packet.encodePayload(out.toByteArray());
		stream.writeBytes(dataToSend, 0, dataToSend.length);
	}

	private void echoPacket(MixPacket packet, VirtualChannelStream stream) throws EOFException {
		//Echo the packet here
		int arg1 = packet.getArg1();
		int arg2 = packet.getArg2();
		// For example, arguments 3 and 4 are answered with 7 in the reply's 4-byte value field;
		// two unsigned 2-byte values cannot overflow an int.
		int totalParameter = arg1 + arg2;
		byte[] dataToSend = packet.encodeEmpty(totalParameter);
		stream.writeBytes(dataToSend, 0,  dataToSend.length);
	}

}
