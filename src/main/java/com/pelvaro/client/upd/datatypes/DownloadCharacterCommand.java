/*
 * Parses a downloaded character or font payload and hands the result to the font state. Byte 1
 * selects the path: zero means a raster glyph behind a 16-byte header, and any other value means
 * everything after the first two bytes is passed on as raw font data.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;

class DownloadCharacterCommand extends PclCommand {

	private RawData	descriptor;


	public DownloadCharacterCommand(RawData data) {

		this.descriptor = data;
	}


	public String toString() {

		return super.toString() + " - DownloadCharacter(" + descriptor + ")";
	}


	public void execute(RenderContext context) throws PclExecutionException {

		byte[] data = descriptor.getBytes();
		if (data.length < 2)
			throw new PclExecutionException("***DownloadCharacter data insufficient length (needed 2 got " + data.length + ")");
		if (0 == data[1]) {
			if (data.length < 16)
				throw new PclExecutionException("***DownloadCharacter data insufficient length (needed 16 got " + data.length + ")");
			RasterHeader header = new RasterHeader();
			// Header layout: byte 3 compression, byte 4 colour space, then big-endian shorts at
			// offsets 6 through 14.
			header.compression = data[3];
			header.colorSpace = data[4];
			header.width = BigEndianReader.readShort(data, 6);
			header.height = BigEndianReader.readShort(data, 8);
			header.xResolution = BigEndianReader.readShort(data, 10);
			header.yResolution = BigEndianReader.readShort(data, 12);
			header.depth = BigEndianReader.readShort(data, 14);

			// The glyph is everything after the 16-byte header, so a 16-byte payload yields an
			// empty glyph.
			byte[] glyph = new byte[data.length - 16];
			System.arraycopy(data, 16, glyph, 0, data.length - 16);
			header.data = glyph;
			context.fontState.download(header);
		} else {

			ByteArrayDatum font = new ByteArrayDatum();
			// The first two bytes are dropped, so a 2-byte payload gives an empty array.
			byte[] cleanFontData = new byte[data.length - 2];
			System.arraycopy(data, 2, cleanFontData, 0, data.length - 2);
			font.data = cleanFontData;
			context.fontState.download(font);
		}

	}


	public boolean isPrintable() {

		return false;
	}
}
