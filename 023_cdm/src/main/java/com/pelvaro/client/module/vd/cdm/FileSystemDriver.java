package com.pelvaro.client.module.vd.cdm;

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

import com.pelvaro.client.ClientConfig;
import com.pelvaro.client.Platform;
import com.pelvaro.client.TempFileUtil;
import com.pelvaro.client.session.ClientSession;
import com.pelvaro.client.util.IntObjectTable;
import netscape.security.PrivilegeManager;

class FileSystemDriver implements DriveAccessFlags
{
  private final static int ENTRY_HEADER_SIZE = 4+4+4;
  private final static int COPY_BUFFER_SIZE = 512;

  private ShortNameMapper pathResolver;
  // mappings of all the open files
  private IntObjectTable openFiles = new IntObjectTable();
  // mappings of all the searches
  private IntObjectTable searches = new IntObjectTable();
  // used when a handle was not allocated
  private final static int NO_HANDLE = 0xFFFF;
  private final static int MAX_HANDLE_INDEX = 0xFFFF;

  private DriveMappingTable permissions;
  private ClientSession session;

  FileSystemDriver(DriveMappingTable driveMappings, ClientSession session)
  {
    // The same mapping table drives both path resolution and the permission checks.
    pathResolver = new ShortNameMapper(driveMappings);    
    this.permissions = driveMappings;
    this.session = session;
  }

  // returns true if the passed in dir String is usable, false otherwise
  static boolean checkDirectory(String dir, boolean applet)
  {
    if(dir == null)
    {
      return false; // bad
    }
    else if(applet)
    {
      // In an applet the directory is accepted without touching the file system.
      return true; // good for now
    }
    else
    {
      File f = new File(dir);
      // The read privilege is enabled before isDirectory queries the file system.
      if(ClientConfig.usesPrivilegeManager())
      {
        PrivilegeManager.enablePrivilege("UniversalFileRead");
      }

      if(!f.isDirectory())
      {
        return false; // failed
      }
    }
    // if we've made it this far, we're good
    return true;
  }

  // Finds a free slot for an open handle
  private int findFreeSlot(int baseIndex, IntObjectTable table)
  {
    // Probes linearly upward from baseIndex, wrapping to 0 at MAX_HANDLE_INDEX. A full lap back to
    // baseIndex means every slot is taken and NO_HANDLE is returned. Callers hold the table's lock
    // so the slot found stays free until they put into it.
    int index = baseIndex;
    while(table.containsKey(index))
    {
      index++;
      if (index == baseIndex)
      {
        // we've looped through the table and still no luck...
        return NO_HANDLE;
      }
      else if(index == MAX_HANDLE_INDEX)
      {
        index = 0;
      }
    }
    return index;
  }

  // starts a directory listing and returns the first batch of entries
  byte[] openDirectory(int infoClass, int slice, int maxBytes, int maxEntries, String spec)
  {
    String resolved = pathResolver.resolvePath(spec);
    File f = pathResolver.resolveFile(resolved);
    boolean canRead = permissions.isReadable(spec);

    if (canRead && ClientConfig.usesPrivilegeManager())
    {
      PrivilegeManager.enablePrivilege("UniversalFileRead");      
    }
   
    File dir = null;
    String parent = f.getParent();
    WildcardFilter filter = new WildcardFilter(f);

    if(parent != null)
    {
      dir = new File(parent);
    }

    int resultFlags = 0;
    int totalSize = 0;
    boolean overflow = false;
    int numResults = 0;
    int client_maxes_max = 0;
    int tableHandle = NO_HANDLE;
    // index counts positions in the combined listing, dots first and then list. Starting it at
    // slice skips that many entries from the front.
    int index = slice;
    FileEntry entry;    
    String [] list;
    DirectoryCache cache;

    FileEntry [] cacheList = new FileEntry [0];

    // Permission is checked against the unresolved spec, while the listing uses the resolved
    // file's parent directory.
    if(!canRead)
    {
      resultFlags = 1283;
    }
    else if(dir == null)
    {
      // A spec with no parent directory is reported as a missing path, the same as a directory
      // that doesn't exist.
      resultFlags = 776;
    }
    // See if the directory exists
    else if(!dir.exists())
    {      
      resultFlags = 776;      
    }
    else
    {
      try
      {
        resultFlags = 0;

        // Get the list of files in the current directory
        list = dir.list(filter);
            
        // File.list() may return null
        if (list == null)
        {
          list = new String [0];
        }

        // Check for dots to perform the back patching later
        int dotCount = 0;
        // A prefix match makes room for the "." and ".." entries at the front of the listing.
        if (filter.isPrefixMatch())
        {
          dotCount = 2;          
        }

        int cacheSize = dotCount + list.length;
        cacheList = new FileEntry [cacheSize];

        // Handle the magic files
        if(dotCount > 0)
        {
          // If either dot entry can't be built, dotCount drops by one so that list[index -
          // dotCount] below still starts at list[0].
          entry = FileEntry.fromFile(new File ("."), ".", pathResolver);

          if (entry != null)
          {
            cacheList[numResults] = entry;
            
            numResults++;
            index++;
          }
          else
          {
            // The number we prepared is now incorrect, we'll have to make
            // this fix up later
            dotCount--;
          }

          entry = FileEntry.fromFile(new File (".."), "..", pathResolver);
          if (entry != null)
          {
            cacheList[numResults] = entry;
            numResults++;
            index++;
          }
          else
          {
            // The number we prepared is now incorrect, we'll have to make
            // this fix up later
            dotCount--;
          }
        }

        // Process non-magic file entries.
        for(; index < (list.length + dotCount); index++)
        {
          // With both dots present and slice 0, index reaches 2 here and reads list[0].
          String file = list[index - dotCount];
          entry = FileEntry.fromFile(dir, file, pathResolver);

          if (entry != null)
          {
            cacheList[numResults] = entry;
            numResults++;
          }
        }

        // numResults now holds every entry built; it is reused below to count how many fit in this
        // reply.
        client_maxes_max = numResults;

        // Determine how many entries we can send back
        for(numResults = 0;
            (numResults < client_maxes_max) && (numResults < maxEntries);
            numResults++)
        {        
          entry = cacheList[numResults];
          if (entry != null)
          {
            // Each entry costs a 12-byte header plus both name lengths, so names of 12 and 8 bytes
            // take 32. The first entry that would push the total past maxBytes is left for a later
            // request.
            if(((ENTRY_HEADER_SIZE + entry.longNameLength + entry.shortNameLength + totalSize) > maxBytes))
            {
              // client will be waiting for a more information
              // in another request
              overflow = true;
              break;
            }
            else
            {
              totalSize += (ENTRY_HEADER_SIZE + entry.longNameLength + entry.shortNameLength);
            }
          }
        } 
      }
      catch (SecurityException e)
      {
        resultFlags = 1283;
      }

      // If there are entries on the server that we haven't returned yet then
      // we'll want to cache the directory.
      if(overflow || numResults < client_maxes_max)
      {
        // The position is stored one-based. readDirectory resumes at position - 1, which is the
        // first entry not sent here.
        cache = new DirectoryCache(numResults + 1, client_maxes_max, cacheList, dir);
        synchronized(searches)
        {
          // The search handle is drawn from the directory's hash folded to 16 bits and taken under
          // the searches lock.
          tableHandle = findFreeSlot(dir.hashCode() & MAX_HANDLE_INDEX, searches);      
          searches.put(tableHandle, cache);
        }
      }
      else if(resultFlags == 0)
      {        
        // We are sending all the results so we don't need a cache
        resultFlags = 4609;
      }
    }

    return CDMVirtualDriver.buildDirectoryReply(infoClass, resultFlags, tableHandle, totalSize, numResults, cacheList, 0, true);
  }

  // returns the next batch of entries of a cached directory listing
  byte[] readDirectory(int infoClass, int searchId, int maxBytes, int maxEntries)
  {
    int totalSize = 0;
    int currentResult = 0;
    int replyFlags = 0; // the result code
    boolean overflow = false;
    int bytesAccountedFor = 0; // the end index of the returned entries

    DirectoryCache cache = (DirectoryCache)searches.get(searchId);

    // take a local reference to the cache's list
    FileEntry [] entries = cache.entries;
    // here's the index where the FileEntries begin
    int listIndex = currentResult = cache.position - 1;
    int listSize = cache.size;

    // walk the entries that still fit into the reply
    while(currentResult < listSize && currentResult < listIndex + maxEntries)
    {
      // test to make sure this entry is valid
      if(entries[currentResult] == null)
      {
        continue;
      }

      if(ENTRY_HEADER_SIZE + entries[currentResult].longNameLength + entries[currentResult].shortNameLength + totalSize > maxBytes)
      {
        // they're going to want to know about this stuff too
        overflow = true;
        cache.position = currentResult + 1;
        break;
      }

      totalSize += ENTRY_HEADER_SIZE + entries[currentResult].longNameLength + entries[currentResult].shortNameLength;
      currentResult++;
    }

    // The end index, not the count, is passed on; together with listIndex it marks the slice that
    // was sent.
    bytesAccountedFor = currentResult;

    // Stopping on maxEntries with entries left also keeps the cache and saves the next position.
    if(!overflow && currentResult < listSize)
    {
      overflow = true;
      cache.position = currentResult + 1;
    }

    // Once everything is sent, the cache is dropped and NO_HANDLE is returned, so the client must
    // not reuse searchId.
    if(!overflow && replyFlags == 0)
    {
      // we were able to get all the files
      replyFlags = 4609;
      // free up the resources
      searches.remove(searchId);
      // don't return a handle since we've disposed of the cache
      searchId = NO_HANDLE;
    }

    return CDMVirtualDriver.buildDirectoryReply(
          infoClass,
          replyFlags,
          searchId,
          totalSize,
          bytesAccountedFor,
          entries,
          listIndex,
          false);
  }

  // frees up the directory cache related to {id}
  void releaseSearch(int id)
  {
    searches.remove(id);
  }

  // will close the file for id
  void closeFile(int id)
  {
    OpenFile of = (OpenFile) openFiles.get(id);

    if (of != null)
    {
      try
      {
        // The fields are cleared in finally, so a failed close still leaves no file or handle in
        // the entry.
        of.raf.close();
      }
      catch (IOException e)
      {
        session.showMessage("***CDM Warning***", "***Couldn't close file: " +
                        of.file +
                        ".\n\nError was: " +
                        e.getMessage() +
                        "***");
      }
      finally
      {
        of.file = null;
        of.raf = null;
      }
    }

    // Free out the slot.  We do this outside of the null check as a
    // failsafe even if what we expected to delete wasn't there.
    openFiles.remove(id);
  }

  // opens an existing file
  byte[] openFile(int infoClass, int infoFlags, String filename, boolean checkDirFlag)
  {
    String resolved = pathResolver.resolvePath(filename);
    File file = pathResolver.resolveFile(resolved);
    // used to signal an error
    int replyFlags = 0;
    // used to signal an open file id
    int id = NO_HANDLE;

    // if the create request is for a directory,
    // and we're not supposed to let the client
    // handle it, return an error
    if (checkDirFlag && (infoFlags & 0x10) == 0x10)
    {
      return CDMVirtualDriver.buildOpenReply(infoClass, 1283, NO_HANDLE);
    }

    // Bit 1 or bit 2 of infoFlags asks for write access, which selects "rw" below.
    boolean needsWriteAccess = ((infoFlags & 1) == 1) ||
      ((infoFlags & 2) == 2);
    boolean needsWritePermission = (needsWriteAccess)
      ? permissions.isWritable(filename) : false;
    // Read permission follows write permission when that is granted. A write request without write
    // permission leaves it false, and a plain read needs the mapping to be readable.
    boolean needsReadPermission = (!needsWritePermission)
      ? ((needsWriteAccess) ? false : permissions.isReadable(filename))
      : true;

    // Get the read permissions
    boolean canRead = false;
    if(needsReadPermission)
    {
      if(ClientConfig.usesPrivilegeManager())
      {
        PrivilegeManager.enablePrivilege("UniversalFileRead");
      }
      canRead = file.canRead();
    }

    // File.canWrite is only called when write access is actually needed
    // and the platform allows writing.
    boolean canWrite = false;
    if(needsWritePermission && !Platform.isWriteDisabled())
    {
      if(ClientConfig.usesPrivilegeManager())
      {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }
      canWrite = file.canWrite();
    }

    String flags = (needsWriteAccess ? "rw" : "r");

    // check permissions
    if (!needsReadPermission)
    {
      replyFlags = 1283;
    }
    else if(!file.exists())
    {
      replyFlags = 520;
    }
    // check for write permissions
    else if(needsWriteAccess && !canWrite)
    {
      replyFlags = 1283;
    }
    // check for read permissions
    else if(!canRead)
    {
      replyFlags = 1283;
    }
    // only plain files can be opened
    else if(!file.isFile())
    {
      replyFlags = 1283;
    }
    else
    {
      replyFlags = 0;

      try
      {
        // The file is opened before a slot is reserved, so a failed open never takes a table
        // entry.
        RandomAccessFile raf = new RandomAccessFile(file, flags);

        synchronized(openFiles)
        {
          int index = findFreeSlot(file.hashCode() & MAX_HANDLE_INDEX, openFiles);
          id = index;

          openFiles.put(index, new OpenFile(infoFlags, file, raf));
        }
      }
      catch (IOException e)
      {
        replyFlags = 65294;
      }
      catch (SecurityException e)
      {
        replyFlags = 1283;
      }
    }

    return CDMVirtualDriver.buildOpenReply(infoClass, replyFlags, id);
  }

  // returns file attributes for the file resolved by {filename}
  byte[] getAttributes(int infoClass, String filename)
  {
    String resolved = pathResolver.resolvePath(filename);
    File file = pathResolver.resolveFile(resolved);

    int attributes = 0;
    long timestamp = 0;
    int fileReadOnly = 0;
    int fileSize = 0;
    int replyFlags = 0;
    boolean canRead = permissions.isReadable(filename);

    if (canRead)
    {
      // With writing disabled, every file is reported as read-only.
      if(Platform.isWriteDisabled())
      {
        if(ClientConfig.usesPrivilegeManager())
        {
          PrivilegeManager.enablePrivilege("UniversalFileRead");
        }        
        fileReadOnly = 1;
      }
      else
      {
        if(ClientConfig.usesPrivilegeManager())
        {
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }        
        fileReadOnly = file.canWrite() ? 0 : 1;
      }
    }

    if (!canRead)
    {
      replyFlags = 1283;
    }
    else if (file.exists() == false)
    {
      replyFlags = 520;
    }
    else
    {
      replyFlags = 0;
      // compute the file length
      fileSize = (int)file.length();

      // is the file read only
      if(fileReadOnly != 0)
      {
        // In the attribute word, bit 1 marks read-only and 0x10 marks a directory.
        attributes |= 1;
      }
      // is the file a directory
      if(file.isDirectory())
      {
        attributes |= 0x10;
      }

      // get the last modified date
      timestamp = pathResolver.getDosTimestamp(file);
    }

    return CDMVirtualDriver.buildAttributesReply(infoClass, replyFlags, fileSize, attributes, timestamp);
  }

  // checks that the file resolved by {filename} exists
  byte[] queryFile(int infoClass, int infoFlags, String filename)
  {
    String resolved = pathResolver.resolvePath(filename);
    File file = pathResolver.resolveFile(resolved);
    // whether the mapping is read only
    boolean setReadOnly = permissions.isReadOnly(filename);
    // used to indicate errors
    int replyFlags = 0;
    boolean canRead = permissions.isReadable(filename);

    if(canRead && ClientConfig.usesPrivilegeManager())
    {
      PrivilegeManager.enablePrivilege("UniversalFileRead");
    }

    if(!canRead)
    {
      replyFlags = 1283;
    }
    else if (file.exists())
    {
      replyFlags = 0;
    }
    else
    {
      replyFlags = 776;
    }

    // The mapping's read-only state is reported even when the file is missing or unreadable.
    return CDMVirtualDriver.buildQueryReply(infoClass, replyFlags, setReadOnly);
  }

  // creates a new directory
  byte[] createDirectory(
                          int infoClass,
                          int infoFlags,
                          int attributes,
                          int shareAccess,
                          int accessFlags,
                          String filename)
  {
    String resolved = pathResolver.resolvePath(filename);
    File dir = pathResolver.resolveFile(resolved);

    int replyFlags = 0;
    boolean canWrite = permissions.isWritable(filename);

    if(canWrite)
    {
      // writing isn't supported on this platform
      if(Platform.isWriteDisabled())
      {
        canWrite = false;
      }
      else if(ClientConfig.usesPrivilegeManager())
      {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }
    }
    
    try
    {
      if(!canWrite)
      {
        replyFlags = 1283;
      }
      else if(dir.exists())
      {
        // An existing path, whether file or directory, is reported as 20492.
        replyFlags = 20492;
      }
      else if(dir.mkdir() == false)
      {
        // we got an IO error
        replyFlags = 7438;
      }
      else
      {
        replyFlags = 0;        
      }
    }
    catch (SecurityException e)
    {
      replyFlags = 1283;
    }

    return CDMVirtualDriver.buildCreateDirectoryReply(infoClass, replyFlags);
  }

  // opens, creates or replaces a file depending on createAction
  byte[] createFile(int infoClass,
                    int infoFlags,
                    int createAction,
                    int attributes,
                    int shareAccess,
                    int accessFlags,
                    String filename)
  {
    String resolved = pathResolver.resolvePath(filename);
    File file = pathResolver.resolveFile(resolved);
    RandomAccessFile raf = null;

    boolean requestWritePermission = (infoFlags & 1) == 1 ||
                    (infoFlags & 2) == 2;
    boolean needsWriteAccess = requestWritePermission;
    boolean needsWritePermission;
    boolean needsReadPermission;
    int replyFlags;
    String flags = (requestWritePermission ? "rw" : "r");

    if(ClientConfig.usesPrivilegeManager())
    {
      PrivilegeManager.enablePrivilege("UniversalFileRead");
    }

    boolean preexistingFile = file.exists();

    // opening a missing file creates it, which needs write access
    if((createAction & 3) == 3)
    {
      needsWriteAccess |= !preexistingFile;
    }
    // replacing or creating a file always needs write access
    if((createAction & 5) == 5 || createAction == 1)
    {
      needsWriteAccess = true;
    }

    boolean canWrite = false;
    needsWritePermission = (needsWriteAccess) ? permissions.isWritable(filename) : false;
    // Read permission is granted whenever write permission is. A write request without write
    // permission leaves both false.
    needsReadPermission = (!needsWritePermission) ? ((needsWriteAccess) ? false : permissions.isReadable(filename)) : true;

    if(needsWritePermission && !Platform.isWriteDisabled())
    {
      if(ClientConfig.usesPrivilegeManager())
      {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }
      canWrite = file.canWrite();
    }

    replyFlags = 0;
    // this will be filled in with the open file's ID
    int id = 0xFFFF;
    // whether the file has to be created before opening it
    boolean isCreation = false;
    // whether an existing file is opened
    boolean isOpen = false;

    // replace the file
    if ((createAction & 5) == 5)
    {
      try
      {
        if (!needsWritePermission)
        {
          replyFlags = 1283;
        }
        else if (preexistingFile && !canWrite)
        {
          replyFlags = 1283;
        }
        // delete the file if we can
        else if (preexistingFile && !file.delete())
        {
          replyFlags = 1283;
        }
        else
        {
          isCreation = true;
        }
      }
      catch (SecurityException e)
      {
        replyFlags = 1283;
      }
    }
    // open the file, creating it if it is missing
    else if ((createAction & 3) == 3)
    {
      if (preexistingFile)
      {
        if (!needsReadPermission)
        {
          replyFlags = 1283;
        }
        else if (needsWriteAccess && !canWrite)
        {
          replyFlags = 1283;
        }
        else
        {
          isOpen = true;
        }
      }
      else if (needsWritePermission)
      {
        isCreation = true;
      }
      else
      {
        replyFlags = 1283;
      }
    }
    // open it only, the file must exist
    else if ((createAction & 2) == 2)
    {
      if (preexistingFile)
      {
        if (!needsReadPermission)
        {
          replyFlags = 1283;
        }
        // we need to write, but can't
        else if (needsWriteAccess && !canWrite)
        {
          replyFlags = 1283;
        }
        else
        {
          isOpen = true;
        }
      }
      else
      {
        replyFlags = 520;
      }
    }
    // create it only, the file must not exist
    else if ((createAction & 1) == 1)
    {
      if (preexistingFile)
      {
        replyFlags = 20492;
      }
      else if (needsWritePermission)
      {
        isCreation = true;
      }
      else
      {
        replyFlags = 1283;
      }
    }

    // We've figured out if we can read/write/append this file, now we try
    // to open it.
    if (!isCreation && !isOpen)
    {
      if (replyFlags == 0)
      {
        replyFlags = 65294;
      }
    }
    else
    {
      try {
        // A new file is first created with an empty write and a sync under "rw", then closed. The
        // reopen below uses the requested mode, so a read-only request on a new file still gets an
        // "r" handle.
        if (isCreation == true) {
          // create the file
          raf = new RandomAccessFile(file, "rw"); // open as read-write so we can
          raf.write(new byte[0]); // write zero bytes (just to create the file)
          raf.getFD().sync(); // sync the file system
          raf.close(); // close the file
        }
        raf = new RandomAccessFile(file, flags);
        // success!
      } catch(FileNotFoundException e) {
        replyFlags = 520;
      } catch(SyncFailedException sfe) { // thrown by FileDescriptor.sync
        replyFlags = 7438;
      } catch (IOException e) {
        replyFlags = 65294;
      } catch (SecurityException e) {
        replyFlags = 1283;
      }
    }

    // Only a successful open gets a table slot; on any failure id stays 0xFFFF.
    if(replyFlags == 0)
    {
      synchronized(openFiles)
      {
        // The slot search starts at the path's hash folded to 16 bits. It runs under the table
        // lock so two opens can't take the same slot.
        int index = findFreeSlot(file.hashCode() & MAX_HANDLE_INDEX, openFiles);
        id = index;

        openFiles.put(index, new OpenFile(infoFlags, file, raf));
      }
    }

    return CDMVirtualDriver.buildCreateReply(infoClass, id, replyFlags);
  }

  // gets the length of the file for id
  byte[] getFileTime(int infoClass, int id, int reserved)
  {
    OpenFile of = (OpenFile)openFiles.get(id);
    File file = of.file;
    int replyFlags = 0;
    long timestamp = 0;

    if(ClientConfig.usesPrivilegeManager())
    {
      PrivilegeManager.enablePrivilege("UniversalFileRead");
    }

    if(file.exists())
    {
      timestamp = file.length();
      replyFlags = 0;
    }
    else
    {
      replyFlags = 520;
    }

    return CDMVirtualDriver.buildFileLengthReply(infoClass, id, timestamp, replyFlags);
  }

  // called from a batch of reads
  int readFile(int infoClass, int id, int offset, int length, byte [] scratchSpace, int scratchOffset)
  {
    OpenFile of = (OpenFile)openFiles.get(id);
    RandomAccessFile raf = of.raf;
    File file = of.file;
    int numBytesRead = 0;
    int replyFlags = 0;

    try
    {
      numBytesRead = readBytes(scratchSpace, scratchOffset, offset, length, raf);
    }
    catch (FileNotFoundException e)
    {
      replyFlags = 520;
    }
    catch (IOException e)
    {
      replyFlags = 65294;
    }

    if(ClientConfig.usesPrivilegeManager())
    {
      PrivilegeManager.enablePrivilege("UniversalFileRead");
    }
    long timestamp = pathResolver.getDosTimestamp(file);

    CDMVirtualDriver.writeReadReply(scratchSpace, infoClass, id, replyFlags, numBytesRead, timestamp);
    // Returns the end position of the data in scratchSpace; a read at end of file adds nothing.
    return numBytesRead + scratchOffset;
  }

  /**
   * Does a single read, which may return fewer than numBytesToRead bytes; the caller sends
   * whatever count comes back. End of file yields 0.
   */
  private static int readBytes(byte[] rawBytes, int scratchOffset, int offset, int numBytesToRead, RandomAccessFile raf)
          throws IOException
 {
    int numBytesRead;
    // seek to our position
    raf.seek(offset);
    // read out numBytesToRead
    numBytesRead = raf.read (rawBytes, scratchOffset, numBytesToRead);

    // read returns -1 at the end of the file
    if (numBytesRead < 0)
    {
      numBytesRead = 0;
    }

    return numBytesRead;
  }

  // reads the file only if it was modified after the given timestamp
  int readIfModified(int infoClass, int id, int offset, int length, int reserved, int oldHighQ, int oldLowQ, byte [] scratchSpace, int scratchOffset)
  {
    int numBytesRead = 0;
    long oldTimestamp = ((oldHighQ << 16) + oldLowQ);
    OpenFile of = (OpenFile)openFiles.get(id);
    RandomAccessFile raf = of.raf;
    File file = of.file;
    // figure out if the file was updated since the last read
    boolean updated;

    if(ClientConfig.usesPrivilegeManager())
    {
      PrivilegeManager.enablePrivilege("UniversalFileRead");
    }
    long timestamp = pathResolver.getDosTimestamp(file);
    // test for modification
    updated = timestamp > oldTimestamp;
    int replyFlags = 0;

    try
    {
      if (updated)
      {
        numBytesRead = readBytes(scratchSpace,
                                 scratchOffset,
                                 offset,
                                 length,
                                 raf);
      }
    }
    catch (FileNotFoundException e)
    {
      replyFlags = 520;
    }
    catch (IOException e)
    {
      replyFlags = 65294;
    }

    CDMVirtualDriver.writeReadReply(scratchSpace, infoClass, id, replyFlags, numBytesRead, timestamp);
    // append a boolean to tell the server whether the file was modified
    CDMVirtualDriver.writeModifiedFlag(scratchSpace, updated);
    return numBytesRead + scratchOffset;
  }

  // gets the last modified date for handle id
  byte[] getFileSize(int infoClass, int id)
  {
    OpenFile of = (OpenFile)openFiles.get(id);
    File file = of.file;
    int replyFlags = 0;
    long timestamp = 0;

    if(ClientConfig.usesPrivilegeManager())
    {
      PrivilegeManager.enablePrivilege("UniversalFileRead");
    }

    if(file.exists())
    {
      replyFlags = 0;
      // get the last modified date
      timestamp = pathResolver.getDosTimestamp(file);
    }
    else
    {
      replyFlags = 520;
    }

    return CDMVirtualDriver.buildTimestampReply(infoClass, replyFlags, id, timestamp);
  }

  // writes data to the file for id at offset
  byte[] writeFile(int infoClass, int id, int offset, int length, byte [] data)
  {
    OpenFile of = (OpenFile)openFiles.get(id);
    RandomAccessFile raf = of.raf;
    File file = of.file;
    int replyFlags = 0;
    int fileReadOnly;

    // With writing disabled, the file is treated as read-only and the write is refused with 1283.
    if(Platform.isWriteDisabled())
    {
      if(ClientConfig.usesPrivilegeManager())
      {
        PrivilegeManager.enablePrivilege("UniversalFileRead");
      }
      fileReadOnly = 1;
    }
    else
    {
      if(ClientConfig.usesPrivilegeManager())
      {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }
      fileReadOnly = file.canWrite() ? 0 : 1;
    }

    // A missing file gives 520, and an existing non-file such as a directory gives 1283.
    if(!file.isFile())
    {
      if(!file.exists())
      {
        replyFlags = 520;
      }
      else
      {
        replyFlags = 1283;
      }
    }
    else if(fileReadOnly != 0)
    {
      replyFlags = 1283;
    }
    else
    {
      try
      {
        raf.seek(offset);
        raf.write(data);
        // Every write is synced before success is reported, and a sync failure is reported as
        // 7438.
        raf.getFD().sync();
      }
      catch (FileNotFoundException e)
      {
        replyFlags = 520;
      }
      catch (EOFException e)
      {
        replyFlags = 7436;
      }
      catch (SyncFailedException e)
      {
        replyFlags = 7438;
      }
      catch (IOException e)
      {
        replyFlags = 7438;
      }
    }

    // the written length is only reported on success
    return CDMVirtualDriver.buildWriteReply(infoClass, id, replyFlags, replyFlags == 0 ? length : 0);
  }

  // sets the length of the file for id
  byte [] setFileLength(int infoClass, int id, long length)
  {
    OpenFile of = (OpenFile)openFiles.get(id);
    int replyFlags = 0;
    File file = of.file;
    int canWrite;
    
    // Here canWrite is nonzero when the file may not be written. That is always the case with
    // writing disabled, and otherwise when canWrite() is false.
    if(Platform.isWriteDisabled())
    {
      canWrite = 1;
    }
    else 
    {
      if(ClientConfig.usesPrivilegeManager())
      {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }      
      canWrite = file.canWrite() ? 0 : 1;
    }

    if(canWrite != 0)
    {
      replyFlags = 1283;
    }
    // The file is the correct length, don't do anything.
    // This covers zero length files and if the file should be replaced
    // with an empty file.
    else if (length == file.length())
    {
      replyFlags = 0;
    }
    else
    {
      // Growing pads the file with zeros; shrinking rewrites it through a temporary copy.
      replyFlags = resizeFile(of, file, length);
    }

    return CDMVirtualDriver.buildSetLengthReply(infoClass, id, replyFlags);
  }

  // will extend or chop off a file so that it matches length exactly
  private int resizeFile(OpenFile of, File file, long len)
  {
    RandomAccessFile raf = of.raf;
    // Starts at 65294 so that any path that doesn't set a result reports a general failure.
    int replyFlags = 65294;

    // The file needs to be bigger
    // Let's write zeros until we reach the requested size
    if (len > file.length())
    {
      try
      {
        // move to the end of the file
        raf.seek(file.length());

        // fill it out with zeros
        long lengthToWrite = len - file.length();
        byte [] zero;
        zero = new byte [COPY_BUFFER_SIZE];

        // Writes whole 512-byte blocks while more than one block remains, then the remainder.
        // Growing from 100 to 1300 bytes writes 512, 512, then 176. An exact multiple such as 1024
        // ends with a full 512-byte final write.
        while(lengthToWrite > zero.length)
        {
          raf.write(zero);
          lengthToWrite -= zero.length;
        }
        
        raf.write(zero, 0, (int)lengthToWrite);
        
        replyFlags = 0;
      }
      catch (FileNotFoundException e)
      {
        replyFlags = 520;
      }
      catch (IOException e)
      {
        replyFlags = 7438;
      }
    }
    // The file needs to be smaller
    // Gotta do a copy
    else
    {
      long bytesLeft = len;
      BufferedInputStream input;
      BufferedOutputStream output;
      File temp = null;

      try
      {
        // This is read before the handle is cleared, so the reopen below can pick its mode.
        int flags = of.index;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        // Flush the file to disk
        raf.getFD().sync();
        // The file has to be closed to do a copy
        raf.close();

        // Make sure we don't end up with any unclosed files
        input = null;
        output = null;

        temp = TempFileUtil.createTempCopy(file);

        if (temp == null)
        {
          // No temporary copy could be made, and the file keeps its old length.
          replyFlags = 7950;

          return replyFlags;
        }

        // These are cleared while the file is rewritten; the finally block below sets them again.
        of.raf = null;
        of.file = null;

        // copy the first len bytes of the temporary copy back into the file
        try
        {
          // Opening a FileOutputStream truncates the file to zero bytes, so the first len bytes
          // are copied back from the temporary copy.
          input = new BufferedInputStream(
                  (fis = new FileInputStream(temp)));
          output = new BufferedOutputStream(
                  (fos = new FileOutputStream(file)));

          // Copies full 512-byte buffers while more than one buffer is left, then the tail.
          // Shrinking to 1300 bytes copies 512, 512, then 276.
          while (bytesLeft > COPY_BUFFER_SIZE)
          {
            byte [] buffer = new byte [COPY_BUFFER_SIZE];
            int length = buffer.length;
            // read from the old file
            length = input.read(buffer);
            // write to the new file
            output.write(buffer, 0, length);

            bytesLeft -= length;
          }

          while (bytesLeft > 0)
          {
            byte [] buffer = new byte [(int)bytesLeft];
            int length = buffer.length;
            // read from the old file
            length = input.read(buffer, 0, (int)bytesLeft);
            // write to the new file
            output.write(buffer, 0, length);

            bytesLeft -= length;
          }

          replyFlags = 0;
        }
        catch (FileNotFoundException e)
        {
          replyFlags = 520;
        }
        catch (IOException e)
        {
          replyFlags = 7438;
        }
        finally
        {
          IOException saved = null;

          if (output != null)
          {
            try
            {
              output.flush();
            }
            catch (IOException e)
            {
              saved = e;
            }
          }

          if (fos != null)
          {
            try
            {
              fos.close();
            }
            catch (IOException e)
            {
              saved = e;
            }
          }

          if (fis != null)
          {
            try
            {
              fis.close();
            }
            catch (IOException e)
            {
              saved = e;
            }
          }

          // Update open file with new handles
          String handleString;

          // The reopen mode follows the same rule as opening: bit 1 or bit 2 of of.index selects
          // "rw", as infoFlags does when a file is opened.
          if ((flags & 1) == 1
                  || (flags & 2) == 2)
          {
            handleString = "rw";
          }
          else
          {
            handleString = "r";
          }

          // The handle is reopened before any exception saved while closing is rethrown, so the
          // entry gets a file again even when a close failed. The rethrow then reports 7438.
          try
          {
            of.raf = new RandomAccessFile(file, handleString);
            of.file = file;

            // report an exception saved while closing the streams
            if (saved != null)
            {
              throw saved;
            }
          }
          catch (FileNotFoundException e)
          {
            replyFlags = 520;
          }
          catch (IOException e)
          {
            replyFlags = 7438;
          }
          finally
          {
             // Delete the temporary file
            if (temp != null && temp.exists())
            {
              temp.delete();
            }
          }
        }
      }
      catch (SyncFailedException e)
      {
        replyFlags = 7438;
      }
      catch (IOException e)
      {
        replyFlags = 65294;
      }
    }

    return replyFlags;
  }

  // renames a file
  byte[] renameFile(int infoClass, String filename, String newFilename)
  {
    String resolved = pathResolver.resolvePath(filename);
    String newResolved = pathResolver.resolvePath(newFilename);
    File oldFile = pathResolver.resolveFile(resolved);
    File newFile = pathResolver.resolveFile(newResolved);
    int replyFlags = 0;
    // Both the source and the target name must be writable in the mappings.
    boolean canWrite = permissions.isWritable(filename) &&
      permissions.isWritable(newFilename);
    if(canWrite)
    {
      if(Platform.isWriteDisabled() == false)
      {
        if(ClientConfig.usesPrivilegeManager())
        {
          PrivilegeManager.enablePrivilege("UniversalFileAccess");
        }
        canWrite = true;
      }
      else
      {
        // writes are not allowed on this platform
        canWrite = false;
      }
    }

    if(!canWrite)
    {
      replyFlags = 1283;
    }
    // if the source exists and the target doesn't
    else if (oldFile.exists() && !newFile.exists())
    {
        try
        {
          // renameTo reports failure by returning false rather than by throwing.
          if (oldFile.renameTo(newFile) == false)
          {
            // if we couldn't rename the file...
            replyFlags = 7438;
          }
        }
        catch(SecurityException e)
        {
          replyFlags = 1283;
        }  
    }
    else
    {
      // A missing source and an existing target are both reported as 20492.
      replyFlags = 20492;
    }
    
    return CDMVirtualDriver.buildRenameReply(infoClass, replyFlags);
  }

  // not implemented, always reports success
  byte[] setFileTime(int infoClass, int day, int month, int year)
  {
    // Only day is passed to the reply; month and year are unused.
    return CDMVirtualDriver.buildSetTimeReply(infoClass, day, 0);
  }

  byte[] setFileAttributes(int infoClass, int day, int month, int year, int time, boolean readonly)
  {
    // Setting read-only is refused with 1283. Clearing it reports success without changing the
    // file.
    int replyFlags = readonly ? 1283 : 0;

    return CDMVirtualDriver.buildSetAttributesReply(infoClass, day, replyFlags);
  }

  byte[] setFileAttributesAlt(int infoClass, int day, int month, int year)
  {
    return CDMVirtualDriver.buildSetInfoReply(infoClass, day, 0);
  }

  // deletes a file
  byte[] deleteFile(int infoClass, String filePath)
  {
    String resolved = pathResolver.resolvePath(filePath);
    File targetFile = pathResolver.resolveFile(resolved);
    boolean canDelete = permissions.isWritable(filePath);
    if(canDelete && ClientConfig.usesPrivilegeManager())
    {
      // Which privilege is enabled for deletion depends on the platform.
      if(Platform.prefersReadPrivilege())
      {
        PrivilegeManager.enablePrivilege("UniversalFileRead");
      }
      else
      {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }
    }
    int replyFlags = 0;

    try
    {
      if(!canDelete)        
      {
        replyFlags = 1283;
      }
      // if the file doesn't exist
      else if (targetFile.exists() == false)
      {
        // A missing file gives 520 here, while deleteDirectory reports a missing directory as 776.
        replyFlags = 520;
      }
      // delete it
      else if (targetFile.delete() == false)
      {
        replyFlags = 7438;
      }
    }
    catch (SecurityException e)
    {
      replyFlags = 1283;
    }

    return CDMVirtualDriver.buildDeleteFileReply(infoClass, replyFlags);
  }

  byte[] getVolumeInfo(int infoClass, String filename, int volumeInfoClass)
  {
    // used to flag errors
    int replyFlags = 0;

    // Always reports success; filename and volumeInfoClass are not consulted.
    return CDMVirtualDriver.buildVolumeInfoReply(infoClass, replyFlags);
  }

  // deletes a directory
  byte[] deleteDirectory(int infoClass, String dirPath)
  {
    // resolve path
    String resolved = pathResolver.resolvePath(dirPath);
    File targetDir = pathResolver.resolveFile(resolved);
    boolean canDelete = permissions.isWritable(dirPath);
    if(canDelete && ClientConfig.usesPrivilegeManager())
    {
      if(Platform.prefersReadPrivilege())
      {
        PrivilegeManager.enablePrivilege("UniversalFileRead");
      }
      else
      {
        PrivilegeManager.enablePrivilege("UniversalFileAccess");
      }
    }
    int replyFlags = 0;

    try
    {
      if(!canDelete)        
      {
        replyFlags = 1283;
      }
      // if the directory doesn't exist
      else if (targetDir.exists() == false)
      {
        replyFlags = 776;
      }
      // delete it
      else if (targetDir.delete() == false)
      {
        // File.delete returns false for a non-empty directory, which is reported as 7438.
        replyFlags = 7438;
      }
    }
    catch (SecurityException e)
    {
      replyFlags = 1283;
    }

    return CDMVirtualDriver.buildDeleteDirectoryReply(infoClass, replyFlags);
  }
}
