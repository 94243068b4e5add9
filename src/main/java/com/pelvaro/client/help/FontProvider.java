/*
 * Precomputes a table of 56 AWT fonts covering two families, four styles and seven size steps, and
 * offers static helpers that pack those three choices into one index and split it again. The index
 * is (family * 4 + style) * 7 + size, which matches the constructor's loop nesting, so
 * getFont(encode(...)) returns the matching font.
 */
package com.pelvaro.client.help;

import java.awt.Font;

public class FontProvider
{
	private Font fonts[] = new Font[FontProvider.FONT_COUNT];

	static String FAMILY_NAMES[] = {"Serif", "Monospaced"};
	static int STYLES[] = {Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC};

	/**
	 * Sizes come in pairs per step, serif first: step k is FONT_SIZES[2k] for serif and
	 * FONT_SIZES[2k+1] for monospaced, so serif runs from 8 to 48 and monospaced from 6 to 36.
	 */
	static int FONT_SIZES[] = {8, 6, 14, 12, 18, 14, 24, 18, 28, 24, 36, 28, 48, 36};

	public static final int FAMILY_SERIF = 0;
	public static final int FAMILY_MONOSPACED = 1;
	static final int FAMILY_COUNT = 2;

	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_BOLD_ITALIC = 3;
	static final int STYLE_COUNT = 4;

	static final int SIZE_COUNT = FONT_SIZES.length / FAMILY_COUNT;

	static final int FONT_COUNT = FAMILY_COUNT * STYLE_COUNT * SIZE_COUNT;

	public FontProvider()
	{
		int i = 0;

		for (int family = 0; family < FAMILY_COUNT; ++family)
		{
			for (int style = 0; style < STYLE_COUNT; ++style)
			{
				for (int size = 0; size < SIZE_COUNT; ++size)
				{
					fonts[i++] = new Font(FAMILY_NAMES[family], STYLES[style], FONT_SIZES[size * FAMILY_COUNT + family]);
				}
			}
		}
	}

	public Font getFont(int i)
	{
		return fonts[i];
	}

	public static int sizeIndex(int fontIndex)
	{
		return fontIndex % SIZE_COUNT;
	}

	public static int styleIndex(int fontIndex)
	{
		return (fontIndex / SIZE_COUNT) % STYLE_COUNT;
	}

	public static int familyIndex(int fontIndex)
	{
		return (fontIndex / (SIZE_COUNT * STYLE_COUNT)) % FAMILY_COUNT;
	}

	/**
	 * Example: family 1, style 2, size 3 gives (1*4+2)*7+3 = 45, and sizeIndex, styleIndex and
	 * familyIndex of 45 give back 3, 2 and 1.
	 */
	public static int encode(int family, int style, int size)
	{
		return (family * STYLE_COUNT + style) * SIZE_COUNT + size;
	}

	public static int withFamily(int fontIndex, int family)
	{
		if ((family < 0) || (family >= FAMILY_COUNT))
		{
			return fontIndex;
		}
		return FontProvider.encode(family, FontProvider.styleIndex(fontIndex), FontProvider.sizeIndex(fontIndex));
	}

	public static int withStyle(int fontIndex, int style)
	{
		if ((style < 0) || (style >= STYLE_COUNT))
		{
			return fontIndex;
		}
		// The new style is ORed with the current one, so bold applied to an italic index gives
		// bold-italic (2 | 1 = 3) instead of replacing it.
		return FontProvider.encode(FontProvider.familyIndex(fontIndex), FontProvider.styleIndex(fontIndex) | style, FontProvider.sizeIndex(fontIndex));
	}

	public static int withSize(int fontIndex, int size)
	{
		if ((size < 0) || (size >= SIZE_COUNT))
		{
			return fontIndex;
		}
		return FontProvider.encode(FontProvider.familyIndex(fontIndex), FontProvider.styleIndex(fontIndex), size);
	}
}
