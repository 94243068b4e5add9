/*
 * Implements the client side of a drive-mapping virtual channel that serves file and directory
 * requests from the host. Each incoming command is read in dispatchCommand: its code byte chooses
 * a handler, which reads the command's fields from the OrderReader, hands them to the
 * CdmFileHandler, and writes the returned reply bytes back through the same reader. The static
 * build and write methods encode each reply kind into a byte array sized from COMMAND_SIZES.
 * Before any command is handled, loadConfig must build the drive table and handler from profile
 * settings and onConnect must store the winstation driver; release flushes and closes everything
 * at the end.
 */
package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.ClientStrings;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.vd.ChannelDescriptor;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.WindowedChannel;
import com.pelvaro.client.module.wd.OrderReader;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.SessionContext;
import com.pelvaro.client.session.VirtualChannelHost;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.ClientEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;

public final class CDMVirtualDriver
  extends VirtualDriver
  implements WindowedChannel
{
  /**
   * Channel description handed to the VirtualDriver superclass, so every instance registers under
   * the same name and settings.
   */
  private static final ChannelDescriptor CHANNEL_INFO = new ChannelDescriptor("Drive Mapping", 1, 4, "CTXCDM ", 131072, 0, 0);
  /**
   * Created in loadConfig and set to null in release, so commands can only be served between those
   * two calls.
   */
  private CdmFileHandler driveManager;
  /**
   * Stays -1 until loadConfig counts the enabled drives; writeDriveList sizes its output from it.
   */
  private int driveCount = -1;
  private DriveTable driveTable;
  /**
   * Read from the "safeLock" profile key and passed to the open, lock and open-with-data calls of
   * the file handler.
   */
  private boolean safeLock = true;
  private boolean promptAlways = true;
  
  /**
   * Reply length in bytes for each command code, used as the index; for example buildHandshake
   * takes entry 23, giving a 10-byte reply, and buildStatusReply takes entry 14, giving 4 bytes.
   */
  private static final int COMMAND_SIZES[] = { 
        6, 6, -1, 12, 8, 9, 9, -1, 
        14, 4, 10, 6, 4, 4, 4, 4, 
        -1, 14, 6, 6, 6, 10, 20, 10, 
        -1, 8, 8, -1, 4, 0, 0, 0
   };
  
  /**
   * Set in onConnect; readString, getChunkSize and the two request-size calculations all depend on
   * it.
   */
  private WinstationDriver winstation; // winstation driver
  private int payloadSize;
  private boolean readAhead;
  private int maxWindowSize;  // maximum window size
  private int maxRequestSize; // maximum request size
  
  public CDMVirtualDriver()
  {
    super(CHANNEL_INFO);
  }
  
  final protected void dispatchCommand() throws IOException
  {
    // Every command begins with a code byte followed by an unsigned byte that identifies the
    // request or file, and each handler reads the rest of its own fields.
    byte state = reader.readByte(); // function / state

    int handle = reader.readUnsignedByte();
    
    // Codes 4, 25 and 26 share one handler that receives the code so the reply can echo it, and
    // codes 2 and 28 share one handler that differs only in whether a missing reply is allowed.
    switch (state)
    {
    case 24: 
      handleFileCreate(handle, reader);
      break;
    case 21: 
      handleDriveQuery(handle, reader);
      break;
    case 0: 
      handleFileLock(handle, reader);
      break;
    case 29: 
      handleFileLockRange(handle, reader);
      break;
    case 1: 
      handleFileOpen(handle, reader);
      break;
      
    case 2: 
      handleOptionalQuery(handle, reader, false);
      break;
    case 7: 
      handleClose(handle, reader);
      break;
    case 28: 
      handleOptionalQuery(handle, reader, true);
      break;
    case 6: 
      handleSeek(handle, reader);
      break;
      
    case 27: 
      handleDirectoryChange(handle, reader);
      break;
    case 5: 
      handleDriveSearch(handle, reader);
      break;
    case 8: 
      handlePathQuery(handle, reader);
      break;
    case 30: 
      handleSearchRequest(handle, reader);
      break;
    case 17: 
      handleDirectoryListing(handle, reader);
      break;
    case 31: 
      handleDirectoryAccess(handle, reader);
      break;
    case 3: 
      handleVolumeInfo(handle, reader);
      break;
      
    case 9: 
      handleFileSetTime(handle, reader);
      break;
    case 10: 
      handleFileSize(handle, reader);
      break;
    case 11: 
      handleFileMove(handle, reader);
      break;
    case 12: 
      handleSymlinkRead(handle, reader);
      break;
    case 20: 
      handleFileAttributes(handle, reader);
      break;
    case 25: 
    case 26: 
      handleFileAccess(handle, reader, state);
      break;
    case 18: 
      handleFileFlush(handle, reader);
      break;
    case 19: 
      handleFileCopy(handle, reader);
      break;
    case 14: 
      handleFileWrite(handle, reader);
      break;
    case 4: 
      handleFileAccess(handle, reader, state);
      break;
    case 15: 
      handleFileAttrRead(handle, reader);
      break;
    case 13: 
      handleNamedQuery(handle, reader);
      break;
    case 22: 
      handleFileQuery(handle, reader);
      break;
    case 23: 
      // handshake
      handleHandshake(handle, reader);
      break;
    default: 
      // Any code outside the cases above stops processing with a ProtocolException that shows the
      // code in hex.
      throw new ProtocolException("CDM unknown command: " + ClientStrings.toHex(state));
    }
  }
  
  protected void release()
  {
    // Pending writes are flushed before every file is closed, so buffered data reaches disk while
    // handles are still open.
    driveManager.flushPendingWrites();
    
    driveManager.closeAll();
    driveManager = null;
  }
  
  private void handleHandshake(int id, OrderReader reader)
    throws IOException
  {
    // The length field counts four bytes that are not in the body, so they are subtracted; a
    // length of 10 leaves a 6-byte body, and anything under 8 is rejected.
    int helloSize = reader.readUnsignedShort() - 4;
    if (helloSize < 4) {
      throw new ProtocolException("CDM invalid handshake length: " + helloSize);
    }
    byte[] helloData = new byte[helloSize];
    
    reader.readBytes(helloData, 0, helloData.length);
    // Bytes 2 and 3 of the body form a little-endian size, so bytes 0x10 and 0x00 give 16; a value
    // under 4 means no reply is sent.
    payloadSize = ((helloData[2] & 0xFF) + ((helloData[3] & 0xFF) << 8));
    if (payloadSize >= 4)
    {
      byte[] reply = buildHandshake(id);
      
      sendBytes(reader, reply, 0, reply.length);
    }
  }
  
  private byte[] buildHandshake(int id)
  {
    // The handshake reply uses the size listed for code 23, and its first byte -105 is 23 + 128
    // seen as a signed byte, the same code-plus-128 form that buildAccessReply computes.
    byte[] reply = new byte[COMMAND_SIZES[23]];
    
    reply[0] = -105;
    reply[1] = ((byte)id);
    reply[2] = 0;
    reply[3] = 0;
    reply[4] = 1;
    reply[5] = 0;
    reply[6] = 10;
    reply[7] = 0;
    reply[8] = 3;
    reply[9] = 0;
    
    return reply;
  }
  
  /**
   * Reads the name length and a second size field, then the name bytes, and returns whatever reply
   * openFile builds, using the current safeLock setting.
   */
  private void handleFileOpen(int fileHandle, OrderReader reader)
    throws IOException
  {
    int pathSize = reader.readUnsignedShort();
    
    int maxSize = reader.readUnsignedShort();
    byte[] pathBytes = new byte[pathSize];
    
    reader.readBytes(pathBytes, 0, pathSize);
    String path = readString(pathBytes, 0, pathSize);
    
    byte[] reply = driveManager.openFile(fileHandle, maxSize, path, safeLock);
    
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] buildOpenReply(int id, int handle, int status)
  {
    // Six bytes: the reply code, the request id, a status short and a handle short, with ByteUtil
    // doing the short encoding.
    byte[] response = new byte[COMMAND_SIZES[1]];
    
    response[0] = -127;
    response[1] = ((byte)id);
    ByteUtil.putShort(response, 2, status);
    ByteUtil.putShort(response, 4, handle);
    
    return response;
  }
  
  static byte[] buildAck(int handle, int status, int length)
  {
    // Same six-byte shape as buildOpenReply but with code -128, carrying a length instead of a
    // handle.
    byte[] response = new byte[COMMAND_SIZES[0]];
    
    response[0] = -128;
    response[1] = ((byte)handle);
    ByteUtil.putShort(response, 2, status);
    ByteUtil.putShort(response, 4, length);
    
    return response;
  }
  
  /**
   * Reads a length-prefixed path and sends back the reply from getFileAttributes.
   */
  private void handlePathQuery(int id, OrderReader reader)
    throws IOException
  {
    int pathSize = reader.readUnsignedShort();
    byte[] pathBytes = new byte[pathSize];
    
    reader.readBytes(pathBytes, 0, pathBytes.length);
    String path = readString(pathBytes, 0, pathSize);
    
    byte[] buffer = driveManager.getFileAttributes(id, path);
    
    sendBytes(reader, buffer, 0, buffer.length);
  }
  
  static byte[] buildFileInfo(int fid, int fileSize, int tag, int attrs, long unixTs)
  {
    byte[] reply = new byte[COMMAND_SIZES[8]];
    reply[0] = -120;
    reply[1] = ((byte)fid);
    ByteUtil.putShort(reply, 2, fileSize);
    ByteUtil.putInt(reply, 4, tag);
    ByteUtil.putShort(reply, 8, attrs);
    // The timestamp is written high half first and each half low byte first, so 0x11223344 becomes
    // the bytes 22 11 44 33; buildFileAttributes uses the same order, while writeFileTime writes
    // all four bytes low first.
    reply[10] = ((byte)(int)((unixTs & 0xFF0000) >> 16));
    reply[11] = ((byte)(int)((unixTs & ~0xFFFFFFL) >> 24));
    reply[12] = ((byte)(int)(unixTs & 0xFF));
    reply[13] = ((byte)(int)((unixTs & 0xFF00) >> 8));
    return reply;
  }
  
  /**
   * The request carries a name length, two shorts and a byte before the name itself, and all of
   * them are forwarded to findFirst.
   */
  private void handleFileCreate(int id, OrderReader reader)
    throws IOException
  {
    int dirNameSize = reader.readUnsignedShort();
    int handle = reader.readUnsignedShort();
    int attributes = reader.readUnsignedShort();
    int value = reader.readUnsignedByte();
    byte[] dirName = new byte[dirNameSize];
    
    reader.readBytes(dirName, 0, dirName.length);
    String path = readString(dirName, 0, dirNameSize);
    
    byte[] reply = driveManager.findFirst(id, attributes, handle, value, path);
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] buildDirectoryEntries(int fileSize, int attr, int searchLength, int count, int securityAttributes, DirectoryEntry[] entries, int entryOfffset, boolean spaceRemaining)
  {
    // The flag chooses reply code 5 or 6; both entries in COMMAND_SIZES are 9, the fixed header
    // size, and count adds the bytes taken by the packed entries.
    int bodySize = spaceRemaining ? 5 : 6;
    byte[] result = new byte[COMMAND_SIZES[bodySize] + count];
    result[0] = ((byte)(bodySize + 128));
    result[1] = ((byte)fileSize);
    ByteUtil.putShort(result, 2, searchLength);
    ByteUtil.putShort(result, 4, count);
    ByteUtil.putShort(result, 6, attr);
    // Byte 8 holds how many entries follow, the end index minus the start index; for entries 3 up
    // to 7 it is 4.
    result[8] = ((byte)(securityAttributes - entryOfffset));
    writeDriveEntries(result, 9, entries, securityAttributes, entryOfffset);
    
    return result;
  }
  
  private static void writeDriveEntries(byte[] result, int offset, DirectoryEntry[] entries, int securityAttributes, int entryOfffset)
  {
    // Writes entries from entryOfffset up to but not including securityAttributes, so the caller
    // chooses a slice of the array.
    for (int i = entryOfffset; i < securityAttributes; i++)
    {
      DirectoryEntry entry = entries[i];
      
      // Each entry starts with a 12-byte header of little-endian time, date, size and flags plus
      // the two name lengths, followed by the short name and then the long name.
      result[(0 + offset)] = ((byte)(entry.dosTime & 0xFF));
      result[(1 + offset)] = ((byte)((entry.dosTime & 0xFF00) >> 8));
      result[(2 + offset)] = ((byte)(entry.dosDate & 0xFF));
      result[(3 + offset)] = ((byte)((entry.dosDate & 0xFF00) >> 8));
      
      result[(4 + offset)] = ((byte)(entry.size & 0xFF));
      result[(5 + offset)] = ((byte)((entry.size & 0xFF00) >> 8));
      result[(6 + offset)] = ((byte)((entry.size & 0xFF0000) >> 16));
      result[(7 + offset)] = ((byte)((entry.size & 0xFF000000) >> 24));
      
      result[(8 + offset)] = ((byte)(entry.flags & 0xFF));
      result[(9 + offset)] = ((byte)((entry.flags & 0xFF00) >> 8));
      
      result[(10 + offset)] = ((byte)(entry.shortNameLength & 0xFF));
      result[(11 + offset)] = ((byte)(entry.nameLength & 0xFF));
      // The short-name copy length is read back from the byte just written, so the header and the
      // bytes copied always agree.
      System.arraycopy(entry.shortNameBytes, 0, result, 12 + offset, result[(10 + offset)]);
      if (entry.nameLength > 0) {
        System.arraycopy(entry.nameBytes, 0, result, 12 + offset + result[(10 + offset)], entry.nameLength);
      }
      // Moves to the next entry by its full length; an entry with a 5-byte short name and a 9-byte
      // long name takes 26 bytes.
      offset += 12 + entry.shortNameLength + entry.nameLength;
    }
  }
  
  private void handleFileQuery(int id, OrderReader reader)
    throws IOException
  {
    // Reads a name length and an attribute short, then the name, and forwards them to checkExists.
    int i = reader.readUnsignedShort();
    int attr = reader.readUnsignedShort();
    byte[] fileName = new byte[i];
    
    reader.readBytes(fileName, 0, fileName.length);
    String path = readString(fileName, 0, i);
    
    byte[] buffer = driveManager.checkExists(id, attr, path);
    sendBytes(reader, buffer, 0, buffer.length);
  }
  
  static byte[] buildCapabilities(int attrs, int privateData, boolean stringBuffer)
  {
    // Allocates 4 bytes more than the size listed for code 22, giving 24 bytes, all filled below
    // with fixed values except the id, the two bytes of privateData and the last four.
    byte[] boolBuffer = new byte[COMMAND_SIZES[22] + 4];
    
    boolBuffer[0] = -106;
    boolBuffer[1] = ((byte)attrs);
    boolBuffer[2] = ((byte)(privateData & 0xFF));
    boolBuffer[3] = ((byte)((privateData & 0xFF00) >> 8));
    
    boolBuffer[4] = 4;
    boolBuffer[5] = 4;
    boolBuffer[6] = 4;
    boolBuffer[7] = 4;
    
    boolBuffer[8] = 2;
    boolBuffer[9] = 2;
    boolBuffer[10] = 2;
    boolBuffer[11] = 2;
    
    boolBuffer[12] = 0;
    boolBuffer[13] = 16;
    boolBuffer[14] = 0;
    boolBuffer[15] = 0;
    
    boolBuffer[16] = 0;
    boolBuffer[17] = 0;
    boolBuffer[18] = 0;
    boolBuffer[19] = 0;
    // Only the last four bytes depend on the flag: they start with 2 when it is set and are all
    // zero when it is clear.
    if (stringBuffer)
    {
      boolBuffer[20] = 2;
      boolBuffer[21] = 0;
      boolBuffer[22] = 0;
      boolBuffer[23] = 0;
    }
    else
    {
      boolBuffer[20] = 0;
      boolBuffer[21] = 0;
      boolBuffer[22] = 0;
      boolBuffer[23] = 0;
    }
    return boolBuffer;
  }
  
  private void handleFileWrite(int id, OrderReader reader)
    throws IOException
  {
    // The first short is the length of the name that follows; the four shorts after it are passed
    // on, unchanged, to createDirectory.
    int attrs = reader.readUnsignedShort();
    int bufferSize = reader.readUnsignedShort();
    int flag1 = reader.readUnsignedShort();
    int bufferOfffset = reader.readUnsignedShort();
    int flag2 = reader.readUnsignedShort();
    byte[] pathname = new byte[attrs];
    
    reader.readBytes(pathname, 0, pathname.length);
    String newDirectoryName = readString(pathname, 0, attrs);
    
    byte[] response = driveManager.createDirectory(id, bufferSize, flag1, bufferOfffset, flag2, newDirectoryName);
    
    sendBytes(reader, response, 0, response.length);
  }
  
  static byte[] buildStatusReply(int id, int code)
  {
    // Four bytes: code -114, the id and a status short.
    byte[] response = new byte[COMMAND_SIZES[14]];
    response[0] = -114;
    response[1] = ((byte)id);
    ByteUtil.putShort(response, 2, code);
    return response;
  }
  
  private void handleFileLock(int id, OrderReader reader)
    throws IOException
  {
    // Six shorts come before the name: its length and five values passed straight to openOrCreate.
    int length = reader.readUnsignedShort();
    int pos = reader.readUnsignedShort();
    int shareMode = reader.readUnsignedShort();
    int difficultOperation = reader.readUnsignedShort();
    int lockOffset = reader.readUnsignedShort();
    int flag = reader.readUnsignedShort();
    byte[] fileNameBytes = new byte[length];
    reader.readBytes(fileNameBytes, 0, fileNameBytes.length);
    String fileName = readString(fileNameBytes, 0, length);
    
    byte[] response = driveManager.openOrCreate(id, pos, shareMode, difficultOperation, lockOffset, flag, fileName);
    
    sendBytes(reader, response, 0, response.length);
  }
  
  static byte[] buildNamedReply(int id, int status)
  {
    byte[] response = new byte[COMMAND_SIZES[13]];
    response[0] = -115;
    response[1] = ((byte)id);
    ByteUtil.putShort(response, 2, status);
    return response;
  }
  
  /**
   * Carries no name, only two shorts and a byte, which are forwarded to findNext.
   */
  private void handleSeek(int id, OrderReader reader)
    throws IOException
  {
    int difficultOperation = reader.readUnsignedShort();
    int securityAttributes = reader.readUnsignedShort();
    int flag = reader.readUnsignedByte();
    
    byte[] buffer = driveManager.findNext(id, difficultOperation, securityAttributes, flag);
    sendBytes(reader, buffer, 0, buffer.length);
  }
  
  /**
   * Frees the search given by the short that follows and sends no reply.
   */
  private void handleClose(int fileHandle, OrderReader reader)
    throws IOException
  {
    int fileSize = reader.readUnsignedShort();
    
    driveManager.releaseFind(fileSize);
  }
  
  private void handleOptionalQuery(int fileHandle, OrderReader reader, boolean mayBeNull)
    throws IOException
  {
    int fileSize = reader.readUnsignedShort();
    
    // The handler returns null when no answer is needed, which the code-28 path allows, so nothing
    // is sent in that case.
    byte[] buffer = driveManager.closeFile(fileHandle, fileSize, mayBeNull);
    if (buffer != null) {
      sendBytes(reader, buffer, 0, buffer.length);
    }
  }
  
  private void handleDriveQuery(int fileHandle, OrderReader reader)
    throws IOException
  {
    int fileSize = reader.readUnsignedShort();
    int length = reader.readInt();
    int did = reader.readUnsignedByte();
    
    // Only sub-code 2 produces a reply; for any other value the fields are consumed and the
    // request gets no answer.
    switch (did)
    {
    case 2: 
      byte[] buffer = driveManager.getFileSize(fileHandle, fileSize, length);
      sendBytes(reader, buffer, 0, buffer.length);
      break;
    }
  }
  
  static byte[] buildTimestamp(int fileHandle, int fileSize, long unixTs, int localOffset)
  {
    byte[] buffer = new byte[COMMAND_SIZES[21]];
    
    buffer[0] = -107;
    buffer[1] = ((byte)fileHandle);
    ByteUtil.putShort(buffer, 2, fileSize);
    // Unlike buildFileInfo, the timestamp here goes through ByteUtil.putUnsignedInt, so its byte
    // order is whatever that helper uses.
    ByteUtil.putUnsignedInt(buffer, 4, unixTs);
    ByteUtil.putShort(buffer, 8, localOffset);
    
    return buffer;
  }
  
  private void handleVolumeInfo(int fileHandle, OrderReader reader)
    throws IOException
  {
    int i = reader.readUnsignedShort();
    int pos = reader.readInt();
    int remaining = reader.readUnsignedShort();
    
    // The first 12 bytes are kept free for the reply header, the data follows them, and the buffer
    // is sized for the full requested count.
    int offset = COMMAND_SIZES[3];
    byte[] buffer = new byte[offset + remaining];
    
    // readChunk fills the header and data and returns the total byte count, which may be less than
    // the buffer when fewer bytes are available, so only that many bytes are sent.
    int length = driveManager.readChunk(fileHandle, i, pos, remaining, buffer, offset);
    
    sendBytes(reader, buffer, 0, length);
  }
  
  /**
   * Fills an existing buffer instead of making one, so the caller owns its size; the timestamp
   * goes in bytes 4 to 7, low byte first.
   */
  static void writeFileTime(byte[] data, int status, int bufferOfffset, int constant, int dataSize, long unixTs)
  {
    data[0] = -125;
    data[1] = ((byte)status);
    ByteUtil.putShort(data, 2, bufferOfffset);
    data[4] = ((byte)(int)(unixTs & 0xFF));
    data[5] = ((byte)(int)((unixTs & 0xFF00) >> 8));
    data[6] = ((byte)(int)((unixTs & 0xFF0000) >> 16));
    data[7] = ((byte)(int)((unixTs & ~0xFFFFFFL) >> 24));
    ByteUtil.putShort(data, 8, dataSize);
    ByteUtil.putShort(data, 10, constant);
  }
  
  /**
   * Also works on a caller's buffer: when the flag is clear, offset 10 gets 0 and offset 12 gets
   * 1, and when it is set only offset 12 is cleared.
   */
  static void writeLockFlag(byte[] fFlag, boolean lockFlag)
  {
    fFlag[0] = -111;
    if (!lockFlag)
    {
      ByteUtil.putShort(fFlag, 10, 0);
      ByteUtil.putShort(fFlag, 12, 1);
    }
    else
    {
      ByteUtil.putShort(fFlag, 12, 0);
    }
  }
  
  private void handleDirectoryListing(int fileHandle, OrderReader reader)
    throws IOException
  {
    int searchSize = reader.readUnsignedShort();
    int difficultOperation = reader.readUnsignedShort();
    int i = reader.readUnsignedShort();
    
    // Two 32-bit fields sit between the shorts, so the order of these reads must match the request
    // layout exactly.
    int fileOffset = reader.readInt();
    int bufferSize = reader.readInt();
    int bufferOfffset = reader.readUnsignedShort();
    
    // Here the header takes 14 bytes and the buffer grows by the last short read, and writeChunk
    // returns how many bytes of it to send.
    int offset = COMMAND_SIZES[17];
    byte[] buffer = new byte[offset + bufferOfffset];
    
    int length = driveManager.writeChunk(fileHandle, searchSize, fileOffset, bufferOfffset, bufferSize, i, difficultOperation, buffer, offset);
    
    sendBytes(reader, buffer, 0, length);
  }
  
  private void handleFileSize(int fileHandle, OrderReader reader)
    throws IOException
  {
    // The single short is forwarded to getFileTimes, and its reply is sent back whole.
    int i = reader.readUnsignedShort();
    byte[] buffer = driveManager.getFileTimes(fileHandle, i);
    sendBytes(reader, buffer, 0, buffer.length);
  }
  
  static byte[] buildFileAttributes(int fileHandle, int fileSize, int searchSize, long unixTs)
  {
    byte[] reply = new byte[COMMAND_SIZES[10]];
    reply[0] = -118;
    reply[1] = ((byte)fileHandle);
    ByteUtil.putShort(reply, 2, fileSize);
    ByteUtil.putShort(reply, 4, searchSize);
    reply[6] = ((byte)(int)((unixTs & 0xFF0000) >> 16));
    reply[7] = ((byte)(int)((unixTs & ~0xFFFFFFL) >> 24));
    reply[8] = ((byte)(int)(unixTs & 0xFF));
    reply[9] = ((byte)(int)((unixTs & 0xFF00) >> 8));
    return reply;
  }
  
  /**
   * Calls findFirst with attributes fixed at 0, unlike handleFileCreate, which passes the
   * attribute short from the request.
   */
  private void handleDriveSearch(int fileHandle, OrderReader reader)
    throws IOException
  {
    int i = reader.readUnsignedShort();
    int difficultOperation = reader.readUnsignedShort();
    int did = reader.readUnsignedByte();
    
    byte[] pathAndSearch = new byte[i];
    reader.readBytes(pathAndSearch, 0, pathAndSearch.length);
    String directoryName = readString(pathAndSearch, 0, i);
    
    byte[] buffer = driveManager.findFirst(fileHandle, 0, difficultOperation, did, directoryName);
    sendBytes(reader, buffer, 0, buffer.length);
  }
  
  private void handleFileAccess(int fileHandle, OrderReader reader, byte difficultOperation)
    throws IOException
  {
    // The data length comes last, after a 32-bit field, and exactly that many bytes are read
    // before writeData is called.
    int fileId = reader.readUnsignedShort();
    int searchSize = reader.readInt();
    int remaining = reader.readUnsignedShort();
    
    byte[] buffer = new byte[remaining];
    reader.readBytes(buffer, 0, buffer.length);
    
    byte[] reply = driveManager.writeData(fileHandle, fileId, searchSize, remaining, buffer, difficultOperation);
    
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] buildAccessReply(int handle, int securityAttributes, int fileOffset, int remaining, byte pathname)
  {
    byte[] response = new byte[COMMAND_SIZES[4]];
    
    // The reply code is the request code plus 128, so a request with code 25 is answered with 153,
    // seen as -103 in a signed byte.
    response[0] = ((byte)(pathname + 128));
    response[1] = ((byte)handle);
    ByteUtil.putShort(response, 2, securityAttributes);
    ByteUtil.putShort(response, 4, remaining);
    ByteUtil.putShort(response, 6, fileOffset);
    
    return response;
  }
  
  private void handleFileAttributes(int fileHandle, OrderReader reader)
    throws IOException
  {
    int pathSize = reader.readUnsignedShort();
    // Masking with 0xFFFFFFFFL keeps the 32-bit value unsigned, so 0xFFFFFFFF becomes 4294967295
    // rather than -1.
    long fileOffset = reader.readInt() & 0xFFFFFFFFL;
    
    byte[] reply = driveManager.setFileSize(fileHandle, pathSize, fileOffset);
    
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] buildTreeReply(int fileHandle, int securityAttributes, int fileOffset)
  {
    byte[] reply = new byte[COMMAND_SIZES[20]];
    reply[0] = -108;
    reply[1] = ((byte)fileHandle);
    ByteUtil.putShort(reply, 2, securityAttributes);
    ByteUtil.putShort(reply, 4, fileOffset);
    return reply;
  }
  
  private void handleNamedQuery(int fileHandle, OrderReader reader)
    throws IOException
  {
    int i1 = reader.readUnsignedShort();
    int i2 = reader.readUnsignedShort();
    // Both names arrive back to back in one block; the first takes i1 bytes and the second starts
    // right after it.
    byte[] names = new byte[i1 + i2];
    reader.readBytes(names, 0, names.length);
    String name1 = readString(names, 0, i1);
    String name2 = readString(names, i1, i2);
    byte[] reply = driveManager.renameFile(fileHandle, name1, name2);
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] buildSymlinkReply(int fileHandle, int securityAttributes)
  {
    byte[] reply = new byte[COMMAND_SIZES[13]];
    reply[0] = -116;
    reply[1] = ((byte)fileHandle);
    ByteUtil.putShort(reply, 2, securityAttributes);
    return reply;
  }
  
  private void handleSymlinkRead(int fileHandle, OrderReader reader)
    throws IOException
  {
    // Reads one length-prefixed name and returns the reply from deleteFile.
    int i1 = reader.readUnsignedShort();
    byte[] name1Bytes = new byte[i1];
    reader.readBytes(name1Bytes, 0, name1Bytes.length);
    String name1 = readString(name1Bytes, 0, i1);
    byte[] reply = driveManager.deleteFile(fileHandle, name1);
    sendBytes(reader, reply, 0, reply.length);
  }
  
  private void handleFileSetTime(int id, OrderReader reader)
    throws IOException
  {
    int i1 = reader.readUnsignedShort();
    int searchChar = reader.readUnsignedShort();
    
    byte[] dataBytes = new byte[i1];
    reader.readBytes(dataBytes, 0, dataBytes.length);
    String data = readString(dataBytes, 0, i1);
    // The name and the extra short go to noOpSuccess, and its reply is sent as is.
    byte[] message = driveManager.noOpSuccess(id, data, searchChar);
    sendBytes(reader, message, 0, message.length);
  }
  
  static byte[] buildFileSizeReply(int securityAttributes, int fileOffset)
  {
    byte[] reply = new byte[COMMAND_SIZES[9]];
    reply[0] = -119;
    reply[1] = ((byte)securityAttributes);
    ByteUtil.putShort(reply, 2, fileOffset);
    return reply;
  }
  
  private void handleFileMove(int fileHandle, OrderReader reader)
    throws IOException
  {
    // Reads three shorts and no name bytes, and forwards all three to noOpSuccessWithHandle.
    int length1 = reader.readUnsignedShort();
    int difficultOperation = reader.readUnsignedShort();
    int length2 = reader.readUnsignedShort();
    
    byte[] reply = driveManager.noOpSuccessWithHandle(fileHandle, length1, difficultOperation, length2);
    
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] buildFileMoveReply(int securityAttributes, int fileOffset, int offset)
  {
    byte[] response = new byte[COMMAND_SIZES[11]];
    response[0] = -117;
    response[1] = ((byte)securityAttributes);
    ByteUtil.putShort(response, 2, fileOffset);
    ByteUtil.putShort(response, 4, offset);
    return response;
  }
  
  private void handleFileAttrRead(int fileHandle, OrderReader reader)
    throws IOException
  {
    // Reads one length-prefixed name and returns the reply from removeFile.
    int i = reader.readUnsignedShort();
    byte[] nameBytes = new byte[i];
    
    reader.readBytes(nameBytes, 0, nameBytes.length);
    String name = readString(nameBytes, 0, i);
    byte[] reply = driveManager.removeFile(fileHandle, name);
    
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] buildAttrReply(int fileHandle, int inFilePos)
  {
    byte[] buffer = new byte[COMMAND_SIZES[15]];
    buffer[0] = -113;
    buffer[1] = ((byte)fileHandle);
    ByteUtil.putShort(buffer, 2, inFilePos);
    return buffer;
  }
  
  private void handleFileFlush(int fileHandle, OrderReader reader)
    throws IOException
  {
    // Reads a short, two 32-bit values and a byte, and passes them with safeLock to setLocked.
    int id = reader.readUnsignedShort();
    int offset = reader.readInt();
    int length = reader.readInt();
    int securityAttributes = reader.readUnsignedByte();
    
    byte[] buffer = driveManager.setLocked(fileHandle, id, offset, length, securityAttributes, safeLock);
    sendBytes(reader, buffer, 0, buffer.length);
  }
  
  static byte[] buildFlushReply(int securityAttributes, int fileOffset, int flags)
  {
    byte[] buffer = new byte[COMMAND_SIZES[18]];
    buffer[0] = -110;
    buffer[1] = ((byte)securityAttributes);
    ByteUtil.putShort(buffer, 2, fileOffset);
    ByteUtil.putShort(buffer, 4, flags);
    return buffer;
  }
  
  private void handleFileCopy(int fileHandle, OrderReader reader)
    throws IOException
  {
    // Reads a short and two 32-bit values, then sends whatever noOpWithFlag returns.
    int id = reader.readUnsignedShort();
    int fileSize = reader.readInt();
    int dataSize = reader.readInt();
    
    byte[] buffer = driveManager.noOpWithFlag(fileHandle, id, fileSize, dataSize);
    sendBytes(reader, buffer, 0, buffer.length);
  }
  
  private void handleDirectoryChange(int fileHandle, OrderReader reader)
    throws IOException
  {
    // Reads a count followed by that many handle shorts and releases them all together, sending no
    // reply; a count of 0 passes an empty array.
    int count = reader.readUnsignedShort();
    int[] handles = new int[count];
    for (int i = 0; i < count; i++) {
      handles[i] = reader.readUnsignedShort();
    }
    driveManager.releaseHandles(handles);
  }
  
  static byte[] buildDirChangeReply(int fileHandle, int securityAttributes)
  {
    byte[] response = new byte[COMMAND_SIZES[28]];
    response[0] = -100;
    response[1] = ((byte)fileHandle);
    ByteUtil.putShort(response, 2, securityAttributes);
    return response;
  }
  
  static byte[] buildCopyReply(int fileHandle, int fileOffset, int flags)
  {
    byte[] buffer = new byte[COMMAND_SIZES[19]];
    buffer[0] = -109;
    buffer[1] = ((byte)fileHandle);
    ByteUtil.putShort(buffer, 2, fileOffset);
    ByteUtil.putShort(buffer, 4, flags);
    return buffer;
  }
  
  /**
   * Five fields come before the name: its length, two shorts and two single bytes.
   */
  private void handleSearchRequest(int fileHandle, OrderReader reader)
    throws IOException
  {
    int i = reader.readUnsignedShort();
    int shareMode = reader.readUnsignedShort();
    int searchBufferHandle = reader.readUnsignedShort();
    int flag = reader.readUnsignedByte();
    int searchAttr = reader.readUnsignedByte();
    
    byte[] fileNameBytes = new byte[i];
    reader.readBytes(fileNameBytes, 0, i);
    String directoryName = readString(fileNameBytes, 0, i);
    
    // Sets the reply budget 20 bytes below the usable size; with large requests and the default
    // 4116 it is 4096, otherwise with 1046-byte chunks it is 1026.
    int remaining = winstation.supportsLargeRequests() ? getMaxRequestSize() - 20 : getChunkSize() - 20;
    
    byte[] reply = driveManager.openWithData(fileHandle, searchBufferHandle, directoryName, shareMode, flag, searchAttr, safeLock, remaining, winstation.getEncoding());
    
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] buildLongPacket(byte[] responseData, byte[] directoryName, byte[] parentResponseHeader, byte[] parentData)
  {
    // The extra 6 bytes are the three length shorts; the first byte of responseData is not copied,
    // since the new code byte takes its place, so an 8-byte response and a 10-byte name give 24
    // bytes.
    int length = responseData.length + directoryName.length + 6;
    if (parentResponseHeader != null) {
      length += parentResponseHeader.length;
    }
    if (parentData != null) {
      length += parentData.length;
    }
    byte[] message = new byte[length];
    
    message[0] = -98;
    System.arraycopy(responseData, 1, message, 1, responseData.length - 1);
    
    int offset = 1 + (responseData.length - 1);
    
    offset = ByteUtil.putShort(message, offset, directoryName.length);
    
    // A null header or data block is written as length 0 and then skipped, so the receiver can
    // tell from the three lengths where each part starts.
    int len = parentResponseHeader != null ? parentResponseHeader.length : 0;
    offset = ByteUtil.putShort(message, offset, len);
    
    len = parentData != null ? parentData.length : 0;
    offset = ByteUtil.putShort(message, offset, len);
    
    System.arraycopy(directoryName, 0, message, offset, directoryName.length);
    
    offset += directoryName.length;
    if ((parentResponseHeader != null) && (parentResponseHeader.length != 0))
    {
      System.arraycopy(parentResponseHeader, 0, message, offset, parentResponseHeader.length);
      offset += parentResponseHeader.length;
    }
    if ((parentData != null) && (parentData.length != 0)) {
      System.arraycopy(parentData, 0, message, offset, parentData.length);
    }
    return message;
  }
  
  private void handleFileLockRange(int fileHandle, OrderReader reader)
    throws IOException
  {
    // Six shorts come before the name, five of which are forwarded unchanged to openAndTrack with
    // it.
    int i = reader.readUnsignedShort();
    int securityAttributes = reader.readUnsignedShort();
    int attributes = reader.readUnsignedShort();
    int difficultOperation = reader.readUnsignedShort();
    int length1 = reader.readUnsignedShort();
    int length2 = reader.readUnsignedShort();
    byte[] filenameBytes = new byte[i];
    
    reader.readBytes(filenameBytes, 0, filenameBytes.length);
    String filename = readString(filenameBytes, 0, i);
    byte[] reply = driveManager.openAndTrack(fileHandle, securityAttributes, attributes, difficultOperation, length1, length2, filename);
    
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] concatPackets(byte[] packet1, byte[] packet2)
  {
    // Replaces the code byte of the first packet with -99, then adds a length short and the second
    // packet, which is why the size is both lengths plus 2.
    byte[] message = new byte[packet1.length + packet2.length + 2];
    message[0] = -99;
    System.arraycopy(packet1, 1, message, 1, packet1.length - 1);
    int offset = 1 + (packet1.length - 1);
    
    offset = ByteUtil.putShort(message, offset, packet2.length);
    System.arraycopy(packet2, 0, message, offset, packet2.length);
    
    return message;
  }
  
  private void handleDirectoryAccess(int id, OrderReader reader)
    throws IOException
  {
    int i = reader.readUnsignedShort();
    int searchBufferHandle = reader.readUnsignedShort();
    int flag = reader.readUnsignedByte();
    
    byte[] pathBytes = new byte[i];
    reader.readBytes(pathBytes, 0, pathBytes.length);
    String path = readString(pathBytes, 0, i);
    
    // The same reply budget as handleSearchRequest, here passed to readFileData along with the
    // winstation encoding.
    int remaining = winstation.supportsLargeRequests() ? getMaxRequestSize() - 20 : getChunkSize() - 20;
    
    byte[] reply = driveManager.readFileData(id, path, searchBufferHandle, flag, remaining, winstation.getEncoding());
    sendBytes(reader, reply, 0, reply.length);
  }
  
  static byte[] concatPacketsWithTail(byte[] packet1, byte[] packet2)
  {
    // A null tail counts as length 0, so the message is just the first packet plus a zero length
    // short.
    int len = packet2 != null ? packet2.length : 0;
    
    byte[] message = new byte[packet1.length + len + 2];
    message[0] = -97;
    System.arraycopy(packet1, 1, message, 1, packet1.length - 1);
    
    int offset = 1 + (packet1.length - 1);
    
    offset = ByteUtil.putShort(message, offset, len);
    if ((packet2 != null) && (len != 0))
    {
      System.arraycopy(packet2, 0, message, offset, packet2.length);
    }
    return message;
  }
  
  private void sendBytes(OrderReader reader, byte[] reply, int offset, int length)
    throws IOException
  {
    // Replies go out through the same OrderReader that supplied the request.
    reader.writeBytes(reply, offset, length);
  }
  
  String readString(byte[] pathBytes, int off, int length)
  {
    String result = null; // intialize to null
    try
    {
      // Decodes with the winstation encoding; if that encoding is not supported the exception
      // leaves result null and the platform default is used instead.
      result = new String(pathBytes, off, length, winstation.getEncoding()); // attempt to create from a byte[]
    }
    catch (UnsupportedEncodingException e) {}
    if (result == null) {
      result = new String(pathBytes, off, length); // attempt to get default from a byte[]
    }
    // The text is cut at the first NUL character, so "A:\\x\\0junk" becomes "A:\\x"; a string with
    // no NUL is left whole.
    int index = result.indexOf('\000'); // find the index of a null char
    if (index != -1) {
      result = result.substring(0, index); // cuts chars after index (inclusive)
    }
    return result;
  }
  
  public void onConnect(VirtualChannelHost vm)
  {
    super.onConnect(vm);
    
    // The winstation driver must be stored here before any command arrives, because decoding and
    // sizing methods read it.
    winstation = vm.getWinstationDriver();
  }
  
  public void onSessionStart(SessionContext session)
  {
    super.onSessionStart(session);
    
    // Needs driveTable, which only loadConfig creates, so loadConfig has to run before the session
    // starts.
    driveTable.setSession(session);
  }
  
  public void writeDriveList(ClientEvent packet)
  {
    // The count written first is the configured drive count, even if the list that follows is
    // trimmed.
    ByteUtil.writeShort(packet, driveCount);
    byte[] driveList = new byte[driveCount * 4];
    int j = 0;
    // Runs from 'A' to 'Z', since '[' is the next character after 'Z', and stops early once
    // driveCount drives have been written.
    for (char i = 'A'; (i < '[') && (j < driveCount); i = (char)(i + '\001')) {
      if (driveTable.getDrivePath(i) != null)
      {
        // Each drive takes four bytes: its letter, a zero, 1 if removable or 2 if not, and another
        // zero; j is increased in the first index, so the later indexes count back from the new
        // value.
        driveList[(j++ * 4)] = ((byte)i);
        driveList[(j * 4 - 3)] = 0;
        if (driveTable.isRemovable(i))
        {
          driveList[(j * 4 - 2)] = 1;
          driveList[(j * 4 - 1)] = 0;
        }
        else
        {
          driveList[(j * 4 - 2)] = 2;
          driveList[(j * 4 - 1)] = 0;
        }
      }
    }
    // The list is shrunk to the drives actually written only when fewer than driveCount - 1 were
    // found; with driveCount 4 and two drives found it drops from 16 bytes to 8.
    if (j < driveCount - 1)
    {
      byte[] mappedDrives = driveList;
      driveList = new byte[j * 4];
      System.arraycopy(mappedDrives, 0, driveList, 0, j * 4);
    }
    packet.appendBytes(driveList);
    // A fixed trailer of seven shorts follows the drive list, only the first two of them nonzero.
    ByteUtil.writeShort(packet, 2);
    ByteUtil.writeShort(packet, 60);
    ByteUtil.writeShort(packet, 0);
    ByteUtil.writeShort(packet, 0);
    ByteUtil.writeShort(packet, 0);
    ByteUtil.writeShort(packet, 0);
    ByteUtil.writeShort(packet, 0);
  }
  
  public int getChunkSize()
  {
    // A maximum packet size of 1460 or more gives 1046-byte chunks, and anything smaller gives
    // 498.
    if (winstation.getMaxPacketSize() >= 1460) {
      return 1046;
    }
    return 498;
  }
  
  	public int getWindowBytes()
  	{
	    // Six chunks, so 6276 bytes with large packets and 2988 with small ones.
	    return getChunkSize() * 6;
  	}

	public int getMaxRequestSize()
  	{
	    return maxRequestSize;
  	}
  
	public int getMaxWindowSize()
  	{
	    return maxWindowSize;
  	}
  
  public final void loadConfig(ProfileSettings profile)
  {
    promptAlways = profile.getBoolean("CDMPromptAlways", true);
    // The count restarts at 0 and rises once for each drive enabled in the loop below.
    driveCount = 0;
    
    driveTable = new DriveTable();
    
    // A fresh drive table and file handler are made on each call, so any drives set up earlier are
    // replaced.
    driveManager = new CdmFileHandler(driveTable, session);
    for (char letter = 'A'; letter <= 'Z'; letter = (char)(letter + '\001'))
    {
      String path = profile.getSectionString("user", "WFClient", "DrivePath" + letter, "");
      
      // Both access levels default to 1 when the key is missing; 10 is the radix passed with the
      // default.
      int readAccess = profile.getSectionInt("user", "WFClient", "DriveReadAccess" + letter, 10, 1);
      
      int writeAccess = profile.getSectionInt("user", "WFClient", "DriveWriteAccess" + letter, 10, 1);
      
      boolean showHidden = profile.getSectionBoolean("user", "WFClient", "DriveRemovable" + letter, false);
      // With prompting on, an access level of 0 is raised to 2, so the drive is set up as level 2
      // and not level 0.
      if (promptAlways)
      {
        if (readAccess == 0) {
          readAccess = 2;
        }
        if (writeAccess == 0) {
          writeAccess = 2;
        }
      }
      // A drive is mapped only if it is marked enabled, its read level is 0 or 2, and the handler
      // accepts its path; a letter that fails any test is stored with a null path, which
      // writeDriveList skips.
      if ((profile.getSectionBoolean("user", "WFClient", "DriveEnabled" + letter, false)) && ((readAccess == 0) || (readAccess == 2)) && (driveManager.isValidDirectory(path, showHidden)))
      {
        // The fourth argument is true for write level 0 or 2, while the third is true only for 2,
        // so a drive with write level 1 gets false for both.
        driveTable.setDrive(letter, path, readAccess == 2, writeAccess == 2, (writeAccess == 0) || (writeAccess == 2), showHidden);
        driveCount += 1;
      }
      else
      {
        driveTable.setDrive(letter, null, false, false, false, false);
      }
    }
    safeLock = profile.getBoolean("safeLock", true);
    readAhead = profile.getBoolean("EnableReadAhead", true);
    maxWindowSize = profile.getSectionInt("user", "WFClient", "MaxWindowSize2", 10, 62500);
    // The configured window is capped at 65535, the largest value a 16-bit unsigned field can
    // hold, and defaults to 62500.
    maxWindowSize = Math.min(maxWindowSize, 65535);
    // Defaults to 4116, which the two request handlers reduce by 20 to get their reply budget.
    maxRequestSize = profile.getSectionInt("user", "WFClient", "MaxRequestSize2", 10, 4116);
  }
}
