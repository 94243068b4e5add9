/*
 * Integer constants for the drive mapping driver's open modes, attributes, block sizes,
 * operations, sharing and creation options.
 */
package com.pelvaro.client.module.vd.cdm;

/**
 * Constants used by the client drive mapping driver.
 */
public interface DriveAccessFlags
{

    static final int MODE_NONE = 0x0000;
    static final int MODE_READ = 0x0001;
    /**
     * MODE_WRITE includes the MODE_READ bit, so mode & MODE_READ is also nonzero for write mode.
     */
    static final int MODE_WRITE = 0x0003;

    static final int ATTR_HIDDEN = 0x0008;

    static final int ATTR_SYSTEM = 0x000c;

    static final int ATTR_DIRECTORY = 0x000c;

    static final int ATTR_ARCHIVE = 0x000e;

    static final int TYPE_FILE = 0x0000;

    static final int BLOCK_SIZE_512 = 0x0200;

    static final int BLOCK_SIZE_768 = 0x0300;

    static final int BLOCK_SIZE_1280 = 0x0500;

    static final int BLOCK_SIZE_4608 = 0x1200;

    static final int BLOCK_SIZE_7424 = 0x1d00;

    static final int BLOCK_SIZE_7936 = 0x1f00;

    static final int BLOCK_SIZE_16640 = 0x4100;

    static final int BLOCK_SIZE_20480 = 0x5000;

    /**
     * Selects the high byte; every BLOCK_SIZE value has a zero low byte, so it survives this mask
     * intact.
     */
    static final int BLOCK_MASK = 0xff00;

    /**
     * Written as the NUL char, which is the int 0.
     */
    static final int OP_NONE = '\0';

    static final int OP_READ = 0x0001;

    static final int OP_WRITE = 0x0002;

    static final int SHARE_NONE = '\0';

    static final int SHARE_READ = 0x0010;

    static final int SHARE_WRITE = 0x0020;

    /**
     * Equals SHARE_READ | SHARE_WRITE.
     */
    static final int SHARE_READ_WRITE = 0x0030;

    static final int SHARE_DELETE = 0x0040;

    static final int FLAG_1 = 0x0001;

    static final int FLAG_2 = 0x0002;

    static final int FLAG_4 = 0x0004;

    /**
     * Being zero, CREATE_NEW is recognized by comparing the whole value, not by testing a bit.
     */
    static final int CREATE_NEW = 0x0000;

    static final int CREATE_OPEN = 0x0001;

    static final int CREATE_TRUNCATE = 0x0002;

    static final int CREATE_ALWAYS = 0x0004;

    static final int CREATE_FLAG_8 = 0x0008;

    static final int CREATE_FLAG_16 = 0x0010;

    static final int CREATE_FLAG_32 = 0x0020;
}
