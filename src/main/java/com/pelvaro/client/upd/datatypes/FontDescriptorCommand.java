/*
 * Decodes a font header payload and registers it with the font state. The first two bytes give the
 * header length and byte 2 selects the format. Only format 0 is decoded, into a bitmap font read
 * field by field from fixed offsets; every other format throws.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;

class FontDescriptorCommand extends PclCommand {

	private RawData	fontDescriptor;


	public FontDescriptorCommand(RawData descriptor) {

		this.fontDescriptor = descriptor;
	}


	public String toString() {

		return super.toString() + " - FontDescriptor(" + fontDescriptor + ")";
	}


	public void execute(RenderContext context) throws PclExecutionException {

		byte[] data = this.fontDescriptor.getBytes();
		if (data.length < 3)
			throw new PclExecutionException("***FontHeader data insufficient length (needed 3 got " + data.length + ")");
		// The header length must not exceed the payload, but the fields below are read at fixed
		// offsets whatever its value.
		int headerLength = BigEndianReader.readShort(data, 0);
		if (data.length < headerLength)
			throw new PclExecutionException("***FontHeader data insufficient length (needed " + headerLength + " got " + data.length + ")");

		byte fontFormat = data[2];
		if (0 == fontFormat) {
			// Bitmap font
			if (data.length < 48)
				throw new PclExecutionException("***FontHeader data insufficient length (needed 48 got " + data.length + ")");
			PclBitmapFont font = new PclBitmapFont();
			font.characterCode = data[3];
			// Packs byte 4 high and byte 23 low, then splits the result: bits 0-1 give character
			// type, bits 2-4 font type, and bits 5-10 pitch mode.
			int tmp = data[4] << 8 | data[23] & 255;

			font.characterType = (byte) (tmp & 3);
			font.fontType = (byte) ((tmp & 28) >> 2);
			font.pitchMode = (byte) ((tmp & 2016) >> 5);

			font.pitch = BigEndianReader.readShort(data, 6);
			font.height = BigEndianReader.readShort(data, 8);
			font.width = BigEndianReader.readShort(data, 10);

			font.orientation = data[12];
			font.underline = data[13] == 1;

			font.symbolSetNumber = BigEndianReader.readShort(data, 14);
			font.spacing = BigEndianReader.readShort(data, 16);
			font.ascent = BigEndianReader.readShort(data, 18);
			font.descent = BigEndianReader.readShort(data, 20);

			font.weight = data[22];

			font.strokeWeight = data[24];

			font.textureId = (data[26] << 8 | data[25] & 255);

			font.characterCount = data[27];
			font.spacingMode = data[28];

			font.fontSource = data[29];
			font.fontNumber = data[30];

			font.fontStyle = data[31];
			font.horizontalMotion = BigEndianReader.readShort(data, 32);
			font.verticalMotion = BigEndianReader.readShort(data, 34);
			font.lineSpacing = BigEndianReader.readShort(data, 36);
			font.pageLength = BigEndianReader.readShort(data, 38);

			font.symbolSet = data[40];
			font.pitchScale = data[41];

			int tempPointSize = BigEndianReader.readShort(data, 42);
			// Zero means 70.87; otherwise integer arithmetic scales 0..65535 to 0..100, so 32768
			// gives 50.
			font.pointSize = (0 == tempPointSize) ? 70.87D : tempPointSize * 100 / 65535;
			// The unique ID is a 24-bit value from bytes 45 to 47; the symbol character comes from
			// the low seven bits of byte 44.
			font.uniqueId = data[45] << 16 | (data[46] & 255) << 8 | (data[47] & 255);
			font.symbolCharacter = (char) (data[44] & 127);

			font.fontName = "";
			int charCount = 48;
			// The font name takes bytes from offset 48 up to the first zero, at most 16
			// characters, stopping early at the end of the payload.
			while (charCount < 64 && charCount < data.length && 0 != data[charCount]) {
				font.fontName += (char) data[charCount++];
			}

			context.fontState.addFont(font);
		} else if (20 == fontFormat) {
			throw new PclExecutionException("***Unsupported font format PCL Res-Specified BitMap Font");
		} else if (10 == fontFormat) {
			throw new PclExecutionException("***Unsupported font format IntelliFont Bound Scalable Font");
		} else if (11 == fontFormat) {
			throw new PclExecutionException("***Unsupported font format IntelliFont UnBound Scalable Font");
		} else if (15 == fontFormat) {
			throw new PclExecutionException("***Unsupported font format TrueType Scalable Font");
		} else
			throw new PclExecutionException("***Unsupport font format " + fontFormat);

	}


	public boolean isPrintable() {

		return false;
	}

}
