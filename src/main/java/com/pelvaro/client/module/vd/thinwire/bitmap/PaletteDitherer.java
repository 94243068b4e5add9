/*
 * Maps packed RGB pixels to indexes of a fixed palette, passing each pixel's colour error on to
 * the next pixel of the same line. A 32 x 32 x 32 table of nearest palette entries, keyed by the
 * top five bits of each channel, is built on the first call to dither and reused after that. For
 * each pixel, dither clamps the corrected channels, reads the table, writes the index at the same
 * position in the output array and measures the new error against the chosen palette colour.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

public class PaletteDitherer
{
	private static final boolean ENABLED = true;

	private static final boolean DISABLED = false;

	private static final int RED_BITS = 5;
	private static final int GREEN_BITS = 5;
	private static final int BLUE_BITS = 5;

	private static final int RED_ERROR_WEIGHT = 3;
	private static final int GREEN_ERROR_WEIGHT = 3;
	private static final int BLUE_ERROR_WEIGHT = 3;

	private static final int RED_TABLE_SIZE = 1 << ( RED_BITS );
	private static final int GREEN_TABLE_SIZE = 1 << ( GREEN_BITS );
	private static final int BLUE_TABLE_SIZE = 1 << ( BLUE_BITS );

	/**
	 * Palette entries and table sample values are both multiplied by these factors, so in the
	 * squared distance a green difference weighs 16 times, red 4 times and blue once.
	 */
	private static final int RED_SCALE = 2;

	private static final int GREEN_SCALE = 4;
	private static final int BLUE_SCALE = 1;

	private final byte[] paletteRed;
	private final byte[] paletteGreen;
	private final byte[] paletteBlue;

	/**
	 * Holds 32768 palette indexes ordered red-major, then green, then blue, the order in which
	 * buildLookupTable fills it and lookupIndex reads it.
	 */
	private final byte[] lookupTable = new byte[RED_TABLE_SIZE * GREEN_TABLE_SIZE * BLUE_TABLE_SIZE];

	private boolean tableBuilt = false;

	public PaletteDitherer( byte[] red, byte[] green, byte[] blue )
	{
		this.paletteRed = red;
		this.paletteBlue = blue;
		this.paletteGreen = green;
	}

	private void buildLookupTable( byte[] prgbPalette_red, byte[] prgbPalette_green, byte[] prgbPalette_blue )
	{
		byte[] pclrLookup = this.lookupTable;

		// Only entries present in all three channel arrays are considered.
		int nPalCount = Math.min( prgbPalette_red.length, Math.min( prgbPalette_green.length, prgbPalette_blue.length ) );

		int[] prgnPalEntry_red = new int[nPalCount];
		int[] prgnPalEntry_green = new int[nPalCount];
		int[] prgnPalEntry_blue = new int[nPalCount];

		for ( int i = 0; i < nPalCount; i++ )
		{
			prgnPalEntry_red[i] = ( prgbPalette_red[i] & 0xff ) * RED_SCALE;
			prgnPalEntry_green[i] = ( prgbPalette_green[i] & 0xff ) * GREEN_SCALE;
			prgnPalEntry_blue[i] = ( prgbPalette_blue[i] & 0xff ) * BLUE_SCALE;
		}

		// Channel errors are cached per palette entry, red once per red cell and green once per
		// green cell, so the innermost loop only adds the blue term.
		int[] prgnError_red = new int[nPalCount];
		int[] prgnError_green = new int[nPalCount];

		int nIndex = 0;
		int nFlashR = 0;

		// Each table cell covers 8 intensity levels, weighted like the palette entries
		for ( int rk = 0; rk < RED_TABLE_SIZE; rk++, nFlashR += 8 * RED_SCALE )
		{
			for ( int p = 0; p < nPalCount; p++ )
			{
				// Each cell is represented by the lowest value in its range, rk * 8; red cell 3 is
				// compared at 24, which is 48 after scaling.
				int r = nFlashR - prgnPalEntry_red[p];
				prgnError_red[p] = r * r;
			}

			int nFlashG = 0;

			for ( int gk = 0; gk < GREEN_TABLE_SIZE; gk++, nFlashG += 8 * GREEN_SCALE )
			{
				for ( int p = 0; p < nPalCount; p++ )
				{
					int g = nFlashG - prgnPalEntry_green[p];
					prgnError_green[p] = g * g;
				}

				int nFlashB = 0;

				for ( int bk = 0; bk < BLUE_TABLE_SIZE; bk++, nFlashB += 8 * BLUE_SCALE )
				{
					int nMinDist = Integer.MAX_VALUE;
					int nPalette = -1;

					for ( int p = 0; p < nPalCount; p++ )
					{
						int b = nFlashB - prgnPalEntry_blue[p];

						int sqDist = prgnError_red[p] + prgnError_green[p] + b * b;
						// The strict comparison keeps the lowest index among equally close
						// entries; with an empty palette nothing matches and -1 is stored.
						if ( sqDist < nMinDist ) {
							nMinDist = sqDist;
							nPalette = p;
						}
					} // p

					pclrLookup[nIndex++] = (byte) nPalette;
				} // bk
			} // gk
		} // rk
	}

	private final byte lookupIndex( int r, int g, int b )
	{
		// Uses the top five bits of each channel: r = 200, g = 100, b = 50 give 25, 12 and 6, so
		// index 25 * 1024 + 12 * 32 + 6 = 25990.
		return this.lookupTable[( ( r >> 3 ) << ( 2 * 5 ) | ( g >> 3 ) << 5 | ( b >> 3 ) )];
	}

	public void dither( int[] ds_colours, byte[] rgb, int pitched, int nLines )
	{
		// The table is built once; tableBuilt is never reset, so later changes to the palette
		// arrays reach the error calculation but not the table.
		if (!this.tableBuilt)
		{
			buildLookupTable( this.paletteRed, this.paletteGreen, this.paletteBlue );
			this.tableBuilt = true;
		}

		for ( int i = 0 ; i < nLines ; i++ )
		{
			// The error resets at the start of each line, so it only travels left to right within
			// a line.
			int nErrorR = 0;
			int nErrorG = 0;
			int nErrorB = 0;

			// Input and output share one layout: line i starts at i * pitched, and every one of
			// its pitched elements is processed.
			int nPos = i * pitched;

			for ( int j = 0; j < pitched; j++, nPos++ )
			{
				int color = ds_colours[nPos];
				int r = ( ( color >> 16 ) & 0xff );
				int g = ( ( color >> 8 ) & 0xff );
				int b = ( color & 0xff );

				// add the error carried over from the previous pixel
				int y0_1 = r + nErrorR;
				int y0_2 = g + nErrorG;
				int y0_3 = b + nErrorB;

				// Clamping keeps each channel within 0 to 255, so the table index stays in range
				// after a large or negative error is added.
				if ( y0_1 < 0 ) {
					y0_1 = 0;
				}
				else if ( y0_1 > 255 ) {
					y0_1 = 255;
				}

				if ( y0_2 < 0 ) {
					y0_2 = 0;
				}
				else if ( y0_2 > 255 ) {
					y0_2 = 255;
				}

				if ( y0_3 < 0 ) {
					y0_3 = 0;
				}
				else if ( y0_3 > 255 ) {
					y0_3 = 255;
				}

				byte lIndex = lookupIndex( y0_1, y0_2, y0_3 );
				rgb[nPos] = lIndex;

				int lIndexUnsign = ( lIndex & 0xff );

				int r1 = this.paletteRed[lIndexUnsign] & 0xff;
				int g1 = this.paletteGreen[lIndexUnsign] & 0xff;
				int b1 = this.paletteBlue[lIndexUnsign] & 0xff;

				// The whole difference goes to the next pixel: a red of 100 mapped to palette red
				// 96 adds 4 to the next pixel's red.
				int nNewErrorR = y0_1 - r1;
				int nNewErrorG = y0_2 - g1;
				int nNewErrorB = y0_3 - b1;

				nErrorR = nNewErrorR;
				nErrorG = nNewErrorG;
				nErrorB = nNewErrorB;
			}
		}
	}

}
