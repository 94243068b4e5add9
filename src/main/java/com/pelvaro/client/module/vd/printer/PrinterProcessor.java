/*
 * Runs the client side of the printing channel. It reads a command byte from a packet stream, then
 * the fields for that command, then sends a window adjust for the bytes it consumed, and then
 * sends one reply whose first byte is a RESP_ constant. The ignored command is the exception: it
 * sends no reply. The processor keeps an ordered list of printer destinations and a table of open
 * sessions keyed by 16-bit handles. init fills the list from the profile's LocalClientPrinters
 * section, and the add and remove commands change it. Open-by-name takes a handle, write pushes
 * bytes into that handle's stream, and close frees the handle. init must run before any command is
 * dispatched, because prompts and profile updates rely on the driver and profile it stores.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.module.winstation.PacketStream;
import com.pelvaro.client.util.IntHashtable;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.text.MessageFormat;
import java.util.Vector;

class PrinterProcessor
  implements ConfigurableItem
{
  private PrinterVirtualDriver driver;
  /**
   * Status bytes for open-by-name replies. A name with no match sends 8 then 2, and a full handle
   * table sends 1 then 4.
   */
  private static final int STATUS_OK = 1;
  private static final int STATUS_BUSY = 2;
  private static final int STATUS_ERROR = 4;
  private static final int STATUS_TIMEOUT = 8;
  
  /**
   * Command bytes as read from the stream. The reserved values and every unlisted byte reach the
   * default case and throw a ProtocolException.
   */
  protected static final int CMD_OPEN = 64;
  protected static final int CMD_OPEN_BY_NAME = 65;
  protected static final int CMD_CLOSE = 66;
  protected static final int CMD_WRITE = 68;
  protected static final int CMD_RESERVED_69 = 69;
  protected static final int CMD_RESERVED_70 = 70;
  protected static final int CMD_IGNORE = 72;
  protected static final int CMD_ADD_PRINTER = 73;
  protected static final int CMD_REMOVE_PRINTER = 74;
  protected static final int CMD_QUERY = 75;
  protected static final int CMD_RESERVED_76 = 76;
  protected static final int CMD_RESERVED_77 = 77;
  /**
   * Reply type bytes, each written first in its response. As unsigned values these literals run
   * from 0xC0 to 0xCD.
   */
  protected static final byte RESP_START = -64;
  protected static final byte RESP_STATUS = -63;
  protected static final byte RESP_CLOSED = -62;
  protected static final byte RESP_WRITE = -60;
  protected static final byte RESP_WRITE_ACK = -59;
  protected static final byte RESP_OPEN = -58;
  protected static final byte RESP_ADD = -55;
  protected static final byte RESP_REMOVE = -54;
  protected static final byte RESP_CAPS = -53;
  protected static final byte RESP_QUERY = -52;
  protected static final byte RESP_RESERVED = -51;
  
  /**
   * Reads the command byte, then leaves dispatchCommand to read the rest of that command's fields
   * from the same stream.
   */
  void readCommand(PacketStream stream)
    throws IOException
  {
    byte command = stream.readByte();
    dispatchCommand(command, stream);
  }
  
  protected static final int ERR_NONE = 0;
  protected static final int ERR_GENERIC = 1;
  protected static final int ERR_NOT_FOUND = 3;
  protected static final int ERR_8 = 8;
  protected static final int ERR_7 = 7;
  protected static final int ERR_FATAL = 14;
  protected static final int RESULT_OK = 0;
  protected static final int RESULT_2 = 2;
  protected static final int RESULT_4 = 4;
  protected static final int RESULT_5 = 5;
  protected static final int RESULT_6 = 6;
  protected static final int CAPS_18 = 18;
  protected static final int MAX_BYTE = 255;
  protected static final int MAX_SHORT = 65535;
  
  /**
   * Each case reads its fields in wire order and then sends a window adjust. The size of that
   * adjust is fixed for some commands and grows with the string lengths read for others. The
   * handler that writes the reply is called only after the adjust. Unknown and reserved commands
   * throw before any window adjust is sent.
   */
  void dispatchCommand(byte command, PacketStream stream) throws IOException
  {
    switch (command)
    {
    case CMD_OPEN: 
      int requestId = stream.readUnsignedByte();
      int nextIndex = stream.readInt();
      int optHandle = stream.readInt();
      stream.sendWindowAdjust(6);
      sendOpenResult(stream, requestId, nextIndex, optHandle);
      break;
    case CMD_OPEN_BY_NAME: 
      requestId = stream.readUnsignedByte();
      int maxNameLength = stream.readUnsignedByte();
      int retOnFail = stream.readUnsignedByte();
      // The length is a count of bytes of UTF-16LE text, so a length of 20 reads 10 characters.
      // trim then strips leading and trailing characters up to U+0020, which includes any NUL
      // padding.
      String printerName = readString(stream, maxNameLength).trim();
      stream.sendWindowAdjust(4 + maxNameLength);
      openNamedPrinter(stream, requestId, retOnFail, printerName);
      break;
    case CMD_CLOSE: 
      requestId = stream.readUnsignedByte();
      int handle = stream.readInt();
      stream.sendWindowAdjust(4);
      closePrinter(stream, requestId, handle);
      break;
    case CMD_WRITE: 
      requestId = stream.readUnsignedByte();
      handle = stream.readInt();
      int dataLength = stream.readInt();
      // The length is checked before the array is allocated, so a bad value cannot size the
      // buffer. The cap of 65535 also keeps the written count within the two bytes sendWriteResult
      // uses for it.
      if ((dataLength < 0) || (dataLength > MAX_SHORT)) {
        throw new ProtocolException(new StringBuffer().append("Printing invalid write length: ").append(dataLength).toString());
      }
      byte[] writeBuf = new byte[dataLength];
      stream.readBytes(writeBuf, 0, dataLength);
      stream.sendWindowAdjust(6);
      writePrinterData(stream, requestId, handle, writeBuf);
      break;
    case CMD_IGNORE: 
      // Consumed without sending a reply.
      stream.readUnsignedByte();
      stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.sendWindowAdjust(10);
      break;
    case CMD_ADD_PRINTER: 
      requestId = stream.readUnsignedByte();
      int printerNameLength = stream.readUnsignedByte();
      int driverNameLength = stream.readUnsignedByte();
      int portNameLength = stream.readUnsignedByte();
      int commentLength = stream.readUnsignedByte();
      // The variable-length value is read only to move past it in the stream, and it is not used.
      stream.readVarInt();
      String pName = readString(stream, printerNameLength).trim();
      String driverName = readString(stream, driverNameLength).trim();
      String portName = readString(stream, portNameLength).trim();
      String optionalComment = readString(stream, commentLength).trim();
      stream.sendWindowAdjust(10 + printerNameLength + driverNameLength + portNameLength + commentLength);
      // The prompt names the printer and its port. If the user declines, the reply carries codes 3
      // and 5 and the list stays unchanged.
      Object[] addArguments = { pName, portName };
      if (!this.driver.getSession().displayHandler.confirm(LocaleManager.engineStrings.getString("PRINT_TITLE"),
          MessageFormat.format(LocaleManager.engineStrings.getString("PRINT_MESSAGE"), addArguments)))
      {
        sendAddResult(stream, requestId, 3, 5);
        break;
      }
      // createPrinter returns null for an unsupported typed destination. In that case addPrinter
      // adds nothing but still replies 0, 0.
      PrinterDestination p = createPrinter(pName, portName, driverName, optionalComment);
      addPrinter(stream, requestId, p);
      break;
    case CMD_REMOVE_PRINTER: 
      requestId = stream.readUnsignedByte();
      int deletedNameLength = stream.readUnsignedByte();
      String deletedPrinterName = readString(stream, deletedNameLength).trim();
      stream.sendWindowAdjust(3 + deletedNameLength);
      removePrinter(stream, requestId, deletedPrinterName);
      break;
    case CMD_QUERY: 
      requestId = stream.readUnsignedByte();
      // The variable-length value is skipped. The query reply does not depend on anything in the
      // request.
      stream.readVarInt();
      stream.sendWindowAdjust(6);
      handleQuery(stream, requestId);
      break;
    case CMD_RESERVED_69: 
    case CMD_RESERVED_70: 
    case CMD_RESERVED_76: 
    case CMD_RESERVED_77: 
    default: 
      throw new ProtocolException(new StringBuffer().append("Printing unknown command: 0x").append(StringUtils.toHexByte(command)).toString());
    }
  }
  
  /**
   * Returns null for a handle that was never allocated or has already been closed.
   */
  protected PrinterStreamHolder getSession(int sessionId)
  {
    return (PrinterStreamHolder)this.sessions.get(sessionId);
  }
  




  /**
   * Returns the single printer at nextIndex, so the host walks the list by asking for index 0, 1,
   * 2 and so on. Past the end, the reply carries 8, 18 followed by a count and a length of zero.
   * At the last index it carries 8, 18 and one record, and at every earlier index it carries 0, 0
   * and one record. For example, with three printers, index 1 gives 0, 0 with printer 1, index 2
   * gives 8, 18 with printer 2, and index 3 gives 8, 18 with no record.
   */
  private void sendOpenResult(PacketStream stream, int requestId, int nextIndex, int opthandle)
    throws IOException
  {
    PatchableByteArrayOutputStream buf = new PatchableByteArrayOutputStream();
    buf.write(RESP_START);
    buf.write(requestId);
    int nbPrinters = this.printers.size();
    if (nextIndex >= nbPrinters)
    {
      buf.write(8);
      buf.write(18);
      


      PacketWriter.writeInt(buf, 0);
      PacketWriter.writeInt(buf, 0);
    }
    else
    {
      if (nextIndex + 1 == nbPrinters)
      {
        buf.write(8);
        buf.write(18);
      }
      else
      {
        buf.write(0);
        buf.write(0);
      }
      
      PacketWriter.writeInt(buf, 1);
      PrinterDestination printer = (PrinterDestination)this.printers.elementAt(nextIndex);
      byte[] encodedPrinter = encodePrinterInfo(printer);
      PacketWriter.writeInt(buf, encodedPrinter.length);
      buf.write(encodedPrinter, 0, encodedPrinter.length);
    }
    byte[] bytes = buf.toByteArray();
    stream.writeChunk(bytes, 0, bytes.length);
    stream.finish();
  }
  
  /**
   * A length of zero returns an empty string without reading from the stream. Any other length
   * decodes that many bytes as little-endian UTF-16 without a byte-order mark, using the
   * platform's alias for that encoding.
   */
  private String readString(PacketStream stream, int length)
    throws IOException
  {
    if (length == 0) {
      return "";
    }
    byte[] bytes = new byte[length];
    stream.readBytes(bytes, 0, length);
    return new String(bytes, PlatformInfo.getEncodingAlias("UnicodeLittleUnmarked"));
  }
  
  // 10-byte header holding the byte lengths of each field, followed by the
  // NUL-terminated name, driver, port and comment as UTF-16LE.
  private byte[] encodePrinterInfo(PrinterDestination printer)
  {
    byte[] encoded = null;
    
    String name = printer.getName();
    String driver = printer.getDriver();
    String port = printer.getPort();
    String comment = printer.getComment();
    // Every field is followed by a NUL, which is why each of the four lengths below adds one
    // character.
    String strValue = new String(new StringBuffer().append(name).append('\000').append(driver).append('\000').append(port).append('\000').append(comment).append('\000').toString());
    int driverlen = driver.length() + 1;
    int printerlen = name.length() + 1;
    int portlen = port.length() + 1;
    int commentlen = comment.length() + 1;
    
    // Only the first four of the ten header bytes hold lengths, and the other six stay zero. For
    // example, name "P1", driver "D", port "lpt1" and an empty comment give lengths of 3, 2, 5 and
    // 1 characters. The header bytes are then 6, 4, 10 and 2, and the array is 10 + 2 * 11 = 32
    // bytes.
    encoded = new byte[10 + 2 * (printerlen + driverlen + portlen + commentlen)];
    
    // Each length is a byte count stored in a single byte. A field of 128 characters, counting its
    // NUL, gives 256, and the cast turns that into 0.
    encoded[0] = ((byte)(printerlen * 2));
    encoded[1] = ((byte)(driverlen * 2));
    encoded[2] = ((byte)(portlen * 2));
    encoded[3] = ((byte)(commentlen * 2));
    
    for (int i = 0; i < strValue.length(); i++)
    {
      // Each char is written low byte first at offset 10 + 2i, with the high byte after it. The
      // shift by '\b', which is 8, takes the high byte.
      encoded[(2 * i + 10)] = ((byte)strValue.charAt(i));
      encoded[(2 * i + 1 + 10)] = ((byte)(strValue.charAt(i) >> '\b'));
    }
    return encoded;
  }
  
  /**
   * Picks the first printer whose name matches regardless of case and gives it the lowest free
   * handle, starting from 0. With no match the reply is 8, 2 with handle 65535. When all 65536
   * handles are in use the reply is 1, 4 with handle 65535. On success the reply is 0, 0 with the
   * new handle.
   */
  private void openNamedPrinter(PacketStream stream, int requestId, int retOnFail, String name)
    throws IOException
  {
    PrinterDestination printer = null;
    for (int i = 0; i < this.printers.size(); i++)
    {
      PrinterDestination candidate = (PrinterDestination)this.printers.elementAt(i);
      if (name.equalsIgnoreCase(candidate.getName()))
      {
        printer = candidate;
        break;
      }
    }
    if (printer == null)
    {
      sendStatus(stream, requestId, STATUS_TIMEOUT, STATUS_BUSY, 65535);
      return;
    }
    int handle;
    int errCode;
    int errCode2;
    // Finding a free slot breaks out of the labeled block and skips the catch. Running out of
    // handles throws, and the catch right below turns that into the failure codes, so both
    // outcomes reach the same sendStatus call.
    allocated:
    {
      try
      {
        handle = 0;
        do
        {
          if (this.sessions.get(handle) == null)
          {
            this.sessions.put(handle, new PrinterStreamHolder(printer));
            errCode = 0;
            errCode2 = 0;
            break allocated;
          }
          
          handle++; } while (handle < 65536);
        


        throw new IllegalStateException();
      }
      catch (IllegalStateException e)
      {
        handle = 65535;
        errCode = 1;
        errCode2 = STATUS_ERROR;
      }
    }
    sendStatus(stream, requestId, errCode, errCode2, handle);
  }
  


  /**
   * Opens the port name as a file for writing. Permission is granted without asking when
   * CDMPromptAlways is false or when the platform treats the port as a reserved device name. In
   * every other case the user is asked, with the printer and port named. A refusal throws
   * SecurityException instead of returning a stream.
   */
  OutputStream openFileStream(String printerName, String portName)
    throws IOException
  {
    boolean allowed = false;
    if (!this.promptAlways)
    {
      allowed = true;
    }
    else if (PlatformInfo.isReservedDeviceName(portName))
    {
      allowed = true;
    }
    else
    {
      Object[] messageArguments = { printerName, portName };
      String title = LocaleManager.engineStrings.getString("PRINT_TITLE");
      String msg = MessageFormat.format(LocaleManager.engineStrings.getString("PRINT_MESSAGE"), messageArguments);
      allowed = this.driver.getSession().displayHandler.confirm(title, msg);
    }
    
    if (allowed)
    {
      return new FileOutputStream(portName);
    }
    throw new SecurityException("User has denied access to the filesystem for printing");
  }
  


  private void sendStatus(PacketStream stream, int requestId, int errorCode, int errorCode2, int handle)
    throws IOException
  {
    // The handle goes out in two bytes, low byte first, so handle 65535 is sent as FF FF.
    byte[] res = { RESP_STATUS, (byte)requestId, (byte)errorCode, (byte)errorCode2, (byte)(handle & 0xFF), (byte)(handle >> 8) };
    
    stream.writeChunk(res, 0, res.length);
    stream.finish();
  }
  
  /**
   * The handle is removed from the table even when closing its stream throws. An unknown handle,
   * or a close that fails, replies 14, 255 and prints the exception to standard error. A
   * successful close replies 0, 0.
   */
  private void closePrinter(PacketStream stream, int requestId, int handle)
    throws IOException
  {
    int returnValue = 0;
    int errorCode = 0;
    PrinterStreamHolder ps = getSession(handle);
    if (ps != null)
    {
      try
      {
        ps.closeStream();
      }
      catch (IOException e)
      {
        returnValue = 14;
        errorCode = 255;
        System.err.println(new StringBuffer().append("Fatal error occurred ").append("- Printing unknown error: ").append(e).toString());
      }
      
      this.sessions.remove(handle);
    }
    else
    {
      returnValue = 14;
      errorCode = 255;
    }
    
    sendWriteStatus(stream, requestId, returnValue, errorCode);
  }
  
  /**
   * Sends the close reply, tagged RESP_CLOSED, carrying the result byte and the error byte.
   */
  private void sendWriteStatus(PacketStream stream, int requestId, int returnValue, int errorCode)
    throws IOException
  {
    byte[] res = { RESP_CLOSED, (byte)requestId, (byte)returnValue, (byte)errorCode };
    
    stream.writeChunk(res, 0, res.length);
    stream.finish();
  }
  
  /**
   * Writes the buffer to the session's stream one byte at a time and reports how many bytes were
   * accepted. An unknown handle replies 14, 255 with a count of 0. A write that fails partway
   * replies 14, 255 with the count written before the failure. If the stream cannot be obtained,
   * whether through an IOException or a SecurityException, the reply is 3, 5 with a count of 0.
   * Every path sends a window adjust for the data length, on top of the 6 that dispatchCommand
   * already sent.
   */
  private void writePrinterData(PacketStream stream, int requestId, int handle, byte[] buf)
    throws IOException
  {
    int returnValue = 0;
    int count = 0;
    int fatalError = 0;
    PrinterStreamHolder ps = getSession(handle);
    if (ps == null)
    {
      stream.sendWindowAdjust(buf.length);
      sendWriteResult(stream, requestId, 14, 255, 0);
      return;
    }
    try
    {
      OutputStream os = ps.getStream();
      count = 0;
      try
      {
        for (int i = 0; i < buf.length; i++)
        {
          os.write(buf[i]);
          count++;
        }
      }
      catch (IOException e)
      {
        returnValue = 14;
        fatalError = 255;
      }
    }
    catch (IOException e)
    {
      count = 0;
      returnValue = 3;
      fatalError = 5;
    }
    catch (SecurityException e)
    {
      count = 0;
      returnValue = 3;
      fatalError = 5;
    }
    stream.sendWindowAdjust(buf.length);
    sendWriteResult(stream, requestId, returnValue, fatalError, count);
  }
  
  private void sendWriteResult(PacketStream stream, int requestId, int returnValue, int fatalError, int count)
    throws IOException
  {
    // The count goes out in two bytes, low byte first. The 65535 cap in dispatchCommand keeps it
    // within that range.
    byte[] res = { RESP_WRITE, (byte)requestId, (byte)returnValue, (byte)fatalError, (byte)(count & 0xFF), (byte)(count >> 8) };
    
    stream.writeChunk(res, 0, res.length);
    stream.finish();
  }
  
  private void handleQuery(PacketStream stream, int requestId)
    throws IOException
  {
    sendCapabilities(stream, requestId, 0, 0);
  }
  
  /**
   * The reply has the request id, two status bytes and then five fixed 16-bit values. Nothing in
   * the query changes it.
   */
  private void sendCapabilities(PacketStream stream, int requestId, int unk2, int returnValue)
    throws IOException
  {
    PatchableByteArrayOutputStream buf = new PatchableByteArrayOutputStream();
    buf.write(RESP_CAPS);
    buf.write(requestId);
    buf.write(unk2);
    buf.write(returnValue);
    PacketWriter.writeShort(buf, 16);
    PacketWriter.writeShort(buf, 3);
    PacketWriter.writeShort(buf, 7);
    PacketWriter.writeShort(buf, 7);
    PacketWriter.writeShort(buf, 0);
    byte[] res = buf.toByteArray();
    stream.writeChunk(res, 0, res.length);
    stream.finish();
  }
  
  /**
   * Appends the printer and, when the profile is writable, has the printer register itself in it.
   * The reply is 0, 0 whether or not p was null.
   */
  private void addPrinter(PacketStream stream, int requestId, PrinterDestination p)
    throws IOException
  {
    if (p != null)
    {
      this.printers.addElement(p);
      if (this.writableProfile != null) {
        p.registerPrinter(this.writableProfile);
      }
    }
    sendAddResult(stream, requestId, 0, 0);
  }
  
  private void sendAddResult(PacketStream stream, int requestId, int errorCode, int errorCode2)
    throws IOException
  {
    byte[] res = { RESP_ADD, (byte)requestId, (byte)errorCode, (byte)errorCode2 };
    
    stream.writeChunk(res, 0, res.length);
    stream.finish();
  }
  
  /**
   * Removes only the first printer whose name matches regardless of case. It then clears that
   * name's profile entries and replies 0, 0 even when no printer matched.
   */
  private void removePrinter(PacketStream stream, int requestId, String name)
    throws IOException
  {
    for (int i = 0; i < this.printers.size(); i++)
    {
      PrinterDestination p = (PrinterDestination)this.printers.elementAt(i);
      if (p.getName().equalsIgnoreCase(name))
      {
        this.printers.removeElementAt(i);
        break;
      }
    }
    removeProfileEntry(name);
    sendRemoveResult(stream, requestId, 0, 0);
  }
  
  private void sendRemoveResult(PacketStream stream, int requestId, int errorCode, int errorCode2)
    throws IOException
  {
    byte[] res = { RESP_REMOVE, (byte)requestId, (byte)errorCode, (byte)errorCode2 };
    
    stream.writeChunk(res, 0, res.length);
    stream.finish();
  }
  
  /**
   * Changes nothing when the profile is read-only or has no LocalClientPrinters entry for this
   * name. Otherwise it calls setBooleanInSection with true on that entry and on the printer's
   * Driver, Port, Comment and Fields keys, and then saves the profile.
   */
  private void removeProfileEntry(String printerName)
  {
    if (this.writableProfile != null) {
      if (this.writableProfile.getStringWithDefault("user", "LocalClientPrinters", printerName, null) != null)
      {
        this.writableProfile.setBooleanInSection("user", "LocalClientPrinters", printerName, true);
        this.writableProfile.setBooleanInSection("user", printerName, "Driver", true);
        this.writableProfile.setBooleanInSection("user", printerName, "Port", true);
        this.writableProfile.setBooleanInSection("user", printerName, "Comment", true);
        this.writableProfile.setBooleanInSection("user", printerName, "Fields", true);
        this.writableProfile.save();
      }
    }
  }
  




  /**
   * Builds the initial list from the names under LocalClientPrinters, in the order they are
   * listed. An entry is kept only if it produces a printer whose isAvailable returns true.
   */
  private void loadPrinters(IcaProfileReader icaProfile)
  {
    String[] printerNames = icaProfile.getValues("user", "LocalClientPrinters");
    if (printerNames != null) {
      for (int i = 0; i < printerNames.length; i++)
      {
        PrinterDestination p = createPrinterFromProfile(this, icaProfile, printerNames[i]);
        if ((p != null) && (p.isAvailable())) {
          this.printers.addElement(p);
        }
      }
    }
  }
  
  public PrinterProcessor() {}
  
  /**
   * The order of this list matters: open replies enumerate printers by position, and name lookups
   * take the first match.
   */
  protected final Vector printers = new Vector();
  /**
   * Open sessions, keyed by handles from 0 to 65535 as allocated in openNamedPrinter.
   */
  private final IntHashtable sessions = new IntHashtable();
  
  private IcaProfileWriter writableProfile = null;
  protected IcaProfileReader profile = null;
  
  /**
   * Set from CDMPromptAlways, which defaults to true. When it is false, openFileStream opens ports
   * without asking the user.
   */
  private boolean promptAlways;
  
  /**
   * The profile is kept as a writer only when it is an IcaProfileWriter. Otherwise every later
   * profile update and registration is skipped.
   */
  public void init(IcaProfileReader icaProfile, PrinterVirtualDriver driver)
  {
    if ((icaProfile instanceof IcaProfileWriter)) {
      this.writableProfile = ((IcaProfileWriter)icaProfile);
    }
    
    this.profile = icaProfile;
    this.driver = driver;
    
    this.promptAlways = this.profile.getBoolean("CDMPromptAlways", true);
    
    loadPrinters(this.profile);
  }
  
  boolean isAvailable()
  {
    return false;
  }
  
  /**
   * Returns null when the printer's section has Enabled set to false or has no non-empty Port
   * value. Driver and Comment default to empty strings.
   */
  private PrinterDestination createPrinterFromProfile(PrinterProcessor processor, IcaProfileReader profile, String name)
  {
    if (profile.getBooleanInSection("user", name, "Enabled", true)) {
      String destination = profile.getStringWithDefault("user", name, "Port", null);
      if ((destination != null) && (destination.length() != 0))
      {
        String driverName = profile.getStringWithDefault("user", name, "Driver", "");
        String comment = profile.getStringWithDefault("user", name, "Comment", "");
        return createPrinter(name, destination, driverName, comment);
      }
    }
    return null;
  }
  
  /**
   * Reads the destination string. A '#' separates a type prefix from the rest, as in file#out.prn.
   * With no '#', two colons give an LPR host and queue taken from the first two parts, so a:b:c
   * gives host a and queue b. One colon with text after it gives host and queue from the two
   * sides. A trailing colon, as in LPT1:, or no colon at all gives a file destination that uses
   * the whole string.
   */
  private PrinterDestination createPrinter(String name, String destination, String driverName, String comment)
  {
    int ampPos = destination.indexOf("#");
    if (ampPos != -1)
    {
      String type = destination.substring(0, ampPos);
      String remainder = destination.substring(ampPos + 1);
      PrinterDestination p = createPrinterOfType(name, type, remainder, driverName, comment);
      
      return p;
    }
    int colonPos = destination.indexOf(":");
    int secondColonPos = destination.indexOf(":", colonPos + 1);
    int len = destination.length();
    if ((colonPos != -1) && (secondColonPos != -1))
    {
      String host = destination.substring(0, colonPos);
      String printerName = destination.substring(colonPos + 1, secondColonPos);
      LprPrinterDestination p = new LprPrinterDestination(name, host, printerName, driverName, comment);
      
      return p;
    }
    if (colonPos != -1)
    {
      if (colonPos < len - 1)
      {
        String host = destination.substring(0, colonPos);
        String printerName = destination.substring(colonPos + 1, len);
        LprPrinterDestination p = new LprPrinterDestination(name, host, printerName, driverName, comment);
        
        return p;
      }
      
      String device = destination.substring(0, colonPos);
      return new FilePrinterDestination(this, name, destination, driverName, comment);
    }
    return new FilePrinterDestination(this, name, destination, driverName, comment);
  }
  
  /**
   * Type names match regardless of case. For file, the remainder is used as the path. For lpr, the
   * remainder needs host:queue, and anything after a second colon is dropped. A missing colon, or
   * any other type, returns null.
   */
  protected PrinterDestination createPrinterOfType(String name, String type, String destination, String driverName, String comment)
  {
    if (type.equalsIgnoreCase("file"))
    {
      return new FilePrinterDestination(this, name, destination, driverName, comment);
    }
    if (type.equalsIgnoreCase("lpr"))
    {
      int colonPos = destination.indexOf(":");
      if (colonPos == -1) {
        return null;
      }
      String host = destination.substring(0, colonPos);
      String printerName = destination.substring(colonPos + 1);
      int secondColonPos = printerName.indexOf(":");
      if (secondColonPos != -1) {
        printerName = printerName.substring(0, secondColonPos);
      }
      return new LprPrinterDestination(name, host, printerName, driverName, comment);
    }
    
    return null;
  }
}
