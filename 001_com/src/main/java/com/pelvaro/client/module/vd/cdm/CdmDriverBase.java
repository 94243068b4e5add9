package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.util.IntKeyedMap;

/**
 * Abstract base for the CDM request handlers.
 */
abstract class CdmDriverBase implements DriveListener {
	protected static final int MAX_HANDLE = 65535;
	/** Highest key value; also returned when no free key is found. */
	protected static final int MAX_SLOT = 65535;
	/** Number of bits per real file handle. */
	protected static final int HANDLE_BITS = 12;

	/**
	 * Instance of {@link ShortNameMapper} built over the drive table.
	 */
	protected final ShortNameMapper handleCache;
	/**
	 * Object for translating path requests into base-relative forms
	 * and checking access to them.
	 */
	protected final CdmChannel driveTable;

	protected final com.pelvaro.client.session.ConnectionContext session;

	//////// Methods

	/**
	 * Constructor.
	 * @param driveTable object for translating absolute paths
	 * into client-side base-relative forms
	 */
	CdmDriverBase(CdmChannel driveTable,
			com.pelvaro.client.session.ConnectionContext session) {
		// The name mapper and this handler share the same drive table.
		handleCache = new ShortNameMapper(driveTable);
		this.driveTable = driveTable;
		this.session = session;
	}

	/**
	 * Find the first unused key at or after <code>idx</code>, wrapping
	 * around; returns MAX_SLOT if the search comes back to the start.
	 */
	private static int findFreeSlot(int idx, IntKeyedMap hashed) {
		// Keys are probed upward from idx, wrapping from MAX_SLOT to 0. If the search loops back
		// to the starting key, the result is MAX_SLOT.
		int stidx = idx;
		while (hashed.containsKey(idx)) {
			if (++idx == stidx) {
				idx = MAX_SLOT;
				break;
			}
			if (idx == MAX_SLOT) {
				idx = 0;
			}
		}
		return idx;
	}
	/**
	 * Given some file handle object, add object file handle to table
	 * and return key needed to find it later.
	 */
	protected static int registerHandle(IntKeyedMap hashed, Object fhandle) {
		// The low 16 bits of the hash pick the starting key, so hash 0x12345 starts probing at
		// 0x2345.
		int idx = findFreeSlot(fhandle.hashCode() & 0xFFFF, hashed);
		hashed.put(idx, fhandle);
		// The returned key is the only way to find fhandle in the map later.
		return idx;
	}

	//////// Abstract methods

	abstract boolean checkDrive(String driveName, boolean checkWrites);

	abstract void initialize(int sessionID);

	abstract void release(int sessionID);

	abstract byte[] createOrOpen(int sessionID, int createDisp, int createOpt, int createOpen, int createAttr, String fileName);

	abstract byte[] openFile(int sessionID, int openMode,
			String fileName);

	abstract byte[] deleteEntry(int sessionID, String fileName);

	abstract byte[] createFile(int sessionID,
			int entry_typeattribs, int entry_typeexclusivity,
			int entry_flags, String fileName);

	abstract byte[] closeHandle(int sessionID, int entry_typeattribs);

	abstract byte[] lockRegion(int sessionID,
			int entry_typeattribs, int entry_typescheme,
			int entry_nNumberOfBytesToLockLow);

	abstract byte[] unlockRegion(int sessionID,
			int entry_typeattribs, int entry_typescheme,
			int entry_nNumberOfBytesToLockLow);

	abstract byte[] readDirectory(int sessionID, int entry_ByteBuf,
			String pattern, boolean isShort);

	abstract byte[] notifyChange(int sessionID, int entry_flags,
			int notifyFlags, int fileNotifyFlags, int WatchSubtree,
			boolean fWrite);

	abstract byte[] readData(int entry_sessionID, int entry_flags, int nNumberOfBytesToRead);

	abstract int writeFileEx(int sessionID, int offset, int size, int entry_flags, int entry_ByteBuf, int mode, int nNumberOfBytesToWrite, byte[] entry_writeRQ, int writeRqOffset);

	abstract byte[] seekFile(int entry_sessionID, int entry_flags, long swindize_nDistanceToMoveLow);

	abstract byte[] setInfo(int entry_sessionID, int entry_typeattribs, int entry_flags, int entry_typescheme, int entry_nNumberOfBytesToLockLow, int entry_nNumberOfBytesToLockHigh, String fileName);

	abstract byte[] queryVolume(int sessionID, String volFileName);

	abstract byte[] queryAttr(int sessionID, String fileName, int hreadInfo);

	abstract byte[] queryInfo(int sessionID, int entry_typeattribs,
			int entry_flags, int entry_typescheme);

	abstract int writeData(int entry_sessionID, int out, int rounded, int offset, byte[] rounded_arr, int entry_writeRQ);

	abstract byte[] deviceIOControl(int sessionID, int prevIoctl, int entry_IoControl,
			int ioctl_flags1, byte[] prefix);

	abstract byte[] setSecurity(int sequence, String prefix, String tSecurityPerms);

	abstract byte[] renameEntry(int entry_sessionID, String fileName);
}
