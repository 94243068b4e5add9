/*
 * Runs one client side of a remote session connection: it does the connection handshake, reads and
 * dispatches the server's commands, and encodes keyboard, mouse, LED, cookie, login and
 * window-size messages for the server. The handshake has a fixed order. Command 0 may carry the
 * server's capability list, and sendConnectPackets answers it with one packet per session driver.
 * Command 2 is then read by processPacket, which sets the encryption, chunk size and protocol
 * level and starts the session. Every outgoing message goes through the private sendBytes:
 * keyboardSecurity.process first, then displayDriver.compress, then host.send. Incoming channel
 * data is queued in inputBuffer and sent on by the VWT timer in drainReadBuffer. applyProfile,
 * setTransport, setDisplayDriver and setCryptoFilter must all have run before the handshake,
 * because those paths use the objects they set.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.capability.CacheCapability;
import com.pelvaro.client.capability.Capability;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.capability.ClipboardCapability;
import com.pelvaro.client.capability.ConnectionCapability;
import com.pelvaro.client.capability.CookieCapability;
import com.pelvaro.client.capability.DeviceCapability;
import com.pelvaro.client.capability.ExtendedModeCapability;
import com.pelvaro.client.capability.HostCapability;
import com.pelvaro.client.capability.InputCapability;
import com.pelvaro.client.capability.KeyRepeatCapability;
import com.pelvaro.client.capability.MouseModeCapability;
import com.pelvaro.client.capability.ProtocolLevelCapability;
import com.pelvaro.client.capability.SessionLimitCapability;
import com.pelvaro.client.capability.TimeZoneCapability;
import com.pelvaro.client.capability.TsEquivalencyCapability;
import com.pelvaro.client.gui.DisplayContext;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.module.CryptoFilter;
import com.pelvaro.client.module.Driver;
import com.pelvaro.client.module.DriverInfo;
import com.pelvaro.client.module.HostConnection;
import com.pelvaro.client.module.SessionDriver;
import com.pelvaro.client.module.OutputPacket;
import com.pelvaro.client.module.KeyboardSecurity;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.EncryptionHelper;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.MultiChannelDriver;
import com.pelvaro.client.module.vd.PairedChannelDriver;
import com.pelvaro.client.module.vd.SingleChannelDriver;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverListener;
import com.pelvaro.client.module.wd.BufferHandler;
import com.pelvaro.client.module.wd.CursorHandler;
import com.pelvaro.client.module.wd.DisplayDriver;
import com.pelvaro.client.module.wd.InputBuffer;
import com.pelvaro.client.module.wd.PacketHandler;
import com.pelvaro.client.module.wd.PingListener;
import com.pelvaro.client.module.wd.StreamReader;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.io.hid.HidManager;
import com.pelvaro.client.io.hid.KeyBindings;
import com.pelvaro.client.session.SessionView;
import com.pelvaro.client.session.ui.UiCallback;
import com.pelvaro.client.util.Assertions;
import com.pelvaro.client.util.ClientUtil;
import com.pelvaro.client.util.StreamHandler;
import com.pelvaro.client.util.TimerListener;
import com.pelvaro.client.util.TimerThread;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ResourceLoader;
import com.pelvaro.client.SystemFlags;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class ICA30WinstationDriver extends WinstationDriver
    implements TimerListener, VirtualDriverListener
{
    /**
     * Set from the NumLockCorrection profile key. While true, onLedState answers any server LED
     * state that has one of the three masked bits set by sending an all-off LED state.
     */
    volatile boolean numLockCorrection = false;
    // used to allow only one send pending at a time
    private volatile boolean ledSendPending = false;

    /**
     * enableKeyHook sets both flags when it installs the session key hook, and onSessionAttached
     * uninstalls the hook and clears both. sendKey drops every key while hookInstalled is false.
     */
    private boolean hookRequested = false, hookInstalled = false;

    /**
     * Both come from configureInput through ResourceLoader. writeLoginInfo writes them into the
     * login packet: the layout id as an int, the type as a short followed by its split high bytes.
     */
    private int keyboardLayoutId, keyboardType;
    protected String keyboardLayout;

    /**
     * eukSEnabled decides whether buildCapabilities offers a KeyRepeatCapability. configureInput
     * forces it to false whenever localImeEnabled ends up true.
     */
    private boolean localImeEnabled,
                    eukSEnabled = true;

    /**
     * These are the LED masks 0x40, 0x20 and 0x10, because 0x4 << 4 = 0x40. Together they form
     * 0x70, the bits that onLedState tests.
     */
    private static int maxKeyBits = 0x4 << 4,
                       midKeyBits = 0x2 << 4,
                       minKeyBits = 0x1 << 4;

    /**
     * Holds the first data byte of server command 0, which is the capability length passed to
     * sendConnectPackets. That code compares it with 5 and 6, and writeLoginInfo and startSession
     * test it against 0.
     */
    private int serverVersion;

    /**
     * Filled from the init packet only when its parameter count is 9 or more. Zero means the
     * server sent no code page, so getEncoding falls back to the platform default.
     */
    private int codePage = 0;

    private DisplayContext sessionHandler;

    /**
     * Credentials and paths read by applyProfile. writeLoginInfo writes workDirectoryEncoded into
     * the 20-character comment slot, and sendLoginRequest sends the three credentials again when
     * the server asks for them.
     */
    private String username, domain, password, workDirectoryEncoded;
    private int encryptionLevel = 0;
    private String initialProgram, workDirectory, clientVersion,
                   launcher;
    /**
     * Reused for every mouse event: each handler overwrites x and y before sending, so no Point is
     * allocated per event.
     */
    private Point mousePoint;
    /**
     * The last position that the mouse timer sent. It exists only when mouseTimer does, and
     * onTimerFired compares mousePoint against it.
     */
    private Point mouseTargetPoint;
    /**
     * Created only when the MouseTimer profile value is above zero. While it exists, onMouseButton
     * drops plain move messages and this timer sends the latest position instead.
     */
    private TimerThread mouseTimer;
    private TimerThread pingTimer;
    private TimerThread chordingTimer;
    private TimerThread vwtThread;
    /**
     * startSession sets ready, and onSessionAttached only installs the key hook once ready is
     * true. running gates sendKey and both mouse senders, and enableMouseTimer sets it while
     * disableMouseTimer and termination clear it.
     */
    private boolean ready = false, running = false, sslEnabled;
    /**
     * sendConnectPackets recomputes it as serverVersion >= 5. It decides whether writeLoginHeader
     * adds the encryption and level fields and whether processPacket parses init data.
     */
    private boolean extendedProtocol = true;
    /**
     * Both start at 17. sendConnectPackets sets them from the compression settings, and the
     * server's init packet then overwrites them in processPacket.
     */
    private byte clientEncryption = 17,
                 serverEncryption = 17;
    /**
     * Starts at 2. A ProtocolLevelCapability seen in applyCapabilities can replace it, and the
     * init packet always replaces it. Levels 3 and 4 switch on the crypto filter, and any level
     * below 3 puts the display driver in legacy mode.
     */
    private int protocolLevel = 2;
    /**
     * Set by configureCompression from the profile. A false Compress key sets both disabled flags,
     * which keeps both encryption bytes at 0 in sendConnectPackets.
     */
    private boolean compressionDisabled = false,
                    noCompression = false,
                    maxCompression = false,
                    v3Protocol = true;
    /**
     * These limits cap the login strings. setMaxFieldLengths raises all three to 256 when the
     * server's capabilities include HostCapability.
     */
    private int domainMaxLength = 17,
                userMaxLength = 20,
                passwordMaxLength = 14;
    /**
     * applyCapabilities sets each of these to true only when the first stack-class-2 driver
     * carries the matching capability. They are never cleared again here.
     */
    private boolean extendedInputSupported = false,
                    cursorSupported = false,
                    sessionLimited = false;
    /**
     * These are volatile because the input threads read them while applyCapabilities writes them.
     * They gate mouse-wheel events, the single repeat key message and the extended packet sizes.
     */
    private volatile boolean mouseMoveEnabled = false,
                             keyRepeatEnabled = false,
                             extendedMode = false;

    /**
     * Its first value is min(4096, 1 << 16) = 4096, because clientEncryption starts at 17.
     * processPacket replaces it with the server's maximum command size.
     */
    private int maxChunkSize = Math.min (4096,
                                         (1 << (clientEncryption - 1)));

    private CryptoFilter cryptoFilter;
    private KeyboardSecurity keyboardSecurity;

    /**
     * Static, so the first getDeviceType call resolves the value from that instance's transport
     * and every instance then shares the cached result.
     */
    private static int cachedDeviceType = -1;
    private static boolean deviceTypeCached = false;

    /**
     * Becomes true in processCommand when command 0 carries a capability length above 6. It makes
     * the capability intersection, applyCapabilities and the capability parsing in the init packet
     * take place.
     */
    private boolean capabilitiesNegotiated = false;
    private CapabilitySet serverCapabilities = null,
                          clientCapabilities = null;
    private ClipboardCapability clipboardCapability = null;

    /**
     * Turned on when the server's ConnectionCapability is enabled. It starts the ping handler when
     * the connection completes and is one of the three conditions for the virtual cursor.
     */
    private boolean compactMode = false;

    /**
     * Set from ConnectionCapability.isCtxCapable. setVirtualCursor enables the handler's virtual
     * cursor only when this, compactMode and the requested state are all true.
     */
    private boolean ctxCapable = false;

    private PingHandler pingHandler;

    /**
     * Mode values come from the profile. mouseMode 1 turns the virtual cursor on when the
     * connection completes, and 2 ties it to window activation. keyboardMode 1 captures the
     * keyboard in setCursorHandler, and 2 ties capture to activation. The limits and delay go into
     * ConnectionCapability.
     */
    private int mouseMode, keyboardMode,
                lowMouseLimit, highMouseLimit, channelMonitorDelay;

    private boolean unusedFlag = false;

    /**
     * Static and never changed here, so chording is active for every instance.
     */
    private static boolean chordingEnabled = true;

    /**
     * Set when a protocol driver of type 11 is written into the connect packets. If the init
     * packet never marks encryption as supported, the connection aborts with a ProtocolException
     * when status 0 arrives.
     */
    private boolean encryptionRequested = false;
    private boolean encryptionSupported = false;

    private TransportDriver transport;

    private CursorHandler cursorHandler;

    private boolean autoLogon = false;

    private boolean tsEquivalency = true,
                    timeZoneMapping = false;

    private Cursor cursor;

    private HidListener hidListener;

    private DisplayDriver displayDriver;
    private boolean highThroughput = true;
    private BufferHandler bufferHandler;

    private boolean sentState = false;
    private InputBuffer inputBuffer;
    /**
     * Carries the unique and flush flags from one keyboardSecurity.process call to the next
     * compress call. Both sendBytes and drainReadBuffer read and update it.
     */
    private final PacketHandler packetHandler = new PacketHandler (this);

    /**
     * The handshake stage. It is 1 before server command 0, 2 after the connect packets are sent,
     * and 3 once the init packet has been processed.
     */
    private int state = 1;

    /**
     * Cache settings taken from the profile and passed to CacheCapability. A CacheCapability from
     * the server then overwrites readAheadK.
     */
    private int readAheadK;
    private boolean readAheadEnabled, asyncWrites, directoryCaching;

    private static final DriverInfo DRIVER_INFO =
        new DriverInfo ("ICA 3.0", 2, 1, 9, "WinstationDriver.class",
                        "WDICA", null, 0, 1);

    /**
     * At most one distinct listener is allowed. Setting the same object again is accepted, but a
     * different one throws.
     */
    private PingListener pingListener = null;

    /**
     * Parallel to channelIds: entry i names the channel whose id is channelIds[i]. Both arrays
     * have 15 entries, names are padded to 7 characters, and "CTXINT " appears twice, at ids 3 and
     * 7.
     */
    private final static String [] virtualChannelNames =
        { "CTXSCRN", "CTXLPT1", "CTXLPT2", "CTXINT ",
          "CTXCPM ", "CTXCOM1", "CTXCOM2", "CTXINT ",
          "CTXCCM ", "CTXTW  ", "CTXCDM ", "CTXSHDW",
          "CTXOEM ", "CTXOEM2", "CTXCLIP" };

    private final static int [] channelIds =
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 16, 17 };

    /**
     * While chordingPending is true, the first chord-capable press is held back with its position
     * in savedX and savedY and its bits in chordingButtons. It stays held until a second press or
     * the 80-unit chording timer decides how it is sent.
     */
    private volatile boolean chordingPending = false;
    private int savedX, savedY;
    int chordingButtons;
    /**
     * Release bits that must arrive before a merged chord release goes out. onMouseButton sets it
     * to 20, which is 0x14, both release bits of the two chord buttons.
     */
    private int pendingReleaseBits = 0;

    boolean virtualCursor = false;

    /**
     * The report is reused on every call. Byte 0 is the command 0x0d, bytes 1-2 hold x and bytes
     * 3-4 hold y (low byte first), and byte 5 holds the button flags.
     */
    private final byte[] mouseReport = {(byte) 0x0d, 0, 0, 0, 0, 0};
    private int mouseButtons;

    /**
     * The report is reused on every call. Byte 0 is command 61 and bytes 1-2 are fixed. Bytes 3-6
     * hold x and y (low byte first), byte 7 holds the delta and bytes 8-9 hold the event.
     */
    private final byte[] mouseWheelReport =
        { (byte) 61, 8, 8, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * sendLoginRequest copies this template and overwrites bytes 1-2 of the copy with the packet
     * length, so the static array itself stays unchanged.
     */
    private static final byte[] loginHeader =
        { (byte) 0x44, 0, 0, 2, 1 };

    /**
     * Filled on the first getEncoding call and reused after that.
     */
    private String encodingName = null;

    UiCallback uiHandler;

    public static int [] valueTable = new int [64];

    protected int getProtocolState ()
    {
        return state;
    }

    /**
     * Pushes the keyboard-capture state at once when keyboardMode is 1. Later changes for mode 2
     * come from onActivated and onDeactivated.
     */
    public void setCursorHandler (CursorHandler cursorHandler)
    {
        this.cursorHandler = cursorHandler;
        if (this.cursorHandler != null) {
            this.cursorHandler.setKeyboardCaptured (keyboardMode == 1);
        }
    }

    public ICA30WinstationDriver ()
    {
        super (DRIVER_INFO);
        mousePoint = new Point (0, 0);
        // mousePoint must exist before any mouse event, because the handlers write into it rather
        // than allocate a new Point.
        keyboardSecurity = new KeyboardSecurity ();
    }

    public void attachHost (HostConnection host)
    {
        super.attachHost (host);
    }

    public void setDisplayDriver (DisplayDriver displayDriver)
    {
        // The display driver and its buffer handler must be set before any send, because sendBytes
        // and drainReadBuffer read the header size from it and call its compress method.
        this.displayDriver = displayDriver;
        this.bufferHandler = displayDriver.getBufferHandler ();
    }

    /**
     * Answers server command 0. It narrows each driver's capabilities to what the server offers,
     * applies the result, picks the compression bytes and then sends one framed packet per driver
     * in the session's driver order.
     */
    private final void sendConnectPackets (int cookieSize) throws IOException
    {
        Driver [] drivers;
        int numDrivers, driverCount;
        Driver driver;
        StreamHandler dataBuffer;
        byte [] buf;
        int dataLength;
        CapabilitySet driverCaps;

        drivers = session.getDrivers ();

        // This is number of drivers not including ourselves
        numDrivers = drivers.length;
        // Counts down so that each packet says how many packets still follow. With 3 drivers, the
        // packets carry 2, 1 and 0.
        driverCount = numDrivers;

        // The argument is the capability length byte from command 0, and from here on it serves as
        // the server version.
        this.serverVersion = cookieSize;

        // The intersection runs only when the server actually sent capabilities. Drivers without
        // their own set are left unchanged.
        if (capabilitiesNegotiated &&
            serverCapabilities.size () != 0) {

            for (int i = 0; i < numDrivers; i++) {
                driver = drivers [i];
                driverCaps = driver.getCapabilities ();

                if (driverCaps != null) {
                    driver.setCapabilities
                        (serverCapabilities.intersect (driverCaps));
                }
            }
        }

        extendedProtocol = (serverVersion >= 5);

        // This must come after the intersection so that applyCapabilities reads the narrowed sets.
        // It also sets extendedMode, which writeVirtualDriver uses below.
        if (capabilitiesNegotiated) {
            applyCapabilities (drivers);
        }

        // The client byte is 0 when compression is disabled or protocolLevel is below 2. Otherwise
        // it is 18 with MaximumCompression and 17 without.
        clientEncryption = 0;

        if (!compressionDisabled) {
            if (protocolLevel >= 2) {
                clientEncryption = (maxCompression) ?
                    (byte) 18 :
                    (byte) 17;
            }
        }

        // The server byte becomes 17 only when compression is allowed and protocolLevel is at
        // least 3, and stays 0 otherwise.
        serverEncryption = 0;

        if (!noCompression) {
            if (protocolLevel >= 3) {
                serverEncryption = 17;
            }
        }

        // Send a packet for each driver
        dataBuffer = new StreamHandler ();

        if (extendedInputSupported) {
            transport.enableExtendedInput ();
        }

        // Servers below version 6 are refused here, before any driver packet is written.
        if (serverVersion < 6) {
            throw new ProtocolException
                ("WD-ICA30 cannot connect to a server that doesn't support Unicode");
        }

        for (int i = 0; i < numDrivers; i++) {
            --driverCount;

            driver = drivers [i];
            // Reset stream
            dataBuffer.reset ();

            // Write the driver header.
            writeDriverHeader ((ByteArrayOutputStream) dataBuffer, driver);

            // Write the driver data
            writeDriverData (dataBuffer, driver);

            // Get a copy of the buffer
            buf = dataBuffer.toByteArray ();

            // Alter dataSize in first 2 bytes of header
            dataLength = buf.length;

            // Patches the 16-bit length, low byte first, over the two placeholder bytes, and the
            // length includes the header itself. Byte 2, which writeDriverHeader wrote as the zero
            // WinType, is replaced by the count of packets still to follow.
            buf [0] = (byte) dataLength;
            buf [1] = (byte) (dataLength >> 8);
            buf [2] = (byte) driverCount;

            // Each driver packet goes out separately, wrapped by sendChannelData in a command-1
            // frame.
            sendChannelData (buf);
        }
    }

    /**
     * Writes a fixed-size header: a 2-byte length placeholder, WinType, stack class, subtype,
     * vendor, the 12-byte driver type, a pad byte, the 8-byte driver name, a null byte, the packed
     * date and time shorts and the version int.
     */
    private final void writeDriverHeader (ByteArrayOutputStream dataBuffer,
                                          Driver driver)
    {
        Date date;
        GregorianCalendar gcal;
        int day, month, year, dateField, hour, minutes, seconds, timeField;

        // The first 2 bytes get filled in later with a length

        // Packet type
        ClientUtil.writeShort (dataBuffer, 0x0000);

        // WinType
        dataBuffer.write ((byte) 0x0);

        // Stack class
        dataBuffer.write (driver.getStackClass ());

        // Sub type
        dataBuffer.write (driver.getSubType ());

        // Vendor
        dataBuffer.write (driver.getVendor ());

        // Driver type
        WinstationDriver.writeFixedString (dataBuffer, driver.getDriverType (),
                                           12);

        // Padding
        dataBuffer.write ((byte) 0);

        // Driver version
        WinstationDriver.writeFixedString (dataBuffer, driver.getDriverName (),
                                           8);

        // Add a null char
        dataBuffer.write ((byte) 0);

        // Driver date
        date = driver.getDate ();
        // Uses the default time zone and locale, so the fields below are in local time.
        gcal = new GregorianCalendar (TimeZone.getDefault (),
                                      Locale.getDefault ());
        gcal.setTime (date);

        // Get day of month
        day = gcal.get (Calendar.DATE);

        // Take the offset of current year from 1980
        year = gcal.get (Calendar.YEAR) - 1980;

        // Calendar.MONTH counts from 0, and the zero-based value is packed as-is.
        month = gcal.get (Calendar.MONTH);

        // Packs day into bits 0-4, month into bits 5-8 and years since 1980 into bits 9-15. For
        // day 15, month index 2 and year offset 24: 15 | 64 | 12288 = 12367 (0x304F).
        dateField = (day & 0x1F) |
                    ((month << 5) & 0x1E0) |
                    ((year << 9) & 0xFE00);

        // Add time info
        hour = gcal.get (Calendar.HOUR_OF_DAY);
        minutes = gcal.get (Calendar.MINUTE);
        // Seconds are halved to fit 5 bits, so 59 seconds is stored as 29.
        seconds = gcal.get (Calendar.SECOND) / 2;

        // Packs the halved seconds into bits 0-4, minutes into bits 5-10 and hours into bits
        // 11-15. For 14:30:20: 10 | 960 | 28672 = 29642.
        timeField = (seconds & 0x1F) |
                    ((minutes << 5) & 0x7E0) |
                    ((hour << 11) & 0xF800);

        ClientUtil.writeShort (dataBuffer, dateField);

        ClientUtil.writeShort (dataBuffer, timeField);

        ClientUtil.writeInt (dataBuffer, driver.getVersion ());
    }

    private final void writeDriverData (StreamHandler dataBuffer,
                                        Driver driver)
    {
        // This driver is tested as a WinstationDriver first, so its own entry goes through
        // writeLoginHeader. A driver that matches none of the types gets only the header.
        if (driver instanceof WinstationDriver)
            ((WinstationDriver) driver).writeLoginHeader (dataBuffer);

        else if (driver instanceof TransportDriver)
            writeTransportDriver (dataBuffer, (TransportDriver) driver);

        else if (driver instanceof ProtocolDriver)
            writeProtocolDriver (dataBuffer, (ProtocolDriver) driver);

        else if (driver instanceof VirtualDriver)
            writeVirtualDriver (dataBuffer, (VirtualDriver) driver);

        else if (driver instanceof SessionDriver)
            writeLoginInfo (dataBuffer, (SessionDriver) driver);
    }

    /**
     * Writes the type byte and three zero pad bytes, then the driver's own data. Type 11 marks
     * encryption as requested, and processPacket later checks that the server supports it.
     */
    private final void writeProtocolDriver (StreamHandler dataBuffer,
                                            ProtocolDriver protocolDriver)
    {
        dataBuffer.write ((byte) protocolDriver.getType ());
        dataBuffer.write ((byte) 0);
        dataBuffer.write ((byte) 0);
        dataBuffer.write ((byte) 0);

        protocolDriver.writeData (dataBuffer);

        if (protocolDriver.getType () == 11)
            this.encryptionRequested = true;
    }

    /**
     * After the base header, and only in extended protocol, it adds the server and client
     * encryption bytes, a zero short and the protocol level. It then writes the client capability
     * list with a 16-bit length prefix.
     */
    public void writeLoginHeader (StreamHandler dataBuffer)
    {
        super.writeLoginHeader (dataBuffer);

        if (extendedProtocol) {
            // Encryption level supported by server
            dataBuffer.write (getServerEncryption ());

            // Encryption level requested by us
            dataBuffer.write (getClientEncryption ());

            ClientUtil.writeShort (dataBuffer, 0);

            // Protocol Level
            ClientUtil.writeShort (dataBuffer, protocolLevel);
        }

        if (capabilitiesNegotiated && clientCapabilities.size () != 0) {
            byte [] capData = clientCapabilities.serialize ();

            int size = capData.length;

            ClientUtil.writeShort (dataBuffer, size);

            // A set can be non-empty and still serialize to nothing. In that case a single zero
            // byte follows the zero length.
            if (size == 0) {
                dataBuffer.appendByte ((byte) 0);
            }
            else {
                dataBuffer.appendBytes (capData);
            }
        }
    }

    /**
     * Writes the maximum packet size and the packet count, then the device name cut or zero-padded
     * to exactly 19 bytes, then a null byte. A 5-byte name gives 5 name bytes, 14 zeros and the
     * terminator.
     */
    private static final void writeTransportDriver
        (StreamHandler dataBuffer, TransportDriver transportDriver)
    {
        int dataLength = 19;

        ClientUtil.writeShort (dataBuffer, transportDriver.getMaxPacketSize ());

        ClientUtil.writeShort (dataBuffer, transportDriver.getPacketCount ());

        byte [] modemName = transportDriver.getDeviceName ();

        int length = modemName.length;

        if (length > dataLength)
            length = dataLength;

        dataBuffer.write (modemName, 0, length);

        // Fill up the rest with zeroes
        if (length < dataLength) {
            for (int i = length; i < dataLength; i++)
                dataBuffer.write ((byte) 0x00);
        }

        // Add a null byte
        dataBuffer.write ((byte) 0x00);
    }

    /**
     * Writes the flags int and the channel type, then a kind byte (1 paired, 2 single, 3 multi, 0
     * other), two zero bytes and 4 bytes of size parameters, then the driver's own data.
     */
    private final void writeVirtualDriver (StreamHandler dataBuffer,
                                           VirtualDriver virtualDriver)
    {
        ClientUtil.writeInt (dataBuffer, virtualDriver.getFlags ());

        dataBuffer.write (virtualDriver.getChannelType ());

        if (virtualDriver instanceof PairedChannelDriver) {
            PairedChannelDriver pairedChannelDriver = (PairedChannelDriver)
                virtualDriver;

            dataBuffer.write ((byte) 0x01);

            dataBuffer.write ((byte) 0x00);
            dataBuffer.write ((byte) 0x00);

            // extendedMode has already been set by applyCapabilities in sendConnectPackets, so the
            // extended sizes are offered only when the server agreed to extended mode.
            if (extendedMode) {
                ClientUtil.writeShort (dataBuffer,
                                       pairedChannelDriver.getExtendedMaxDataSize ());

                ClientUtil.writeShort (dataBuffer,
                                       pairedChannelDriver.getExtendedMaxWindowSize ());
            } else {
                ClientUtil.writeShort (dataBuffer,
                                       pairedChannelDriver.getMaxDataSize ());

                ClientUtil.writeShort (dataBuffer,
                                       pairedChannelDriver.getMaxWindowSize ());
            }
        }
        else if (virtualDriver instanceof SingleChannelDriver) {
            SingleChannelDriver singleChannelDriver = (SingleChannelDriver)
                virtualDriver;

            dataBuffer.write ((byte) 0x02);

            dataBuffer.write ((byte) 0x00);
            dataBuffer.write ((byte) 0x00);

            ClientUtil.writeInt (dataBuffer,
                                 singleChannelDriver.getParameter ());
        }

        else if (virtualDriver instanceof MultiChannelDriver) {
            MultiChannelDriver multiChannelDriver =
                (MultiChannelDriver) virtualDriver;

            dataBuffer.write ((byte) 0x03);

            dataBuffer.write ((byte) 0x00);
            dataBuffer.write ((byte) 0x00);

            if (extendedMode) {
                ClientUtil.writeShort (dataBuffer,
                                       multiChannelDriver.getExtendedMaxDataSize ());

                ClientUtil.writeShort (dataBuffer,
                                       multiChannelDriver.getExtendedMaxWindowSize ());
            } else {
                ClientUtil.writeShort (dataBuffer,
                    multiChannelDriver.getMaxDataSize ());

                ClientUtil.writeShort (dataBuffer,
                                       multiChannelDriver.getMaxWindowSize ());
            }
        }
        else {
            // The unknown kind writes 0 and six zero bytes, so the section keeps the same width as
            // the other three kinds.
            dataBuffer.write ((byte) 0x00);

            dataBuffer.write ((byte) 0x00);
            dataBuffer.write ((byte) 0x00);

            dataBuffer.write ((byte) 0x00);
            dataBuffer.write ((byte) 0x00);
            dataBuffer.write ((byte) 0x00);
            dataBuffer.write ((byte) 0x00);
        }

        virtualDriver.writeData (dataBuffer);
    }

    /**
     * Called only when the server has HostCapability. It raises every credential limit to 256
     * characters before the login strings are built.
     */
    private final void setMaxFieldLengths ()
    {
        this.domainMaxLength = 256;
        this.userMaxLength = 256;
        this.passwordMaxLength = 256;
    }

    // Appends null terminated string, and returns its length.
    private final static int appendString (String str, StringBuffer buf)
    {
        // A null string writes nothing and returns 0. Otherwise the count includes the terminator,
        // so "abc" returns 4.
        int len = 0;

        if (str != null) {
            len = str.length () + 1;
            buf.append (str);
            buf.append ("\0");
        }
        return len;
    }

    private final static int appendLimitedString
        (String str, StringBuffer buf, int maxLen)
    {
        // Truncates before the terminator is added. A 25-character domain with a limit of 17 gives
        // 17 characters plus the null, and a return of 18.
        if (str != null)
            str = str.substring (0, Math.min (maxLen, str.length ()));

        return appendString (str, buf);
    }

    /**
     * Builds the session driver's login block: flags, keyboard layout, an encryption flag and key
     * byte, then the UTF-16 strings in a fixed order mixed with fixed fields. The strings are
     * appended to one StringBuffer and later sliced out in that same order, so any new string must
     * be added in both places.
     */
    private final void writeLoginInfo (StreamHandler dataBuffer,
                                       SessionDriver sessionDriver)
    {
        int flags, usernameLen, domainLen, passwordLen,
            applicationLen, workDirLen, initialProgramLen, emptyLen,
            commentLen, extraLen, launcherLen, clientVersionLen,
            usernameByteLen, domainByteLen, passwordByteLen,
            applicationByteLen, workDirByteLen, initialProgramByteLen,
            emptyByteLen, commentByteLen, extraByteLen,
            launcherByteLen, clientVersionByteLen, mappedType,
            i, j;

        StringBuffer wideCharBuffer;
        byte [] unicodeBuffer;
        boolean logonPackDataIncluded;
        boolean encrypted = false;
        byte randomKey = 0;
        byte typeHigh;

        // Must run before the strings are appended so that the raised 256-character limits apply.
        if (cursorSupported) {
            setMaxFieldLengths ();
        }

        // Get flags
        flags = 0;

        // Bit 0x01 means a mouse is present and 0x04 is always set. 0x10 is added when the screen
        // saver is disabled and 0x40 when SSL is on.
        if (sessionDriver.hasMouse ())
            flags = flags | 1;

        flags = flags | 4;

        // If screenSaverDisabled write no screen flag
        if (session.isScreenSaverDisabled ())
            flags = flags | 0x10;

        // If using SSL, let the server know
        if (sslEnabled)
            flags = flags | 0x40;

        ClientUtil.writeInt (dataBuffer, flags);

        // Keyboard Layout
        ClientUtil.writeInt (dataBuffer, keyboardLayoutId);

        // Determine if the user/pass/domain need to be included
        logonPackDataIncluded = shouldForwardKey (encryptionLevel, domain)
            && !sessionLimited;

        // All strings must contain a null terminator.
        // They may only contain a null terminator.

        wideCharBuffer = new StringBuffer ();

        if (logonPackDataIncluded) {
            domainLen = appendLimitedString
                (domain, wideCharBuffer, domainMaxLength);

            usernameLen = appendLimitedString
                (username, wideCharBuffer, userMaxLength);

            passwordLen = appendLimitedString
                (password, wideCharBuffer, passwordMaxLength);
        }
        else {
            // Passing null appends nothing and gives a length of 0, so these slots take no bytes
            // in the packet.
            domainLen = appendLimitedString (null, wideCharBuffer,
                                             domainMaxLength);
            usernameLen = appendLimitedString (null, wideCharBuffer,
                                               userMaxLength);
            passwordLen = appendLimitedString (null, wideCharBuffer,
                                               passwordMaxLength);
        }

        applicationLen = appendLimitedString
            (sessionDriver.getApplicationName (), wideCharBuffer, 256);

        workDirLen = appendLimitedString (workDirectory,
                                          wideCharBuffer,
                                          256);

        initialProgramLen = appendLimitedString (initialProgram,
                                                 wideCharBuffer,
                                                 256);

        // This slot is fixed at zero characters, so its later append writes no bytes.
        emptyLen = 0;

        commentLen = appendLimitedString (workDirectoryEncoded,
                                          wideCharBuffer,
                                          20);

        // The extra slot is appended as null, so it contributes 0 bytes.
        extraLen = appendLimitedString (null,
                                        wideCharBuffer,
                                        32);

        launcherLen = appendLimitedString (launcher,
                                           wideCharBuffer,
                                           256);

        clientVersionLen = appendLimitedString (clientVersion,
                                                wideCharBuffer,
                                                256);

        // Each UTF-16 character takes two bytes, so every slot's byte length is its character
        // count times 2.
        domainByteLen = domainLen * 2;
        usernameByteLen = usernameLen * 2;
        passwordByteLen = passwordLen * 2;
        applicationByteLen = applicationLen * 2;
        workDirByteLen = workDirLen * 2;
        initialProgramByteLen = initialProgramLen * 2;
        emptyByteLen = emptyLen * 2;
        commentByteLen = commentLen * 2;
        extraByteLen = extraLen * 2;
        launcherByteLen = launcherLen * 2;
        clientVersionByteLen = clientVersionLen * 2;

        unicodeBuffer = new byte [2 * wideCharBuffer.length ()];

        // Converts each char into two bytes, low byte first, so 'A' becomes 0x41 0x00.
        for (i = 0, j = 0; j < wideCharBuffer.length (); j++) {
            unicodeBuffer [i++] = (byte) wideCharBuffer.charAt (j);
            unicodeBuffer [i++] = (byte) (wideCharBuffer.charAt (j) >> 8);
        }

        // When the server version is nonzero, a random one-byte key is drawn and the whole string
        // buffer is transformed in place by encryptBuffer before it is sliced out.
        if (serverVersion != 0) {
            SecureRandom randomGen = new SecureRandom ();
            encrypted = true;

            randomKey = (byte) randomGen.nextInt ();
            encryptBuffer (unicodeBuffer, randomKey);
        }

        // The flag byte is 1 when the buffer was transformed, and the key byte is 0 otherwise.
        dataBuffer.write (((byte) ((encrypted) ? 1 : 0)));
        dataBuffer.write (randomKey);

        i = 0;

        dataBuffer.appendBytes (unicodeBuffer, i, domainByteLen);
        i += domainByteLen;

        dataBuffer.appendBytes (unicodeBuffer, i, usernameByteLen);
        i += usernameByteLen;

        dataBuffer.appendBytes (unicodeBuffer, i, passwordByteLen);
        i += passwordByteLen;

        dataBuffer.appendBytes (unicodeBuffer, i, applicationByteLen);
        i += applicationByteLen;

        dataBuffer.appendBytes (unicodeBuffer, i, workDirByteLen);
        i += workDirByteLen;

        dataBuffer.appendBytes (unicodeBuffer, i, initialProgramByteLen);
        i += initialProgramByteLen;

        // Six zero bytes sit between the initial program and the empty slot.
        dataBuffer.write (((byte) 0x00));
        dataBuffer.write (((byte) 0x00));
        dataBuffer.write (((byte) 0x00));
        dataBuffer.write (((byte) 0x00));
        dataBuffer.write (((byte) 0x00));
        dataBuffer.write (((byte) 0x00));

        dataBuffer.appendBytes (unicodeBuffer, i, emptyByteLen);
        i += emptyByteLen;

        ClientUtil.writeShort (dataBuffer, 1868);

        dataBuffer.appendBytes (unicodeBuffer, i, commentByteLen);
        i += commentByteLen;

        // The value is the current buffer size plus 22, so it depends on every byte written before
        // it, including the driver header. Adding or removing anything above this point shifts it.
        ClientUtil.writeShort (dataBuffer, dataBuffer.size () + 22);

        // The total byte length of all UTF-16 strings, whether or not they were transformed.
        ClientUtil.writeShort (dataBuffer, unicodeBuffer.length);

        dataBuffer.appendBytes (unicodeBuffer, i, extraByteLen);
        i += extraByteLen;

        ClientUtil.writeShort (dataBuffer, 1);
        ClientUtil.writeShort (dataBuffer, 0);

        ClientUtil.writeShort (dataBuffer, keyboardType);

        // When bit 7 of the top byte is set, the byte is mapped through ResourceLoader. The mapped
        // value's low byte goes here and its next byte goes into the last short. For 0x81020004
        // the top byte is 0x81, so it takes the mapped path.
        typeHigh = (byte) (keyboardType >>> 24);

        if ((typeHigh & 0x80) != 0) {
            mappedType = ResourceLoader.mapKeyboardSubtype (typeHigh);

            dataBuffer.write ((byte) mappedType);
            dataBuffer.write ((byte) (keyboardType >>> 16));
            ClientUtil.writeShort (dataBuffer, 0);
            ClientUtil.writeShort (dataBuffer, mappedType >>> 8);
        }
        else {
            dataBuffer.write (typeHigh);
            dataBuffer.write ((byte) (keyboardType >>> 16));
            ClientUtil.writeShort (dataBuffer, 0);
            ClientUtil.writeShort (dataBuffer, 0);
        }

        // Launcher and client version are the last two appended strings, so this slice ends
        // exactly at unicodeBuffer.length.
        dataBuffer.appendBytes (unicodeBuffer, i,
                                launcherByteLen);
        i += launcherByteLen;

        dataBuffer.appendBytes (unicodeBuffer, i,
                                clientVersionByteLen);
        i += clientVersionByteLen;
    }

    /**
     * XORs the first byte with 0x43 | key, then XORs each later byte with the already changed byte
     * before it and with the key. With key 0x10 the mask is 0x53, so 0x41 0x00 becomes 0x12, then
     * 0x00 ^ 0x12 ^ 0x10 = 0x02.
     */
    private static void encryptBuffer (byte [] buffer, byte randomKey)
    {
        int mask = 0x43 | randomKey;

        if (buffer == null)
            return;

        int i;

        // Encrypt first byte
        buffer [0] ^= mask;

        for (i = 1; i < buffer.length; ++i) {
            buffer [i] ^= buffer [i - 1] ^ randomKey;
        }
    }

    /**
     * Parses the server's init reply. Byte 2 is the status and byte 3 the type. Type 0x02 in
     * extended protocol carries encryption, chunk size, protocol level, capabilities and code
     * page. Status 0 completes the connection and starts the session's timers.
     */
    private final void processPacket (byte [] buffer) throws IOException
    {
        int dataLen = (buffer [0] & 0xFF) | ((buffer [1] << 8) & 0xFF00);

        int status = buffer[2] & 0xFF;

        int type = (buffer[3] & 0xFF);

        // A type-4 packet whose byte 8 equals 11 means the server supports the encryption that a
        // type-11 protocol driver requested.
        if (type == 0x04 && buffer [8] == 11) {
            encryptionSupported = true;
        }

        if ((type == 0x02) && extendedProtocol) {
            // 0x02 is initialization data
            int pcount = buffer [6] & 0xFF;

            // The init fields start at a fixed offset of 26. index then moves through them in the
            // order in which they are read.
            int index = 8 + 18;

            // Server encryption level
            serverEncryption = buffer [index++];
            // Encryption level used
            clientEncryption = buffer [index++];
            // Max Command size
            maxChunkSize = (buffer [index++] & 0xFF) |
                           ((buffer [index++] << 8) & 0xFF00);

            // Protocol level
            protocolLevel = (buffer [index++] & 0xFF) |
                            ((buffer [index++] << 8) & 0xFF00);

            // The capability fields are present only when capabilities were negotiated, which also
            // shifts where the code page below is read.
            if (capabilitiesNegotiated) {
                int capabilityLength = (buffer [index++] & 0xff) |
                    ((buffer [index++] << 8) &0xff00);

                int capabilityOffset = (buffer [index++] & 0xff) |
                    ((buffer [index++] << 8) &0xff00);

                // Rejects a capability block that would run past the end of the packet before
                // anything is parsed.
                if ((capabilityOffset + capabilityLength) > buffer.length) {
                    throw new ProtocolException
                        ("Invalid capability list length: " + capabilityLength);
                }

                // The server's reply is parsed into the client's own set, so later lookups such as
                // the cookie capability see the server's values.
                clientCapabilities.parse (buffer, capabilityOffset);

                // Capability id 6 is read as a ConnectionCapability. When it is enabled, it turns
                // on compact mode, the server's monitor delay and a ping handler built with the
                // ping timeout for both of its limits.
                Capability cap6 =
                    clientCapabilities.get (6);

                if (cap6 != null && cap6 instanceof ConnectionCapability)
                {
                        ConnectionCapability conn =
                            (ConnectionCapability) cap6;

                        if (conn.isEnabled ()) {
                            compactMode = true;
                            channelMonitorDelay = conn.monitorDelay;

                            pingHandler = new PingHandler
                                (this, conn.pingTimeout,
                                        conn.pingTimeout);

                            if (conn.isCtxCapable ()) {
                                ctxCapable = true;
                            }
                        }
                }

                Capability cap13 =
                    clientCapabilities.get (13);

                if (cap13 != null &&
                    cap13 instanceof ClipboardCapability) {
                    clipboardCapability = (ClipboardCapability) cap13;
                }
            }

            // The code page is read only when the parameter count is at least 9.
            if (pcount >= 9) {
                codePage = (buffer [index++] & 0xFF) |
                           ((buffer [index++] << 8) & 0xFF00);
            }
        }
        if (status == 0) {
            // A type-11 driver requested encryption but no type-4 packet confirmed it, so the
            // connection is refused.
            if (encryptionRequested && !encryptionSupported) {
                throw new ProtocolException
                    ("WD-ICA30 server doesn't support the requested encryption");
            } else if (isEncryptionActive ()
                    || protocolLevel == 0x03
                    || protocolLevel == 0x04) {

                this.cryptoFilter.init (getClientEncryption (),
                                        this.maxChunkSize,
                                        protocolLevel);
            }

            startSession ();

            // The display driver must be configured and started before session.onConnected runs.
            displayDriver.setLegacyMode (protocolLevel < 3);
            displayDriver.start ();

            session.onConnected ();

            if (isEncryptionActive ()
                    || protocolLevel == 0x03
                    || protocolLevel == 0x04) {

                byte maxEncryptionType = this.getServerEncryption ();

                // Keyboard security gets level 0 when the server encryption is 0 or below and the
                // level is neither 3 nor 4, and the protocol level otherwise. For level 2,
                // getServerEncryption returns 0, so the result is 0.
                int level = (maxEncryptionType <= 0
                             && this.protocolLevel != 0x03
                             && this.protocolLevel != 0x04)
                            ? 0
                            : this.protocolLevel;

                this.keyboardSecurity.init
                    (maxEncryptionType, this.maxChunkSize, level);

            }

            // A VWT timer that is already running is cancelled and replaced, so start() below
            // always runs on a new TimerThread.
            if ((this.vwtThread != null) &&
                (this.vwtThread.isAlive ())) {
                this.vwtThread.cancel ();
                this.vwtThread = new TimerThread (this, 20, "VWT");
            }

            this.vwtThread.start ();

            // The mouse timer starts only now, so position updates are not sent before the session
            // is up.
            enableMouseTimer ();

            if (this.compactMode) {
                pingHandler.start ();
            }

            // mouseMode 1 asks for the virtual cursor for the whole session, and setVirtualCursor
            // decides whether the handler actually gets it.
            setVirtualCursor (mouseMode == 1);
        }
    }

    /**
     * Copies connection settings from the profile. inputBuffer and the VWT timer are created even
     * when the profile is null, because processPacket and onReceiveData rely on them.
     */
    public final void applyProfile (IcaProfile profile)
    {
        int zlMouse;

        super.applyProfile (profile);
        if (profile != null )
        {
            encryptionLevel = EncryptionHelper.getEncryptionLevel (profile);
            username = profile.getString ("username", null);
            domain = profile.getString ("domain", null);
            password = profile.getString ("password", null);
            initialProgram = profile.getString ("InitialProgram", null);
            workDirectory = profile.getString ("workdirectory", null);
            highThroughput = profile.getBoolean
                ("WDHighThroughput", true);

            String args = profile.getString ("param", null);
            // An initial program beginning with '#' is combined with its parameters in quotes:
            // "#Notepad" with param "a.txt" becomes #"Notepad" "a.txt".
            if (args != null && initialProgram != null && initialProgram.startsWith ("#"))
            {
                initialProgram = "#\"" + initialProgram.substring (1) +
                                 "\" \"" + args + "\"";
            }

            workDirectoryEncoded = IcaProfileHelper.
                getWorkDirectoryEncoded (profile);

            zlMouse = profile.getInt ("user", "WFClient",
                                      "MouseTimer", 10, 0);

            // Negative values are clamped to 0, and 0 means no mouse timer, so moves are then sent
            // as soon as they arrive.
            if (zlMouse < 0)
                zlMouse = 0;

            if (zlMouse > 0)
            {
                mouseTimer = new TimerThread (this, zlMouse,
                                              "ICA30WinstationDriver.MouseTimer");
                mouseTargetPoint = new Point (0, 0);
            }

            channelMonitorDelay = profile.getInt ("user", "WFClient",
                                                  "ChannelMonitorDelay", 10, 20);

            // The second lookup reads the top-level key with the [user] WFClient value as its
            // default, so a per-connection setting overrides the user one. The same pattern is
            // used below.
            mouseMode = profile.getInt ("user", "WFClient",
                                        "ZLMouseMode", 10, 2);

            mouseMode = profile.getInt ("ZLMouseMode", 10,
                                        mouseMode);

            keyboardMode = profile.getInt ("user", "WFClient",
                                           "ZLKeyboardMode", 10, 0);

            keyboardMode = profile.getInt ("ZLKeyboardMode", 10,
                                           keyboardMode);

            lowMouseLimit = profile.getInt ("user", "WFClient",
                                            "ZLMouseLowLimit", 10, 150);

            highMouseLimit = profile.getInt ("user", "WFClient",
                                             "ZLMouseHiLimit", 10, 250);

            configureCompression (profile);
            configureInput (profile);

            this.autoLogon = profile.getBoolean
                ("AutoLogonAllowed", false);

            this.tsEquivalency = profile.getBoolean
                ("SupportTSEquivalencyOnWinXP", false);
            this.timeZoneMapping =
                profile.getBoolean ("EnableTimeZoneMapping", false);

            // The client version string is fixed and ignores the profile.
            clientVersion = "9.4";

            // Default is for "Classic/Others"...
            launcher = profile.getString ("launcher", "PN Classic/Others");

            this.sslEnabled = isSslEnabled (profile);

            this.readAheadK = profile.getInt ("MaxReadAheadK", 10, 168);

            this.readAheadEnabled = profile.getBoolean ("EnableReadAhead", true);

            this.asyncWrites = profile.getBoolean ("EnableAsyncWrites", true);

            this.directoryCaching = profile.getBoolean ("EnableDirectoryCaching", true);
        }

        inputBuffer = new InputBuffer ();

        vwtThread = new TimerThread (this, 20, "VWT");
    }

    /**
     * SSL is reported only when the SSLEnable value (connection level first, then [user] WFClient)
     * is true and the Address starts with ';'. A missing value counts as false.
     */
    private final boolean isSslEnabled (IcaProfile profile)
    {
        String server = profile.getString ("Address", null);

        Boolean ssl = profile.getBooleanValue ("SSLEnable");

        if (ssl == null) {
            // Default
            ssl = profile.getBooleanValue ("user", "WFClient", "SSLEnable");
        }

        boolean enableSSL = false;

        if (ssl == null)
            enableSSL = false;
        else
            enableSSL = ssl.booleanValue ();

        if (enableSSL && server != null && server.startsWith (";"))
            return true;

        return false;
    }

    public final void onSessionStart ()
    {
    }

    /**
     * Clearing running stops mouse and key sends, but the mouse timer thread itself keeps running.
     */
    private final synchronized void disableMouseTimer ()
    {
        this.running = false;
    }

    private final synchronized void enableMouseTimer ()
    {
        // start() is called only on a timer that is not already alive, so calling enableMouseTimer
        // again does not restart it.
        if (this.mouseTimer != null &&
            !this.mouseTimer.isAlive ())
            this.mouseTimer.start ();

        this.running = true;
    }

    /**
     * Stops the mouse, ping and VWT timers and drops them, detaches the HID listener and clears
     * ready before the base class handles the disconnect.
     */
    public final void onDisconnect (int type, Throwable t)
    {
        disableMouseTimer ();

        try {
            if (this.mouseTimer != null &&
                this.mouseTimer.isAlive ()) {

                this.mouseTimer.cancel ();
                this.mouseTimer = null;
            }

            if ((this.pingTimer != null) &&
                (this.pingTimer.isAlive ())) {

                this.pingTimer.cancel ();
                this.pingTimer = null;
            }

            if ((this.vwtThread != null) &&
                (this.vwtThread.isAlive ())) {

                this.vwtThread.cancel ();
                this.vwtThread = null;
            }
        }
        catch (NullPointerException npe)
        {
        }

        if (sessionHandler != null && hidListener != null)
            sessionHandler.removeHidListener (hidListener);

        this.ready = false;

        super.onDisconnect (type, t);
    }

    /**
     * All timers share this callback and are told apart by identity. VWT drains queued input, the
     * mouse timer sends moved positions, the ping timer polls and the chording timer flushes a
     * held press.
     */
    public final void onTimerFired (TimerThread timer)
    {
        if (timer == vwtThread) {
            drainReadBuffer ();
        }
        else if (timer == mouseTimer) {
            Point target = mouseTargetPoint;
            Point point = mousePoint;
            // Sends only when the pointer moved since the last tick. With the last send at (10,10)
            // and the pointer now at (12,10), one move goes out and the recorded point becomes
            // (12,10), while the next tick without movement sends nothing.
            if (target.x != point.x || target.y != point.y)
            {
                sendMouseEvent (mousePoint, 1);
                target.x = point.x;
                target.y = point.y;
            }
        }
        else if (timer == this.pingTimer) {
            if (pingHandler != null) {
                pingHandler.poll ();
            }
        }
        else if (timer == this.chordingTimer) {
            flushChording ();
        }
    }

    public void setPingListener (PingListener pingListener)
    {
        // Setting the same listener twice is allowed, but a different second listener throws
        // IllegalStateException.
        if ((this.pingListener != null) &&
           (this.pingListener != pingListener)) {
            throw new IllegalStateException ("Cannot support multiple ping listeners");
        }

        this.pingListener = pingListener;

        // Polls right away so a newly set listener is served without waiting for the ping timer.
        if (pingHandler != null) {
            pingHandler.poll ();
        }
    }

    public void firePing ()
    {
        if (pingListener != null) {
            pingListener.onPing (this);
        }
    }

    public void startPingTimer ()
    {
        // channelMonitorDelay is multiplied by 1000 for the timer, so the default of 20 gives
        // 20000.
        pingTimer = new TimerThread
            (this, (channelMonitorDelay * 1000),
             "ICA30WinstationDriver.PingTimer");

        pingTimer.start ();
    }

    /**
     * Only mode 2 follows window activation. Mode 1 settings stay as they were set at connection
     * time.
     */
    public void onActivated ()
    {
        if (mouseMode == 2)
        {
            setVirtualCursor (true);
        }

        if (keyboardMode == 2
            && cursorHandler != null)
        {
            cursorHandler.setKeyboardCaptured (true);
        }
    }

    public void onDeactivated ()
    {
        if (mouseMode == 2)
        {
            setVirtualCursor (false);
        }

        if (keyboardMode == 2
            && cursorHandler != null)
        {
            cursorHandler.setKeyboardCaptured (false);
        }
    }

    public CapabilitySet getCapabilities ()
    {
        return this.clientCapabilities;
    }

    /**
     * Takes the set given to this driver and adds a TimeZoneCapability when time-zone mapping is
     * on, and always a TsEquivalencyCapability. buildCapabilities replaces the set when the server
     * sends capabilities.
     */
    public void setCapabilities (CapabilitySet set)
    {
        this.clientCapabilities = set;

        if (this.timeZoneMapping) {
            this.clientCapabilities.add (new TimeZoneCapability ());
        }

        this.clientCapabilities.add
            (new TsEquivalencyCapability (this.tsEquivalency));
    }

    public final String [] getVirtualChannelNames ()
    {
        return virtualChannelNames;
    }

    public final int [] getChannelIds ()
    {
        return channelIds;
    }

    /**
     * Press bits are 0x02, 0x08 and 0x20, and their releases are the next bit up: 0x04, 0x10 and
     * 0x40. 0x01 is a plain move. Pressing the 0x02 and 0x08 buttons together is sent as a 0x20
     * press, and their two releases become one 0x40 release.
     */
    public final void onMouseButton (int x, int y, int buttonMsg)
    {
        Point point = mousePoint;

        point.x = x;
        point.y = y;

        // After a chord, pendingReleaseBits is 0x14. A 0x04 release becomes 0x40 and leaves 0x10
        // pending, so it returns without sending. The 0x10 release that follows becomes 0x40 again
        // with nothing pending, and it is sent.
        int released = pendingReleaseBits & buttonMsg;

        if (released != 0) {
            buttonMsg = buttonMsg & ~pendingReleaseBits | 0x40;
            pendingReleaseBits ^= released;
            if (pendingReleaseBits != 0)
                return;
        }

        // With a mouse timer, plain moves only update mousePoint, and the timer sends them.
        if (buttonMsg == 1) {
            if (mouseTimer != null) {
                    return;
            }
        }

        // Two buttons pressed within the chording delay are sent as one chord
        if (chordingEnabled) {
            int chord = buttonMsg & 0xa;
            synchronized (this) {
                if (chord != 0) {
                    // The first chord-capable press is held with its position, and an 80-unit
                    // chording timer will send it unchanged if no other chord button arrives.
                    if (!chordingPending) {
                        chordingPending = true;
                        this.savedX = x;
                        this.savedY = y;
                        this.chordingButtons = buttonMsg;
                        chordingTimer = new TimerThread (this, 80, "WD Mouse Chording Check");
                        chordingTimer.start ();
                        return;
                    }
                    else {
                        // A press of the other chord button while one is held cancels the timer
                        // and turns both into a single 0x20 press. The decimal 20 stored below is
                        // 0x14, the release bits of both chord buttons.
                        if (chord != (this.chordingButtons & 0xa)) {
                            TimerThread timer;
                            chordingPending = false;
                            timer = chordingTimer;
                            chordingTimer = null;
                            if (timer != null)
                                timer.cancel ();
                            buttonMsg &= ~0xa;
                            buttonMsg |= 0x20;
                            pendingReleaseBits = 20;
                        }
                    }
                }
                else if (chordingPending) {
                    flushChording ();
                }
            }
        }

        sendMouseEvent (point, buttonMsg);
    }

    public void onMouseWheel (int x, int y, int delta, short deltaEvent)
    {
        // Wheel events are dropped unless the server's MouseModeCapability enabled mouse moves.
        if (!mouseMoveEnabled)
            return;

        Point point = mousePoint;

        point.x = x;
        point.y = y;

        sendMouseWheelEvent (point, delta, deltaEvent);
    }

    /**
     * Runs on the chording timer thread or from onMouseButton. Both paths hold this object's lock,
     * so the held press is sent at most once, at its saved position.
     */
    private synchronized void flushChording ()
    {
        TimerThread timer = chordingTimer;
        if (timer != null) {
            timer.cancel ();
        }
        if (this.chordingPending) {
            this.chordingPending = false;
            Point p = mousePoint;
            p.x = this.savedX;
            p.y = this.savedY;
            sendMouseEvent (p, this.chordingButtons);
        }
    }

    /**
     * Switches to the new view's display context. It uninstalls any key hook from before, moves
     * the HID listener to the new component and installs the hook again only if the session is
     * ready.
     */
    public void onSessionAttached (SessionView view)
    {
        super.onSessionAttached (view);

        this.sessionHandler = view.displayContext;

        Assertions.check (!localImeEnabled);

        if (hookRequested)
            {
                session.getKeyHook ().uninstall ();

                hookInstalled = hookRequested = false;
            }

        if (view != null) {
            if (hidListener != null)
            {
                sessionHandler.addHidListener (hidListener);
                hidListener.setComponent (sessionHandler.getComponent ());
            }

            // Shares the lock with startSession, so the hook is installed by whichever of the two
            // runs after the other.
            synchronized (this) {
                if (ready)
                    enableKeyHook ();
            }
        }
    }

    /**
     * hookRequested keeps the hook from being installed twice, and hookInstalled lets sendKey pass
     * keys through.
     */
    private void enableKeyHook ()
    {
        if (!hookRequested) {
               hookInstalled = true;
                session.getKeyHook ().install ();

                hookRequested = true;
        }
    }

    public int getKeyboardLayoutId ()
    {
        return keyboardLayoutId;
    }

    public void setCursor (Cursor cursor)
    {
        this.cursor = cursor;
        if (uiHandler != null) {
                uiHandler.setCursor (cursor);
        }
    }

    /**
     * Type 0 is an orderly end: it stops mouse sends, sends a disconnect, tells the session, and
     * resets the crypto and keyboard-security state. Type 1 disconnects with an error and makes
     * processCommand return false. Any other type throws.
     */
    private final boolean handleTermination (byte b) throws ProtocolException
    {
        switch (b) {
            case 0:
                running = false;         // Disable the mouse timer
                sendDisconnect ();
                session.onTerminated ();
                extendedProtocol = false;
                cryptoFilter.reset ();
                keyboardSecurity.reset ();
                return true;
            case 1:
                this.sendDisconnect ();
                this.handleError ((Throwable) null);
                return false;
            default:
                throw new ProtocolException ("Invalid termination type: " + b);
        }
    }

    /**
     * The duration and frequency are not used, and only the default toolkit beep sounds.
     */
    private final void playBeep (int duration, int freq)
    {
        Toolkit.getDefaultToolkit ().beep ();
    }

    /**
     * Only subcommand 1 with byte 1 set does anything: it resends the login credentials. All other
     * subcommands are ignored.
     */
    private final void handleSpecialCommand (byte [] buffer)
    {
        switch (buffer [0]) {
        case 1:
            if (buffer [1] == 1)
                sendLoginRequest ();
            break;
        default:
            break;
        }
    }

    /**
     * Reads one server command from the reader, between beginCommand and endCommand. dataLen is
     * the command's data length. Commands that are ignored still skip their fixed or declared data
     * so the next command starts at the right place.
     */
    public final boolean processCommand (byte b, int dataLen) throws IOException
    {
        StreamReader buffer = this.reader;
        boolean status = true;

        buffer.beginCommand ();

        switch (b) {
            case 0:
            {
                // The first data byte is the capability length. Only a length above 6 is treated
                // as a capability list, and the rest of the command is read as the server's set.
                // The same byte also goes into sendConnectPackets as the server version.
                int capLength =  (dataLen != 0) ? buffer.read () : 0;

                if (capLength > 6)
                {
                       byte [] capabilities = new byte [dataLen - 1];
                       buffer.read (capabilities, 0, (dataLen - 1));

                       capabilitiesNegotiated = true;

                       // The client set must be built before the connect packets, because
                       // writeLoginHeader serializes it. Building it needs the transport.
                       this.buildCapabilities ();

                       this.serverCapabilities = new CapabilitySet ();
                       this.serverCapabilities.parse
                        (capabilities, 0);
                }
                sendConnectPackets (capLength);

                state = 2;
                break;
            }
            case 2:
            {
                // The whole init packet is read before processPacket, because that method indexes
                // into it directly.
                byte [] buf = new byte [dataLen];
                buffer.read (buf, 0, dataLen);
                processPacket (buf);
                state = 3;
                break;
            }
            case 5:
            {
                // The first data byte is the termination type, and any further bytes are skipped.
                byte termination = buffer.readByte ();
                if (dataLen > 1) {
                    buffer.skip (dataLen - 1);
                }
                status = handleTermination (termination);
                break;
            }
            // These commands carry no data that this driver uses, so they are accepted without
            // reading anything.
            case 8:
            case 39:
            case 40:
            case 41:
            case 42:
                break;
            case 16:
                buffer.skip (1);
                break;
            case 18:
                buffer.skip (3);
                break;
            case 20:
                buffer.skip (1);
                break;
            case 21:
                buffer.skip (dataLen);
                break;
            case 22:
                buffer.skip (dataLen);
                break;
            case 23:
                buffer.skip (dataLen);
                break;
            case 24:
                buffer.skip (dataLen);
                break;
            case 25:
                buffer.skip (5);
                break;
            case 26:
                buffer.skip (6);
                break;
            case 27:
                // The two shorts are read in the order duration, frequency.
                playBeep (buffer.readShort (), buffer.readShort ());
                break;
            case 28:
                buffer.skip (4);
                break;
            case 29:
                buffer.skip (1);
                break;
            case 30:
                buffer.skip (2);
                break;
            case 31:
                buffer.skip (1);
                break;
            case 32:
                buffer.skip (1);
                break;
            case 33:
                buffer.skip (1);
                break;
            case 34:
                buffer.skip (1);
                break;
            case 35:
                buffer.skip (7);
                break;
            case 36:
                buffer.skip (7);
                break;
            case 37:
                buffer.skip (7);
                break;
            case 38:
                buffer.skip (7);
                break;
            case 43:
            {
                buffer.read ();
                break;
            }
            case 44:
                buffer.skip (1);
                break;
            case 45:
                buffer.skip (1);
                break;
            case 46:
                buffer.skip (1);
                break;
            // These commands throw a RuntimeException rather than a ProtocolException.
            case 47:
            case 48:
            case 49:
                throw new RuntimeException ("Command re-processing is invalid.");
            // Any data is skipped and only the state value is passed on: 1 for command 51 and 2
            // for command 52.
            case 51:
                if (dataLen != 0) {
                    buffer.skip (dataLen);
                }
                setServerState (1);
                break;
            case 52:
                if (dataLen != 0) {
                    buffer.skip (dataLen);
                }
                setServerState (2);
                break;
            case 53:
                buffer.skip (1);
                break;
            case 54:
                buffer.skip (3);
                break;
            case 55:
                onLedState (buffer.readByte ());
                break;
            case 56:
                buffer.skip (2);
                break;
            // The first 7 bytes are the ASCII channel name, byte 7 is not used and the rest is the
            // payload. With dataLen 20, the payload is bytes 8-19, which is 12 bytes.
            case 59:
            {
                byte [] buf = new byte [dataLen];
                buffer.read (buf, 0, dataLen);
                try {
                    String name = new String (buf, 0, 7, PlatformInfo.resolveEncoding ("ASCII"));
                    byte [] data = new byte [dataLen - 8];
                    System.arraycopy (buf, 8, data, 0, data.length);
                    session.onChannelPacket (name, data);
                    break;
                }
                catch (UnsupportedEncodingException e) {
                    break;
                }
            }
            case 63:
                if (pingHandler != null) {
                    pingHandler.handlePacket (buffer, dataLen);
                }
                break;
            // Cookie commands are handled only when the set holds capability id 10. Subcommand 1
            // stores the server's cookie, or null when it is larger than the maximum. Subcommand 2
            // sends the stored cookie back, or an empty one.
            case 65:
            {
                Capability capability = clientCapabilities.get (10);
                if (capability != null) {
                    CookieCapability cookieCapability = (CookieCapability) capability;
                    byte command = buffer.readByte ();
                    switch (command) {
                        case 1:
                        {
                            // The subcommand byte is part of dataLen, so one is subtracted to get
                            // the cookie's own length.
                            dataLen--;
                            if (dataLen > cookieCapability.getMaxSize ()) {
                                if (cookieStore != null) {
                                    cookieStore.store (null);
                                }
                                break;
                            }
                            byte [] cookie = new byte [dataLen];
                            buffer.read (cookie, 0, dataLen);
                            if (cookieStore != null) {
                                cookieStore.store (cookie);
                            }
                            break;
                        }
                        case 2:
                        {
                            byte [] cookie;
                            if (cookieStore != null
                                && (cookie = cookieStore.load ()) != null
                                && cookie.length <= cookieCapability.getMaxSize ()) {
                                sendCookie (cookie);
                                break;
                            }
                            sendCookie ((byte []) null);
                            break;
                        }
                        default:
                            throw new ProtocolException ("Unknown cookie command: " +
                                                         ResourceLoader.toHex (command));
                    }
                }
                break;
            }
            case 68:
            {
                byte [] buf = new byte [dataLen];
                buffer.read (buf, 0, dataLen);
                handleSpecialCommand (buf);
                break;
            }
            // Unknown commands end processing with a ProtocolException that shows the command in
            // hex.
            default:
                throw new ProtocolException ("Unknown command: " +
                                             ResourceLoader.toHex (b));
        }

        buffer.endCommand ();

        return status;
    }

    /**
     * The first call's transport decides the value, and because the cache is static every later
     * instance returns the same value.
     */
    public final int getDeviceType ()
    {
        if (deviceTypeCached) {
            return cachedDeviceType;
        }

        cachedDeviceType = DeviceTypeResolver.resolve
            (this.transport);

        deviceTypeCached = true;

        return cachedDeviceType;
    }

    public final boolean supportsMouseEvents ()
    {
        return true;
    }

    public final boolean supportsKeyboardEvents ()
    {
        return true;
    }

    /**
     * Extended mode raises the buffer to 5000 bytes and the header and trailer sizes to 44.
     * Otherwise they are 2048 and 6.
     */
    public final int getMaxBufferSize ()
    {
        if (extendedMode) {
            return 5000;
        }

        return 2048;
    }

    public final int getHeaderSize ()
    {
        if (extendedMode) {
            return 44;
        }

        return 6;
    }

    public final int getTrailerSize ()
    {
        if (extendedMode) {
            return 44;
        }

        return 6;
    }

    public final int getMaxInputSize ()
    {
        // WD ignores this.
        return -1;
    }

    public final int getMaxOutputSize ()
    {
        // WD ignores this.
        return -1;
    }

    public byte getClientEncryption ()
    {
        return clientEncryption;
    }

    /**
     * Below protocol level 3 the field itself is cleared to 0 on every call, so a later rise in
     * level does not restore the earlier value.
     */
    public byte getServerEncryption ()
    {
        serverEncryption = (this.protocolLevel >= 3)
                           ? this.serverEncryption
                           : (byte) 0;
        return serverEncryption;
    }

    public boolean isEncryptionActive ()
    {
        // Uses the non-short-circuit &, so the getter always runs, and the result matches &&.
        return extendedProtocol
                &
               (getClientEncryption () != 0);
    }

    public final int getTransportHeaderSize ()
    {
        return transport.getMaxPacketSize ();
    }

    public final byte [] getEmptyPayload ()
    {
        return new byte [0];
    }

    public final int getOffset ()
    {
        return 0;
    }

    public void setVirtualCursor (boolean virtualCursor)
    {
        this.virtualCursor = virtualCursor;
        if (cursorHandler != null) {
            // The handler gets a virtual cursor only when it was requested and both compact mode
            // and the ctx capability were granted.
            cursorHandler.setVirtualCursor ((this.virtualCursor && compactMode && ctxCapable));
        }
    }

    public void onDriverChanged (WinstationDriver nextDriver)
    {
        if (uiHandler != null) {
            uiHandler.setCursor (cursor);
        }
    }

    public void onKeyChar (char ch, boolean repeat)
    {
        // A repeated character is sent as one message with flag 4 when the server allowed key
        // repeat. Otherwise each character is sent as flag 0 followed by flag 1.
        if (keyRepeatEnabled && repeat) {
            sendKey ((short) ch, 4);
        }
        else {
            sendKey ((short) ch, 0);
            sendKey ((short) ch, 1);
        }
    }

    public void onKeyCode (short keyCode, boolean pressed)
    {
        // Key codes use flag 2 for a press and 3 for a release.
        sendKey ((short) keyCode,
               2 | (pressed ? 0 : 1));
    }

    public void onKeyPress (short keyCode, boolean repeat)
    {
        // Sends a press and release pair only for repeats, and does nothing for the first press.
        if (repeat) {
            sendKey ((short) keyCode, 2);
            sendKey ((short) keyCode, 3);
        }
    }

    /**
     * Layout is 65, a 16-bit length, subcommand 1, then the cookie. The length counts from byte 3
     * on, so a 10-byte cookie gives a 14-byte packet with length 11, and a null cookie gives a
     * 4-byte packet with length 1.
     */
    private final void sendCookie (byte [] cookie)
    {
        // Calculate Buffer Size
        int packetSize = ((cookie != null) ? cookie.length : 0);

        packetSize += 4;

        byte [] buf = new byte [packetSize];

        packetSize -= 3;

        // Build the header
        buf [0] = 65;
        buf [1] = (byte) packetSize;
        buf [2] = (byte) (packetSize >> 8);

        buf [3] = 1;

        // Copy
        if (cookie != null && cookie.length > 0) {
            System.arraycopy (cookie, 0, buf, 4, cookie.length);
        }

        sendBytes (buf, 0, buf.length);
    }

    private final void sendChannelData (byte [] buffer)
    {
        HostConnection host1 = this.host;
        int length = buffer.length;

        // Frames the data as command 1 followed by its 16-bit length, low byte first.
        byte [] header = new byte []
            { 1, (byte) length, (byte) (length >> 8) };

        byte [] command = new byte [header.length + length];

        System.arraycopy (header, 0, command,
                            0, header.length);

        System.arraycopy (buffer, 0, command,
                            header.length, length);

        sendBytes (command, 0, command.length);
     }

    private final void startSession ()
    {
        // The 3-byte command-4 packet is sent only when the server version is nonzero.
        if (serverVersion != 0) {
            byte [] pollPacket = new byte [] {4, 0, 0};
            this.sendBytes (pollPacket, 0, pollPacket.length);
        }

        synchronized (this) {
            if (displayState != null)
                enableKeyHook ();

            ready = true;
        }
    }

    /**
     * Sends a rectangle as start and end points, each packed into 12-bit values. For x=100, y=50,
     * w=200, h=100 the end is (300,150), and the bytes are 0x64 0x20 0x03 0x2C 0x61 0x09.
     * Coordinates above 4095 lose their high bits.
     */
    public final void sendUpdateRect (int x, int y, int width, int height)
    {
        if (this.host == null)
            return;

        byte buf [] = new byte [9];

        buf [0] = 6;
        buf [1] = 6;
        buf [2] = 0x00;

        // Coordinates are packed as 12 bit values
        int startX = x;
        int startY = y;

        int endX = startX + width;
        int endY = startY + height;

        buf [3] = (byte) startX;
        buf [4] = (byte) (((startX >> 8) & 0x0F) | (startY << 4));
        buf [5] = (byte) (startY >> 4);

        buf [6] = (byte) endX;
        buf [7] = (byte) (((endX >> 8) & 0x0F) | (endY << 4));
        buf [8] = (byte) (endY >> 4);

        sendBytes (buf, 0, buf.length);
    }

    private void sendKey (short key, int flag)
    {
        // Keys are dropped until the key hook is installed, while running is false and while there
        // is no host.
        if (!hookInstalled)
            return;

        if (this.running) {
            if (this.host == null)
                return;

            // Layout is command 60, length 3, a zero byte, the flag, then the 16-bit key with its
            // low byte first.
            byte buf [] = new byte [6];

            buf[0] = 60;
            buf[1] = 0x03;
            buf[2] = 0x00;
            buf[3] = (byte) flag;

            // Add in the key
            buf[4] = (byte) key;
            buf[5] = (byte) (key >> 8);

            sendBytes (buf, 0, buf.length);

            super.needsFlush = true;
        }
    }

    private void onLedState (byte ledState)
    {
        logEvent ("Received LEDs ", ledState);

        // Only a reported state with one of bits 0x40, 0x20 or 0x10 set gets a correction, and
        // only when numLockCorrection is on and no correction is pending.
        if  (numLockCorrection
            && (ledState & (maxKeyBits | midKeyBits
                | minKeyBits)) != 0
            && !ledSendPending)
        {
            // if any leds are on, send off to the server.
            sendLedState ((byte)0);
        }

    }

    public void sendLedState (byte ledState)
    {
        logEvent ("Sending LEDs ", ledState);

        // The pending flag is set before the host check, so it is set even when nothing can be
        // sent.
        ledSendPending = true;

        if (this.host == null)
            return;

        byte buf [] = new byte [2];

        buf[0] = 55;
        buf[1] = ledState;

        sendBytes (buf, 0, buf.length);
    }

    private void logEvent (String str, byte b)
    {
        // no logging at the moment
    }

    /**
     * Sends a mouse event to the server
     *
     * @param point Where the event occurred
     * @param button Button Flags
     */
    public void sendMouseEvent (Point point, int button)
    {
        if (this.running == false)
            return;

        int x = point.x;
        int y = point.y;

        // The shared report array is overwritten on each call, and its last contents stay in place
        // until the next event.
        byte [] buffer = mouseReport;

        mouseReport[1] = (byte) x;
        mouseReport[2] = (byte) (x >> 8);

        mouseReport[3] = (byte) y;
        mouseReport[4] = (byte) (y >> 8);

        mouseReport[5] = (byte) button;

        sendBytes (buffer, 0, buffer.length);

        if (pingHandler != null) {
            pingHandler.onActivity ();
        }

        super.needsFlush = true;

        // Tracks which buttons are held. A press bit is set, and a release shifted down one clears
        // its press: release 0x04 becomes 0x02, which clears the 0x02 press.
        mouseButtons |= (button & 0x2a);

        mouseButtons &= ~((button & 0x54) >> 1);

        buttonsHeld = mouseButtons != 0;
    }

    /**
     * Send mouse wheel event to the server
     *
     * @param point Where the event occurred
     */
    public void sendMouseWheelEvent (Point point, int ddelta, short event)
    {
        if (this.running == false)
            return;

        int x = point.x;
        int y = point.y;

        // Only the position, delta and event bytes change, and the fixed leading bytes stay as
        // initialized.
        mouseWheelReport [3] = (byte) x;
        mouseWheelReport [4] = (byte) (x >> 8);

        mouseWheelReport [5] = (byte) y;
        mouseWheelReport [6] = (byte) (y >> 8);

        mouseWheelReport [7] = (byte) ddelta;

        mouseWheelReport [8] = (byte) event;
        mouseWheelReport [9] = (byte) (event >> 8);

        sendBytes (mouseWheelReport, 0, mouseWheelReport.length);

        if (pingHandler != null) {
            pingHandler.onActivity ();
        }

        super.needsFlush = true;
    }

    public void sendClientSize (int width, int height)
    {
        // Command 63, then 9 (the count of bytes after it), subcommand 1, then width and height as
        // 32-bit values, low byte first.
        byte buffer[] = {
            63,
            9,
            1,
            (byte) (width),
            (byte) (width >>> 8),
            (byte) (width >>> 16),
            (byte) (width  >>> 24),
            (byte) (height),
            (byte) (height >>> 8),
            (byte) (height >>> 16),
            (byte) (height >>> 24) };

        sendBytes (buffer, 0, buffer.length);
    }

    public void sendFeature ()
    {
        // Command 63 with length 1 and subcommand 2.
        byte buffer[] = { 63, 1, 2 };

       sendBytes (buffer, 0, buffer.length);
    }

    /**
     * Called only from setSendState, when the sent state changes to true.
     */
    private void sendEnableCommand ()
    {
        sendByte ((byte) 7);
    }

     /**
      * Called only from setSendState, when the sent state changes to false.
      */
     private void sendDisableCommand ()
     {
         sendByte ((byte) 9);
     }

    public int getBufferCount ()
    {
        return this.transport.getReservedSize ();
    }

    private int getAvailableBytes ()
    {
        // The space for one outgoing packet is the transport's maximum packet size minus 3, minus
        // the reserved size. With 2048 and 100 reserved, that is 1945 bytes.
        int length = this.transport.getMaxPacketSize ();

        length -= 2;
        --length;

        return length - this.transport.getReservedSize ();
    }

    /**
     * Queues the data and wakes the VWT timer through notifyAll on its monitor. The data is
     * dropped when there is no input buffer or timer, which is the case before applyProfile or
     * after a disconnect.
     */
    public void onReceiveData (int channel, byte [] in, int offset, int length)
    {
        InputBuffer inBuf = inputBuffer;
        TimerThread timer = this.vwtThread;

        if (inBuf != null &&
            timer != null) {
            inBuf.addData
                (channel, in, offset, length);

            synchronized (timer) {
                timer.notifyAll ();
            }
        }
    }

    /**
     * Status updates take the same queue-and-wake path as data, with the same drop rule.
     */
    public void onReceiveStatus (int channel, int status)
    {
        InputBuffer inBuf = inputBuffer;
        TimerThread timer = this.vwtThread;

        if (inBuf != null &&
            timer != null) {
            inBuf.addStatus
                (channel, status);

            synchronized (timer) {
                timer.notifyAll ();
            }
        }
    }

    private void drainReadBuffer ()
    {
        byte [] b;
        OutputPacket out;
        boolean unique;
        int originalOffset, otherOffset, dataLength;

        // The emptiness check is repeated under the lock because another thread may have drained
        // the queue between the outer test and taking the lock.
        while (!this.inputBuffer.isEmpty ()) {
            synchronized (this) {
                if (this.inputBuffer.isEmpty ()) {
                    return;
                }

                // Each pass builds one packet and reserves the display driver's header size at the
                // front. Keyboard security fills the rest from the queued input, and the unique
                // flag it returns is kept for the next compress call.
                b = new byte [this.getAvailableBytes ()];

                originalOffset = this.displayDriver.getHeaderSize ();

                out = new OutputPacket
                    (b, originalOffset, b.length - originalOffset);

                unique = this.keyboardSecurity.process
                    (this.inputBuffer, out, this.packetHandler,
                     this.bufferHandler);

                this.packetHandler.setUnique (unique);

                dataLength = out.getLength ();

                otherOffset = this.displayDriver.compress
                    (b, originalOffset, dataLength, this.packetHandler);

                this.inputBuffer.advance ();

                // Compression may move the start of the data to an earlier offset. The delivered
                // length adds back the difference: with header 6, 100 data bytes and a new start
                // of 2, it sends 104 bytes from offset 2.
                deliverData (b, otherOffset,
                             dataLength + (originalOffset - otherOffset));
            }
        }
    }

    /**
     * The main send path for every message. It is synchronized, so packets built from the shared
     * report arrays go out one at a time and the packet handler's flags change in order.
     */
    private synchronized void sendBytes
        (byte [] in, int offset, int length)
    {
        byte [] b;
        OutputPacket out;
        int otherOffset, originalOffset, dataLength;
        boolean unique = this.packetHandler.isUnique ();

        // Below protocol level 3 the handler also records the unique flag from the previous
        // packet.
        if (this.protocolLevel < 3) {
            this.packetHandler.setPreviousUnique (unique);
        }

        // A previous unique packet forces a flush on this one.
        if (unique) {
            this.packetHandler.setForceFlush (true);
        }

        b = new byte [getAvailableBytes ()];

        originalOffset = this.displayDriver.getHeaderSize ();

        out = new OutputPacket
            (b, originalOffset, b.length - originalOffset);

        unique = this.keyboardSecurity.process
            (in, offset, length,
             this.inputBuffer, out,
             this.packetHandler,
             this.bufferHandler);

        this.packetHandler.setUnique (unique);

        dataLength = out.getLength ();

        otherOffset = this.displayDriver.compress
            (b, originalOffset, dataLength, this.packetHandler);

        this.inputBuffer.advance ();

        // Deliver the compressed buffer to the host
        deliverData (b, otherOffset,
                     dataLength + (originalOffset - otherOffset));
    }

    // Sends single byte command (it doesn't handle composite commands)
    private void sendByte (byte b)
    {
        sendBytes ((new byte [] { b }), 0, 1);
    }

    /**
     * Send failures are passed to handleError rather than thrown, so callers such as key and mouse
     * handlers never see the exception.
     */
    private void deliverData (byte [] buffer, int offset, int length)
    {
        HostConnection host1 = this.host;

        if (host1 == null)
            return;

        try {
            host1.send (buffer, offset, length);
        }
        catch (Exception e) {
            this.handleError (e);
        }
    }

    public void sendDisconnect ()
    {
        // The crypto filter is flushed even when no host is attached.
        this.cryptoFilter.flush ();

        if (this.host == null)
            return;

        byte buf [] = new byte [] {5, 0, 2};

        // Sets the length byte to 1, since the packet is 3 bytes minus the 2-byte header, which
        // gives 5, 1, 2.
        buf[1] = (byte) (buf.length - 2);

        sendBytes (buf, 0, buf.length);
    }

    /**
     * Sends an extra packet with the logon info.
     */
    private final void sendLoginRequest ()
    {
        StreamHandler dataBuffer;
        StringBuffer wideCharBuffer;
        int usernameLen, domainLen, passwordLen, i, j,
            usernameByteLen, domainByteLen, passwordByteLen,
            bufferLen;
        byte [] unicodeBuffer, buffer, completedBuffer;

        dataBuffer = new StreamHandler ();

        // Build the packet
        wideCharBuffer = new StringBuffer ();
        // The credentials are appended user, domain, password, unlike writeLoginInfo, which puts
        // the domain first. The slices below must follow this order.
        usernameLen = appendLimitedString
            (username, wideCharBuffer, this.userMaxLength);
        domainLen = appendLimitedString
            (domain, wideCharBuffer, this.domainMaxLength);
        passwordLen = appendLimitedString
            (password, wideCharBuffer, this.passwordMaxLength);

        usernameByteLen = 2 * usernameLen;
        domainByteLen = 2 * domainLen;
        passwordByteLen = 2 * passwordLen;

        unicodeBuffer = new byte [2 * wideCharBuffer.length ()];

        // Turn into Unicode
        for (i = 0, j = 0; j < wideCharBuffer.length (); j++) {
            unicodeBuffer [i++] = (byte) wideCharBuffer.charAt (j);
            unicodeBuffer [i++] = (byte) (wideCharBuffer.charAt (j) >> 8);
        }

        i = 0;
        // Write user/domain/pass
        dataBuffer.appendCounted (unicodeBuffer, i, usernameByteLen);
        i += usernameByteLen;

        dataBuffer.appendCounted (unicodeBuffer, i, domainByteLen);
        i += domainByteLen;

        dataBuffer.appendCounted (unicodeBuffer, i, passwordByteLen);
        i += passwordByteLen;

        // Get the buffer
        buffer = dataBuffer.toByteArray ();

        // Setup the header
        bufferLen = loginHeader.length + buffer.length;
        completedBuffer = new byte [bufferLen];

        System.arraycopy (loginHeader, 0, completedBuffer, 0,
                               loginHeader.length);
        System.arraycopy (buffer, 0, completedBuffer,
                               loginHeader.length, buffer.length);

        // Add in data length
        bufferLen -= 3;

        completedBuffer [1] = (byte) bufferLen;
        completedBuffer [2] = (byte) (bufferLen >> 8);

        // Send the packet
        sendBytes (completedBuffer, 0, completedBuffer.length);
    }

    /**
     * Builds the client's offer for the server. V3Protocol selects level 14 or level 2. The device
     * capability depends on the transport's settings, so setTransport must have run. KeyRepeat and
     * ExtendedMode are offered only when enabled in the profile.
     */
    public void buildCapabilities ()
    {
         // Create a set of empty capabilities.
        clientCapabilities = new CapabilitySet ();

         int level = !v3Protocol ? 2 : 14;
        clientCapabilities.add
                (new ProtocolLevelCapability
                (level));

        clientCapabilities.add
             (new ConnectionCapability (this.channelMonitorDelay,
                                        this.lowMouseLimit,
                                        this.highMouseLimit));

        clientCapabilities.add
            (new InputCapability ());

        clientCapabilities.add
            (new HostCapability ());

        clientCapabilities.add
            (new ClipboardCapability ());

        clientCapabilities.add
            (new CookieCapability ());

        if (transport.getSettings ().getDeviceOptions ().isEnabled ()) {
            clientCapabilities.add
                (new DeviceCapability (transport.getReservedSize ()));
        }

        clientCapabilities.add
            (new SessionLimitCapability (0));

        clientCapabilities.add
            (new MouseModeCapability (1));

        if (this.eukSEnabled) {
            clientCapabilities.add
                (new KeyRepeatCapability (1, 1));
        }

        if (highThroughput) {
            clientCapabilities.add
                (new ExtendedModeCapability ());
        }

        clientCapabilities.add
            (new CacheCapability (this.readAheadEnabled,
                                  this.asyncWrites,
                                  this.directoryCaching));
    }

    public void setCryptoFilter (CryptoFilter cf)
    {
        this.cryptoFilter = cf;
    }

    /**
     * Reads the narrowed capabilities of the first driver with stack class 2 and then stops. A
     * capability whose id is present but of another type is ignored.
     */
    private void applyCapabilities (Driver [] drivers)
    {
        Driver protocolDriver;
        Capability icaCap;
        CapabilitySet driverCaps;

        // Only the first driver of stack class 2 is examined
        for (int i = 0, driverCount = drivers.length; i < driverCount; i++) {
            if (drivers[i].getStackClass () != 2) {
                continue;
            }

            protocolDriver = drivers [i];

            driverCaps =
                protocolDriver.getCapabilities ();

            if (driverCaps != null) {
                icaCap = driverCaps.get (2);

                if (icaCap != null &&
                    icaCap instanceof ProtocolLevelCapability) {
                    this.protocolLevel = ((ProtocolLevelCapability)
                                           icaCap).getLevel ();
                }

                icaCap = driverCaps.get (1);

                if (icaCap != null &&
                    icaCap instanceof InputCapability) {
                    this.extendedInputSupported = true;
                }

                icaCap = driverCaps.get (9);

                if (icaCap != null &&
                    icaCap instanceof HostCapability) {
                    this.cursorSupported = true;
                }

                icaCap = driverCaps.get (18);

                if (icaCap != null &&
                    icaCap instanceof SessionLimitCapability) {
                    this.sessionLimited = true;
                }

                icaCap = driverCaps.get (4);

                if (icaCap != null &&
                    icaCap instanceof MouseModeCapability) {
                    mouseMoveEnabled =
                        ((MouseModeCapability) icaCap).isEnabled ();
                }

                icaCap = driverCaps.get (20);

                if (icaCap != null &&
                    icaCap instanceof KeyRepeatCapability) {
                    keyRepeatEnabled =
                        ((KeyRepeatCapability) icaCap).isEnabled ();
                }

                icaCap = driverCaps.get (25);

                if (icaCap != null &&
                    icaCap instanceof CacheCapability) {
                    readAheadK =
                        ((CacheCapability) icaCap).getMaxReadAhead ();
                }

                icaCap = driverCaps.get (16);

                // The display driver gets extended mode only when high throughput is also on. The
                // packet handler's high-throughput flag follows the profile when the capability is
                // present and is set to false when it is absent.
                if (icaCap != null &&
                    icaCap instanceof ExtendedModeCapability) {
                    extendedMode =
                        ((ExtendedModeCapability) icaCap).isEnabled ();

                    if (this.highThroughput) {
                        this.displayDriver.setExtendedMode
                            (this.extendedMode);
                    }
                    else {
                        this.displayDriver.setExtendedMode
                            (false);
                    }

                    this.packetHandler.setHighThroughput
                        (this.highThroughput);
                }
                else {
                    this.packetHandler.setHighThroughput (false);
                }
            }

            break;
        }
    }

    public boolean isExtendedMode ()
    {
        return this.extendedMode;
    }

    private void configureCompression (IcaProfile profile)
    {
        // A false Compress key (top level first, then [user] WFClient, default true) disables
        // compression in both directions.
        if (!profile.getBoolean ("Compress", profile.getBoolean ("user", "WFClient", "Compress", true))) {
                compressionDisabled = true;
                noCompression = true;
            }

        // The top-level keys override the [user] WFClient values, which themselves default to
        // false and true.
        maxCompression = profile.getBoolean ("user", "WFClient", "MaximumCompression", false);
        maxCompression = profile.getBoolean ("MaximumCompression", maxCompression);

        v3Protocol = profile.getBoolean ("user", "WFClient", "V3Protocol", true);
        v3Protocol = profile.getBoolean ("V3Protocol", v3Protocol);
    }

    public void sendBytes (byte [] buffer)
    {
        // Sends the whole array, with the same host check as sendBytesLength.
        sendBytesLength (buffer, buffer.length);
    }

    public void sendBytesLength (byte [] buffer, int length)
    {
        if (this.host == null)
            return;

        sendBytes (buffer, 0, length);
    }

    private boolean shouldForwardKey (int encrLevel, String strDomain)
    {
        // Level 0 or 1 always forwards the credentials. Any other level forwards them only for a
        // domain starting with a backslash when auto logon is allowed.
        return ((encrLevel == 0) ||
            (encrLevel == 1) ||
            ((strDomain != null) &&
             strDomain.startsWith ("\\") &&
             autoLogon));
    }

    public String getEncoding ()
    {
        // Worked out once and cached, so a code page received after the first call does not change
        // it. Code page 932 chooses MS932, and any other nonzero page chooses Cp1252.
        if (this.encodingName == null) {
            boolean isShiftJis;

            // Determine code page
            if (codePage == 0) {
                // No code page from the server
                isShiftJis = PlatformInfo.isShiftJisDefault ();
            }
            else {
                isShiftJis = (codePage == 932);
            }

            this.encodingName = (isShiftJis) ?
                  PlatformInfo.resolveEncoding ("MS932") :
                  PlatformInfo.resolveEncoding ("Cp1252");
        }

        return this.encodingName;
    }

    public void setTransport (TransportDriver transport)
    {
        this.transport = transport;

        // displayState must already exist, because the transport info is pushed into its
        // connection at once.
        this.displayState.connection.setTransportInfo
                (this.transport.getTransportInfo ());
    }

    private void configureInput (IcaProfile profile)
    {
        keyboardLayout = profile.getString
            ("user", "WFClient", "KeyboardLayout", "(Server Default)");
        keyboardLayoutId = ResourceLoader.getKeyboardLayoutId
            (keyboardLayout);
        keyboardType = ResourceLoader.getKeyboardType
            (profile.getString ("user", "WFClient", "KeyboardType", "(Default)"));

        Boolean propertyFlag = profile.getBooleanValue
            ("user", "WFClient", "LocalIMEEnabled");
        eukSEnabled = profile.getBoolean ("user", "WFClient",
                                          "EUKSEnabled", true);
        eukSEnabled = profile.getBoolean ("EUKSEnabled",
                                          eukSEnabled);
        // Platforms that need a local IME but have none available always use it. Otherwise an
        // explicit LocalIMEEnabled value wins, and when it is missing the layout decides. A local
        // IME turns eukSEnabled off.
        if (PlatformInfo.requiresLocalIme () &&
            !SystemFlags.isImeAvailable ()) {
            localImeEnabled = true;
        } else if (propertyFlag == null) {
            localImeEnabled = ResourceLoader.isImeLayout (keyboardLayout);
        } else {
            localImeEnabled = propertyFlag;
        }
        if (localImeEnabled) {
            eukSEnabled = false;
        }

        numLockCorrection = profile.getBoolean ("user", "WFClient", "NumLockCorrection", false);
    }

    /**
     * Creates the HID listener and registers it with the input manager. It also registers it with
     * the display context if one is already attached, otherwise onSessionAttached does that later.
     * Non-IME layouts also get Alt bindings on key codes 25 and 263.
     */
    public void attachInput (HidManager inputHandler)
    {
        super.attachInput (inputHandler);

        hidListener = new HidListener (this);

        if (sessionHandler != null) {
            sessionHandler.addHidListener (hidListener);
            hidListener.setComponent (sessionHandler.getComponent ());
        }

        inputHandler.addListener (hidListener);

        if (!ResourceLoader.isImeLayout (keyboardLayout)) {
            AltKeyListener altListener = new AltKeyListener (this);

            KeyBindings bindings = inputHandler.getKeyBindings ();
            bindings.bind ("Alt", 25, altListener);
            bindings.bind ("Alt", 263, altListener);
        }
    }

    public void setUiCallback (UiCallback handler)
    {
        this.uiHandler = handler;
    }

    public void setSendState (boolean sent)
    {
        // Sends a command only when the state actually changes, so repeating the same value sends
        // nothing.
        if (sentState == sent)
            return;

        if (sent) {
            sendEnableCommand ();
        }
        else {
            sendDisableCommand ();
        }

        sentState = sent;
    }
}
