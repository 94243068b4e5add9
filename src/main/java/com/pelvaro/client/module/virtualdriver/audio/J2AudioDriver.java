/*
 * Plays audio through Java Sound. openLine turns the format and flags into an AudioFormat, then
 * opens and starts a matching SourceDataLine, which writeData writes to. While no line is open,
 * writeData drops data, so a failed open mutes output instead of raising an error.
 * isUnderstoodFormat runs the same format and support checks without opening anything.
 */
package com.pelvaro.client.module.virtualdriver.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;

class J2AudioDriver implements AudioDriver {
	private static final String MODULE_NAME = "J2AudioVirtualDriver.class";

	public final void doOpenInit(int format, int flags) {
		openLine(format, flags);
	}

	public final void writeData(byte data[], int offset, int length) {
		if (line != null) {
			line.write(data, offset, length);
		}
	}

	public final void doClose() {
		if (line != null) {
			line.stop();
			line.close();
			line = null;
		}
	}

	public final void closeDriver() {
		doClose();
	}

	public final boolean isUnderstoodFormat(int format, int flags) {
		javax.sound.sampled.AudioFormat audioFormat = createFormat(format, flags);
		if (audioFormat == null) {
			return false;
		}
		javax.sound.sampled.DataLine.Info lineInfo = new javax.sound.sampled.DataLine.Info(
				sourceDataLineClass != null ? sourceDataLineClass
						: (sourceDataLineClass = classForName("javax.sound.sampled.SourceDataLine")),
				audioFormat);
		return AudioSystem.isLineSupported(lineInfo);
	}

	public final String getModuleName() {
		return "J2AudioVirtualDriver.class";
	}

	/**
	 * Closes any current line first so at most one stays open; each early return leaves line null.
	 */
	private final void openLine(int format, int flags) {
		doClose();
		javax.sound.sampled.AudioFormat audioFormat = createFormat(format, flags);
		if (audioFormat == null) {
			return;
		}
		javax.sound.sampled.DataLine.Info lineInfo = new javax.sound.sampled.DataLine.Info(
				sourceDataLineClass != null ? sourceDataLineClass
						: (sourceDataLineClass = classForName("javax.sound.sampled.SourceDataLine")),
				audioFormat);
		if (!AudioSystem.isLineSupported(lineInfo)) {
			return;
		}
		javax.sound.sampled.SourceDataLine sourceLine;
		try {
			sourceLine = (javax.sound.sampled.SourceDataLine) AudioSystem
					.getLine(lineInfo);
			sourceLine.open(audioFormat);
		} catch (LineUnavailableException e) {
			return;
		}
		sourceLine.start();
		line = sourceLine;
	}

	/**
	 * Only format 1 is mapped. The low two flag bits pick the sample rate, bit 256 selects 16-bit
	 * signed samples over 8-bit unsigned ones, and bit 16 selects two channels; samples are
	 * little-endian. For example, flags 273 give 11025 Hz, 16-bit, stereo.
	 */
	private static final javax.sound.sampled.AudioFormat createFormat(int format,
			int flags) {
		if (format != 1) {
			return null;
		}
		float sampleRate = -1F;
		switch (flags & AudioFormatConstants.RATE_MASK) {
		case AudioFormatConstants.RATE_ZERO:
			sampleRate = 8000F;
			break;

		case AudioFormatConstants.RATE_INDEX_ONE:
			sampleRate = 11025F;
			break;

		case AudioFormatConstants.RATE_INDEX_TWO:
			sampleRate = 22050F;
			break;

		case AudioFormatConstants.RATE_INDEX_THREE:
			sampleRate = 44100F;
			break;
		}
		int sampleBits = -1;
		switch (flags & AudioFormatConstants.BITS_SIXTEEN_FLAG) {
		case AudioFormatConstants.BITS_ZERO:
			sampleBits = 8;
			break;

		case AudioFormatConstants.BITS_SIXTEEN:
			sampleBits = 16;
			break;
		}
		int channels;
		if ((flags & AudioFormatConstants.CHANNEL_BIT) != 0)
			channels = 2;
		else
			channels = 1;
		boolean signed = sampleBits != 8;
		javax.sound.sampled.AudioFormat audioFormat = new javax.sound.sampled.AudioFormat(
				sampleRate, sampleBits, channels, signed, false);
		return audioFormat;
	}

	/**
	 * Turns a missing class into NoClassDefFoundError; callers cache the result in
	 * sourceDataLineClass.
	 */
	static Class classForName(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static Class sourceDataLineClass;
	private javax.sound.sampled.SourceDataLine line;
}
