/*
 * Holds shared integer constants for flags, modes, sizes, masks, open modes, attributes, share
 * bits and dispositions; implementers such as CdmDriverBase use them unqualified.
 */
package com.pelvaro.client.module.vd.cdm;

/**
 * This interface defines constants for various CDM settings.  They're
 * conveniently fetched in one place by implementing it.
 */

public interface DriveListener {
	int NONE = 0;

	int FLAG_ONE = 1;
	int FLAG_THREE = 3;
	int FLAG_EIGHT = 8;
	int FLAG_TWELVE = 12;
	/**
	 * Same value as FLAG_TWELVE, so a comparison against either one matches the same input.
	 */
	int FLAG_TWELVE_ALT = 12;
	int FLAG_FOURTEEN = 14;

	int MODE_ZERO = 0;

	int SIZE_512 = 512;
	int SIZE_768 = 768;
	int SIZE_1280 = 1280;
	int SIZE_4608 = 4608;
	int SIZE_6400 = 6400;
	int SIZE_7424 = 7424;
	int SIZE_7936 = 7936;
	int SIZE_16640 = 16640;
	int SIZE_20480 = 20480;

	int MASK_FF00 = 0xFF00;

	int OPEN_NONE = 0;
	int OPEN_READ = 1;
	int OPEN_WRITE = 2;

	int ATTR_NONE = 0;
	int ATTR_16 = 0x10;
	int ATTR_32 = 0x20;
	int ATTR_48 = 0x30;
	int ATTR_64 = 0x40;

	int SHARE_READ = 0x01;
	int SHARE_WRITE = 0x02;
	int SHARE_DELETE = 0x04;

	int DISP_NONE = 0;
	int DISP_ONE = 0x01;
	int DISP_TWO = 0x02;
	int DISP_FOUR = 0x04;
	int DISP_EIGHT = 0x08;
	int DISP_SIXTEEN = 0x10;
	int DISP_THIRTYTWO = 0x20;
}
