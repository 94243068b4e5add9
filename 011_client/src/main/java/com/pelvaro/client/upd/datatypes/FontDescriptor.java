/*
 * Parses a downloaded font header from raw bytes and, for format 0 only, builds a PclBitmapFont
 * and registers it with the state's font state; every other format throws. The first two bytes
 * give the header size and byte 2 gives the format. The length checks run in that order before any
 * field is read.
 */
package com.pelvaro.client.upd.datatypes;

import com.pelvaro.client.upd.PclExecutionException;

class FontDescriptor extends PrinterCommand {
  private ByteData data;

  public FontDescriptor(ByteData data) {
    this.data = data;
  }

  public String toString() {
    return (super.toString() + " - FontDescriptor(" + this.data + ")");
  }

  public void execute(GraphicsState state) throws PclExecutionException {
    byte[] data = this.data.getBytes();
    // Three bytes are needed before the size and the format byte can be read.
    if (data.length < 3) {
      throw new PclExecutionException("***FontHeader data insufficient length (got " + data.length + ")");
    }
    int fontHeaderSize = ByteUtils.readShort(data, 0);

    if (data.length < fontHeaderSize) {
      throw new PclExecutionException("***FontHeader data insufficient length (needed " + fontHeaderSize + " got " + data.length + ")");
    }

    byte fontFormat = data[2];

    if (0 == fontFormat) {
      if (data.length < 64) {
        throw new PclExecutionException("***FontHeader data insufficient length (needed 64 got " + data.length + ")");
      }
      PclBitmapFont font;
      font = new PclBitmapFont();
      font.fontType = data[3];
      // Packs byte 4 as the high byte and byte 23 as the low byte; pitch takes bits 0 to 1,
      // orientation bits 2 to 4 and symbolSet bits 5 to 10. For example, bytes 0x01 and 0x25 give
      // 0x125, so pitch is 1, orientation 1 and symbolSet 9.
      int mask = (data[4] << 8) | (data[23] & 0x00ff);
      font.pitch = (byte) (mask & 0x3);
      font.orientation = (byte) ((mask & 0x1c) >> 2);
      font.symbolSet = (byte) ((mask & 0x7e0) >> 5);
      font.fontHeight = ByteUtils.readShort(data, 6);
      font.width = ByteUtils.readShort(data, 8);
      font.baseline = ByteUtils.readShort(data, 10);
      font.fontStyle = data[12];
      font.fixedPitch = (data[13] == 1);
      font.ascent = ByteUtils.readShort(data, 14);
      font.descent = ByteUtils.readShort(data, 16);
      font.lineSpacing = ByteUtils.readShort(data, 18);
      font.capHeight = ByteUtils.readShort(data, 20);
      font.strokeWeight = data[22];
      font.typeface = data[24];
      font.characterSet = (data[26] << 8) | (data[25] & 0x00ff);
      font.spacingMode = data[27];
      font.slant = data[28];
      font.weight = data[29];
      font.widthClass = data[30];
      font.proportional = data[31];
      font.xOffset = ByteUtils.readShort(data, 32);
      font.yOffset = ByteUtils.readShort(data, 34);
      font.pitchX = ByteUtils.readShort(data, 36);
      font.pitchY = ByteUtils.readShort(data, 38);
      font.underlinePosition = data[40];
      font.underlineThickness = data[41];
      int tmpScale = ByteUtils.readShort(data, 42);
      // Zero selects the default value. Otherwise integer arithmetic gives a whole percentage of
      // 65535, so 32768 becomes 50, not 50.0008.
      if (0 == tmpScale) {
        font.scale = 70.87;
      } else {
        font.scale = (tmpScale * 100) / 65535;
      }
      // Builds a 24-bit number from bytes 45 to 47 with byte 45 high; that byte keeps its sign, so
      // 0x80 there yields a negative value.
      font.fontNumber = (data[45] << 16) | ((data[46] & 0xFF) << 8) | (data[47] & 0xFF);
      font.fontCharacter = (char) (data[44] & 0x7F);

      font.fontName = "";
      // Reads at most 16 name bytes, 48 to 63, and stops at the first zero byte.
      int i = 48;
      while ((i < 64) && (0 != data[i])) {
        font.fontName = font.fontName + (char) data[i];
        i++;
      }

      state.fontState.addFont(font);
    } else if (20 == fontFormat) {
      throw new PclExecutionException("***Unsupported font format PCL Res-Specified BitMap Font");
    } else if (10 == fontFormat) {
      throw new PclExecutionException("***Unsupported font format IntelliFont Bound Scalable Font");
    } else if (11 == fontFormat) {
      throw new PclExecutionException("***Unsupported font format IntelliFont UnBound Scalable Font");
    } else if (15 == fontFormat) {
      throw new PclExecutionException("***Unsupported font format TrueType Scalable Font");
    } else {
      throw new PclExecutionException("***Unsupport font format " + fontFormat);
    }
  }

  public boolean isActive() {
    return (false);
  }
}
