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
			DownloadCharacterHeader header = new DownloadCharacterHeader();
			header.characterClass = data[3];
			header.orientation = data[4];
			header.leftOffset = BigEndianReader.readShort(data, 6);
			header.topOffset = BigEndianReader.readShort(data, 8);
			header.characterWidth = BigEndianReader.readShort(data, 10);
			header.characterHeight = BigEndianReader.readShort(data, 12);
			header.deltaX = BigEndianReader.readShort(data, 14);

			byte[] glyph = new byte[data.length - 16];
			System.arraycopy(data, 16, glyph, 0, data.length - 16);
			header.bitmap = glyph;
			context.fontState.defineCharacter(header);
		} else {

			DownloadFontData font = new DownloadFontData();
			byte[] cleanFontData = new byte[data.length - 2];
			System.arraycopy(data, 2, cleanFontData, 0, data.length - 2);
			font.data = cleanFontData;
			context.fontState.addFontData(font);
		}

	}


	public boolean isPrintable() {

		return false;
	}
}
