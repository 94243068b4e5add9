package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.util.IntHashtable;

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
	protected final ShortNameMapper mapper;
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
		mapper = new ShortNameMapper(driveTable);
		this.driveTable = driveTable;
		this.session = session;
	}

	/**
	 * Find the first unused key at or after <code>idx</code>, wrapping
	 * around; returns MAX_SLOT if the search comes back to the start.
	 */
	private static int findFreeSlot(int idx, IntHashtable hashed) {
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
	protected static int registerHandle(IntHashtable hashed, Object fhandle) {
		// The low 16 bits of the hash pick the starting key, so hash 0x12345 starts probing at
		// 0x2345.
		int idx = findFreeSlot(fhandle.hashCode() & 0xFFFF, hashed);
		hashed.put(idx, fhandle);
		// The returned key is the only way to find fhandle in the map later.
		return idx;
	}

	//////// Abstract methods

	abstract boolean checkDirectory(String path, boolean requireWritable);

	abstract void closeSearch(int searchHandle);

	abstract void closeFile(int volumeHandle);

	abstract byte[] createDirectory(int clientToken, int arg2, int arg3, int arg4, int arg5, String path);

	abstract byte[] accessFile(int clientToken, int fileMode, String path);

	abstract byte[] deleteFile(int clientToken, String path);

	abstract byte[] listDirectory(int clientToken, int firstIndex, int replyMaxBytes, int maxEntries, String path);

	abstract byte[] getFileStatus(int clientToken, int volumeHandle);

	abstract byte[] continueListing(int clientToken, int searchHandle, int replyMaxBytes, int numEntries);

	abstract byte[] unlockFile(int clientToken, int fileHandle, int arg3, int arg4);

	abstract byte[] openFile(int clientToken, int desiredAccess, String path, boolean searching);

	abstract byte[] setFileAttributes(int clientToken, int fileHandle, int fileAttributes, int arg3, int arg4, boolean isReadOnly);

	abstract byte[] getFileLength(int clientToken, int volumeHandle, int arg3);

	abstract int writeFile(int clientToken, int volumeHandle, int position, int length, int arg5, int offsetHigh, int offsetLow, byte[] data, int offset);

	abstract byte[] setFileLength(int clientToken, int volumeHandle, long length);

	abstract byte[] createOrOpenFile(int clientToken, int desiredAccess, int creationDisposition, int flags, int pathLength, int isTimeoutRequestCreateOrTruncate, String path);

	abstract byte[] deleteDirectory(int clientToken, String path);

	abstract byte[] lockFile(int clientToken, String path, int len);

	abstract byte[] getDiskSpace(int clientToken, int volumeHandle, int sectorNum, int unitPerSect);

	abstract int readFile(int clientToken, int volumeHandle, int position, int length, byte[] data, int offset);

	abstract byte[] writeAt(int clientToken, int volumeHandle, int offsetLow, int length, byte[] data);

	abstract byte[] renameFile(int clientToken, String path, String newPath);

	abstract byte[] getFileInfo(int clientToken, String path);
}
