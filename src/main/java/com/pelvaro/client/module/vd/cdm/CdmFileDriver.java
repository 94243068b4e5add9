package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.util.IntHashtable;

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

/**
 * Disk operations shared by the CDM file drivers: directory listings, opening,
 * reading, writing, resizing, renaming and deleting local files.
 */
class CdmFileDriver extends CdmDriverBase
{
    // Decide on the disk IO buffer
    private static final int BUFFER_SIZE = 512;

    /* Local store of open files, as well as values relating to the state of
     * those files */
    protected IntHashtable openFiles = new IntHashtable();

    /* Table to store all current searches. Searches may span a client reply -
     * thus, they need to be stored against an ID to allow restarting */
    protected IntHashtable searchHandles = new IntHashtable();
    
    CdmFileDriver(CdmChannel channel, ConnectionContext context)
    {
        super(channel, context);
    }
       
    boolean checkDirectory(String path, boolean requireWritable)
    {
        boolean result = false; 
        
        if(path == null)
        {
            result = false;
        }
        else if(requireWritable)
        {
            /* Every directory is assumed to be writable. */
            result = true;
        }
        else
        {
            /* Success if this is a directory */
            File l_fd = new File(path);
            if(!l_fd.isDirectory())
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    byte[] listDirectory(int clientToken, int firstIndex,
                                int replyMaxBytes, int maxEntries, String path)
    {

        int lastIndex = 0;              // [out] returned (first not sent)
        int err;
        int n = 0;                      // [out]
        boolean done = true;            // [out]
        DirEntry dirEntries[] = new DirEntry[0]; // [out]
        int searchTableId = 65535;

        // Access the disk only once
        String locPath = mapper.resolvePath(path, false);
        File dirfd = null;
        if(locPath != null)
        {
            dirfd = mapper.toFile(locPath);
            
            boolean canRead = driveTable.checkReadAccess(path);

            // Get local directory that matches path...
            File dir = null;
            String dirName = dirfd.getParent();
            if(dirName != null)
            {
                dir = new File(dirName);
            }
            
            // dirNamesFilter will return all entries in "dir" whose name
            // matches "path".
            PathUtil dirNamesFilter = new PathUtil(dirfd);

            int numFoundEntries = 0;
            int totalEntries = 0;

            if (!canRead)
            {
                err = 1283;
            }
            else
            {
                if (dir == null)
                {
                    err = 776;
                }
                else if (!dir.exists())
                {
                    err = 776;
                }
                else
                {
                    // Use 'dirNamesFilter' to filter the contents of 'dir'...
                    try
                    {
                        err = 0;
                        String[] foundEntries = dir.list(dirNamesFilter);
                        
                        if(foundEntries == null)
                        {
                            foundEntries = new String[0];
                        }
                        
                        // Add the current and parent directories if the
                        // filter asks for them.
                        int dotEntries = dirNamesFilter.isPrefixMatch() ? 2 : 0;
                        totalEntries = foundEntries.length + dotEntries;
                        dirEntries = new DirEntry[totalEntries];
                        
                        int i = firstIndex;
                        
                        if(dotEntries > 0)
                        {
                            /* Create dot and dot-dot entries - store text rep of 
                             * dot and dot-dot rather than using absolute path */
                            
                            DirEntry dotEntry = DirEntry.createEntryNamed(new File("."), ".", mapper);
                            if(dotEntry != null)
                            {
                                dirEntries[numFoundEntries++] = dotEntry;
                                i++;
                            }
                            else
                            {
                                totalEntries--; // One more invalid entry
                            }
                            
                            DirEntry doubleDotEntry =
                                        DirEntry.createEntryNamed(new File(".."), "..", mapper);
                            if(doubleDotEntry != null)
                            {
                                dirEntries[numFoundEntries++] = doubleDotEntry;
                                i++;
                            }
                            else
                            {
                                totalEntries--; // One more invalid entry
                            }
                        }
                        
                        
                        for(;i<totalEntries;++i)
                        {
                            DirEntry entry = DirEntry.createEntryNamed(dir, foundEntries[i - totalEntries + foundEntries.length], mapper);

                            // The entry may be null, so it is only stored
                            // when it is valid
                            if(entry != null)
                            {
                                dirEntries[numFoundEntries++] = entry;
                            }
                        }
                        totalEntries = numFoundEntries;
                        /* totalEntries now correctly reflects the number of 
                         * dir entries in the dirEntries array 
                         */
                        
                        /* Check if we are about to send all the entries in 
                         * this reply, or if we need to send them over more
                         * than one reply.
                         */
                        for (numFoundEntries = 0; numFoundEntries < totalEntries
                                && numFoundEntries < maxEntries; numFoundEntries++)
                        {
                            DirEntry theEntry = dirEntries[numFoundEntries];
                            if( theEntry != null )
                            {
                                if ((n + 12 + theEntry.longNameLength
                                                + theEntry.shortNameLength) > replyMaxBytes)
                                {
                                    // Need to break reply into two - so adjust
                                    // our output parameters
                                    done = false;
                                    break;
                                }
                                else
                                {
                                    n += (12 + theEntry.longNameLength + theEntry.shortNameLength);
                                }
                            }
                        }
                        if (numFoundEntries < totalEntries)
                        {
                            done = false;
                        }
                    }
                    catch (SecurityException e)
                    {
                        err = 1283;
                    }
                }
            }

            lastIndex = numFoundEntries;
                        
            if(!done)
            {
                // We need to do a multi reply
                // add the search data to the search store and
                // save the new search token to the output paramater
                DirectoryListing dirListing =
                                new DirectoryListing(this, lastIndex + 1,
                                    totalEntries, dirEntries, dir);
                searchTableId = CdmDriverBase.registerHandle(searchHandles, dirListing);
            }
            else if(err == 0)
            {
                err = 4609;
            }
        }
        else
        {
            err = 776;
        }
        

        return CDMVirtualDriver.buildFindReply(clientToken, err,
                searchTableId, n, lastIndex, dirEntries, 0, true);
    }

    byte[] continueListing(int clientToken, int searchHandle,
                                        int replyMaxBytes, int numEntries)
    {
        int err = 0;              // [out]
        boolean done = true;         // [out]
        int totalBytesStored = 0; // [out]
        int lastIndex = 0;        // [out]
        DirEntry[] dirSearchEntries = null;// [out]
        int firstIdx = 0;         // [out]

        // Get the match entries for the given search Handle
        DirectoryListing searchEntries = (DirectoryListing)
                searchHandles.get(searchHandle);
        if (searchEntries != null)
        {
            firstIdx = searchEntries.nextIndex - 1;
            int idx = firstIdx;
            dirSearchEntries = searchEntries.entries;
            int totalEntries = searchEntries.entryCount;

            while (idx < totalEntries)
            {
                if (idx >= firstIdx + numEntries)
                {
                    done = false;
                    searchEntries.nextIndex = idx + 1;
                    break;
                }

                DirEntry entry = dirSearchEntries[idx];
                if (entry == null)
                {
                    continue;
                }
                // Check if we are about to send all the entries in this 
                // reply, or if we need to send them over more than one 
                // reply.
                if ((totalBytesStored + 12 + entry.longNameLength
                                + entry.shortNameLength) > replyMaxBytes)
                {
                    // Need to break reply into two - so adjust our
                    // output parameters
                    done = false;
                    // We next want to see the next file
                    // after this one...
                    searchEntries.nextIndex = idx + 1;
                    break;
                }
                totalBytesStored += (12 + entry.longNameLength + entry.shortNameLength);
                // We didn't go over the limit so increment
                idx += 1;
            }
            lastIndex = idx;
            if (done && err == 0)
            {
                // we read all the values, so we can 
                // now delete the search entries 
                // from the table...
                err = 4609;
                searchHandles.remove(searchHandle);
                searchHandle = 65535;
            }
        }
        else
        {
            err = 1283;
        }
        
        return CDMVirtualDriver.buildFindReply(clientToken, err, searchHandle,
                        totalBytesStored, lastIndex, dirSearchEntries, firstIdx, false);
    }
    
    void closeSearch(int searchHandle)
    {
        // Delete the search handle from the table
        searchHandles.remove(searchHandle);
    }
    
    void closeFile(int volumeHandle)
    {
        // Retrieve the file with fileHandle volumeHandle     
        OpenFile isFile = (OpenFile)openFiles.get(volumeHandle);
        if(isFile != null)
        {
            try
            {
                isFile.close();
            }
            catch(IOException ex)
            {
                session.displayHandler.logWarning("***CDM Warning***", 
                            "***Couldn't close file: "+isFile.file+".\n\n" +
                            "Error was: "+ex.getMessage()+"***");
            }
        }
        
        /*
         * The mapping is removed even if closing the file failed.
         */
       
        openFiles.remove(volumeHandle);
    }

    /**
     * Opens an existing local file.
     * 
     * @param clientToken Token assigned to this operation.
     * @param desiredAccess  Access requested for the file.
     * @param path Path of the file to open.
     * @param searching If true, a request for a directory is refused.
     * 
     * @return
     *      byte[]          
     */
    byte[] openFile( int clientToken, int desiredAccess, String path,
            boolean searching)
    {
        int err = 0;                    // [out]
        int volumeHandle = 65535; // [out]
        OpenFile openFile;

        boolean noGivenPath = false;

        // Access the disk only once
        String locPath = mapper.resolvePath(path, true);
        if(locPath == null)
        {
            /*
             * We couldn't get our locPath from the file system
             */
            err = 776;
            noGivenPath = true;
        }

        if(!noGivenPath)
        {
            File fd = mapper.toFile(locPath);

            // A directory request while searching is refused without
            // opening anything
            if (searching && (desiredAccess & 0x10) == 0x10)
            {
                return CDMVirtualDriver.buildOpenReply(clientToken, 1283, 65535);
            }

            // Write or append access requested
            boolean reqAccessIsWritable = ((desiredAccess & 1) == 1)
                    || ((desiredAccess & 2) == 2);

            // Determine if we are allowed to create a new file
            boolean reqAccessCanCreate = reqAccessIsWritable
                    && driveTable.checkWriteAccess(path);


            /* canCreate and reqAccessIsWritable are used to check
             * the filemode */
            boolean locCanCreate = (reqAccessCanCreate)
                    || (!reqAccessIsWritable && driveTable.checkReadAccess(path));


            boolean canRead = false;
            boolean canWrite = false;
            if (locCanCreate)
            {
                canRead = fd.canRead();
                canWrite = reqAccessCanCreate && fd.canWrite();
            }

            if (!locCanCreate)
            {
                err = 1283;
            }
            else if (!fd.exists())
            {
                err = 520;
            }
            else if (reqAccessIsWritable && !canWrite)
            {
                err = 1283;
            }
            else if (!canRead)
            {
                err = 1283;
            }
            else if (!fd.isFile())
            {
                err = 1283;
            }
            else
            {
                try
                {
                    openFile = (reqAccessIsWritable ? new OpenFile(this, fd, true) : new OpenFile(this, fd, false));
    
                    // Given the file handle, add it to the table
                    volumeHandle = CdmDriverBase.registerHandle(openFiles, openFile);
                }
                catch (IOException e)
                {
                    err = 65294;    // Unknown error
                }
                catch (SecurityException e)
                {
                    err = 1283;
                }
            }
        }

        return CDMVirtualDriver.buildOpenReply(clientToken, err, volumeHandle);
    }


    /**
     * Retrieves size, attributes and time for the file specified by path.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param path
     *            Path of file to retrieve the information for.
     * 
     * @return byte[]
     */  
    byte[] getFileInfo(int clientToken, String path)
    {
        int err = 0; // [out]
        int sizeLow = 0; // [out]
        int attrib = 0; // [out]
        long access_time = 0; // [out]

        // Access the disk only once
        String locPath = mapper.resolvePath(path, false);
        long dosTimestamp = 0;
        if(locPath == null)
        {
            err = 776;
        }
        else
        {
            File fd = mapper.toFile(locPath);

            boolean canRead = driveTable.checkReadAccess(path);
            // A readable file that cannot be written is reported read-only
            boolean fileIsViewable = canRead && !fd.canWrite();

            if (!canRead)
            {
                err = 1283;
            }
            else
            {
                if (!fd.exists())
                {
                    err = 520;
                }
                else
                {
                    err = 0;
                    sizeLow = (int) fd.length();

                    if (fileIsViewable)
                    {
                        attrib |= 0x1;  // read-only
                    }
                    if (fd.isDirectory())
                    {
                        attrib |= 0x10; // directory
                    }
                    dosTimestamp = mapper.getDosTimestamp(fd);
                    access_time = dosTimestamp;
                }
            }
        }

        return CDMVirtualDriver.buildFileInfoReply(clientToken, err, sizeLow, attrib,
                access_time);
    }
    
    
    /**
     * Checks if a file exists locally.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param fileMode
     *            Not used.
     * @param path
     *            Path of file to check.
     * 
     * @return byte[]
     */ 
    byte[] accessFile(int clientToken, int fileMode, String path)
    {
        int err = 0;                   // [out]
        boolean accessible = false;    // [out]

        String locPath = mapper.resolvePath(path, false);
        if(locPath == null)
        {
            err = 776;
        }
        else
        {
            File fd = mapper.toFile(locPath);

            accessible = driveTable.isRemovablePath(path);

            if (!driveTable.checkReadAccess(path))
            {
                err = 1283;
            }
            else
            {
                if (!fd.exists())
                {
                    err = 776;
                }
                else
                {
                    // Well, there we go, the thing is here!
                    err = 0;
                }
            }
        }

        return CDMVirtualDriver.buildAccessReply(clientToken, err, accessible);
    }

    byte[] createDirectory(int clientToken, int arg2,int arg3,int arg4,int arg5,String path)
    {
        int err = 0; // [out]

        // Access the disk only once
        String locPath = mapper.resolvePath(path, false);
        if(locPath == null)
        {
            err = 776;
        }
        else
        {
            File fd = mapper.toFile(locPath);

            // Determine if we are allowed to create a new file
            boolean canCreate = driveTable.checkWriteAccess(path);               

            try
            {
                if (!canCreate)
                {
                    err = 1283;
                }
                else if(fd.exists())
                {
                    err = 20492;
                }
                else if(!fd.mkdir())
                {
                    // If we failed, but not for a SecurityException
                    // it was a generic error...
                    err = 7438;
                }
            }
            catch (SecurityException e)
            {
                err = 1283;
            }
        }

        return CDMVirtualDriver.buildCreateDirectoryReply(clientToken, err);
    }
        
    /**
     * Creates or opens a local file, depending on the creation disposition.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param desiredAccess
     *            Access requested for the file.
     * @param creationDisposition
     *            Control behavior when file exists or not.
     * @param flags
     *            Not used.
     * @param pathLength
     *            Not used.
     * @param isTimeoutRequestCreateOrTruncate
     *            Not used.
     * @param path
     *            path of the file that will be opened or created.
     * @return byte[]
     */
    byte[] createOrOpenFile( int clientToken, int desiredAccess, int creationDisposition, int flags,
            int pathLength, int isTimeoutRequestCreateOrTruncate, String path)
    {
        int err = 0;         // [out]
        int volumeHandle = 65535;    // [out]

        // Get its full native name:
        String locPath = mapper.resolvePath(path, false);
        OpenFile openFile;

        File fd = null;
        
        if(locPath == null)
        {
            err = 776;
        }
        else
        {
            fd = mapper.toFile(locPath);

            // Write or append access requested
            boolean reqAccessIsWritable = ((desiredAccess & 1) == 1)
                || ((desiredAccess & 2) == 2);

            boolean isWritable = reqAccessIsWritable;

            boolean pathExists = fd.exists();
    
            if ((creationDisposition & 3) == 3)
            {
                isWritable |= !pathExists;
            }
                        
            if ((creationDisposition & 5) == 5 || creationDisposition == 1)
            {
                isWritable = true;
            }
    
            // Determine if we are allowed to create a new file
            boolean canCreate = isWritable && driveTable.checkWriteAccess(path);
            
            // Determine if we are allowed to read
            boolean canRead = canCreate || (!isWritable && driveTable.checkReadAccess(path));
            
            // Determine if we are allowed to write
            boolean canWrite = canCreate && fd.canWrite();

            boolean openFileInTruncateMode = false;
            boolean openFileInCreateOrAppendMode = false;

            if (!canRead)
            {
                err = 1283;
            }
            else if (pathExists && mapper.resolvePath(path, true) == null)
            {
                err = 776;
            }
            else if ((creationDisposition & 5) == 5)
            {
                try
                {
                    if (!canCreate)
                    {
                        err = 1283;
                    }
                    else if (pathExists && !canWrite)
                    {
                        err = 1283;
                    }
                    else if (pathExists)
                    {
                        if (!fd.delete())
                        {
                            err = 1283;
                        }
                        else
                        {
                            openFileInTruncateMode = true;
                        }
                    }
                    else
                    {
                        openFileInTruncateMode = true;
                    }
                }
                catch (SecurityException e)
                {
                    err = 1283;
                }
            }
            else if ((creationDisposition & 3) == 3)
            {
                if (pathExists)
                {
                    if (isWritable && !canWrite)
                        err = 1283;
                    else
                        openFileInCreateOrAppendMode = true;
                }
                else if (canCreate)
                {
                    openFileInTruncateMode = true;
                }
                else
                {
                    err = 1283;
                }
            }
            else if ((creationDisposition & 2) == 2)
            {
                if (!pathExists)
                {
                    err = 520;
                }
                else if (!canRead)
                {
                    err = 1283;
                }
                else if (isWritable && !canWrite)
                {
                    err = 1283;
                }
                else
                {
                    openFileInCreateOrAppendMode = true;
                }
            }
            else if ((creationDisposition & 1) == 1)
            {
                if (pathExists)
                {
                    err = 20492;
                }
                else if (!canCreate)
                {
                    err = 1283;
                }
                else
                {
                    openFileInTruncateMode = true;
                }
            }
    
            if (!openFileInTruncateMode && !openFileInCreateOrAppendMode)
            {
                // Nothing to open; report an error if none was set yet
                if (err == 0)
                {
                    err = 65294;
                }
            }
            else
            {
                try
                {                       
                    /* we have either created a new file or confirmed that
                     * we can open the given path - open the file and add
                     * it to the table
                     */
                    if(openFileInTruncateMode)
                    { // will create the file if necessary
                        truncateFile(fd);
                    }
                    
                    openFile = reqAccessIsWritable ? new OpenFile(this, fd, true)
                        : new OpenFile(this, fd, false);

                    // Given the file, add it to the handle table
                    volumeHandle = CdmDriverBase.registerHandle(openFiles, openFile);
                }
                catch (FileNotFoundException e)
                {
                    err = 520;
                }
                catch (SyncFailedException e)
                {
                    err = 7438;
                }
                catch (IOException e)
                {
                    err = 65294;    // Unknown error
                }
                catch (SecurityException e)
                {
                    err = 1283;
                }
            }
    	}

        return CDMVirtualDriver.buildCreateReply(clientToken, volumeHandle, err);
    }

    /**
     * Creates the given file if it does not exist yet and syncs it to disk.
     * 
     * @param fd the file to create.
     */
    protected void truncateFile(File fd) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(fd, "rw");
        raf.write(new byte[0]);
        raf.getFD().sync();
        raf.close();
    }

    /**
     * Returns the current length of an open file.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param volumeHandle
     *            open file handle.
     * @param arg3
     *            Not used.
     * @return byte[]
     */
    byte[] getFileLength(int clientToken, int volumeHandle, int arg3)
    {
        OpenFile openFile = (OpenFile) openFiles.get(volumeHandle);
        long fileLength = 0;
        int err;

        if(openFile == null)
        {
            err = 1283;
        }
        else if(openFile.file.exists())
        {
            try
            {
                fileLength = openFile.raf.length();
                err = 0;
            }
            catch(IOException e)
            {
                err = 6414;
            }
        }
        else
        {
            err = 520;
        }

        return CDMVirtualDriver.buildLengthReply(clientToken, volumeHandle, fileLength, err);
    }

    /**
     * Renames a local file.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param path
     *            Path of the file to rename.
     * @param newPath
     *            New path of the file.
     * @return byte[]
     */

    byte[] renameFile(int clientToken, String path, String newPath)
    {
        int err = 0; // [out]

        // Get its full native name:
        String locPath = mapper.resolvePath(path, true);
        String locNewPath = mapper.resolvePath(newPath, false);
        if(locPath == null || locNewPath == null)
        {
            err = 776;
        }
        else
        {
            File fd = mapper.toFile(locPath);
            File newfd = mapper.toFile(locNewPath);

            // Determine if we are allowed to create a new file
            boolean reqAccessCanCreate = driveTable.checkWriteAccess(path);
            boolean reqAccessCanCreateNew = driveTable.checkWriteAccess(newPath);

            boolean canCreate = reqAccessCanCreate && reqAccessCanCreateNew;

            if (!canCreate)
            {
                err = 1283;
            }
            else
            {
                if (!fd.exists() || newfd.exists())
                {
                    err = 20492;
                }
                else
                {
                    try
                    {
                        if(!fd.renameTo(newfd))
                        {
                            err = 7438;
                        }
                    }
                    catch (SecurityException e)
                    {
                        err = 1283;
                    }
                }
            }
        }

        return CDMVirtualDriver.buildRenameReply(clientToken, err);
    }

    /**
     * Deletes a local file.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param path
     *            Path of the file to delete.
     * @return byte[]
     */

    byte[] deleteFile(int clientToken, String path)
    {
        int err = 0; // [out]

        // Get its full native name:
        String locPath = mapper.resolvePath(path, true);
        if(locPath == null)
        {
            err = 520;
        }
        else
        {
            File fd = mapper.toFile(locPath);

            // Determine if we are allowed to delete the file
            boolean reqAccessCanDeleteOnClose = driveTable.checkWriteAccess(path);

            boolean canDelete = reqAccessCanDeleteOnClose;

            try
            {
                if (!canDelete)
                {
                    err = 1283;
                }
                else if (!fd.exists())
                {
                	err = 520;
                }
                else if(!fd.delete())
                {
                    err = 7438;
                }
            }
            catch (SecurityException e)
            {
                err = 1283;
            }
        }

        return CDMVirtualDriver.buildDeleteReply(clientToken, err);
    }

    /**
     * Reads data from an open file, but only if the given offset lies inside
     * the file.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param volumeHandle
     *            open file handle.
     * @param position
     *            Position in the file to read from.
     * @param length
     *            Length of data to be read.
     * @param arg5
     *            Not used.
     * @param offsetHigh
     *            high bits of the offset.
     * @param offsetLow
     *            low bits of the offset.
     * @param data
     *            buffer the reply is written to.
     * @param offset
     *            offset of the data in the buffer.
     * @return the offset in the buffer after the data read
     */

    int writeFile( int clientToken, int volumeHandle, int position, int length, int arg5,
            int offsetHigh, int offsetLow, byte[] data, int offset)
    {
        int err = 0;    // [out]
        int bytesWritten = 0; // [out]
        long fileSize = 0;    // [out]

        long fileOffset = (offsetHigh<<16) + offsetLow;

        OpenFile openRes = (OpenFile)openFiles.get(volumeHandle);

        int l = 0;
        boolean offsetInFile = false;

        if (openRes == null)
        {
            err = 1283;
        }
        else
        {
            // Get the file size for use later
            fileSize = openRes.getLength();
            offsetInFile = fileSize > fileOffset;

            try
            {
                if (offsetInFile)
                {
                    l = readBytes(data, offset, position, length, openRes.raf);
                }
            }
            catch (FileNotFoundException e)
            {
                err = 520;
            }
            catch (IOException e)
            {
                err = 65294;
            }
        }

        bytesWritten = l;

        CDMVirtualDriver.writeReadHeader(data, clientToken, volumeHandle, err, bytesWritten, fileSize);
        
        CDMVirtualDriver.writeReadFlag(data, offsetInFile);

        return bytesWritten+offset;
    }

    
    /**
     * Reads the requested number of bytes from a file at a given position
     * 
     * @param data
     *            buffer to read into.
     * @param offset
     *            offset in the buffer.
     * @param position
     *            position in the file.
     * @param length
     *            number of bytes to read.
     * @param fd
     *            the file to read from.
     * @return number of bytes read, 0 at end of file
     */
	private static int readBytes(byte[] data, int offset, int position, int length, 
			RandomAccessFile fd) throws IOException 
	{
		if (offset < 0 || offset > data.length || length < 0)
		{
		    throw new IOException("Invalid read range");
		}
		// Never read more than the buffer can hold after the offset
		int count = Math.min(length, data.length - offset);
		fd.seek(position);
		int bytesRead = fd.read(data, offset, count);
		if (bytesRead < 0)
		    bytesRead = 0;
		return bytesRead;
	}
    
    /**
     * Reads data from an open file into the reply buffer.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param volumeHandle
     *            open file handle
     * @param position
     *            Position in the file to read from.
     * @param length
     *            Length of data to be read.
     * @param data
     *            buffer the reply is written to.
     * @param offset
     *            offset of the data in the buffer.
     * @return the offset in the buffer after the data read
     */
    int readFile( int clientToken, int volumeHandle, int position, int length, 
            byte[] data, int offset )
    {
        int err = 0;    // [out]
        int bytesRead = 0; // [out]
        long reserved = 0; 
        
        // Retrieve the file with fileHandle volumeHandle
        OpenFile openFile = (OpenFile) openFiles.get(volumeHandle);

        if (openFile == null)
        {
            err = 1283;
        }
        else
        {
            try
            {
                bytesRead = readBytes(data, offset, position, length, openFile.raf);
            }
            catch (FileNotFoundException e)
            {
                err = 520;
            }
            catch (IOException e)
            {
                err = 65294;
            }

            reserved = openFile.getLength();
        }
        
        CDMVirtualDriver.writeReadHeader(data, clientToken, volumeHandle, err, bytesRead, reserved);
        return bytesRead + offset;
    }
        
    /**
     * Checks that an open file still exists and returns its length.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param volumeHandle
     *            open file handle.
     * @return byte[]
     */

    byte[] getFileStatus( int clientToken, int volumeHandle)
    {
        long fileAccessTime = 0; // [out]

        int err = 0; // [out]
        
        // Retrieve the file with fileHandle volumeHandle
        OpenFile openFile = (OpenFile) openFiles.get(volumeHandle);
        
        if( openFile == null )
        {
            // We don't have the file open, return an access denied
            err = 1283;
        }
        else
        {
            if(openFile.file.exists())
            {                                                                        
                fileAccessTime = openFile.getLength();
            }
            else
            {
                err = 520;
            }
        }

        return CDMVirtualDriver.buildStatusReply(clientToken, err, volumeHandle, fileAccessTime);
    }

    
    /**
     * Writes data to an open file at the given position.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param volumeHandle
     *            open file handle.
     * @param offsetLow
     *            position in the file to write to.
     * @param length
     *            Length of data to be written.
     * @param data
     *            data to write to the file.
     * @return byte[]
     */    
    byte[] writeAt(int clientToken, int volumeHandle,
            int offsetLow, int length, byte[] data)
    {
        // Retrieve the file object with fileHandle volumeHandle
        OpenFile openFile = (OpenFile) openFiles.get(volumeHandle);
        int bytesWritten = 0;
        int err;
        if( openFile == null)
        {
            err = 1283; // Access denied
        }
        else if(openFile.writable != true)
        {
        	err = 1283; // Access denied.
        }
        else if(!openFile.file.exists())
        {
            err = 520; // Not found;
        }
        else if(!openFile.file.isFile())
        {
            err = 1283; // Access denied
        }
        else   
        {
            openFile.invalidateLength();
            
            RandomAccessFile fd = openFile.raf;
            
            try
            {
                fd.seek(offsetLow);
                fd.write(data); // this actually writes the data.
                err = 0;  // No error - success!!
            }
            catch(FileNotFoundException e)
            {
                err = 520; // Not found; 
            }
            catch(EOFException e)
            {
            	err = 7436;
            }
            catch(SyncFailedException e)
            {
            	err = 7438;
            }
            catch(IOException e)
            {
                if (!openFile.file.canWrite())
                {
                    err = 1283; // Access denied
                }
                else
                {
                    err = 7438; // Problem
                }
            }
            catch(SecurityException e)
            {
                err = 1283; // Access denied
            }
        }

        // if there was no error, return the number of bytes written...
        if(err == 0)
            bytesWritten = length;
        
        return CDMVirtualDriver.buildWriteReply(clientToken, volumeHandle, err, bytesWritten);
    }
  
    /**
     * Sets the length of an open file.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param volumeHandle
     *            open file handle.
     * @param length
     *            the new file length
     * @return byte[]
     */
    
    byte[] setFileLength(int clientToken, int volumeHandle, long length)
    {
        int err = 0;    // [out]
        
        // Retrieve the file with fileHandle volumeHandle
        OpenFile openFile = (OpenFile) openFiles.get(volumeHandle);

        if(openFile == null)
        {
            err = 1283; // Access denied
        }
        else if(openFile.writable != true)
        {
        	err = 1283; // Access denied.
        }
        else if(!openFile.file.canWrite())
        {
            err = 1283; // Access denied
        }
        else
        {
            RandomAccessFile fd = openFile.raf;
            
            try
            {
                long currentLength = fd.length();
                
                if(length == currentLength)
                {
                    /* The file already has the requested length */
                }
                else
                {
                   err = resizeFile(openFile, length);
                }
            }
            catch (IOException e)
            {
                err = 7438;
            }
        }

        return CDMVirtualDriver.buildSetLengthReply(clientToken, volumeHandle, err);
    }
    
    /**
     * Changes the length of a file, growing it with zeros or truncating it.
     * @param openFile the file to resize.
     * @param length the new length of the file.
     * @return the status code
     */
    protected int resizeFile(OpenFile openFile, long length) 
                throws IOException
    {
        int retCode = 0;
        openFile.invalidateLength();
        
        File fd = openFile.file;
        RandomAccessFile ioHandle = openFile.raf;
    	long currentLength = ioHandle.length();
    
        if(length > currentLength) //Then we need to grow the file
        {
            try
            {
                // Move I/O handle to the end of the file
                ioHandle.seek(currentLength);
            
                long bytesToWrite = length - currentLength;
                byte[] buffer = new byte[BUFFER_SIZE];
                
                while(bytesToWrite > buffer.length)
                {
                    ioHandle.write(buffer);
                    bytesToWrite -= buffer.length;
                }
                                
                ioHandle.write(buffer, 0, (int)bytesToWrite);
                
                retCode = 0;
            } // try
            
            catch(FileNotFoundException e)
            {
                retCode = 520; // Not found;
            }
            catch (IOException e)
            {
                retCode = 7438;
            }
        } // if(length > currentLength)
        else // length < currentLength - Truncate file...
        {
            File tmpCopyFile = null;
            try
            {
                // File must be closed before we can truncate...
                ioHandle.getFD().sync();
                ioHandle.close();

                /* Make a copy of the backing file, then rewrite the
                 * backing file with the first length bytes of the copy */
                tmpCopyFile = StringUtils.createTempCopy(fd);
                
                if(tmpCopyFile == null)
                {
                    retCode = 7950;
                }
                else
                {
                    openFile.raf = null;

                    FileInputStream tmpCopyFileReader = null;
                    FileOutputStream backingFileWriter = null;
                    BufferedInputStream inBuf = null;
                    BufferedOutputStream outBuf = null;
                
                    IOException copyExc = null;
                
                    try
                    {
                        tmpCopyFileReader = new FileInputStream(tmpCopyFile);
                        inBuf = new BufferedInputStream(tmpCopyFileReader);
                    
                        backingFileWriter = new FileOutputStream(fd);
                        outBuf = new BufferedOutputStream(backingFileWriter);
                    
                        byte[] buf = new byte[BUFFER_SIZE];
                        long countLeft = length;
                    
                        while(countLeft > buf.length)
                        {
                            final int countRead = inBuf.read(buf, 0, buf.length);
                            outBuf.write(buf, 0, countRead);
                            countLeft -= countRead;
                        }
                    
                        while(countLeft > 0)
                        {
                            final int countRead = inBuf.read(buf, 0, (int)countLeft);
                            outBuf.write(buf, 0, countRead);
                            countLeft -= countRead;
                        }
                        retCode = 0;
                    } // try
                    catch (FileNotFoundException e)
                    {
                        retCode = 520; // Not found;
                    }
                    catch(IOException e)
                    {
                        retCode = 7438;
                    }
                    finally
                    {
                        if(outBuf != null)
                        {
                            try
                            {
                                outBuf.flush();
                            }
                            catch(IOException e)
                            {
                                copyExc = e;
                            }
                        }
                
                        if(backingFileWriter != null)
                        {
                            try
                            {
                                backingFileWriter.close();
                            }
                            catch(IOException e)
                            {
                                copyExc = e;
                            }
                        }
                    
                        if(tmpCopyFileReader != null)
                        {
                            try
                            {
                                tmpCopyFileReader.close();
                            }
                            catch(IOException e)
                            {
                                copyExc = e;
                            }
                        }
                    
                        String mode = openFile.writable ? "rw" : "r";
                    
                        try
                        {
                            openFile.raf = new RandomAccessFile(fd, mode);
                                                
                            if(copyExc != null)
                            {
                                throw copyExc;
                            }
                        }
                        catch(FileNotFoundException e)
                        {
                            retCode = 520; // Not found;
                        }
                        catch(IOException e)
                        {
                            retCode = 7438;
                        }
                    } // finally
                } // if(tmpCopyFile != null)
            
            } // try
            catch (SyncFailedException e) 
            {
                retCode = 7438;
            }
            catch(IOException e)
            {
                retCode = 65294;    // Unknown error
            }
            finally
            {
                // Make sure to delete the tmp file
                if(tmpCopyFile != null && tmpCopyFile.exists())
                {
                    tmpCopyFile.delete();
                }
            }
        }
        
        return retCode;
    }
    
    /**
     * Locking is not implemented; the reply always carries status 0.
     * 
     * @return byte[]
     */
    byte[] lockFile(int clientToken, String path, int len)
    {
        return CDMVirtualDriver.buildLockReply(clientToken, 0);
    }
        
    // Unlocking is not implemented; the reply always carries status 0.

    byte[] unlockFile(int clientToken, int fileHandle, int arg3, int arg4)
    {
        return CDMVirtualDriver.buildUnlockReply(clientToken, fileHandle, 0);
    }
    
    /**
     * Deletes a directory located at the supplied path
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param path
     *            Fully qualified path of the directory we are interested in.
     * @return byte[]
     */

    byte[] deleteDirectory(int clientToken, String path)
    {
        int err = 0; // [out]

        // Get its full native name:
        String locPath = mapper.resolvePath(path, true);
        if(locPath == null)
        {
            err = 776;
        }
        else
        {
            File fd = mapper.toFile(locPath);

            // Determine if we are allowed to delete the directory
            boolean reqAccessCanDeleteOnClose = driveTable.checkWriteAccess(path);

            boolean canDelete = reqAccessCanDeleteOnClose;

            try
            {
                if (!canDelete)
                {
                    err = 1283;
                }
                else if (!fd.exists())
                {
                	err = 776;
                }
                else if(!fd.delete())
                {
                    err = 7438;
                }
            }
            catch (SecurityException e)
            {
                err = 1283;
            }
        }

        return CDMVirtualDriver.buildDeleteDirectoryReply(clientToken, err);
    }

    /**
     * Answers a request to set file attributes; nothing is changed locally.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param fileHandle
     *            Handle echoed in the reply.
     * @param fileAttributes
     *            Not used.
     * @param arg3
     *            Not used.
     * @param arg4
     *            Not used
     * @param isReadOnly
     *            If true, access is denied.
     * @return byte[]
     */
    byte[] setFileAttributes( int clientToken, int fileHandle, int fileAttributes, int arg3,
            int arg4, boolean isReadOnly )
    {
        int err = 0; // [out]
        
        if(isReadOnly)
        {
           err = 1283;
        }
        
        return CDMVirtualDriver.buildSetAttributesReply(clientToken, fileHandle, err);
        
    }

    
    /**
     * Answers a disk space request; the reply always carries status 0.
     * 
     * @param clientToken
     *            Token assigned to this operation.
     * @param volumeHandle
     *            open file handle.
     * @param sectorNum
     *            Not used.
     * @param unitPerSect
     *            Not used.
     * @return byte[]
     */
    byte[] getDiskSpace( int clientToken, int volumeHandle, int sectorNum, int unitPerSect )
    {
        return CDMVirtualDriver.buildDiskSpaceReply(clientToken, volumeHandle, 0);
    }
}
