package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.UiResources;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;

/**
 * Shown here are only the static lookup tables. Java builds them once, in textual order, when the
 * class is first initialized, so every instance shares the same arrays.
 */
public final class ThinwireVirtualDriver
		implements
			VirtualDriver,
			Paintable,
			MouseListener,
			MouseMotionListener,
			Runnable,
			ImageProducer,
			TimerUser,
			UiResources,
			ModeChangeListener,
			KeyListener {
	/**
	 * Entry r is the number of bytes that brings a length whose remainder mod 4 is r up to the
	 * next multiple of 4; r + alignPadding[r] is always 0 or 4. For example, 13 bytes gives 13 & 3
	 * = 1, then 3, so the padded length is 16. Index with (n & 3), not n % 4, because % on a
	 * negative n gives a negative index.
	 */
	private static final int[] alignPadding = {0, 3, 2, 1};

	/**
	 * A 256-entry table indexed by a whole byte as (high nibble << 4) | low nibble. The value
	 * depends only on the low nibble, and all 16 rows are identical. Callers must pass b & 0xFF,
	 * since a raw negative byte throws ArrayIndexOutOfBoundsException. The array reference is
	 * final but its contents are not, and defaultPalettes holds this same array.
	 */
	private static final byte[] signedDeltaTable = new byte[256];
	static {
		// Column 0 is never assigned, so every index whose low nibble is 0 reads the default 0.
		// Across each row the 16 columns yield each value from -8 to 7 exactly once.
		signedDeltaTable[(0 << 4) | 1] = 1;
		signedDeltaTable[(0 << 4) | 2] = 2;
		signedDeltaTable[(0 << 4) | 3] = 3;
		signedDeltaTable[(0 << 4) | 4] = 4;
		signedDeltaTable[(0 << 4) | 5] = 5;
		signedDeltaTable[(0 << 4) | 6] = 6;
		// The map is not the plain two's-complement reading of the nibble. Low nibble 7 gives -8
		// and low nibble 8 gives 7, so 0x37 reads -8 and 0x38 reads 7. Keep every row's 7 and 8
		// entries in step if this changes.
		signedDeltaTable[(0 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(0 << 4) | 8] = 7;
		// Low nibbles 9 to 15 read as two's complement, -7 to -1. For example, 0x5B reads -5.
		signedDeltaTable[(0 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(0 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(0 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(0 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(0 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(0 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(0 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(1 << 4) | 1] = 1;
		signedDeltaTable[(1 << 4) | 2] = 2;
		signedDeltaTable[(1 << 4) | 3] = 3;
		signedDeltaTable[(1 << 4) | 4] = 4;
		signedDeltaTable[(1 << 4) | 5] = 5;
		signedDeltaTable[(1 << 4) | 6] = 6;
		signedDeltaTable[(1 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(1 << 4) | 8] = 7;
		signedDeltaTable[(1 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(1 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(1 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(1 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(1 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(1 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(1 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(2 << 4) | 1] = 1;
		signedDeltaTable[(2 << 4) | 2] = 2;
		signedDeltaTable[(2 << 4) | 3] = 3;
		signedDeltaTable[(2 << 4) | 4] = 4;
		signedDeltaTable[(2 << 4) | 5] = 5;
		signedDeltaTable[(2 << 4) | 6] = 6;
		signedDeltaTable[(2 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(2 << 4) | 8] = 7;
		signedDeltaTable[(2 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(2 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(2 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(2 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(2 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(2 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(2 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(3 << 4) | 1] = 1;
		signedDeltaTable[(3 << 4) | 2] = 2;
		signedDeltaTable[(3 << 4) | 3] = 3;
		signedDeltaTable[(3 << 4) | 4] = 4;
		signedDeltaTable[(3 << 4) | 5] = 5;
		signedDeltaTable[(3 << 4) | 6] = 6;
		signedDeltaTable[(3 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(3 << 4) | 8] = 7;
		signedDeltaTable[(3 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(3 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(3 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(3 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(3 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(3 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(3 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(4 << 4) | 1] = 1;
		signedDeltaTable[(4 << 4) | 2] = 2;
		signedDeltaTable[(4 << 4) | 3] = 3;
		signedDeltaTable[(4 << 4) | 4] = 4;
		signedDeltaTable[(4 << 4) | 5] = 5;
		signedDeltaTable[(4 << 4) | 6] = 6;
		signedDeltaTable[(4 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(4 << 4) | 8] = 7;
		signedDeltaTable[(4 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(4 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(4 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(4 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(4 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(4 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(4 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(5 << 4) | 1] = 1;
		signedDeltaTable[(5 << 4) | 2] = 2;
		signedDeltaTable[(5 << 4) | 3] = 3;
		signedDeltaTable[(5 << 4) | 4] = 4;
		signedDeltaTable[(5 << 4) | 5] = 5;
		signedDeltaTable[(5 << 4) | 6] = 6;
		signedDeltaTable[(5 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(5 << 4) | 8] = 7;
		signedDeltaTable[(5 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(5 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(5 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(5 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(5 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(5 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(5 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(6 << 4) | 1] = 1;
		signedDeltaTable[(6 << 4) | 2] = 2;
		signedDeltaTable[(6 << 4) | 3] = 3;
		signedDeltaTable[(6 << 4) | 4] = 4;
		signedDeltaTable[(6 << 4) | 5] = 5;
		signedDeltaTable[(6 << 4) | 6] = 6;
		signedDeltaTable[(6 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(6 << 4) | 8] = 7;
		signedDeltaTable[(6 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(6 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(6 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(6 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(6 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(6 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(6 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(7 << 4) | 1] = 1;
		signedDeltaTable[(7 << 4) | 2] = 2;
		signedDeltaTable[(7 << 4) | 3] = 3;
		signedDeltaTable[(7 << 4) | 4] = 4;
		signedDeltaTable[(7 << 4) | 5] = 5;
		signedDeltaTable[(7 << 4) | 6] = 6;
		signedDeltaTable[(7 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(7 << 4) | 8] = 7;
		signedDeltaTable[(7 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(7 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(7 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(7 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(7 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(7 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(7 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(8 << 4) | 1] = 1;
		signedDeltaTable[(8 << 4) | 2] = 2;
		signedDeltaTable[(8 << 4) | 3] = 3;
		signedDeltaTable[(8 << 4) | 4] = 4;
		signedDeltaTable[(8 << 4) | 5] = 5;
		signedDeltaTable[(8 << 4) | 6] = 6;
		signedDeltaTable[(8 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(8 << 4) | 8] = 7;
		signedDeltaTable[(8 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(8 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(8 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(8 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(8 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(8 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(8 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(9 << 4) | 1] = 1;
		signedDeltaTable[(9 << 4) | 2] = 2;
		signedDeltaTable[(9 << 4) | 3] = 3;
		signedDeltaTable[(9 << 4) | 4] = 4;
		signedDeltaTable[(9 << 4) | 5] = 5;
		signedDeltaTable[(9 << 4) | 6] = 6;
		signedDeltaTable[(9 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(9 << 4) | 8] = 7;
		signedDeltaTable[(9 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(9 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(9 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(9 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(9 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(9 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(9 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(10 << 4) | 1] = 1;
		signedDeltaTable[(10 << 4) | 2] = 2;
		signedDeltaTable[(10 << 4) | 3] = 3;
		signedDeltaTable[(10 << 4) | 4] = 4;
		signedDeltaTable[(10 << 4) | 5] = 5;
		signedDeltaTable[(10 << 4) | 6] = 6;
		signedDeltaTable[(10 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(10 << 4) | 8] = 7;
		signedDeltaTable[(10 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(10 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(10 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(10 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(10 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(10 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(10 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(11 << 4) | 1] = 1;
		signedDeltaTable[(11 << 4) | 2] = 2;
		signedDeltaTable[(11 << 4) | 3] = 3;
		signedDeltaTable[(11 << 4) | 4] = 4;
		signedDeltaTable[(11 << 4) | 5] = 5;
		signedDeltaTable[(11 << 4) | 6] = 6;
		signedDeltaTable[(11 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(11 << 4) | 8] = 7;
		signedDeltaTable[(11 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(11 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(11 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(11 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(11 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(11 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(11 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(12 << 4) | 1] = 1;
		signedDeltaTable[(12 << 4) | 2] = 2;
		signedDeltaTable[(12 << 4) | 3] = 3;
		signedDeltaTable[(12 << 4) | 4] = 4;
		signedDeltaTable[(12 << 4) | 5] = 5;
		signedDeltaTable[(12 << 4) | 6] = 6;
		signedDeltaTable[(12 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(12 << 4) | 8] = 7;
		signedDeltaTable[(12 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(12 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(12 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(12 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(12 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(12 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(12 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(13 << 4) | 1] = 1;
		signedDeltaTable[(13 << 4) | 2] = 2;
		signedDeltaTable[(13 << 4) | 3] = 3;
		signedDeltaTable[(13 << 4) | 4] = 4;
		signedDeltaTable[(13 << 4) | 5] = 5;
		signedDeltaTable[(13 << 4) | 6] = 6;
		signedDeltaTable[(13 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(13 << 4) | 8] = 7;
		signedDeltaTable[(13 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(13 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(13 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(13 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(13 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(13 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(13 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(14 << 4) | 1] = 1;
		signedDeltaTable[(14 << 4) | 2] = 2;
		signedDeltaTable[(14 << 4) | 3] = 3;
		signedDeltaTable[(14 << 4) | 4] = 4;
		signedDeltaTable[(14 << 4) | 5] = 5;
		signedDeltaTable[(14 << 4) | 6] = 6;
		signedDeltaTable[(14 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(14 << 4) | 8] = 7;
		signedDeltaTable[(14 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(14 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(14 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(14 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(14 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(14 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(14 << 4) | 15] = (byte) (-1);

		signedDeltaTable[(15 << 4) | 1] = 1;
		signedDeltaTable[(15 << 4) | 2] = 2;
		signedDeltaTable[(15 << 4) | 3] = 3;
		signedDeltaTable[(15 << 4) | 4] = 4;
		signedDeltaTable[(15 << 4) | 5] = 5;
		signedDeltaTable[(15 << 4) | 6] = 6;
		signedDeltaTable[(15 << 4) | 7] = (byte) (-8);
		signedDeltaTable[(15 << 4) | 8] = 7;
		signedDeltaTable[(15 << 4) | 9] = (byte) (-7);
		signedDeltaTable[(15 << 4) | 10] = (byte) (-6);
		signedDeltaTable[(15 << 4) | 11] = (byte) (-5);
		signedDeltaTable[(15 << 4) | 12] = (byte) (-4);
		signedDeltaTable[(15 << 4) | 13] = (byte) (-3);
		signedDeltaTable[(15 << 4) | 14] = (byte) (-2);
		signedDeltaTable[(15 << 4) | 15] = (byte) (-1);
	}

	/**
	 * Indexed like signedDeltaTable, but here the value depends only on the high nibble. The low
	 * nibble is ignored, and the same nibble-to-value map is used, including the 7 and 8 swap.
	 * Pass b & 0xFF as the index.
	 */
	private static final byte[] nibbleClassTable = new byte[256];
	static {
		// Row 0 (indices 0x00 to 0x0F) is never assigned, so every byte below 0x10 reads 0.
		nibbleClassTable[(1 << 4) | 0] = 1;
		nibbleClassTable[(1 << 4) | 1] = 1;
		nibbleClassTable[(1 << 4) | 2] = 1;
		nibbleClassTable[(1 << 4) | 3] = 1;
		nibbleClassTable[(1 << 4) | 4] = 1;
		nibbleClassTable[(1 << 4) | 5] = 1;
		nibbleClassTable[(1 << 4) | 6] = 1;
		nibbleClassTable[(1 << 4) | 7] = 1;
		nibbleClassTable[(1 << 4) | 8] = 1;
		nibbleClassTable[(1 << 4) | 9] = 1;
		nibbleClassTable[(1 << 4) | 10] = 1;
		nibbleClassTable[(1 << 4) | 11] = 1;
		nibbleClassTable[(1 << 4) | 12] = 1;
		nibbleClassTable[(1 << 4) | 13] = 1;
		nibbleClassTable[(1 << 4) | 14] = 1;
		nibbleClassTable[(1 << 4) | 15] = 1;

		nibbleClassTable[(2 << 4) | 0] = 2;
		nibbleClassTable[(2 << 4) | 1] = 2;
		nibbleClassTable[(2 << 4) | 2] = 2;
		nibbleClassTable[(2 << 4) | 3] = 2;
		nibbleClassTable[(2 << 4) | 4] = 2;
		nibbleClassTable[(2 << 4) | 5] = 2;
		nibbleClassTable[(2 << 4) | 6] = 2;
		nibbleClassTable[(2 << 4) | 7] = 2;
		nibbleClassTable[(2 << 4) | 8] = 2;
		nibbleClassTable[(2 << 4) | 9] = 2;
		nibbleClassTable[(2 << 4) | 10] = 2;
		nibbleClassTable[(2 << 4) | 11] = 2;
		nibbleClassTable[(2 << 4) | 12] = 2;
		nibbleClassTable[(2 << 4) | 13] = 2;
		nibbleClassTable[(2 << 4) | 14] = 2;
		nibbleClassTable[(2 << 4) | 15] = 2;

		nibbleClassTable[(3 << 4) | 0] = 3;
		nibbleClassTable[(3 << 4) | 1] = 3;
		nibbleClassTable[(3 << 4) | 2] = 3;
		nibbleClassTable[(3 << 4) | 3] = 3;
		nibbleClassTable[(3 << 4) | 4] = 3;
		nibbleClassTable[(3 << 4) | 5] = 3;
		nibbleClassTable[(3 << 4) | 6] = 3;
		nibbleClassTable[(3 << 4) | 7] = 3;
		nibbleClassTable[(3 << 4) | 8] = 3;
		nibbleClassTable[(3 << 4) | 9] = 3;
		nibbleClassTable[(3 << 4) | 10] = 3;
		nibbleClassTable[(3 << 4) | 11] = 3;
		nibbleClassTable[(3 << 4) | 12] = 3;
		nibbleClassTable[(3 << 4) | 13] = 3;
		nibbleClassTable[(3 << 4) | 14] = 3;
		nibbleClassTable[(3 << 4) | 15] = 3;

		nibbleClassTable[(4 << 4) | 0] = 4;
		nibbleClassTable[(4 << 4) | 1] = 4;
		nibbleClassTable[(4 << 4) | 2] = 4;
		nibbleClassTable[(4 << 4) | 3] = 4;
		nibbleClassTable[(4 << 4) | 4] = 4;
		nibbleClassTable[(4 << 4) | 5] = 4;
		nibbleClassTable[(4 << 4) | 6] = 4;
		nibbleClassTable[(4 << 4) | 7] = 4;
		nibbleClassTable[(4 << 4) | 8] = 4;
		nibbleClassTable[(4 << 4) | 9] = 4;
		nibbleClassTable[(4 << 4) | 10] = 4;
		nibbleClassTable[(4 << 4) | 11] = 4;
		nibbleClassTable[(4 << 4) | 12] = 4;
		nibbleClassTable[(4 << 4) | 13] = 4;
		nibbleClassTable[(4 << 4) | 14] = 4;
		nibbleClassTable[(4 << 4) | 15] = 4;

		nibbleClassTable[(5 << 4) | 0] = 5;
		nibbleClassTable[(5 << 4) | 1] = 5;
		nibbleClassTable[(5 << 4) | 2] = 5;
		nibbleClassTable[(5 << 4) | 3] = 5;
		nibbleClassTable[(5 << 4) | 4] = 5;
		nibbleClassTable[(5 << 4) | 5] = 5;
		nibbleClassTable[(5 << 4) | 6] = 5;
		nibbleClassTable[(5 << 4) | 7] = 5;
		nibbleClassTable[(5 << 4) | 8] = 5;
		nibbleClassTable[(5 << 4) | 9] = 5;
		nibbleClassTable[(5 << 4) | 10] = 5;
		nibbleClassTable[(5 << 4) | 11] = 5;
		nibbleClassTable[(5 << 4) | 12] = 5;
		nibbleClassTable[(5 << 4) | 13] = 5;
		nibbleClassTable[(5 << 4) | 14] = 5;
		nibbleClassTable[(5 << 4) | 15] = 5;

		nibbleClassTable[(6 << 4) | 0] = 6;
		nibbleClassTable[(6 << 4) | 1] = 6;
		nibbleClassTable[(6 << 4) | 2] = 6;
		nibbleClassTable[(6 << 4) | 3] = 6;
		nibbleClassTable[(6 << 4) | 4] = 6;
		nibbleClassTable[(6 << 4) | 5] = 6;
		nibbleClassTable[(6 << 4) | 6] = 6;
		nibbleClassTable[(6 << 4) | 7] = 6;
		nibbleClassTable[(6 << 4) | 8] = 6;
		nibbleClassTable[(6 << 4) | 9] = 6;
		nibbleClassTable[(6 << 4) | 10] = 6;
		nibbleClassTable[(6 << 4) | 11] = 6;
		nibbleClassTable[(6 << 4) | 12] = 6;
		nibbleClassTable[(6 << 4) | 13] = 6;
		nibbleClassTable[(6 << 4) | 14] = 6;
		nibbleClassTable[(6 << 4) | 15] = 6;

		// High nibble 7 gives -8, so 0x70 to 0x7F all read -8. This matches column 7 of
		// signedDeltaTable.
		nibbleClassTable[(7 << 4) | 0] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 1] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 2] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 3] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 4] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 5] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 6] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 7] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 8] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 9] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 10] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 11] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 12] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 13] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 14] = (byte) (-8);
		nibbleClassTable[(7 << 4) | 15] = (byte) (-8);

		// High nibble 8 gives 7, so 0x80 to 0x8F all read 7, the mirror of the row above.
		nibbleClassTable[(8 << 4) | 0] = 7;
		nibbleClassTable[(8 << 4) | 1] = 7;
		nibbleClassTable[(8 << 4) | 2] = 7;
		nibbleClassTable[(8 << 4) | 3] = 7;
		nibbleClassTable[(8 << 4) | 4] = 7;
		nibbleClassTable[(8 << 4) | 5] = 7;
		nibbleClassTable[(8 << 4) | 6] = 7;
		nibbleClassTable[(8 << 4) | 7] = 7;
		nibbleClassTable[(8 << 4) | 8] = 7;
		nibbleClassTable[(8 << 4) | 9] = 7;
		nibbleClassTable[(8 << 4) | 10] = 7;
		nibbleClassTable[(8 << 4) | 11] = 7;
		nibbleClassTable[(8 << 4) | 12] = 7;
		nibbleClassTable[(8 << 4) | 13] = 7;
		nibbleClassTable[(8 << 4) | 14] = 7;
		nibbleClassTable[(8 << 4) | 15] = 7;

		// High nibbles 9 to 15 give -7 to -1. For example, 0xC4 reads -4.
		nibbleClassTable[(9 << 4) | 0] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 1] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 2] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 3] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 4] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 5] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 6] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 7] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 8] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 9] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 10] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 11] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 12] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 13] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 14] = (byte) (-7);
		nibbleClassTable[(9 << 4) | 15] = (byte) (-7);

		nibbleClassTable[(10 << 4) | 0] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 1] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 2] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 3] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 4] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 5] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 6] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 7] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 8] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 9] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 10] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 11] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 12] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 13] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 14] = (byte) (-6);
		nibbleClassTable[(10 << 4) | 15] = (byte) (-6);

		nibbleClassTable[(11 << 4) | 0] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 1] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 2] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 3] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 4] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 5] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 6] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 7] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 8] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 9] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 10] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 11] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 12] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 13] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 14] = (byte) (-5);
		nibbleClassTable[(11 << 4) | 15] = (byte) (-5);

		nibbleClassTable[(12 << 4) | 0] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 1] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 2] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 3] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 4] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 5] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 6] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 7] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 8] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 9] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 10] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 11] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 12] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 13] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 14] = (byte) (-4);
		nibbleClassTable[(12 << 4) | 15] = (byte) (-4);

		nibbleClassTable[(13 << 4) | 0] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 1] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 2] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 3] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 4] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 5] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 6] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 7] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 8] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 9] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 10] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 11] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 12] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 13] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 14] = (byte) (-3);
		nibbleClassTable[(13 << 4) | 15] = (byte) (-3);

		nibbleClassTable[(14 << 4) | 0] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 1] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 2] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 3] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 4] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 5] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 6] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 7] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 8] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 9] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 10] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 11] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 12] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 13] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 14] = (byte) (-2);
		nibbleClassTable[(14 << 4) | 15] = (byte) (-2);

		nibbleClassTable[(15 << 4) | 0] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 1] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 2] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 3] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 4] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 5] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 6] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 7] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 8] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 9] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 10] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 11] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 12] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 13] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 14] = (byte) (-1);
		nibbleClassTable[(15 << 4) | 15] = (byte) (-1);
	}

	/**
	 * Static, so one value is shared by every instance in the class loader. It is not final and
	 * starts at 1.
	 */
	private static int nextId = 1;
	/**
	 * Slot 0 is the low-nibble table and slot 1 the high-nibble table, and callers pick by
	 * position, so their order matters. The slots hold the same array objects, not copies, so
	 * writing through one changes the other. This declaration must stay below both tables. Java
	 * rejects a forward simple-name reference, and a qualified one would capture null before their
	 * initializers run.
	 */
	private static final byte[][] defaultPalettes = {signedDeltaTable,
			nibbleClassTable};
	/**
	 * Entry i holds (byte) i, so indices 0 to 127 map to themselves and 128 to 255 map to i - 256.
	 * For example, 200 reads -56 and 255 reads -1. The index must be in 0 to 255; a signed byte
	 * has to be masked with & 0xFF first.
	 */
	private static final byte[] byteValueTable = new byte[256];
	static {
		// Entry 0 is written even though 0 is already the array default. That keeps the table
		// complete entry by entry.
		byteValueTable[0] = 0;
		byteValueTable[1] = 1;
		byteValueTable[2] = 2;
		byteValueTable[3] = 3;
		byteValueTable[4] = 4;
		byteValueTable[5] = 5;
		byteValueTable[6] = 6;
		byteValueTable[7] = 7;
		byteValueTable[8] = 8;
		byteValueTable[9] = 9;
		byteValueTable[10] = 10;
		byteValueTable[11] = 11;
		byteValueTable[12] = 12;
		byteValueTable[13] = 13;
		byteValueTable[14] = 14;
		byteValueTable[15] = 15;
		byteValueTable[16] = 16;
		byteValueTable[17] = 17;
		byteValueTable[18] = 18;
		byteValueTable[19] = 19;
		byteValueTable[20] = 20;
		byteValueTable[21] = 21;
		byteValueTable[22] = 22;
		byteValueTable[23] = 23;
		byteValueTable[24] = 24;
		byteValueTable[25] = 25;
		byteValueTable[26] = 26;
		byteValueTable[27] = 27;
		byteValueTable[28] = 28;
		byteValueTable[29] = 29;
		byteValueTable[30] = 30;
		byteValueTable[31] = 31;
		byteValueTable[32] = 32;
		byteValueTable[33] = 33;
		byteValueTable[34] = 34;
		byteValueTable[35] = 35;
		byteValueTable[36] = 36;
		byteValueTable[37] = 37;
		byteValueTable[38] = 38;
		byteValueTable[39] = 39;
		byteValueTable[40] = 40;
		byteValueTable[41] = 41;
		byteValueTable[42] = 42;
		byteValueTable[43] = 43;
		byteValueTable[44] = 44;
		byteValueTable[45] = 45;
		byteValueTable[46] = 46;
		byteValueTable[47] = 47;
		byteValueTable[48] = 48;
		byteValueTable[49] = 49;
		byteValueTable[50] = 50;
		byteValueTable[51] = 51;
		byteValueTable[52] = 52;
		byteValueTable[53] = 53;
		byteValueTable[54] = 54;
		byteValueTable[55] = 55;
		byteValueTable[56] = 56;
		byteValueTable[57] = 57;
		byteValueTable[58] = 58;
		byteValueTable[59] = 59;
		byteValueTable[60] = 60;
		byteValueTable[61] = 61;
		byteValueTable[62] = 62;
		byteValueTable[63] = 63;
		byteValueTable[64] = 64;
		byteValueTable[65] = 65;
		byteValueTable[66] = 66;
		byteValueTable[67] = 67;
		byteValueTable[68] = 68;
		byteValueTable[69] = 69;
		byteValueTable[70] = 70;
		byteValueTable[71] = 71;
		byteValueTable[72] = 72;
		byteValueTable[73] = 73;
		byteValueTable[74] = 74;
		byteValueTable[75] = 75;
		byteValueTable[76] = 76;
		byteValueTable[77] = 77;
		byteValueTable[78] = 78;
		byteValueTable[79] = 79;
		byteValueTable[80] = 80;
		byteValueTable[81] = 81;
		byteValueTable[82] = 82;
		byteValueTable[83] = 83;
		byteValueTable[84] = 84;
		byteValueTable[85] = 85;
		byteValueTable[86] = 86;
		byteValueTable[87] = 87;
		byteValueTable[88] = 88;
		byteValueTable[89] = 89;
		byteValueTable[90] = 90;
		byteValueTable[91] = 91;
		byteValueTable[92] = 92;
		byteValueTable[93] = 93;
		byteValueTable[94] = 94;
		byteValueTable[95] = 95;
		byteValueTable[96] = 96;
		byteValueTable[97] = 97;
		byteValueTable[98] = 98;
		byteValueTable[99] = 99;
		byteValueTable[100] = 100;
		byteValueTable[101] = 101;
		byteValueTable[102] = 102;
		byteValueTable[103] = 103;
		byteValueTable[104] = 104;
		byteValueTable[105] = 105;
		byteValueTable[106] = 106;
		byteValueTable[107] = 107;
		byteValueTable[108] = 108;
		byteValueTable[109] = 109;
		byteValueTable[110] = 110;
		byteValueTable[111] = 111;
		byteValueTable[112] = 112;
		byteValueTable[113] = 113;
		byteValueTable[114] = 114;
		byteValueTable[115] = 115;
		byteValueTable[116] = 116;
		byteValueTable[117] = 117;
		byteValueTable[118] = 118;
		byteValueTable[119] = 119;
		byteValueTable[120] = 120;
		byteValueTable[121] = 121;
		byteValueTable[122] = 122;
		byteValueTable[123] = 123;
		byteValueTable[124] = 124;
		byteValueTable[125] = 125;
		byteValueTable[126] = 126;
		byteValueTable[127] = 127;
		// This is where the sign flips: 127 is the last positive entry, and 128 reads -128, the
		// most negative byte.
		byteValueTable[128] = (byte) (-128);
		byteValueTable[129] = (byte) (-127);
		byteValueTable[130] = (byte) (-126);
		byteValueTable[131] = (byte) (-125);
		byteValueTable[132] = (byte) (-124);
		byteValueTable[133] = (byte) (-123);
		byteValueTable[134] = (byte) (-122);
		byteValueTable[135] = (byte) (-121);
		byteValueTable[136] = (byte) (-120);
		byteValueTable[137] = (byte) (-119);
		byteValueTable[138] = (byte) (-118);
		byteValueTable[139] = (byte) (-117);
		byteValueTable[140] = (byte) (-116);
		byteValueTable[141] = (byte) (-115);
		byteValueTable[142] = (byte) (-114);
		byteValueTable[143] = (byte) (-113);
		byteValueTable[144] = (byte) (-112);
		byteValueTable[145] = (byte) (-111);
		byteValueTable[146] = (byte) (-110);
		byteValueTable[147] = (byte) (-109);
		byteValueTable[148] = (byte) (-108);
		byteValueTable[149] = (byte) (-107);
		byteValueTable[150] = (byte) (-106);
		byteValueTable[151] = (byte) (-105);
		byteValueTable[152] = (byte) (-104);
		byteValueTable[153] = (byte) (-103);
		byteValueTable[154] = (byte) (-102);
		byteValueTable[155] = (byte) (-101);
		byteValueTable[156] = (byte) (-100);
		byteValueTable[157] = (byte) (-99);
		byteValueTable[158] = (byte) (-98);
		byteValueTable[159] = (byte) (-97);
		byteValueTable[160] = (byte) (-96);
		byteValueTable[161] = (byte) (-95);
		byteValueTable[162] = (byte) (-94);
		byteValueTable[163] = (byte) (-93);
		byteValueTable[164] = (byte) (-92);
		byteValueTable[165] = (byte) (-91);
		byteValueTable[166] = (byte) (-90);
		byteValueTable[167] = (byte) (-89);
		byteValueTable[168] = (byte) (-88);
		byteValueTable[169] = (byte) (-87);
		byteValueTable[170] = (byte) (-86);
		byteValueTable[171] = (byte) (-85);
		byteValueTable[172] = (byte) (-84);
		byteValueTable[173] = (byte) (-83);
		byteValueTable[174] = (byte) (-82);
		byteValueTable[175] = (byte) (-81);
		byteValueTable[176] = (byte) (-80);
		byteValueTable[177] = (byte) (-79);
		byteValueTable[178] = (byte) (-78);
		byteValueTable[179] = (byte) (-77);
		byteValueTable[180] = (byte) (-76);
		byteValueTable[181] = (byte) (-75);
		byteValueTable[182] = (byte) (-74);
		byteValueTable[183] = (byte) (-73);
		byteValueTable[184] = (byte) (-72);
		byteValueTable[185] = (byte) (-71);
		byteValueTable[186] = (byte) (-70);
		byteValueTable[187] = (byte) (-69);
		byteValueTable[188] = (byte) (-68);
		byteValueTable[189] = (byte) (-67);
		byteValueTable[190] = (byte) (-66);
		byteValueTable[191] = (byte) (-65);
		byteValueTable[192] = (byte) (-64);
		byteValueTable[193] = (byte) (-63);
		byteValueTable[194] = (byte) (-62);
		byteValueTable[195] = (byte) (-61);
		byteValueTable[196] = (byte) (-60);
		byteValueTable[197] = (byte) (-59);
		byteValueTable[198] = (byte) (-58);
		byteValueTable[199] = (byte) (-57);
		byteValueTable[200] = (byte) (-56);
		byteValueTable[201] = (byte) (-55);
		byteValueTable[202] = (byte) (-54);
		byteValueTable[203] = (byte) (-53);
		byteValueTable[204] = (byte) (-52);
		byteValueTable[205] = (byte) (-51);
		byteValueTable[206] = (byte) (-50);
		byteValueTable[207] = (byte) (-49);
		byteValueTable[208] = (byte) (-48);
		byteValueTable[209] = (byte) (-47);
		byteValueTable[210] = (byte) (-46);
		byteValueTable[211] = (byte) (-45);
		byteValueTable[212] = (byte) (-44);
		byteValueTable[213] = (byte) (-43);
		byteValueTable[214] = (byte) (-42);
		byteValueTable[215] = (byte) (-41);
		byteValueTable[216] = (byte) (-40);
		byteValueTable[217] = (byte) (-39);
		byteValueTable[218] = (byte) (-38);
		byteValueTable[219] = (byte) (-37);
		byteValueTable[220] = (byte) (-36);
		byteValueTable[221] = (byte) (-35);
		byteValueTable[222] = (byte) (-34);
		byteValueTable[223] = (byte) (-33);
		byteValueTable[224] = (byte) (-32);
		byteValueTable[225] = (byte) (-31);
		byteValueTable[226] = (byte) (-30);
		byteValueTable[227] = (byte) (-29);
		byteValueTable[228] = (byte) (-28);
		byteValueTable[229] = (byte) (-27);
		byteValueTable[230] = (byte) (-26);
		byteValueTable[231] = (byte) (-25);
		byteValueTable[232] = (byte) (-24);
		byteValueTable[233] = (byte) (-23);
		byteValueTable[234] = (byte) (-22);
		byteValueTable[235] = (byte) (-21);
		byteValueTable[236] = (byte) (-20);
		byteValueTable[237] = (byte) (-19);
		byteValueTable[238] = (byte) (-18);
		byteValueTable[239] = (byte) (-17);
		byteValueTable[240] = (byte) (-16);
		byteValueTable[241] = (byte) (-15);
		byteValueTable[242] = (byte) (-14);
		byteValueTable[243] = (byte) (-13);
		byteValueTable[244] = (byte) (-12);
		byteValueTable[245] = (byte) (-11);
		byteValueTable[246] = (byte) (-10);
		byteValueTable[247] = (byte) (-9);
		byteValueTable[248] = (byte) (-8);
		byteValueTable[249] = (byte) (-7);
		byteValueTable[250] = (byte) (-6);
		byteValueTable[251] = (byte) (-5);
		byteValueTable[252] = (byte) (-4);
		byteValueTable[253] = (byte) (-3);
		byteValueTable[254] = (byte) (-2);
		byteValueTable[255] = (byte) (-1);
	}

	/**
	 * The order of these entries is positional and callers read them by index, so do not sort or
	 * reorder them.
	 */
	private static final int[] bitDepthOptions = {2, 4, 16, 14};
	/**
	 * This is mutable static state shared by all instances; a change here is seen class-wide.
	 */
	private static int imageHints = 29;
	/**
	 * Sixteen int entries, all within 0 to 255, indexed by a 4-bit value, so the index must be
	 * masked to 0 to 15.
	 */
	private static final int[] nibbleExpansionTable = new int[16];
	static {
		// Index 0 is given 255, the largest entry, instead of continuing the pattern of the
		// others.
		nibbleExpansionTable[0] = 255;
		// Index 1 is never assigned and reads the default 0. Indices 2 to 15 rise strictly from 5
		// to 250; for example, index 6 reads 85 (0x55) and index 13 reads 240 (0xF0).
		nibbleExpansionTable[2] = 5;
		nibbleExpansionTable[3] = 10;
		nibbleExpansionTable[4] = 15;
		nibbleExpansionTable[5] = 80;
		nibbleExpansionTable[6] = 85;
		nibbleExpansionTable[7] = 90;
		nibbleExpansionTable[8] = 95;
		nibbleExpansionTable[9] = 160;
		nibbleExpansionTable[10] = 165;
		nibbleExpansionTable[11] = 170;
		nibbleExpansionTable[12] = 175;
		nibbleExpansionTable[13] = 240;
		nibbleExpansionTable[14] = 245;
		nibbleExpansionTable[15] = 250;
	}

}
