/*
 * Serves file requests for a client drive against the local file system, and turns each outcome
 * into a numeric error code inside a reply built by CDMVirtualDriver. Path-based methods normalize
 * the path through PathResolver and check the caller's original string against AccessPolicy. Where
 * writing is involved they also consult ClientMode, and they enable browser privileges when
 * BrowserEnv requires them. Open files and unfinished directory listings live in two HandleTables
 * under 16-bit handles picked by findFreeSlot: openFile and openOrCreateFile register a handle,
 * the read, write, length and time methods look it up, and closeFile drops it. A directory listing
 * registers a SearchState only when entries are left over; readDirectoryNext serves that remainder
 * and frees the handle once it is exhausted.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.BrowserEnv;
import com.pelvaro.client.ClientMode;
import com.pelvaro.client.FileUtil;
import com.pelvaro.client.session.SessionContext;
import com.pelvaro.client.util.HandleTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

import netscape.security.PrivilegeManager;

/**
 * Caught file-system and security failures become numeric codes in the reply instead of
 * propagating. The same code number is produced by several methods, so changing how a code is used
 * affects all of them.
 */
class LocalFileDriver implements CdmDriver {
	/**
	 * Fixed per-entry overhead added to each DirEntry's nameLength and dataLength when checking a
	 * directory reply against maxLength.
	 */
	private static final int HEADER_SIZE = 12;
	/**
	 * Chunk size for the zero-fill and copy loops in resizeFile.
	 */
	private static final int BUFFER_SIZE = 512;

	/**
	 * Turns request paths into normalized strings, File objects and modification times; it is
	 * built from the same policy object kept below.
	 */
	private PathResolver resolver;
	/**
	 * OpenFile records keyed by handle; a handle is valid from openFile or openOrCreateFile until
	 * closeFile removes it.
	 */
	private HandleTable openFiles = new HandleTable();
	/**
	 * SearchState records for listings that did not fit in one reply; one is removed when
	 * readDirectoryNext sends its last entry or when releaseSearch is called.
	 */
	private HandleTable searches = new HandleTable();

	/**
	 * Sent in replies when no handle was allocated, and returned by findFreeSlot when every probed
	 * slot is taken.
	 */
	private static final int NO_HANDLE = 65535;
	/**
	 * Masks hash codes to 16 bits for the starting slot, and is the point where findFreeSlot wraps
	 * back to 0.
	 */
	private static final int MAX_HANDLE = 0xFFFF;

	private AccessPolicy policy;
	private SessionContext session;

	/**
	 * The policy both feeds the PathResolver and answers the allowsRead and allowsWrite checks;
	 * the session supplies the logger that closeFile warns through.
	 */
	LocalFileDriver(AccessPolicy policy, SessionContext session) {
		this.resolver = new PathResolver(policy);
		this.policy = policy;
		this.session = session;
	}

	/**
	 * Returns true only for a non-null path that either skips the check through ignoreErrors or
	 * names an existing directory; a missing path or a regular file gives false.
	 */
	static boolean checkDirectory(String path, boolean ignoreErrors) {
		if (path == null)
			return false;

		// the caller asked to skip the check, so the path is accepted as is
		if (ignoreErrors)
			return true;

		File dir = new File(path);
		// isDirectory touches the disk, so the read privilege is enabled first when the browser
		// environment demands it.
		if (BrowserEnv.needsPrivilege())
			PrivilegeManager.enablePrivilege("UniversalFileRead");
		if (!dir.isDirectory())
			return false;

		return true;
	}

	/*
	 * Find index of a suitable slot in the handle table.
	 * The specified hashcode of the File object is used to obtain the initial
	 * slot number, which is incremented (with wrap-around) until a free slot
	 * is found.
	 */
	private int findFreeSlot(int hashCode, HandleTable table) {
		int startFrom = hashCode;
		int theSlot = startFrom;
		// Worked example: starting at 10 with slots 10 and 11 taken, the loop tests 10, then 11,
		// then 12, and returns 12. A start at 65534 that is taken moves to 65535, which equals
		// MAX_HANDLE and is reset to 0 before being tested.
		while (table.isUsed(theSlot)) {
			// this slot is occupied, go to next one, up to wrap-around
			theSlot++;
			if (theSlot == startFrom) {
				// have looped around whole table
				theSlot = NO_HANDLE;
				break;
			}
			if (theSlot == MAX_HANDLE)
				// wrap around to 0
				theSlot = 0;
		}
		return theSlot;
	}

	/**
	 * Answers the first request of a directory search. Entries passing the filter are gathered
	 * into dlist, as many as fit maxEntries and maxLength are counted into the reply, and the rest
	 * are parked under a search handle. firstEntry is the number of filtered names to skip before
	 * the listing starts.
	 */
	byte[] listDirectory(int seqNum, int firstEntry, int maxLength, int maxEntries, String path) {
		String normalizedPath = resolver.normalize(path);
		File dir = resolver.toFile(normalizedPath);
		// The policy is asked about the caller's path as given, while the file operations use the
		// normalized form.
		boolean readable = policy.allowsRead(path);

		if (readable && BrowserEnv.needsPrivilege())
			PrivilegeManager.enablePrivilege("UniversalFileRead");

		File opendir = null;

		// the parent directory is listed through a filter built from the requested path
		String parentName = dir.getParent();

		EntryFilter f = new EntryFilter(dir);
		// When dir has no parent, opendir stays null and the request fails with 776 below.
		if (parentName != null)
			opendir = new File(parentName);

		int bytesUsed = 0;
		DirEntry de = null;
		int errorCode = 0;
		int i = 0;
		int j = 0;
		int handle = NO_HANDLE;
		boolean overflow = false;
		int nEntries = 0;

		// Starts empty so that error replies still hand a non-null array to the reply builder.
		DirEntry[] dlist = new DirEntry[0];

		// Checks run in order: the policy first (1283), then a missing or nonexistent parent
		// (776). The disk is listed only when both pass.
		if (!readable) {
			errorCode = 1283;
		}
		else if (opendir == null) {
			// no parent directory to list
			errorCode = 776;
		}
		else if (!opendir.exists()) {
			// parent dir does not exist
			errorCode = 776;
		}
		else {
			try {
				String list[] = opendir.list(f);
				// File.list returns null when the path is not a directory or an I/O error occurs,
				// and that case is treated as an empty listing.
				if (list == null)
					list = new String[0];

				// i is the number of dot entries placed ahead of the real names, and serves below
				// as the offset between firstEntry and indexes into list.
				if (f.includeDotEntries()) {
					i = 2;
				}
				else {
					i = 0;
				}

				dlist = new DirEntry[list.length + i];

				// Each dot entry that is created bumps firstEntry as well as j, so the loop below
				// still starts at list[firstEntry - i] with the caller's skip count intact; each
				// one that fails lowers i instead. Example: firstEntry 3 with both dot entries
				// made gives i 2 and firstEntry 5, so the first real name read is list[3].
				if (i > 0) {
					// create entry for '.'
					de = DirEntry.create(new File("."), ".", resolver);
					if (de != null) {
						dlist[j++] = de;
						firstEntry++;
					}
					else {
						i--;
					}

					// create entry for '..'
					de = DirEntry.create(new File(".."), "..", resolver);
					if (de != null) {
						dlist[j++] = de;
						firstEntry++;
					}
					else {
						i--;
					}
				}

				for (; firstEntry < (list.length + i); firstEntry++) {

					de = DirEntry.create(opendir, list[firstEntry - i], resolver);

					// DirEntry.create may return null, and such names are skipped, so j counts
					// only stored entries, which fill dlist[0..j) without gaps.
					if (de != null)
						dlist[j++] = de;
				}

				nEntries = j;

				// Each entry costs HEADER_SIZE plus its name and data lengths. Example: with
				// maxLength 100 and entries of 8-byte names with 20 bytes of data, each costs 40.
				// After two entries bytesUsed is 80; the third would reach 120, so the loop stops
				// with j at 2 and overflow set.
				for (j = 0; j < nEntries && j < maxEntries; j++) {
					de = dlist[j];
					if (de != null) {
						if (bytesUsed + HEADER_SIZE + de.nameLength + de.dataLength > maxLength) {
							overflow = true;
							break;
						}
						bytesUsed += HEADER_SIZE + de.nameLength + de.dataLength;
					}
				}
				// Stopping at maxEntries while entries are still left also counts as overflow, so
				// the remainder gets a search handle.
				if (j < nEntries)
					overflow = true;

			}
			catch (SecurityException ex) {
				errorCode = 1283;
			}

		}
		// On the 1283 and 776 paths decided before listing, j is still 0, so the reply reports no
		// entries.
		int nEntriesUsed = j;

		/*  Register the search when more entries remain, so they can be
		 *  fetched later.  The slot is chosen from the parent's hashcode.
		 */
		if (overflow) {
			// Example: two entries sent leaves j at 2, so next is stored as 3 and
			// readDirectoryNext resumes at dlist[2].
			SearchState ss = new SearchState(j + 1, nEntries, dlist, opendir);
			//  the stored index is one higher than the entry to start at next time
			synchronized (searches) {
				// The slot lookup and the put happen under one lock on the table, so two searches
				// cannot both take a slot that was found free.
				handle = findFreeSlot(opendir.hashCode() & MAX_HANDLE, searches);
				searches.put(handle, ss);
			}
		}
		else if (errorCode == 0)
			errorCode = 4609;

		// Code 4609 is set when everything fitted, and handle then stays NO_HANDLE. Entries are
		// sent from index 0 of dlist, nEntriesUsed of them.
		return CDMVirtualDriver.buildDirectoryReply(seqNum,
				errorCode,
				handle,
				bytesUsed,
				nEntriesUsed,
				dlist,
				0,  // start at first entry
				true);
	}

	/**
	 * Continues a search registered by listDirectory. The handle must still be in searches,
	 * because the record is dereferenced without a check. It sends entries from search.next - 1
	 * onward under the same maxEntries and maxLength limits, then moves next past them.
	 */
	byte[] readDirectoryNext(int seqNum, int handle, int maxLength, int maxEntries) {
		// read remainder of list
		int errorCode = 0;
		int bytesUsed = 0;
		int nEntries = 0;
		boolean overflow = false;
		SearchState search = (SearchState) searches.get(handle);
		int firstEntry = search.next - 1;
		int i = firstEntry;
		int j = firstEntry;
		DirEntry[] dlist = search.entries;
		final DirEntry[] returnList=dlist;
		DirEntry de;
		int nEntriesInList = search.total;

		// maxEntries is counted from firstEntry, so the bound is firstEntry + maxEntries taken as
		// an absolute index into dlist.
		while (i < nEntriesInList && i < (maxEntries + j)) {
			de = dlist[i];

			if (de == null) {
				continue;
			}
			else {
				if (bytesUsed + HEADER_SIZE + de.nameLength + de.dataLength > maxLength) {
					overflow = true;
					break;
				}
				bytesUsed += HEADER_SIZE + de.nameLength + de.dataLength;
				i++;
				continue;
			}
		}

		// nEntries is the index one past the last entry sent, not a count. The reply builder
		// receives it together with firstEntry, which listDirectory passes as 0.
		nEntries = i;

		// Example: total 5 and next 3 give firstEntry 2. With maxEntries 2, entries 2 and 3 are
		// sent, i ends at 4, and next becomes 5. The following call starts at 4, sends the last
		// entry, and takes the 4609 branch that frees the handle.
		if (overflow || i < nEntriesInList)
			search.next = nEntries + 1;
		else if (errorCode == 0) {
			// nothing went wrong, but we have all the dir entries
			errorCode = 4609;
			// free up resource, so don't make client keep closing them
			searches.remove(handle);
			handle = NO_HANDLE;
		}

		return CDMVirtualDriver.buildDirectoryReply(seqNum, errorCode, handle, bytesUsed, nEntries, returnList, firstEntry, false);
	}

	// releases a search handle the client is no longer interested in
	void releaseSearch(int handle) {
		searches.remove(handle);
	}

	/**
	 * Syncs and closes the file behind handle, then frees the handle; a handle with no record is
	 * simply removed from the table.
	 */
	void closeFile(int handle) {
		OpenFile of = (OpenFile) openFiles.get(handle);
		if (of != null) {
			// Clears the modification-time cache so that a record still held elsewhere does not
			// serve a stale value.
			of.lengthValid = false;
			try {
				RandomAccessFile raf = of.file;
				// A failed sync is tolerated and the close still runs. Any other IOException, from
				// getFD or close, goes to the warning below, and the close is not retried.
				try {
					raf.getFD().sync();
				}
				catch (SyncFailedException ex1) {
					// OK - we tried to make the data persist
                }

                raf.close();
            }
            catch (IOException e) {
                session.logger.warn("***CDM Warning***", "***Couldn't close file: " +
                        of.path + ".\n\nError was: " +
                        e.getMessage() + "***");
            }
            finally {
                // path and file are cleared even when closing failed, so the record can no longer
                // reach the file.
                of.path = null;
                of.file = null;
            }
        }
        // Runs whether or not a record was found, which frees the slot for findFreeSlot again.
        openFiles.remove(handle);
    }

    /**
     * Opens an existing regular file for the handle-based methods. Bits 1 and 2 of mode ask for
     * write access, and bit 0x10 is refused when isFile is set. The RandomAccessFile is opened
     * "rw" for writes and "r" otherwise.
     */
    byte[] openFile(int seqNum, int mode, String path, boolean isFile) {
        String normalizedPath = resolver.normalize(path);
        File file = resolver.toFile(normalizedPath);

        // deny opening a directory here
        if (isFile && (mode & 0x10) == 16) {
            return CDMVirtualDriver.buildOpenReply(seqNum, 1283, NO_HANDLE);
        }

        // Example: mode 2 sets writeReq, so the write policy and canWrite both have to agree; mode
        // 0 needs only the read policy and canRead.
        boolean writeReq = (mode & 1) == 1 ||
                (mode & 2) == 2;

        /*  Is it legal according to our security policy?
         */
        boolean policyOK = false;
        if (writeReq && policy.allowsWrite(path))
            policyOK = true;
        else if (writeReq == false && policy.allowsRead(path))
            policyOK = true;

        /*  Can we also do what we are asked to at the OS level?
         */
        boolean osReadOK = false;
        boolean osWriteOK = false;
        if (policyOK) {
            if (BrowserEnv.needsPrivilege())
                PrivilegeManager.enablePrivilege("UniversalFileRead");

            osReadOK = file.canRead();

            // In restricted client mode osWriteOK stays false, so any write request ends in 1283
            // below even when the policy allows it.
            if (writeReq && !ClientMode.isRestricted()) {
                if (BrowserEnv.needsPrivilege())
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");

                // can only write if the OS allows it
                osWriteOK = file.canWrite();
            }
        }

        String accessMode = writeReq ? "rw" : "r";

        int errorCode = 0;
        int handle = NO_HANDLE;

        // The checks run in a fixed order and the first failing one sets the code; a missing file
        // therefore reports 520 before the OS permission checks are considered.
        if (!policyOK) {
            // because we don't have permission
            errorCode = 1283;
        }
        else if (!file.exists()) {
            errorCode = 520;
        }
        else if (writeReq && !osWriteOK) {
            // they asked to write a read-only file
            errorCode = 1283;
        }
        else if (!osReadOK) {
            // we don't have permission to read the file!
            errorCode = 1283;
        }
        else if (!file.isFile()) {
            // they tried to open a directory, or something else that isn't a file
            errorCode = 1283;
        }
        else {
            errorCode = 0;
            try {
                // The file is opened before a slot is taken, so a failed open never occupies a
                // handle.
                RandomAccessFile rafile = new RandomAccessFile(file, accessMode);
                synchronized (openFiles) {
                    // Slot search and insertion share the table lock, and the starting slot is the
                    // File's hash code cut to 16 bits.
                    handle = findFreeSlot(file.hashCode() & MAX_HANDLE, openFiles);
                    openFiles.put(handle, new OpenFile(mode, file, rafile));
                }
            }
            catch (IOException e) {
                errorCode = 65294;
            }
            catch (SecurityException e) {
                errorCode = 1283;
            }
        }

        return CDMVirtualDriver.buildOpenReply(seqNum, errorCode, handle);
    }

    /**
     * Reports size, flag bits and modification time for a path, which may name a file or a
     * directory.
     */
    byte[] getFileAttributes(int seqNum, String path) {
        String normalizedPath = resolver.normalize(path);
        File file = resolver.toFile(normalizedPath);
        boolean readOnly = false;
        boolean policyOK = policy.allowsRead(path);

        // Write access is probed only outside restricted mode; in restricted mode every permitted
        // path is reported read-only.
        if (policyOK) {
            if (ClientMode.isRestricted()) {
                if (BrowserEnv.needsPrivilege())
                    PrivilegeManager.enablePrivilege("UniversalFileRead");
                readOnly = true;
            }
            else {
                if (BrowserEnv.needsPrivilege())
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
                // can only write if the OS allows it
                readOnly = !file.canWrite();
            }
        }

        int errorCode = 0;
        int sizeLSW = 0;
        int flags = 0;
        long cTime = 0;

        // When the policy denies the path, size, flags and time all stay 0 and only code 1283 is
        // returned.
        if (!policyOK) {
            // because we don't have permission
            errorCode = 1283;
        }
        else if (!file.exists()) {
            errorCode = 520;
        }
        else {
            errorCode = 0;
            // The cast keeps only the low 32 bits. Example: a file of 5368709120 bytes is reported
            // as 1073741824.
            sizeLSW = (int) file.length();

            // Flag 1 marks read-only and 0x10 marks a directory, the same bit that openFile
            // refuses in mode.
            if (readOnly)
                flags |= 1;
            if (file.isDirectory())
                flags |= 0x10;
            cTime = resolver.lastModified(file);
        }

        return CDMVirtualDriver.buildAttributesReply(seqNum, errorCode, sizeLSW, flags, cTime);
    }

    /**
     * Checks that a path exists, whether file or directory: 1283 if the policy denies reading, 0
     * if present, 776 if absent.
     */
    byte[] checkFileExists(int seqNum, int flags, String path) {
        String normalizedPath = resolver.normalize(path);
        File file = resolver.toFile(normalizedPath);
        int errorCode;
        // The boolean passed to the reply comes from policy.isReadOnly for the path, whether or
        // not the path exists.
        boolean readReq = policy.isReadOnly(path);
        boolean policyOK = policy.allowsRead(path);

        if (policyOK && BrowserEnv.needsPrivilege())
            PrivilegeManager.enablePrivilege("UniversalFileRead");

        if (policyOK == false) {
            errorCode = 1283;
        }
        else if (file.exists()) {
            errorCode = 0;
        }
        else {
            errorCode = 776;
        }

        return CDMVirtualDriver.buildExistsReply(seqNum, errorCode, readReq);
    }

    /**
     * Makes a single directory level with File.mkdir, so a missing parent makes mkdir return false
     * and gives 7438.
     */
    byte[] createDirectory(int seqNum, int flags, int domainLSW, int domainMSW,
                           int domaindata, String path) {
        String normalizedPath = resolver.normalize(path);
        File file = resolver.toFile(normalizedPath);

        int errorCode = 0;
        boolean canWrite = policy.allowsWrite(path);
        // Restricted client mode turns a policy grant into a refusal, so directories can be
        // created only outside restricted mode.
        if (canWrite) {
            if (!ClientMode.isRestricted()) {
                if (BrowserEnv.needsPrivilege())
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            else {
                canWrite = false;
            }
        }

        // The order gives 1283 before 20492 for an existing path, and 7438 only when mkdir itself
        // fails.
        try {
            if (!canWrite)
                errorCode = 1283;
            else if (file.exists())
                errorCode = 20492;
            else if (!file.mkdir())
                errorCode = 7438;
        }
        catch (SecurityException ex) {
            errorCode = 1283;
        }

        return CDMVirtualDriver.buildCreateDirectoryReply(seqNum, errorCode);
    }

    /**
     * Opens, creates or replaces a file depending on the bits of simpleCode, then registers a
     * handle on success. readReq starts true for mode bits 1 or 2, and when it is true the write
     * policy is the one consulted.
     */
    byte[] openOrCreateFile(int seqNum, int mode, int attributes,
                            int shareMode, int deviceSerial, int simpleCode, String path) {
        String normalizedPath = resolver.normalize(path);
        File file = resolver.toFile(normalizedPath);
        RandomAccessFile rfile = null;
        boolean readReq = (mode & 1) == 1 ||
                (mode & 2) == 2;

        if (BrowserEnv.needsPrivilege())
            PrivilegeManager.enablePrivilege("UniversalFileRead");
        boolean exists = file.exists();

        // A code with bits 1 and 2 both set may create the file, so a missing file counts as a
        // write request too.
        if ((simpleCode & 3) == 3)
            readReq |= !exists;

        // A replace code (bits 1 and 4 set) or a plain create code of 1 always needs write
        // permission.
        if ((simpleCode & 5) == 5 ||
                simpleCode == 1)
            readReq = true;

        boolean writeOK = false;
        boolean policyOK = false;
        // writeOK is set only through the write policy, while policyOK is set by either check;
        // policyOK without writeOK means only read access was granted.
        if (readReq && policy.allowsWrite(path)) {
            policyOK = true;
            writeOK = true;
        }
        else if (readReq == false && policy.allowsRead(path))
            policyOK = true;

        boolean osWriteOK = false;
        // As in openFile, restricted client mode leaves osWriteOK false.
        if (writeOK && !ClientMode.isRestricted()) {

            if (BrowserEnv.needsPrivilege())
                PrivilegeManager.enablePrivilege("UniversalFileAccess");

            // can only write if the OS allows it
            osWriteOK = file.canWrite();
        }

        int errorCode = 0;
        int handle = NO_HANDLE;
        // The final access mode depends only on mode, not on simpleCode, so a file created for a
        // request without write bits is reopened with "r".
        String accessMode = (mode & 1) == 1 ||
                (mode & 2) == 2 ? "rw" : "r";

        // create only if we need to
        boolean doCreate = false, doOpen = false;

        // Branches are tried in this order, so each code value picks exactly one. Codes 5 and 7
        // replace, 3 opens or creates, 2 and 6 open an existing file only, and 1 creates only.
        // Anything else, such as 0 or 4, gives 65294.
        if ((simpleCode & 5) == 5) {
            try {
                if (!writeOK) {
                    // because we don't have permission
                    errorCode = 1283;
                }
                else if (!osWriteOK) {
                    errorCode = 1283;
                }
                else if (exists) {
                    // remove old file with same name
                    if (!file.delete()) {
                        errorCode = 1283;
                    }
                    else {
                        // we deleted existing file, so we can re-create it
                        doCreate = true;
                    }
                }
                else {
                    doCreate = true;
                }
            }
            catch (SecurityException ex) {
                errorCode = 1283;
            }
        }
        else if ((simpleCode & 3) == 3) {
            // Example: code 3 with mode 0 on a missing file makes readReq true, so only a write
            // grant lets the file be created; it is then reopened read-only.
            if (exists) {
                if (!policyOK) {
                    // because we don't have permission
                    errorCode = 1283;
                }
                // open existing file
                else if (!readReq || osWriteOK) {
                    doOpen = true;
                }
                else {
                    // they asked to write a read-only file
                    errorCode = 1283;
                }
            }
            else if (writeOK) {
                doCreate = true;
            }
            else {
                // because we don't have permission
                errorCode = 1283;
            }
        }
        else if ((simpleCode & 2) == 2) {
            // Unlike code 3, a missing file is never created here and yields 520.
            if (exists) {
                if (!policyOK) {
                    // because we don't have permission
                    errorCode = 1283;
                }
                else if (!readReq || osWriteOK) {
                    // open existing file
                    doOpen = true;
                }
                else {
                    // they asked to write a read-only file
                    errorCode = 1283;
                }
            }
            else {
                errorCode = 520;
            }

        }
        else if ((simpleCode & 1) == 1) {
            // An existing file is refused with 20492 before any permission is looked at.
            if (exists) {
                // file already exists
                errorCode = 20492;
            }
            else if (writeOK) {
                // create new file
                doCreate = true;
            }
            else {
                // because we don't have permission
                errorCode = 1283;
            }
        }
        else {
            // don't know what they want!
            errorCode = 65294;
        }

        if (doCreate || doOpen) {
            // Creation writes an empty array through a "rw" handle, then syncs and closes it, so
            // the file exists on disk before the final open with accessMode. FileNotFoundException
            // and SyncFailedException are subclasses of IOException, so they are caught first to
            // keep their own codes.
            try {
                if (doCreate) {
                    rfile = new RandomAccessFile(file, "rw");
                    rfile.write(new byte[0]);
                    rfile.getFD().sync();
                    rfile.close();
                }
                rfile = new RandomAccessFile(file, accessMode);
            }
            catch (FileNotFoundException ex) {
                errorCode = 520;
            }
            catch (SyncFailedException ex) {
                errorCode = 7438;
            }
            catch (IOException ex) {
                errorCode = 65294;
            }
            catch (SecurityException ex) {
                errorCode = 1283;
            }
        }

        // errorCode 0 is reached only when a branch set doCreate or doOpen and the open succeeded,
        // so rfile is not null here.
        if (errorCode == 0) {
            synchronized (openFiles) {
                handle = findFreeSlot(file.hashCode() & MAX_HANDLE, openFiles);
                openFiles.put(handle, new OpenFile(mode, file, rfile));
            }
        }

        // This builder takes handle before errorCode, the reverse of buildOpenReply.
        return CDMVirtualDriver.buildCreateFileReply(seqNum, handle, errorCode);
    }

    /**
     * Reports the current length through the open RandomAccessFile; the handle must be registered
     * and its path still set. A path removed from disk since opening gives 520, and an I/O failure
     * gives 6414; the length is 0 in either case.
     */
    byte[] getOpenFileLength(int seqNum, int handle, int listType) {
        OpenFile ofile = (OpenFile) openFiles.get(handle);
        File file = ofile.path;
        RandomAccessFile raf = ofile.file;
        int errorCode;
        long fileLength;

        if (BrowserEnv.needsPrivilege())
            PrivilegeManager.enablePrivilege("UniversalFileRead");
        if (file.exists()) {
            try {
                fileLength = raf.length();
                errorCode = 0;
            }
            catch (IOException ex) {
                errorCode = 6414;
                fileLength = 0;
            }
        }
        else {
            errorCode = 520;
            fileLength = 0;
        }

        return CDMVirtualDriver.buildLengthReply(seqNum, handle, fileLength, errorCode);
    }

    /**
     * Seeks to location and makes one read of at most maxLength bytes into b at off. A short read
     * is returned as is, and end of file (-1) becomes 0, so reading past the end yields an empty
     * result rather than an error.
     */
    private static int readFromFile(byte[] b, int off, int location, int maxLength, RandomAccessFile raf) throws IOException {
        raf.seek(location);
        int n = raf.read(b, off, maxLength);
        return (n < 0 ? 0 : n);
    }

    /**
     * Read data only if file has changed after supplied timestamp
     */
    int readChangedFile(int seqNum, int handle, int location,
                        int maxLength, int offset, int timeMSW, int timeLSW,
                        byte[] dataPacket, int dataPtr) {
        // The timestamp is built from two 16-bit halves in int arithmetic before being widened.
        // Example: timeMSW 1 and timeLSW 2 give 65538.
        long timestamp = (timeMSW << 16) + timeLSW;
        OpenFile ofile = (OpenFile) openFiles.get(handle);
        RandomAccessFile raf = ofile.file;
        File file = ofile.path;

        int errorCode = 0;
        int amount = 0;
        long lastModified;

        if (BrowserEnv.needsPrivilege())
            PrivilegeManager.enablePrivilege("UniversalFileRead");

        // cachedLength holds the last-modified time here and is valid while lengthValid is set.
        // writeOpenFile, resizeFile and closeFile clear the flag, and getFileTime refreshes it.
        if (ofile.lengthValid) {
            lastModified = ofile.cachedLength;
        }
        else {
            lastModified = resolver.lastModified(file);
            ofile.cachedLength = lastModified;
            ofile.lengthValid = true;
        }

        // Only a strictly newer file is read; equal times send no data and amount stays 0.
        boolean isChanged = lastModified > timestamp;

        if (isChanged) {
            try {
                amount = readFromFile(dataPacket, dataPtr, location, maxLength, raf);
            }
            catch (FileNotFoundException e) {
                errorCode = 520;
            }
            catch (IOException e) {
                errorCode = 65294;
            }
        }

        // The reply is written into the same dataPacket that receives the data, and the changed
        // flag is set after it is filled.
        CDMVirtualDriver.fillReadReply(dataPacket, seqNum, handle, errorCode, amount, lastModified);
        CDMVirtualDriver.setChangedFlag(dataPacket, isChanged);
        
        // Returns the offset just past the data placed at dataPtr.
        return dataPtr + amount;
    }

    /**
     * Re-reads the modification time from disk and stores it in the cache that readFile and
     * readChangedFile use.
     */
    byte[] getFileTime(int seqNum, int handle) {
        OpenFile ofile = (OpenFile) openFiles.get(handle);
        File file = ofile.path;
        long lastModified = 0;
        int errorCode;

        if (BrowserEnv.needsPrivilege())
            PrivilegeManager.enablePrivilege("UniversalFileRead");

        if (file.exists()) {
            errorCode = 0;
            lastModified = resolver.lastModified(file);
            ofile.cachedLength = lastModified;
            ofile.lengthValid = true;
        }
        else {
            errorCode = 520;
        }

        return CDMVirtualDriver.buildFileTimeReply(seqNum, errorCode, handle, lastModified);
    }

    /**
     * Reads up to maxLength bytes at location into dataPacket at dataPtr regardless of the file's
     * time, and returns dataPtr plus the count read. The read goes through the already open file;
     * the privilege is enabled only afterwards, for the time lookup.
     */
    int readFile(int seqNum, int handle, int location,
                 int maxLength, byte[] dataPacket, int dataPtr) {
        int errorCode = 0;
        OpenFile ofile = (OpenFile) openFiles.get(handle);
        RandomAccessFile raf = ofile.file;
        File file = ofile.path;

        int amount = 0;
        long lastModified = 0;

        try {
            amount = readFromFile(dataPacket, dataPtr, location, maxLength, raf);
        }
        catch (FileNotFoundException e) {
            errorCode = 520;
        }
        catch (IOException e) {
            errorCode = 65294;
        }

        if (BrowserEnv.needsPrivilege())
            PrivilegeManager.enablePrivilege("UniversalFileRead");

        // The time is fetched from disk only when the cache has been cleared since the last
        // lookup.
        if (ofile.lengthValid) {
            lastModified = ofile.cachedLength;
        }
        else {
            lastModified = resolver.lastModified(file);
            ofile.cachedLength = lastModified;
            ofile.lengthValid = true;
        }

        CDMVirtualDriver.fillReadReply(dataPacket, seqNum, handle, errorCode, amount, lastModified);

        return dataPtr + amount;
    }

    /**
     * Writes the whole data array at location through the open file. On success the caller's
     * maxLength, not data.length, is echoed as the count written; otherwise the count is 0.
     */
    byte[] writeOpenFile(int seqNum, int handle, int location, int maxLength, byte[] data) {
        OpenFile ofile = (OpenFile) openFiles.get(handle);
        // Cleared before the write so that later reads fetch a fresh modification time.
        ofile.lengthValid = false;
        RandomAccessFile raf = ofile.file;
        File file = ofile.path;

        int errorCode = 0;
        boolean readOnly = false;

        if (ClientMode.isRestricted()) {
            if (BrowserEnv.needsPrivilege())
                PrivilegeManager.enablePrivilege("UniversalFileRead");
            readOnly = true;
        }
        else {
            if (BrowserEnv.needsPrivilege())
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }

        // The file is checked by name, so a file deleted or replaced by a directory after opening
        // is caught here rather than by the write.
        if (!file.isFile()) {
            // file might have been deleted after it was opened
            if (!file.exists())
                errorCode = 520;
            else
                errorCode = 1283;
        }
        else if (readOnly) {
            errorCode = 1283;
        }
        else {
            try {
                // EOFException and SyncFailedException are IOException subclasses and are caught
                // before the general case to keep codes 7436 and 7438.
                raf.seek(location);
                raf.write(data);
            }
            catch (FileNotFoundException ex) {
                errorCode = 520;
            }
            catch (EOFException ex) {
                errorCode = 7436;
            }
            catch (SyncFailedException ex) {
                errorCode = 7438;
            }
            catch (IOException ex) {
                // a still writable file means a write fault, otherwise access is denied
                if (file.canWrite())
                    errorCode = 7438;
                else
                    errorCode = 1283;
            }
            catch (SecurityException ex) {
                errorCode = 1283;
            }
        }

        return CDMVirtualDriver.buildWriteReply(seqNum,
                handle,
                errorCode,
                errorCode == 0 ? maxLength : 0);
    }

    /**
     * Changes the length of an open file. It gives 1283 when the client is restricted or the file
     * is not writable, and 0 with no change when the length already matches; otherwise it returns
     * the result of resizeFile. An IOException from reading the length, including one thrown out
     * of resizeFile, becomes 7438.
     */
    byte[] setFileLength(int seqNum, int handle, long length) {
        OpenFile ofile = (OpenFile) openFiles.get(handle);
        File file = ofile.path;
        RandomAccessFile raf = ofile.file;
        int errorCode = 0;

        boolean fixed;

        if (ClientMode.isRestricted()) {
            fixed = true;
        }
        else {
            if (BrowserEnv.needsPrivilege())
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            fixed = !file.canWrite();
        }

        if (fixed) {
            errorCode = 1283;
        }
        else {
            try {
                if (length == raf.length()) {
                    errorCode = 0;  // length not changed
                }
                else {
                    errorCode = resizeFile(ofile, length);
                }
            }
            catch (IOException ex) {
                errorCode = 7438;
            }
        }
        return CDMVirtualDriver.buildSetLengthReply(seqNum,
                handle,
                errorCode);
    }

    /*  Grows the file by appending zeros, or truncates it by copying the
     *  first bytes back from a temporary copy of the file.
     *  @param  length  the required file length, in bytes
     *  @return int     0 if successful, else an error code
     */
    private int resizeFile(OpenFile ofile, long length) throws IOException {
        // Cleared first because either branch changes the file's contents.
        ofile.lengthValid = false;
        File file = ofile.path;
        RandomAccessFile raf = ofile.file;
        int errorCode = 65294;
        File temp = null;
        int mode = 0;
        long oldLength = raf.length();

        if (length > oldLength) {   // expand file
            try {
                // Example: growing from 100 to 1300 bytes gives an extent of 1200, written as 512,
                // 512 and a final 176 zero bytes. An extent of exactly 1024 is written as one full
                // chunk in the loop and one in the final write.
                raf.seek(oldLength);
                long extent = length - oldLength;
                byte[] buf = new byte[BUFFER_SIZE];
                int chunk = buf.length;
                while (extent > chunk) {
                    raf.write(buf);
                    extent -= chunk;
                }
                raf.write(buf, 0, (int) extent);
                errorCode = 0;
            }
            catch (FileNotFoundException fnfex) {
                errorCode = 520;
            }
            catch (IOException ioex) {
                errorCode = 7438;
            }
        }
        else {   // truncate file - trickier
            try {
                // The open handle is synced and closed before the copy, so the temporary copy sees
                // every written byte and the file can be reopened for truncation.
                raf.getFD().sync();
                raf.close();
                temp = FileUtil.createTempCopy(file);

                // When no temporary copy is made, the file's contents are left as they were and
                // 7950 is returned.
                if (temp == null) {
                    errorCode = 7950;
                }
                else {
                    // Both fields are cleared while the file is rewritten and restored only after
                    // a successful reopen, so a failed reopen leaves both null.
                    ofile.file = null;
                    ofile.path = null;

                    FileInputStream fis = null;
                    BufferedInputStream bis = null;
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    IOException tempEx = null;
                    try {
                        // open input stream on temp file
                        fis = new FileInputStream(temp);
                        bis = new BufferedInputStream(fis);

                        // open output stream on real file (blank)
                        fos = new FileOutputStream(file);
                        bos = new BufferedOutputStream(fos);

                        // copy from temp to real file till count bytes copied
                        long bytesLeft = length;
                        byte[] buf = new byte[BUFFER_SIZE];
                        int bufSize = buf.length;
                        int readFromBuffer;
                        // The counter drops by the bytes actually read, since BufferedInputStream
                        // may return fewer than asked. Example: with full reads, length 1300 takes
                        // two 512-byte passes and leaves 276 for the second loop.
                        while (bytesLeft > bufSize) {
                            readFromBuffer = bis.read(buf, 0, bufSize);
                            bos.write(buf, 0, readFromBuffer);
                            bytesLeft -= readFromBuffer;
                        }
                        int lastFew = (int) bytesLeft;
                        while (lastFew > 0) {
                            // because may not read as many bytes we ask for
                            readFromBuffer = bis.read(buf, 0, lastFew);
                            bos.write(buf, 0, readFromBuffer);
                            lastFew -= readFromBuffer;
                        }
                        errorCode = 0;
                    }
                    catch (FileNotFoundException ex) {
                        errorCode = 520;
                    }
                    catch (IOException ex) {
                        errorCode = 7438;
                    }
                    finally {
                        // close the streams, try to remember the last error
                        if (bos != null) {
                            try {
                                // bos is flushed before fos is closed so the buffered tail reaches
                                // the file.
                                bos.flush();
                            }
                            catch (IOException ioex) {
                                tempEx = ioex;
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            }
                            catch (IOException ioex) {
                                tempEx = ioex;
                            }
                        }
                        if (fis != null) {
                            try {
                                fis.close();
                            }
                            catch (IOException ioex) {
                                tempEx = ioex;
                            }
                        }

                        // re-open defaults
                        mode = ofile.mode;
                        String accessMode = (mode & 1) == 1 ||
                                (mode & 2) == 2
                                ? "rw" : "r";

                        // A close error saved above is rethrown only after ofile has its file
                        // back, which turns it into 7438 while leaving the handle usable.
                        try {
                            raf = new RandomAccessFile(file, accessMode);
                            ofile.file = raf;
                            ofile.path = file;

                            if (tempEx != null)
                                throw tempEx;   // we're safely back as opened ofile
                        }
                        catch (FileNotFoundException ex) {
                            errorCode = 520;
                        }
                        catch (IOException ex) {
                            // can't re-open file for some reason
                            errorCode = 7438;
                        }
                        finally {
                            // The temporary copy is deleted whether or not the reopen worked.
                            if (temp != null && temp.exists()) {
                                temp.delete();
                            }
                        }
                    } // close finally
                }
            }
            catch (SyncFailedException ex) {
                errorCode = 7438;
            }
            catch (IOException ex) {
                // IOExceptions from getFD, close or createTempCopy give 65294, while a failed sync
                // gives 7438.
                errorCode = 65294;
            }
        } // is expand
        return errorCode;
    }

    /**
     * Renames p1 to p2 with File.renameTo; both paths need a write grant and non-restricted mode.
     * A missing source and an existing target both give 20492, and a false result from renameTo
     * gives 7438.
     */
    byte[] renameFile(int seqNum, String p1, String p2) {
        String normalized1 = resolver.normalize(p1);
        String normalized2 = resolver.normalize(p2);
        File fromFile = resolver.toFile(normalized1);
        File toFile = resolver.toFile(normalized2);
        int errorCode = 0;

        boolean canWrite = policy.allowsWrite(p1) && policy.allowsWrite(p2);
        if (canWrite) {
            if (!ClientMode.isRestricted()) {
                if (BrowserEnv.needsPrivilege())
                    PrivilegeManager.enablePrivilege("UniversalFileAccess");
            }
            else {
                canWrite = false;
            }
        }

        if (!canWrite) {
            errorCode = 1283;
        }
        else if (!fromFile.exists() || toFile.exists()) {
            errorCode = 20492;
        }
        else {
            try {
                if (!fromFile.renameTo(toFile))
                    errorCode = 7438;
            }
            catch (SecurityException ex) {
                errorCode = 1283;
            }
        }

        return CDMVirtualDriver.buildRenameReply(seqNum, errorCode);
    }


    /**
     * Deletes a path: 1283 without a write grant, 520 if absent, 7438 if File.delete fails. In
     * full-control mode only the read privilege is enabled before deleting; otherwise the broader
     * file-access privilege is enabled.
     */
    byte[] deleteFile(int seqNum, String path) {
        String normalizedPath = resolver.normalize(path);
        File file = resolver.toFile(normalizedPath);
        int errorCode = 0;

        boolean canWrite = policy.allowsWrite(path);

        if (canWrite && BrowserEnv.needsPrivilege()) {
            if (ClientMode.isFullControl())
                PrivilegeManager.enablePrivilege("UniversalFileRead");
            else
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }

        try {
            if (!canWrite) {
                errorCode = 1283;
            }
            else if (!file.exists()) {
                errorCode = 520;
            }
            else if (!file.delete()) {
                errorCode = 7438;
            }
        }
        catch (SecurityException ex) {
            errorCode = 1283;
        }

        return CDMVirtualDriver.buildDeleteReply(seqNum, errorCode);
    }

    /**
     * Always succeeds: the reply carries only seqNum and code 0, whatever path and type are.
     */
    byte[] getDeviceStatus(int seqNum, String path, int type) {
        return CDMVirtualDriver.buildDeviceStatusReply(seqNum, 0);
    }

    /**
     * The reply echoes isIndex with code 0; index and length do not change it.
     */
    byte[] getDeviceInfo(int seqNum, int isIndex, int index, int length) {
        return CDMVirtualDriver.buildDeviceInfoReply(seqNum, isIndex, 0);
    }

    /**
     * Same steps as deleteFile, except that a missing path reports 776 instead of 520.
     */
    byte[] removeEntry(int seqNum, String path) {
        String normalizedPath = resolver.normalize(path);
        File file = resolver.toFile(normalizedPath);
        int errorCode = 0;

        boolean write = policy.allowsWrite(path);

        if (write && BrowserEnv.needsPrivilege()) {
            if (ClientMode.isFullControl())
                PrivilegeManager.enablePrivilege("UniversalFileRead");
            else
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }

        try {
            if (!write) {
                errorCode = 1283;
            }
            else if (!file.exists()) {
                errorCode = 776;
            }
            else if (!file.delete()) {
                errorCode = 7438;
            }
        }
        catch (SecurityException ex) {
            errorCode = 1283;
        }

        return CDMVirtualDriver.buildRemoveEntryReply(seqNum, errorCode);
    }

    /**
     * Refuses with 1283 when freeze is set and otherwise replies 0; besides seqNum, only point is
     * passed back.
     */
    byte[] reportReadOnly(int seqNum, int point, int code, int sharePathLen, int localIdx, boolean freeze) {
        int errorCode = 0;
        if (freeze)
            errorCode = 1283;

        return CDMVirtualDriver.buildReadOnlyReply(seqNum, point, errorCode);
    }

    /**
     * Replies with code 0 for point, regardless of type and sharePathLen.
     */
    byte[] getDeviceState(int seqNum, int point, int type, int sharePathLen) {
        return CDMVirtualDriver.buildDeviceStateReply(seqNum, point, 0);
    }
}
