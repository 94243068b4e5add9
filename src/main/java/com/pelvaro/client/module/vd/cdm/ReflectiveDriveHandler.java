/*
 * Answers directory listing, file information, lock and resize requests for a client drive by
 * reading local files through the inherited mapper and driveTable, then packing results with
 * CDMVirtualDriver's reply builders. Each path is resolved through the mapper first; an unresolved
 * path, a failed read-access check or a missing file yields an error status instead of data. A
 * listing that exceeds the caller's limits is stored as a DirectoryListing under a registered
 * search handle.
 */
package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.IOException;
import com.pelvaro.client.session.ConnectionContext;

class ReflectiveDriveHandler extends CdmFileDriver {

    byte[] listDirectory(int requestId, int startIndex, int maxBytes, int maxEntries, String pattern) {
	int status = 0;
	int replySize = 0;
	int entryCount = 0;
	boolean truncated = false;
	// 65535 means no continuation handle
	int handle = 65535;
	// Starts empty so an error reply still passes a non-null array.
	DirEntry[] entries = new DirEntry[0];
	String resolved = mapper.resolvePath(pattern, false);
	if (resolved == null)
	    status = 776;
	else {
	    File file = mapper.toFile(resolved);
	    boolean valid = driveTable.checkReadAccess(pattern);
	    File parent = file.getParentFile();
	    PathUtil filter = new PathUtil(file);
	    int index = startIndex;
	    int count = 0;
	    int total = 0;
	    if (!valid)
		status = 1283;
	    else if (parent == null)
		status = 776;
	    else if (!parent.exists())
		status = 776;
	    else {
		try {
		    int extraEntries = 0;
		    File[] files = parent.listFiles(filter);
		    if (files == null)
			files = new File[0];
		    // a prefix match also lists "." and ".."
		    if (filter.isPrefixMatch())
			extraEntries = 2;
		    // Sized for the worst case; if "." or ".." cannot be built, the tail stays null, which
		    // the size loop below skips.
		    entries = new DirEntry[files.length + extraEntries];
		    if (extraEntries > 0) {
			DirEntry direntry = (DirEntry.createEntryNamed
					     (new File("."), ".", mapper));
			if (direntry != null) {
			    entries[count] = direntry;
			    count++;
			    index++;
			} else
			    extraEntries--;
			direntry = DirEntry.createEntryNamed(new File(".."),
							     "..", mapper);
			if (direntry != null) {
			    entries[count] = direntry;
			    count++;
			    index++;
			} else
			    extraEntries--;
		    }
		    // index starts at startIndex, so that many files are skipped while "." and ".." are
		    // still included; e.g. startIndex 3 with both dot entries gives index 5, and the loop
		    // begins at files[3].
		    for (/**/; index < files.length + extraEntries; index++) {
			DirEntry direntry
			    = DirEntry.createEntry(files[index - extraEntries],
						   mapper);
			if (direntry != null) {
			    entries[count] = direntry;
			    count++;
			}
		    }
		    total = count;
		    for (count = 0;
			 count < total && count < maxEntries; count++) {
			DirEntry direntry = entries[count];
			if (direntry != null) {
			    // Each entry costs 12 header bytes, matching DirEntry's header size, plus its name
			    // bytes; e.g. entries with no long name and 12-byte padded short names cost 24
			    // each, so maxBytes 60 fits two and the third sets truncated.
			    if ((replySize + 12 + direntry.longNameLength + direntry.shortNameLength
				 > maxBytes)) {
				truncated = true;
				break;
			    }
			    replySize += 12 + direntry.longNameLength + direntry.shortNameLength;
			}
		    }
		    // Also truncated when maxEntries stopped the loop before total.
		    if (count < total)
			truncated = true;
		} catch (SecurityException e) {
		    status = 1283;
		}
	    }
	    entryCount = count;
	    if (truncated) {
		// keep the remaining entries for a follow-up request
		DirectoryListing listing
		    = (new DirectoryListing
		       (this, count + 1, total, entries, parent));
		handle = registerHandle(searchHandles, listing);
	    } else if (status == 0)
		status = 4609;
	}
	return CDMVirtualDriver.buildFindReply(requestId, status, handle, replySize, entryCount, entries, 0, true);
    }

    byte[] getFileInfo(int requestId, String path) {
	int status = 0;
	int size = 0;
	int attributes = 0;
	long timestamp = 0L;
	String resolved = mapper.resolvePath(path, false);
	if (resolved == null)
	    status = 776;
	else {
	    File file = mapper.toFile(resolved);
	    boolean valid = driveTable.checkReadAccess(path);
	    boolean readOnly = valid && !file.canWrite();
	    if (!valid)
		status = 1283;
	    else if (file.exists()) {
		status = 0;
		size = (int) file.length();
		if (readOnly)
		    attributes |= 0x1;
		if (file.isDirectory())
		    attributes |= 0x10;
		if (file.isHidden())
		    attributes |= 0x2;
		timestamp = mapper.getDosTimestamp(file);
	    } else
		status = 520;
	}
	return CDMVirtualDriver.buildFileInfoReply(requestId, status, size, attributes, timestamp);
    }

    byte[] lockFile(int requestId, String path, int mode) {
	// Every lock request gets status 0; the path and mode are not examined.
	return CDMVirtualDriver.buildLockReply(requestId, 0);
    }

    protected void truncateFile(File file) throws IOException {
	file.createNewFile();
    }

    protected int resizeFile(OpenFile openfile, long newLength) throws IOException {
	// Clears the cached value before the size changes so the next getLength recomputes it.
	openfile.invalidateLength();
	openfile.raf.setLength(newLength);
	return 0;
    }

    public ReflectiveDriveHandler(CdmChannel cdmchannel, ConnectionContext session) {
	super(cdmchannel, session);
    }
}
