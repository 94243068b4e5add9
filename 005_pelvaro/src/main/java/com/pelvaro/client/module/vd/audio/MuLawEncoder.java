/*
 * Converts unsigned 8-bit PCM into mu-law bytes, one output byte for each input byte. Each sample
 * is widened to a signed 16-bit value, split into a sign and a biased magnitude, and SEGMENT_TABLE
 * maps the magnitude's top byte to a segment. The segment and four mantissa bits form the code,
 * which is then inverted.
 */
package com.pelvaro.client.module.vd.audio;

class MuLawEncoder
{
  // Segment number for each value of the top byte of the biased magnitude
  static byte[] SEGMENT_TABLE;

  /**
   * Filled once at class load. Index 0 keeps its default value; the biased magnitude is at least
   * 132, so its top byte is never 0 and every lookup gives 1 to 8.
   */
  static
  {
    byte[] table = new byte[256];
    table[1] = 1;
    table[2] = 2;
    table[3] = 2;
    table[4] = 3;
    table[5] = 3;
    table[6] = 3;
    table[7] = 3;
    table[8] = 4;
    table[9] = 4;
    table[10] = 4;
    table[11] = 4;
    table[12] = 4;
    table[13] = 4;
    table[14] = 4;
    table[15] = 4;
    table[16] = 5;
    table[17] = 5;
    table[18] = 5;
    table[19] = 5;
    table[20] = 5;
    table[21] = 5;
    table[22] = 5;
    table[23] = 5;
    table[24] = 5;
    table[25] = 5;
    table[26] = 5;
    table[27] = 5;
    table[28] = 5;
    table[29] = 5;
    table[30] = 5;
    table[31] = 5;
    table[32] = 6;
    table[33] = 6;
    table[34] = 6;
    table[35] = 6;
    table[36] = 6;
    table[37] = 6;
    table[38] = 6;
    table[39] = 6;
    table[40] = 6;
    table[41] = 6;
    table[42] = 6;
    table[43] = 6;
    table[44] = 6;
    table[45] = 6;
    table[46] = 6;
    table[47] = 6;
    table[48] = 6;
    table[49] = 6;
    table[50] = 6;
    table[51] = 6;
    table[52] = 6;
    table[53] = 6;
    table[54] = 6;
    table[55] = 6;
    table[56] = 6;
    table[57] = 6;
    table[58] = 6;
    table[59] = 6;
    table[60] = 6;
    table[61] = 6;
    table[62] = 6;
    table[63] = 6;
    table[64] = 7;
    table[65] = 7;
    table[66] = 7;
    table[67] = 7;
    table[68] = 7;
    table[69] = 7;
    table[70] = 7;
    table[71] = 7;
    table[72] = 7;
    table[73] = 7;
    table[74] = 7;
    table[75] = 7;
    table[76] = 7;
    table[77] = 7;
    table[78] = 7;
    table[79] = 7;
    table[80] = 7;
    table[81] = 7;
    table[82] = 7;
    table[83] = 7;
    table[84] = 7;
    table[85] = 7;
    table[86] = 7;
    table[87] = 7;
    table[88] = 7;
    table[89] = 7;
    table[90] = 7;
    table[91] = 7;
    table[92] = 7;
    table[93] = 7;
    table[94] = 7;
    table[95] = 7;
    table[96] = 7;
    table[97] = 7;
    table[98] = 7;
    table[99] = 7;
    table[100] = 7;
    table[101] = 7;
    table[102] = 7;
    table[103] = 7;
    table[104] = 7;
    table[105] = 7;
    table[106] = 7;
    table[107] = 7;
    table[108] = 7;
    table[109] = 7;
    table[110] = 7;
    table[111] = 7;
    table[112] = 7;
    table[113] = 7;
    table[114] = 7;
    table[115] = 7;
    table[116] = 7;
    table[117] = 7;
    table[118] = 7;
    table[119] = 7;
    table[120] = 7;
    table[121] = 7;
    table[122] = 7;
    table[123] = 7;
    table[124] = 7;
    table[125] = 7;
    table[126] = 7;
    table[127] = 7;
    table[128] = 8;
    table[129] = 8;
    table[130] = 8;
    table[131] = 8;
    table[132] = 8;
    table[133] = 8;
    table[134] = 8;
    table[135] = 8;
    table[136] = 8;
    table[137] = 8;
    table[138] = 8;
    table[139] = 8;
    table[140] = 8;
    table[141] = 8;
    table[142] = 8;
    table[143] = 8;
    table[144] = 8;
    table[145] = 8;
    table[146] = 8;
    table[147] = 8;
    table[148] = 8;
    table[149] = 8;
    table[150] = 8;
    table[151] = 8;
    table[152] = 8;
    table[153] = 8;
    table[154] = 8;
    table[155] = 8;
    table[156] = 8;
    table[157] = 8;
    table[158] = 8;
    table[159] = 8;
    table[160] = 8;
    table[161] = 8;
    table[162] = 8;
    table[163] = 8;
    table[164] = 8;
    table[165] = 8;
    table[166] = 8;
    table[167] = 8;
    table[168] = 8;
    table[169] = 8;
    table[170] = 8;
    table[171] = 8;
    table[172] = 8;
    table[173] = 8;
    table[174] = 8;
    table[175] = 8;
    table[176] = 8;
    table[177] = 8;
    table[178] = 8;
    table[179] = 8;
    table[180] = 8;
    table[181] = 8;
    table[182] = 8;
    table[183] = 8;
    table[184] = 8;
    table[185] = 8;
    table[186] = 8;
    table[187] = 8;
    table[188] = 8;
    table[189] = 8;
    table[190] = 8;
    table[191] = 8;
    table[192] = 8;
    table[193] = 8;
    table[194] = 8;
    table[195] = 8;
    table[196] = 8;
    table[197] = 8;
    table[198] = 8;
    table[199] = 8;
    table[200] = 8;
    table[201] = 8;
    table[202] = 8;
    table[203] = 8;
    table[204] = 8;
    table[205] = 8;
    table[206] = 8;
    table[207] = 8;
    table[208] = 8;
    table[209] = 8;
    table[210] = 8;
    table[211] = 8;
    table[212] = 8;
    table[213] = 8;
    table[214] = 8;
    table[215] = 8;
    table[216] = 8;
    table[217] = 8;
    table[218] = 8;
    table[219] = 8;
    table[220] = 8;
    table[221] = 8;
    table[222] = 8;
    table[223] = 8;
    table[224] = 8;
    table[225] = 8;
    table[226] = 8;
    table[227] = 8;
    table[228] = 8;
    table[229] = 8;
    table[230] = 8;
    table[231] = 8;
    table[232] = 8;
    table[233] = 8;
    table[234] = 8;
    table[235] = 8;
    table[236] = 8;
    table[237] = 8;
    table[238] = 8;
    table[239] = 8;
    table[240] = 8;
    table[241] = 8;
    table[242] = 8;
    table[243] = 8;
    table[244] = 8;
    table[245] = 8;
    table[246] = 8;
    table[247] = 8;
    table[248] = 8;
    table[249] = 8;
    table[250] = 8;
    table[251] = 8;
    table[252] = 8;
    table[253] = 8;
    table[254] = 8;
    table[255] = 8;
    SEGMENT_TABLE = table;
  }

  // Converts unsigned 8-bit PCM samples into mu-law bytes
  public static final byte[] encodeMuLaw(byte[] pcm)
  {
    int i = pcm.length;
    byte[] encoded = new byte[i];
    for (int j = 0; j < i; j++)
    {
      // Flipping the top bit turns unsigned 0..255 into signed -128..127, with 0x80 as silence.
      int sample = (byte)(pcm[j] ^ 0x80);
      int lowByte = 0;
      short magnitude = (short)(lowByte & 0xFF);
      short highByte = (short)(sample & 0xFF);
      // The 8-bit sample becomes the high byte of a 16-bit value, and the short cast sign-extends
      // it. The low byte is always 0, so only 256 distinct values reach the rest of the loop.
      magnitude = (short)(magnitude | highByte << 8);
      int sign;
      if (magnitude < 0)
      {
        sign = 128;
        // For input 0x00 the value is -32768, and negating it as a short gives -32768 again. It
        // therefore stays negative after the bias and is clamped to 32767 below.
        magnitude = (short)-magnitude;
      }
      else
      {
        sign = 0;
      }
      // The bias of 132 keeps the magnitude at or above 132. Positive inputs peak at 32512 + 132 =
      // 32644, so only the -32768 case overflows.
      magnitude = (short)(magnitude + 132);
      if (magnitude < 0)
        magnitude = 32767;
      // The >>> 7 picks the top byte of the 15-bit magnitude, and subtracting 1 gives a segment
      // from 0 to 7. Example, input 0x80: magnitude 0 + 132 = 132, 132 >>> 7 = 1, table[1] = 1,
      // segment 0.
      byte segment = (byte)(SEGMENT_TABLE[(magnitude >>> 7 & 0xFF)] - 1);
      // The shift is (magnitude >> (segment + 3)) & 0xF, because + binds tighter than >>, and >>
      // tighter than &. For input 0xFF: 32644 gives segment 7, 32644 >> 10 = 31 and 31 & 0xF = 15,
      // so code = 0x70 | 0xF = 0x7F.
      int code = sign | segment << 4 | (byte)(magnitude >> segment + 3 & 0xF);
      byte codeByte = (byte)(code & 0xFF);
      // The code is inverted: silence (code 0) becomes 0xFF, and the 0x7F of input 0xFF becomes
      // 0x80.
      encoded[j] = (byte)(codeByte ^ 0xFF);
    }
    return encoded;
  }
}
