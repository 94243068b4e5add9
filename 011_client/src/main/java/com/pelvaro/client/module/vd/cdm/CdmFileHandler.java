/*
 * Serves a remote drive's file requests from the local file system. Each request method checks
 * access through the drive table, maps the requested name to a local File through the name mapper,
 * performs the operation and returns a reply packet built by CDMVirtualDriver that carries a
 * numeric status. Open files and unfinished directory searches live in two caches keyed by 16-bit
 * slot numbers, which later calls such as readChunk, writeData, findNext and closeFile look up.
 * Handles with queued or failed writes are kept in fixed 32-entry arrays, along with the path each
 * handle was opened with, so flushPendingWrites and closeFile can show the user messages that name
 * those files. Directory listings carry 16-bit name hashes computed through a 256-entry character
 * table that is built on first use and sent with the first complete listing only.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Bundles;
import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.session.SessionContext;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.NameConverter;
import com.pelvaro.client.util.RectangleCache;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

/* File operations for CDM.
 */
final class CdmFileHandler
{
	/**
	 * Maps requested names to local paths and Files; it is built around the same drive table that
	 * performs the access checks.
	 */
	protected final DosNameMapper pathResolver;
	protected final DriveTable accessChecker;
	protected final SessionContext session;
	/**
	 * Open files by slot number; allocateSlot chooses the slot, and closeFile or closeAll frees
	 * it.
	 */
	protected final RectangleCache fileHandles = new RectangleCache();
	/**
	 * Unfinished directory searches by slot number, each a DirectoryCache holding all entries of
	 * the search; removed when findNext reaches the end or through releaseFind.
	 */
	protected final RectangleCache findHandles = new RectangleCache();
	/**
	 * Static, so it is shared by every handler and set from Bundles.resources by the first
	 * constructor that finds it null.
	 */
	private static ResourceBundle messages;
	/**
	 * Bytes that openWithData subtracts from maxSize, along with both earlier replies, before
	 * sizing the directory listing.
	 */
	private int baseSize = 6 * 2;
	/**
	 * Offset in the read buffer where openWithData asks readChunk to place file data; the bytes
	 * before it stay in the returned data.
	 */
	private int reserveSize = 6 * 2;
	/**
	 * Bytes that readFileData subtracts from maxSize to get the listing budget.
	 */
	private int chunkSize = 8 * 2;
	/**
	 * Distinct handles marked by writeData; only the first pendingWriteCount entries are
	 * meaningful, and at most 32 handles are held.
	 */
	private int[] pendingWriteIds = new int[32];
	/**
	 * Distinct handles whose write with command 26 failed; only the first diskWriteErrorCount
	 * entries are meaningful, and a handle is reported and removed when it is closed.
	 */
	private int[] diskWriteErrorIds = new int[32];
	private int pendingWriteCount = 0;
	private int diskWriteErrorCount = 0;
	/**
	 * Pairs a handle with the path it was opened with, so write error messages can name the file;
	 * a new pair goes into the first null slot.
	 */
	private IndexedName[] notifications = new IndexedName[32];
	private boolean charTableReady = false;
	/**
	 * Once a listing of this instance has sent the table, its later listings do not send it
	 * again.
	 */
	private boolean listingComplete = false;
	/**
	 * Built once by buildDirectoryListing; hashPath maps every name byte through it.
	 */
	private char[] charTable = new char[256];
	/**
	 * Header byte of the last listing: 3 for table plus all names, 2 for all names without the
	 * table, 1 for a listing cut short, 0 for no names.
	 */
	private int listState = 0;

	CdmFileHandler(DriveTable driveTable, SessionContext session) {
      this.pathResolver = new DosNameMapper(driveTable);
      this.accessChecker = driveTable;
      this.session = session;
      // Only the first handler created assigns the shared bundle; later instances reuse it.
      if(messages == null) {
         messages = Bundles.resources;
      }

   }

   // Finds the next free slot at or after start, wrapping around; 65535 when none is free.
   	private static int findFreeSlot(int start, RectangleCache itemCache)
	   {
      int slot = start;

      while(itemCache.contains(slot)) {
         ++slot;
         // Returning to start after a full lap means no slot is free. Slot 65535 wraps to 0 before
         // it is tested: if 65534 is taken, probing goes on at 0, so 65535 is tested only when it
         // is the start.
         if(slot == start) {
            slot = '\uffff';
            break;
         }

         if(slot == '\uffff') {
            slot = 0;
         }
      }

      return slot;
   }

   	protected static int allocateSlot(RectangleCache itemCache, Object item) {
      // The item's hash code masked to 16 bits picks the start slot; for example, hash 0x12345678
      // starts probing at 0x5678 (22136). The item is stored at the first free slot, or under
      // 65535 when findFreeSlot finds none.
      int slot = findFreeSlot(65535 & item.hashCode(), itemCache);
      itemCache.put(slot, item);
      return slot;
   }

   	boolean isValidDirectory(String path, boolean skipCheck) {
		if(path == null) {
			return false;
		}
		// With skipCheck, any non-null path is accepted without touching the file system.
		if(skipCheck) {
			return true;
		}
		return new File(path).isDirectory();
	}

   /**
    * Lists the pattern's parent directory through a WildcardFilter, builds an entry for each match
    * and returns as many entries as fit in both maxEntries and maxBytes. When entries are left
    * over, the whole array is kept in a DirectoryCache under a new find handle for findNext.
    * Otherwise the handle stays 65535, and a search that returned everything reports status 4609
    * instead of 0.
    */
   byte[] findFirst(int requestId, int startIndex, int maxBytes, int maxEntries, String pattern) {
      int findHandle = 65535;
      int totalSize = 0;
      int returnedCount = 0;
      int moreEntries = 0;
      DirectoryEntry[] entries = new DirectoryEntry[0];
      int status;
      // Access is checked on the raw pattern before it is resolved.
      if(!this.accessChecker.checkRead(pattern)) {
         status = 1283;
      } else {
         String resolved = this.pathResolver.resolvePath(pattern, false);
         if(resolved == null) {
            status = 776;
         } else {
            File file = this.pathResolver.toFile(resolved);
            // A pattern with no parent component, or whose parent does not exist, gives status
            // 776.
            File parent = file.getParentFile();
            WildcardFilter filter = new WildcardFilter(file);
            // fileIndex counts dot entries and files together, so a nonzero startIndex skips that
            // many files: with startIndex 3 and both dot entries present, the file loop begins at
            // files[3].
            int fileIndex = startIndex;
            int entryIndex = 0;
            int entryCount = 0;
            if(parent == null) {
               status = 776;
            } else if(!parent.exists()) {
               status = 776;
            } else {
               try {
                  status = 0;
                  File[] files = parent.listFiles(filter);
                  if(files == null) {
                     files = new File[0];
                  }

                  // "." and ".." come first when the pattern is a wildcard
                  int dotEntries;
                  // The "." and ".." entries are added only when the filter reports a wildcard
                  // pattern.
                  if(filter.isWildcard()) {
                     dotEntries = 2;
                  } else {
                     dotEntries = 0;
                  }

                  entries = new DirectoryEntry[files.length + dotEntries];
                  if(dotEntries > 0) {
                     // createEntry may return null; dotEntries is then decreased and fileIndex is
                     // not advanced, so the file loop's index fileIndex - dotEntries still starts
                     // at the right file.
                     DirectoryEntry entry = DirectoryEntry.createEntry(new File("."), ".", this.pathResolver);
                     if(entry != null) {
                        entries[entryIndex] = entry;
                        ++entryIndex;
                        ++fileIndex;
                     } else {
                        --dotEntries;
                     }

                     entry = DirectoryEntry.createEntry(new File(".."), "..", this.pathResolver);
                     if(entry != null) {
                        entries[entryIndex] = entry;
                        ++entryIndex;
                        ++fileIndex;
                     } else {
                        --dotEntries;
                     }
                  }

                  for(; fileIndex < files.length + dotEntries; ++fileIndex) {
                     // Entries rejected by buildEntry are skipped, so entryIndex counts only
                     // accepted entries and the end of the array can stay null.
                     DirectoryEntry entry = DirectoryEntry.buildEntry(files[fileIndex - dotEntries], this.pathResolver);
                     if(entry != null) {
                        entries[entryIndex] = entry;
                        ++entryIndex;
                     }
                  }

                  entryCount = entryIndex;

                  // Each entry costs 12 bytes plus its long and short name lengths. With maxBytes
                  // 100, entries of 12+20+8 and 12+30+10 bytes fit (92 in total), but a third
                  // entry of 12+5+3 would reach 112, so the loop stops at two and marks more
                  // entries.
                  for(entryIndex = 0; entryIndex < entryCount && entryIndex < maxEntries; ++entryIndex) {
                     DirectoryEntry entry = entries[entryIndex];
                     if(entry != null) {
                        if(totalSize + 6 * 2 + entry.nameLength + entry.shortNameLength > maxBytes) {
                           moreEntries = 1;
                           break;
                        }

                        totalSize += 6 * 2 + entry.nameLength + entry.shortNameLength;
                     }
                  }
                  // Stopping at maxEntries also leaves entries unsent, which likewise needs a find
                  // handle.
                  if(entryIndex < entryCount) {
                     moreEntries = 1;
                  }
               } catch (SecurityException e) {
                  status = 1283;
               }
            }

            // When access, resolution or the listing fails, entryIndex is still 0, so no entries
            // are returned.
            returnedCount = entryIndex;
            if(moreEntries != 0) {
               // The cache receives entryIndex + 1 and entryCount; findNext resumes from the
               // cache's count minus one and stops at its limit.
               DirectoryCache cache = new DirectoryCache(this, entryIndex + 1, entryCount, entries, parent);
               findHandle = allocateSlot(this.findHandles, cache);
            } else if(status == 0) {
               // A search that fit entirely in one reply, including one with no matches, gets
               // status 4609 and no handle.
               status = 4609;
            }
         }
      }

      return CDMVirtualDriver.buildDirectoryEntries(requestId, status, findHandle, totalSize, returnedCount, entries, 0, true);
   }

   /**
    * Continues the search stored under findHandle, using the same budget of 12 bytes plus name
    * lengths as findFirst and counting maxEntries from the resume point. An unknown or already
    * finished handle gives status 1283 and no entries.
    */
   byte[] findNext(int requestId, int findHandle, int maxBytes, int maxEntries) {
      int status = 0;
      int totalSize = 0;
      int moreEntries = 0;
      DirectoryCache cache = (DirectoryCache)this.findHandles.get(findHandle);
      DirectoryEntry[] entries = null;
      int lastIndex = 0;
      int firstIndex = 0;
      if(cache != null) {
         int start = cache.count - 1;
         firstIndex = start;
         entries = cache.entries;
         int limit = cache.limit;

         for(lastIndex = start; lastIndex < limit && lastIndex < maxEntries + firstIndex; ++lastIndex) {
            DirectoryEntry entry = entries[lastIndex];
            if(entry != null) {
               if(totalSize + 6 * 2 + entry.nameLength + entry.shortNameLength > maxBytes) {
                  moreEntries = 1;
                  // Storing lastIndex + 1 makes the next call resume at lastIndex, the entry that
                  // did not fit.
                  cache.count = lastIndex + 1;
                  break;
               }

               totalSize += 6 * 2 + entry.nameLength + entry.shortNameLength;
            }
         }

         // Reaching maxEntries before limit also leaves entries unsent, so the cache position is
         // saved the same way.
         if(moreEntries == 0 && lastIndex < limit) {
            moreEntries = 1;
            cache.count = lastIndex + 1;
         }

         // Once the search is exhausted, its handle is removed and 65535 is sent in its place, so
         // a later findNext with the old handle gets 1283.
         if(moreEntries == 0 && status == 0) {
            status = 4609;
            this.findHandles.remove(findHandle);
            findHandle = '\uffff';
         }
      } else {
         status = 1283;
      }

      return CDMVirtualDriver.buildDirectoryEntries(requestId, status, findHandle, totalSize, lastIndex, entries, firstIndex, false);
   }

   void releaseFind(int handle) {
      // Drops a search that is not read to its end, freeing its slot for allocateSlot.
      this.findHandles.remove(handle);
   }

	// ------------------------------------------------------------------
   // Handle management
   // ------------------------------------------------------------------

   	void closeAll() {
	   // Close errors are ignored so that every open file is attempted before the cache is
	   // cleared.
	   Enumeration openFiles = this.fileHandles.elements();
	   while(openFiles.hasMoreElements()) {
		  OpenFile openFile = (OpenFile)openFiles.nextElement();

		  try {
			  openFile.close();
	      } catch (IOException e) {
	      }
	   }

	   this.fileHandles.clear();
	}


   byte[] closeFile(int requestId, int handle, boolean sendReply) {
      // A recorded disk write error is reported first, while the handle's notification still holds
      // the file name; removing the notification earlier would leave that message without the
      // name.
      this.reportDiskWriteError(handle);
      this.removePendingWrite(handle);
      this.removeNotification(handle);
      OpenFile openFile = (OpenFile)this.fileHandles.get(handle);
      if(openFile != null) {
         try {
            openFile.close();
         } catch (IOException e) {
            // A failed close is only shown as a warning; the handle is removed from the cache
            // either way.
            this.session.ui.showMessage("***CDM Warning***", "***" + "Couldn't close file: " + openFile.file + ".\n\n" + "Error was: " + e.getMessage() + "***");
         }
      }

      this.fileHandles.remove(handle);
      // Callers that pass sendReply false get null and send nothing.
      return sendReply?CDMVirtualDriver.buildCloseReply(requestId, handle):null;
   }

   // Opens an existing file for reading or writing.
   byte[] openFile(int requestId, int accessMode, String path, boolean restricted) {
      int status;
      int handle = 0xFFFF;
      // Bit 0 or bit 1 of accessMode asks for write access, which needs checkWrite; otherwise only
      // checkRead is needed. For example, accessMode 2 needs checkWrite, and accessMode 0 needs
      // checkRead.
      boolean wantsWrite = (accessMode & 1) == 1 || (accessMode & 2) == 2;
      boolean writeAllowed = wantsWrite && this.accessChecker.checkWrite(path);

      if(writeAllowed || (!wantsWrite && this.accessChecker.checkRead(path)))
      {
         String resolved = this.pathResolver.resolvePath(path, true);
         if(resolved == null)
         {
            // 0x308 is 776, the same status other methods use for a name that cannot be resolved.
            status = 0x00000308;
         }
         else
         {
            File file = this.pathResolver.toFile(resolved);
            // In restricted mode, bit 4 (0x10) of accessMode is refused at once with status 1283
            // and handle 65535.
            if(restricted && (accessMode & 0x10) == 16) {
               return CDMVirtualDriver.buildStatusReply(requestId, 1283, 65535);
            } else {
               boolean readable = file.canRead();
               boolean writable = file.canWrite();
               if(!file.exists()) {
                  // 0x208 is 520, the status getFileAttributes gives for a path that does not
                  // exist; 0x503 below is 1283.
                  status = 0x00000208;
               } else if(wantsWrite && !writable) {
                  status = 0x00000503;
               } else if(!readable) {
                  status = 0x00000503;
               } else if(!file.isFile()) {
                  status = 0x00000503;
               } else {
                  try {
                     // A slot is taken only after the OpenFile constructor succeeds, so a failed
                     // open leaves the handle at 0xFFFF.
                     handle = allocateSlot(this.fileHandles, new OpenFile(this, file, wantsWrite));
                     status = 0;
                  } catch (IOException e) {
                     status = 0x0000FF0E;
                  } catch (SecurityException e) {
                     status = 0x00000503;
                  }
               }
            }
         }
      }
      else
      {
         status = 0x00000503;
      }

      return CDMVirtualDriver.buildStatusReply(requestId, status, handle);
   }

   /**
    * Answers an open together with the file's attributes and, if requested, either a listing of
    * the directory part of path (when the file does not exist) or the start of the file's content,
    * all in one long packet.
    */
   byte[] openWithData(int requestId, int accessMode, String path, int dirLength, int listFlag, int readFlag, boolean restricted, int maxSize, String encoding) {
      byte[] listing = null;
      byte[] openReply = this.openFile(requestId, accessMode, path, restricted);
      // Handle and status are read back from the open reply as little-endian 16-bit values at
      // bytes 2-3 and 4-5; for example, bytes 2..5 of 0x05, 0x00, 0x00, 0x00 give handle 5 and
      // status 0.
      int handle = openReply[2] & 255 | (openReply[3] & 255) << 8;
      int status = openReply[4] & 255 | (openReply[5] & 255) << 8;
      if(status == 0) {
         // A newly opened handle starts with no pending or failed writes, and its path is recorded
         // so later write errors can name it.
         this.removePendingWrite(handle);
         this.removeDiskWriteError(handle);
         this.addNotification(handle, path);
      }

      byte[] attributes = this.getFileAttributes(requestId, path);
      // What remains of maxSize after the base size and both earlier replies goes to the listing;
      // for example, maxSize 512 with a 6-byte open reply and a 14-byte attribute reply leaves 512
      // - (12 + 6 + 14) = 480.
      int listSize = maxSize - (this.baseSize + openReply.length + attributes.length);
      String directory = directoryPrefix(path, dirLength);
      byte[] data = null;
      // Status 520 from openFile means the file does not exist; the first dirLength characters of
      // path are then listed, if listFlag asks for it.
      if(status == 520) {
         if(listFlag != 0 && path != null && dirLength > 0) {
            listing = this.buildDirectoryListing(directory, listSize, encoding);
         }
      } else if(status == 0 && readFlag != 0) {
         int offset = this.reserveSize;
         // maxSize is clamped at zero and then to the file size; maxSize 4096 on a 1000-byte file
         // reads 1000 bytes into the buffer at offset 12.
         int readLength = Math.max(0, maxSize);
         OpenFile openFile = (OpenFile)this.fileHandles.get(handle);
         if(openFile != null) {
            readLength = (int)Math.min((long)readLength, Math.max(0L, openFile.getSize()));
         }
         byte[] buffer = new byte[readLength + offset];
         int length = this.readChunk(requestId, handle, 0, readLength, buffer, offset);
         // readChunk returns offset plus bytes read, so data keeps the 12 leading bytes together
         // with the content.
         data = new byte[length];
         System.arraycopy(buffer, 0, data, 0, length);
      }

      return CDMVirtualDriver.buildLongPacket(openReply, attributes, listing, data);
   }

   /**
    * Gives status 1283 without read access, 776 when the name cannot be resolved and 520 when the
    * file does not exist; otherwise it reports the size, the attribute bits and the DOS timestamp
    * from the name mapper.
    */
   byte[] getFileAttributes(int requestId, String path) {
      int size = 0;
      int attributes = 0;
      long timestamp = 0L;
      boolean readAllowed = this.accessChecker.checkRead(path);
      String resolved = this.pathResolver.resolvePath(path, false);
      int status;
      if(!readAllowed) {
         status = 1283;
      } else if(resolved == null) {
         status = 776;
      } else {
         File file = this.pathResolver.toFile(resolved);
         if(file.exists()) {
            status = 0;
            size = (int)file.length();
            if(!file.canWrite()) {
               // The bits combine: a read-only hidden directory gives 1 | 16 | 2 = 19.
               attributes |= 1;
            }

            if(file.isDirectory()) {
               attributes |= 16;
            }

            if(file.isHidden()) {
               attributes |= 2;
            }

            timestamp = this.pathResolver.getDosTimestamp(file);
         } else {
            status = 520;
         }
      }

      return CDMVirtualDriver.buildFileInfo(requestId, status, size, attributes, timestamp);
   }

   /**
    * Like openWithData without the open: the attributes, plus a listing of the directory part of
    * path when the path does not exist and listFlag asks for it, with a budget of maxSize less 16
    * bytes.
    */
   byte[] readFileData(int requestId, String path, int dirLength, int listFlag, int maxSize, String encoding) {
      byte[] attributes = this.getFileAttributes(requestId, path);
      byte[] listing = null;
      // The status is read from the attribute reply's little-endian bytes 2-3.
      int status = attributes[2] & 255 | (attributes[3] & 255) << 8;
      String directory = directoryPrefix(path, dirLength);
      if(status == 520) {
         if(listFlag != 0 && path != null && dirLength > 0) {
            listing = this.buildDirectoryListing(directory, maxSize - this.chunkSize, encoding);
         }
      }

      return CDMVirtualDriver.concatPacketsWithTail(attributes, listing);
   }

   private static String directoryPrefix(String path, int dirLength) {
      // dirLength is clamped to 0..path.length(); 'A:\DIR\FILE.TXT' with dirLength 7 gives
      // 'A:\DIR\', and dirLength 50 gives the whole path.
      int end = Math.max(0, Math.min(dirLength, path.length()));
      return path.substring(0, end);
   }

   /**
    * Reports 0 when the path exists and 776 when it is missing or cannot be resolved, together
    * with whether the drive table requires a prompt for the path; access is checked before
    * existence.
    */
   byte[] checkExists(int requestId, int flags, String path) {
      int status;
      boolean promptRequired = false;
      boolean readAllowed = this.accessChecker.checkRead(path);
      String resolved = this.pathResolver.resolvePath(path, false);
      if(!readAllowed) {
         status = 1283;
      } else if(resolved == null) {
         status = 776;
      } else {
         File file = this.pathResolver.toFile(resolved);
         promptRequired = this.accessChecker.isPromptRequiredForPath(path);
         if(file.exists()) {
            status = 0;
         } else {
            status = 776;
         }
      }

      return CDMVirtualDriver.buildCapabilities(requestId, status, promptRequired);
   }

   /**
    * Creates one level with File.mkdir, so a path whose parent does not exist ends in status 7438;
    * an existing path gives 20492.
    */
   byte[] createDirectory(int requestId, int flags, int attributes, int date, int time, String path) {
      int status;
      boolean writeAllowed = this.accessChecker.checkWrite(path);
      String resolved = this.pathResolver.resolvePath(path, false);
      if(!writeAllowed) {
         status = 1283;
      } else if(resolved == null) {
         status = 776;
      } else {
         File directory = this.pathResolver.toFile(resolved);

         try {
            if(directory.exists()) {
               status = 20492;
            } else if(!directory.mkdir()) {
               status = 7438;
            } else {
               status = 0;
            }
         } catch (SecurityException e) {
            status = 1283;
         }
      }

      return CDMVirtualDriver.buildDriveStatus(requestId, status);
   }

   /**
    * Picks create or open from the disposition bits, tested in this order: bits 0 and 2 together
    * delete and recreate the file, bits 0 and 1 open it or create it, bit 1 opens an existing
    * file, and bit 0 alone creates a new one. Because the combined cases are tested first, they
    * take precedence over the single bits.
    */
   byte[] openOrCreate(int requestId, int accessMode, int disposition, int attributes, int date, int time, String path) {
      int handle = '\uffff';
      int status = 0;
      String resolved = this.pathResolver.resolvePath(path, false);
      // Here an unresolvable name gives 1283 rather than the 776 used by the other methods.
      if(resolved == null) {
         status = 1283;
      } else {
         File file = this.pathResolver.toFile(resolved);
         boolean wantsWrite = (accessMode & 1) == 1 || (accessMode & 2) == 2;
         boolean needsWrite = wantsWrite;
         boolean exists = file.exists();
         // Open-or-create needs write access only when the file is absent and will be created.
         if((disposition & 3) == 3) {
            needsWrite |= !exists;
         }

         // Replacing (bits 0 and 2) and a disposition of exactly 1 always need write access.
         if((disposition & 5) == 5 || disposition == 1) {
            needsWrite = true;
         }

         boolean writeAllowed = needsWrite && this.accessChecker.checkWrite(path);
         boolean accessAllowed = writeAllowed || (!needsWrite && this.accessChecker.checkRead(path));
         boolean fileWritable = writeAllowed && file.canWrite();
         boolean create = false;
         boolean open = false;
         if(!accessAllowed) {
            status = 1283;
         } else if(exists && this.pathResolver.resolvePath(path, true) == null) {
            status = 776;
         } else if((disposition & 5) == 5) {
            try {
               if(!writeAllowed) {
                  status = 1283;
               } else if(exists && !fileWritable) {
                  status = 1283;
               } else if(exists && !file.delete()) {
                  status = 1283;
               } else {
                  create = true;
               }
            } catch (SecurityException e) {
               status = 1283;
            }
         } else if((disposition & 3) == 3) {
            if(exists) {
               if(needsWrite && !fileWritable) {
                  status = 1283;
               } else {
                  open = true;
               }
            } else if(writeAllowed) {
               create = true;
            } else {
               status = 1283;
            }
         } else if((disposition & 2) == 2) {
            if(exists) {
               if(!accessAllowed) {
                  status = 1283;
               } else if(needsWrite && !fileWritable) {
                  status = 1283;
               } else {
                  open = true;
               }
            } else {
               status = 520;
            }
         } else if((disposition & 1) == 1) {
            if(exists) {
               status = 20492;
            } else if(writeAllowed) {
               create = true;
            } else {
               status = 1283;
            }
         }

         // A disposition that matches no branch, for example 0 or 4, leaves status 0 with nothing
         // to do; this is reported as 65294.
         if(!create && !open) {
            if(status == 0) {
               status = 65294;
            }
         } else {
            try {
               if(create) {
                  // The file is created before OpenFile is constructed. OpenFile receives
                  // wantsWrite, not needsWrite, so a create with a read-only accessMode yields a
                  // read-only handle.
                  this.createNewFile(file);
               }

               handle = allocateSlot(this.fileHandles, new OpenFile(this, file, wantsWrite));
            } catch (FileNotFoundException e) {
               status = 520;
            } catch (SyncFailedException e) {
               status = 7438;
            } catch (IOException e) {
               status = 65294;
            } catch (SecurityException e) {
               status = 1283;
            }
         }
      }

      return CDMVirtualDriver.buildAck(requestId, handle, status);
   }

   byte[] openAndTrack(int requestId, int accessMode, int disposition, int attributes, int date, int time, String path) {
      byte[] openReply = this.openOrCreate(requestId, accessMode, disposition, attributes, date, time, path);
      // The handle is read from reply bytes 2-3 and masked to 16 bits. On status 0, the handle's
      // write records are reset and its path is recorded, as in openWithData.
      int handle = ByteUtil.readShort(openReply, 2) & 0xffff;
      if(ByteUtil.readShort(openReply, 4) == 0) {
         this.removePendingWrite(handle);
         this.removeDiskWriteError(handle);
         this.addNotification(handle, path);
      }

      return CDMVirtualDriver.concatPackets(openReply, this.getFileAttributes(requestId, path));
   }

   protected void createNewFile(File file) throws IOException
   {
      // The boolean result is not checked: an existing file is left as it is and raises no error
      // here.
      file.createNewFile();
   }

   /**
    * Reports the open file's current length as read from its RandomAccessFile: 1283 for an unknown
    * handle, 520 if the file no longer exists and 6414 if reading the length fails.
    */
   byte[] getFileTimesReply(int requestId, int handle, int flags) {
      OpenFile openFile = (OpenFile)this.fileHandles.get(handle);
      long length = 0L;
      int status;
      if(openFile == null) {
         status = 1283;
      } else if(openFile.file.exists()) {
         try {
            length = openFile.raf.length();
            status = 0;
         } catch (IOException e) {
            status = 6414;
         }
      } else {
         status = 520;
      }

      return CDMVirtualDriver.buildTimestamp(requestId, handle, length, status);
   }

   /**
    * Reads up to length bytes at position into buffer from offset on, then has writeFileTime put
    * the status, count and current size into the same buffer. The return value, offset +
    * bytesRead, is the packet length; an unknown handle gives 1283 with no data.
    */
   int readChunk(int requestId, int handle, int position, int length, byte[] buffer, int offset) {
      OpenFile openFile = (OpenFile)this.fileHandles.get(handle);
      int bytesRead = 0;
      long size = 0L;
      int status;
      if(openFile == null) {
         status = 1283;
      } else {
         try {
            bytesRead = readAt(buffer, offset, position, length, openFile.raf);
            status = 0;
         } catch (FileNotFoundException e) {
            status = 520;
         } catch (IOException e) {
            status = 65294;
         }

         // The size is taken after the read attempt, even when the read failed.
         size = openFile.getSize();
      }

      CDMVirtualDriver.writeFileTime(buffer, requestId, handle, status, bytesRead, size);
      return offset + bytesRead;
   }


   private static int readAt(byte[] b, int off, int pos, int len, RandomAccessFile raf) throws IOException
   {
      raf.seek(pos);
      int got = raf.read(b, off, len);
      // A read at or past the end of file returns -1, which counts as 0 bytes; a single read may
      // return fewer than len bytes.
      if(got < 0) got = 0;
      return got;
   }

   /**
    * Reads file data back only when the file is larger than the size the client sent as sizeHigh
    * and sizeLow; for example, sizeHigh 1 and sizeLow 16 expect 65552 bytes. Otherwise no bytes
    * are read and the lock flag written into the buffer is false.
    */
   int writeChunk(int requestId, int handle, int position, int length, int flags, int sizeHigh, int sizeLow, byte[] buffer, int offset) {
      long expectedSize = (sizeHigh << 16) + sizeLow;
      OpenFile openFile = (OpenFile)this.fileHandles.get(handle);
      long size = 0L;
      int bytesRead = 0;
      int status;
      boolean larger;
      if(openFile == null) {
         status = 1283;
         larger = false;
      } else {
         size = openFile.getSize();
         larger = size > expectedSize;

         try {
            if(larger) {
               bytesRead = readAt(buffer, offset, position, length, openFile.raf);
            }
            status = 0;
         } catch (FileNotFoundException e) {
            status = 520;
         } catch (IOException e) {
            status = 65294;
         }
      }

      CDMVirtualDriver.writeFileTime(buffer, requestId, handle, status, bytesRead, size);
      CDMVirtualDriver.writeLockFlag(buffer, larger);
      return bytesRead + offset;
   }

   /**
    * Reports the size through OpenFile.getSize, whereas getFileTimesReply asks the
    * RandomAccessFile for its length.
    */
   byte[] getFileTimes(int requestId, int handle) {
      OpenFile openFile = (OpenFile)this.fileHandles.get(handle);
      long size = 0L;
      int status;
      if(openFile == null) {
         status = 1283;
      } else if(openFile.file.exists()) {
         status = 0;
         size = openFile.getSize();
      } else {
         status = 520;
      }

      return CDMVirtualDriver.buildFileAttributes(requestId, status, handle, size);
   }

   byte[] writeData(int requestId, int handle, int position, int length, byte[] data, byte command) {
      OpenFile openFile = (OpenFile)this.fileHandles.get(handle);
      // Command 4 unmarks the handle and any other command marks it for flushPendingWrites; this
      // happens before the handle is checked, whatever the write's outcome.
      if(command == 4) {
         this.removePendingWrite(handle);
      } else {
         this.addPendingWrite(handle);
      }

      int status;
      if(openFile == null) {
         status = 1283;
      } else if(!openFile.writable) {
         status = 1283;
      } else if(!openFile.file.exists()) {
         status = 520;
      } else if(!openFile.file.isFile()) {
         status = 1283;
      } else {
         // Runs before the seek and write, so it also takes effect when the write then fails.
         openFile.invalidateSize();
         RandomAccessFile raf = openFile.raf;

         try {
            raf.seek((long)position);
            raf.write(data);
            status = 0;
         } catch (FileNotFoundException e) {
            // The subclasses of IOException come first so they keep their own statuses; any other
            // IOException becomes 1283 if the file is no longer writable and 7438 otherwise.
            status = 520;
         } catch (EOFException e) {
            status = 7436;
         } catch (SyncFailedException e) {
            status = 7438;
         } catch (IOException e) {
            if(!openFile.file.canWrite()) {
               status = 1283;
            } else {
               status = 7438;
            }
         } catch (SecurityException e) {
            status = 1283;
         }
      }

      // On success, the requested length is reported as written. A failure with command 26 is
      // recorded and shown to the user when the handle is closed.
      int written = status == 0?length:0;
      if(status != 0 && command == 26) {
         this.addDiskWriteError(handle);
      }

      return CDMVirtualDriver.buildAccessReply(requestId, handle, status, written, command);
   }

   byte[] setFileSize(int requestId, int handle, long size) {
      OpenFile openFile = (OpenFile)this.fileHandles.get(handle);
      int status;
      if(openFile == null) {
         status = 1283;
      } else if(!openFile.writable) {
         status = 1283;
      } else if(!openFile.file.canWrite()) {
         status = 1283;
      } else {
         RandomAccessFile raf = openFile.raf;

         try {
            // Setting the current length is answered with 0 without touching the file; any other
            // size goes through truncateFile.
            if(size == raf.length()) {
               status = 0;
            } else {
               status = this.truncateFile(openFile, size);
            }
         } catch (IOException e) {
            status = 7438;
         }
      }

      return CDMVirtualDriver.buildTreeReply(requestId, handle, status);
   }

   /**
    * RandomAccessFile.setLength can extend the file as well as shorten it; exceptions reach
    * setFileSize, which reports 7438.
    */
   protected int truncateFile(OpenFile openFile, long size) throws IOException
   {
      openFile.invalidateSize();
      openFile.raf.setLength(size);
      return 0;
   }

   byte[] renameFile(int requestId, String from, String to)
   {
      // Both names need write access. The source is resolved with true and the target with false;
      // a missing source or an existing target gives 20492, and a failed File.renameTo gives 7438.
      boolean fromAllowed = this.accessChecker.checkWrite(from);
      boolean toAllowed = this.accessChecker.checkWrite(to);
      boolean allowed = fromAllowed && toAllowed;
      String resolvedFrom = this.pathResolver.resolvePath(from, true);
      String resolvedTo = this.pathResolver.resolvePath(to, false);
      int status;
      if(!allowed) {
         status = 1283;
      } else if(resolvedFrom == null || resolvedTo == null) {
         status = 776;
      } else {
         File source = this.pathResolver.toFile(resolvedFrom);
         File target = this.pathResolver.toFile(resolvedTo);
         if(!source.exists() || target.exists()) {
            status = 20492;
         } else {
            try {
               if(!source.renameTo(target)) {
                  status = 7438;
               } else {
                  status = 0;
               }
            } catch (SecurityException e) {
               status = 1283;
            }
         }
      }

      return CDMVirtualDriver.buildNamedReply(requestId, status);
   }

   /**
    * Same steps as removeFile, except that an unresolvable or missing name gives 520 and the reply
    * comes from buildSymlinkReply.
    */
   byte[] deleteFile(int requestId, String path) {
      int status;
      boolean writeAllowed = this.accessChecker.checkWrite(path);
      String resolved = this.pathResolver.resolvePath(path, true);
      if(!writeAllowed) {
         status = 1283;
      } else if(resolved == null) {
         status = 520;
      } else {
         File file = this.pathResolver.toFile(resolved);

         try {
            if(!file.exists()) {
               status = 520;
            } else if(!file.delete()) {
               status = 7438;
            } else {
               status = 0;
            }
         } catch (SecurityException e) {
            status = 1283;
         }
      }

      return CDMVirtualDriver.buildSymlinkReply(requestId, status);
   }

   /**
    * Always answers with status 0 and performs no file operation.
    */
   byte[] noOpSuccess(int requestId, String path, int flags) {
      return CDMVirtualDriver.buildFileSizeReply(requestId, 0);
   }

   /**
    * Always answers with status 0 for the given handle and performs no file operation.
    */
   byte[] noOpSuccessWithHandle(int requestId, int handle, int offset, int length) {
      return CDMVirtualDriver.buildFileMoveReply(requestId, handle, 0);
   }

   /**
    * File.delete is used, so an empty directory is removed as well, while a non-empty one fails
    * with 7438; a missing name gives 776.
    */
   byte[] removeFile(int requestId, String path) {
      int status;
      boolean writeAllowed = this.accessChecker.checkWrite(path);
      String resolved = this.pathResolver.resolvePath(path, true);
      if(!writeAllowed) {
         status = 1283;
      } else if(resolved == null) {
         status = 776;
      } else {
         File file = this.pathResolver.toFile(resolved);

         try {
            if(!file.exists()) {
               status = 776;
            } else if(!file.delete()) {
               status = 7438;
            } else {
               status = 0;
            }
         } catch (SecurityException e) {
            status = 1283;
         }
      }

      return CDMVirtualDriver.buildAttrReply(requestId, status);
   }

   /**
    * No lock is taken: the reply's status is 1283 when denied is true and 0 otherwise.
    */
   byte[] setLocked(int requestId, int handle, int offset, int length, int flags, boolean denied) {
      int status = denied?1283:0;
      return CDMVirtualDriver.buildFlushReply(requestId, handle, status);
   }

   /**
    * Always answers with status 0 for the given handle and performs no file operation.
    */
   byte[] noOpWithFlag(int requestId, int handle, int offset, int length) {
      return CDMVirtualDriver.buildCopyReply(requestId, handle, 0);
   }

   void clearPendingWrites(int[] handles) {
      // Handles that are not marked are passed over.
      for(int i = 0; i < handles.length; ++i) {
         this.removePendingWrite(handles[i]);
      }

   }

   // Remembers the file name for a handle so that write errors can name it.
   private void addNotification(int handle, String name) {
      // When all 32 slots are taken, the name is not recorded, and later messages list nothing for
      // that handle.
      for(int i = 0; i < 32; ++i) {
         if(this.notifications[i] == null) {
            this.notifications[i] = new IndexedName(handle, name);
            break;
         }
      }

   }

   private void removeNotification(int handle) {
      // Only the first slot that matches the handle is cleared.
      for(int i = 0; i < 32; ++i) {
         if(this.notifications[i] != null && this.notifications[i].index == handle ) {
            this.notifications[i] = null;
            break;
         }
      }

   }

   // Reports any errors from previous write operations to the user.
   public void flushPendingWrites()
   {
      // The message lists only the first pendingWriteCount ids; resetting the count afterwards
      // means each marked handle is reported once.
      if(this.pendingWriteCount > 0) {
         this.notifyUser("CONNECTION_WRITE_ERROR", this.pendingWriteCount, this.pendingWriteIds);
      }

      this.pendingWriteCount = 0;
   }

   private void addPendingWrite(int handle) {
      // Keeps the ids distinct; once 32 handles are held, new ones are not recorded.
      for(int i = 0; i < this.pendingWriteCount; ++i) {
         if(this.pendingWriteIds[i] == handle) {
            return;
         }
      }if(this.pendingWriteCount < 32) {
         this.pendingWriteIds[this.pendingWriteCount++] = handle;
      }

   }

   private void addDiskWriteError(int handle) {
      // Keeps the ids distinct; once 32 handles are held, new ones are not recorded.
      for(int i = 0; i < this.diskWriteErrorCount; ++i) {
         if(this.diskWriteErrorIds[i] == handle) {
            return;
         }
      }if(this.diskWriteErrorCount < 32) {
         this.diskWriteErrorIds[this.diskWriteErrorCount++] = handle;
      }

   }

   private void removeDiskWriteError(int handle) {
      for(int i = 0; i < this.diskWriteErrorCount; ++i) {
         if(this.diskWriteErrorIds[i] == handle) {
            // Later ids shift down one place to keep the used part contiguous: ids [4, 7, 9] with
            // 7 removed become [4, 9] with count 2.
            for(int j = i; j + 1 < this.diskWriteErrorCount; ++j) {
               this.diskWriteErrorIds[j] = this.diskWriteErrorIds[j + 1];
            }

            --this.diskWriteErrorCount;
            return;
         }
      }

   }

   private void removePendingWrite(int handle) {
      for(int i = 0; i < this.pendingWriteCount; ++i) {
         if(this.pendingWriteIds[i] == handle) {
            // Later ids shift down one place, as in removeDiskWriteError, so the first
            // pendingWriteCount entries stay the marked ones.
            for(int j = i; j + 1 < this.pendingWriteCount; ++j) {
               this.pendingWriteIds[j] = this.pendingWriteIds[j + 1];
            }

            --this.pendingWriteCount;
            return;
         }
      }

   }

   // Shows a write error message listing the names of the given handles.
   private void notifyUser(String messageKey, int count, int[] handles) {
      String message = messages.getString(messageKey);
      // MessageFormat fills the placeholder in CDM_ACCESS_TITLE with the CDM_TITLE_WRITE text.
      String title = MessageFormat.format(messages.getString("CDM_ACCESS_TITLE"), messages.getString("CDM_TITLE_WRITE"));
      String names = "";

      // Appends one line per handle that still has a recorded name; handles without a notification
      // add nothing to the text.
      for(int i = 0; i < count; ++i) {
         int handle = handles[i];

         for(int j = 0; j < 32; ++j) {
            if(this.notifications[j] != null && this.notifications[j].index == handle ) {
               names = new StringBuffer().append(names).append(this.notifications[j].name).append("\n").toString();
               break;
            }
         }
      }

      String text = new StringBuffer().append(message).append(names).toString();
      this.session.ui.showMessage(title, text);
   }

   private void reportDiskWriteError(int handle) {
      for(int i = 0; i < this.diskWriteErrorCount; ++i) {
         if(this.diskWriteErrorIds[i] == handle) {
            // Reports the single handle and then forgets its error, so the message is shown at
            // most once per failure record.
            this.notifyUser("DISK_WRITE_ERROR", 1, new int[] { handle });
            this.removeDiskWriteError(handle);
            break;
         }
      }

   }

   // Builds the directory listing of name hashes. The first listing also carries
   // the 256-byte character table; listState tells the receiver what follows.
   private byte[] buildDirectoryListing(String directory, int maxSize, String encoding) {
      String resolved = this.pathResolver.resolvePath(directory, false);
      int length = 0;
      File dir = new File(resolved);
      String[] names = null;
      if(dir.exists() && dir.isDirectory()) {
         names = dir.list();
      }

      // Room for the 256-byte table, up to 4 bytes per name and one more byte, capped at maxSize -
      // 4 for the header and never negative: 10 names with maxSize 1000 give min(996, 297) = 297
      // bytes.
      int needed = 256 + 4 * (names == null ? 0 : names.length) + 1;
      byte[] buffer = new byte[Math.max(0, Math.min(maxSize - 4, needed))];
      // Built once per handler: entry 0 is 0, entries 1..127 are ((i & 31) + 1) * 7, and entries
      // 128..255 are 0xE7. For example, entry 65 is (1 + 1) * 7 = 14.
      if(!charTableReady) {
         this.charTable[0] = '\0';
         for(int i = 1; i < 256; ++i) {
            if(i < 128) {
               this.charTable[i] = (char)(((i & 0x1f) + 1) * 7);
            } else {
               this.charTable[i] = '\u00e7';
            }
         }

         charTableReady = true;
      }

      byte[] tableBytes = new byte[256];
      for(int i = 0; i < 256; ++i) {
         // Every table value is below 256, so the byte cast keeps its low 8 bits unchanged.
         tableBytes[i] = (byte)this.charTable[i];
      }

      // Each listing starts with the table until one complete listing has carried it. If the
      // buffer cannot hold the 256 bytes, the names are dropped, which leads to state 0 and an
      // empty payload.
      if(!listingComplete) {
         if(tableBytes.length > buffer.length) {
            names = null;
         } else {
            System.arraycopy(tableBytes, 0, buffer, length, tableBytes.length);
            length += tableBytes.length;
         }
         this.listState = 3;
      } else {
         this.listState = 2;
      }

      // Each name costs 2 or 4 bytes from buildPathEntry. The first entry that does not fit ends
      // the loop, because i is pushed past the end, and sets state 1.
      if(names != null && names.length != 0) {
         for(int i = 0; i < names.length; ++i) {
            String name = names[i];
            if(ClientConfig.isFileNameConversionEnabled()) {
               name = NameConverter.convert(names[i]);
            }

            byte[] entry = this.buildPathEntry(name, encoding);
            // The strict comparison always leaves at least one byte of the buffer unused, which
            // the extra 1 in needed accounts for.
            if(length + entry.length < buffer.length) {
               System.arraycopy(entry, 0, buffer, length, entry.length);
               length += entry.length;
            } else {
               i = names.length;
               this.listState = 1;
            }
         }
      } else {
         this.listState = 0;
      }

      int dataLength = length;
      int reserved = 0;
      // Only state 3, the table plus every name, marks the table as sent. States 0 and 1 send a
      // header with zero length and no data, so a listing cut short sends no names at all.
      if(this.listState == 3) {
         listingComplete = true;
      } else if(this.listState == 0 || this.listState == 1) {
         dataLength = 0;
         reserved = 0;
      }

      // The header holds the state in byte 0, a zero in byte 1 and the data length in bytes 2-3,
      // followed by the data; state 2 with five 2-byte entries gives a 14-byte result.
      byte[] result = new byte[dataLength + 4];
      result[0] = (byte)this.listState;
      result[1] = (byte)reserved;
      ByteUtil.writeShort(result, 2, dataLength);
      System.arraycopy(buffer, 0, result, 4, dataLength);
      return result;
   }

   private byte[] buildPathEntry(String name, String encoding) {
      int maxLength = 255;
      // Names are cut to 255 characters before hashing.
      if(name.length() > maxLength ) {
         name = name.substring(0, maxLength );
      }

      byte[] entry;
      // A name that isValid83Name accepts gives a 2-byte entry holding its hash. Any other name
      // gives 4 bytes: the long name's hash followed by the hash of the short name from
      // getShortName.
      if(this.pathResolver.isValid83Name(name, encoding)) {
         entry = new byte[2];
         ByteUtil.writeShort(entry, 0, this.hashPath(name, encoding));
      } else {
         entry = new byte[4];
         // The offset returned by writeShort is where the second hash goes.
         int offset = ByteUtil.writeShort(entry, 0, this.hashPath(name, encoding));
         int shortHash = this.hashPath(this.pathResolver.getShortName(name, encoding), encoding);
         ByteUtil.writeShort(entry, offset, shortHash);
      }

      return entry;
   }

   // 16-bit hash of the name bytes mapped through the character table; 0 only for an empty name.
   private int hashPath(String name, String encoding) {
      if(name != null && name.length() != 0) {
         byte[] bytes;

         try {
            // Bytes come from the requested encoding, with the platform default used if the
            // encoding is unknown or fails.
            bytes = name.getBytes(encoding);
         } catch (Exception e) {
            bytes = name.getBytes();
         }

         char[] table = this.charTable;
         // For each 4-byte group the pair advances as next = previous + current modulo 2^32, so
         // every group is mixed with a different value.
         long previous = 1134903170L;
         long current = 1836311903L;
         int modulus = 63997;
         int hash = 0;

         int index = 0;
         while(index <= bytes.length - 4) {
            // Four table-mapped bytes form a little-endian word; its sum with next, modulo 63997,
            // is XORed into hash. Every term is below 63997, so the XOR stays below 65536.
            long word = table[bytes[index] & 255] | table[bytes[index + 1] & 255] << 8 | table[bytes[index + 2] & 255] << 16 | table[bytes[index + 3] & 255] << 24;
            index += 4;
            long next = (previous + current) & 4294967295L;
            previous = current;
            current = next;
            hash ^= (int)((((word & 4294967295L) + next) & 4294967295L) % modulus);
         }

         // Up to three leftover bytes form a final partial word with one more step of the
         // sequence; a 6-byte name gives one full word and a 2-byte tail.
         if(index < bytes.length) {
            long word = table[bytes[index++] & 255];
            if(index < bytes.length) {
               word |= (long)((table[bytes[index++] & 255] & 255) << 8);
               if(index < bytes.length) {
                  word |= (long)((table[bytes[index++] & 255] & 255) << 16);
               }
            }

            long next = (previous + current) & 4294967295L;
            hash ^= (int)((((word & 4294967295L) + next) & 4294967295L) % modulus);
         }

         // A zero result becomes 1, so 0 is returned only for a null or empty name, and callers
         // can tell such a name apart from any real hash.
         hash &= '\uffff';
         if(hash == 0) {
            hash = 1;
         }

         return hash;
      } else {
         return 0;
      }
   }

}
