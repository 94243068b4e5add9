package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.Ui.SessionInterface;
import com.pelvaro.client.OffsetableOutputStream;
import com.pelvaro.client.capability.Capability;
import com.pelvaro.client.capability.CapabilityList;
import com.pelvaro.client.capability.DriverCapability;
import com.pelvaro.client.icaprofile.ProfileReader;
import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.TimerThread;
import com.pelvaro.client.module.Expander;
import com.pelvaro.client.module.OutputChannel;
import com.pelvaro.client.module.protocoldriver.ProtocolDriver;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.td.ChannelModule;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.MessageChannel;
import com.pelvaro.client.module.vd.FlowChannel;
import com.pelvaro.client.module.vd.WindowChannel;
import com.pelvaro.client.module.wd.WinStation;
import com.pelvaro.client.module.wd.PacketReader;
import com.pelvaro.client.module.DriverModule;
import com.pelvaro.client.HotkeyOptions;
import com.pelvaro.client.PacketHandler;
import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.ProtocolException;
import com.pelvaro.client.ModuleHost;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Winstation driver for the ICA 3.0 protocol.
 */

public final class ICA30WinstationDriver extends WinStation
                                            implements PacketHandler,
                                                       KeyListener,
                                                       TimerUser,
                                                       HotkeyOptions {


    private static final String LOG_PREFIX =
                                    "ICA30WinstaDriver>  ";

    /**
     * Default time interval in milliseconds for the mouse events.
     */

    private static final int DEFAULT_MOUSE_TIMER = 100;


    // Class variables

    private int              protocolVersion;          /* Server protocol */

    private CanvasHost       canvas;                   /* Canvas for key input */

    private String           username;                 /* name for logon */

    private String           domain;                   /* domain for logon */

    private String           password;                 /* password for logon */

    private String           initialProgram;           /* initial program */

    private String           workDirectory;            /* work directory */

    /**
     * When set, keys are also passed to the host's key logger.
     */
    private boolean          logKeyboard;

    private Point            mousePosition;
    
    /**
     * This is allocated only when the mouse timer exists.
     */
    private Point            lastSentPosition;

    /**
     * This is null when the mouse timer is disabled; moves are then sent at once.
     */
    private TimerThread      mouseTimer;


    // Input and output handling

    private boolean      outputEnabled = false; 		/* Global disable */
    /**
     * Compressed encoding selects Unicode key events, plain encoding selects scancodes;
     * sendModules switches to plain below protocol 6.
     */
    private int	    	 encodingType  = ENCODING_COMPRESSED;


    // Hot key support.

    private Hashtable hotkeys;




    // Compression support

    private static final byte DEFAULT_EXPANSION_PARAM = 13;

    private static final int MAX_EXPANSION_CHUNK = 4096;

    /**
     * Recomputed from the protocol level in sendModules and cleared by handleTerminate.
     */
    private boolean expansionSupported = true;

    /** Default buffer size based on above default */

    private static final byte DEFAULT_EXPANSION_BUFFER_SIZE =
                                    DEFAULT_EXPANSION_PARAM + 2;
    /**
     * 15 + 2 = 17, used in mode 2.
     */
    private static final byte COMPRESSED_EXPANSION_BUFFER_SIZE =
					DEFAULT_EXPANSION_BUFFER_SIZE + 2;

    /**
     * 17 + 1 = 18, used in mode 2 with maximum compression.
     */
    private static final byte MAX_COMPRESSED_EXPANSION_BUFFER_SIZE =
                                        COMPRESSED_EXPANSION_BUFFER_SIZE + 1;


    /**
     * The host may replace this value in handleSettings; a value of 0 disables the expander.
     */
    private byte expansionBufferSize = DEFAULT_EXPANSION_BUFFER_SIZE;

    /**
     * 1 or 2 from the protocol level, or the value given by the host capabilities.
     */
    private int  expansionMode = 1;

    private boolean noCompression = false;

    private boolean maximumCompression = false;

    /**
     * Field initializers run in textual order, so this depends on expansionBufferSize above. 15
     * gives 1 << 14 = 16384, capped at 4096.
     */
    private int expansionChunk =
                            (1 << (expansionBufferSize - 1))
                                    < MAX_EXPANSION_CHUNK
                ? (1 << (expansionBufferSize - 1))
                : MAX_EXPANSION_CHUNK;


    /** scratch buffer for virtual channel data */

    private byte[] scratchBuffer = new byte[1024];


    /** Handle to the active decompressor. */
    private Expander expander;

    /**
     * -1 means not yet computed; see getSessionKey.
     */
    private static int hostKey = -1;


    /** Enable flag for the optional capability exchange */

    private boolean capabilitiesEnabled = false;


    /** List of Host capabilities - from host */

    private CapabilityList hostCapabilityList;


    /** List of Driver capabilities */

    private CapabilityList capabilityList;


    // Hot key support.

    static private final String KEY_SEPARATOR = new String("+");
    /**
     * The handlers compare against this exact instance with ==. new String keeps it distinct from
     * any equal literal, so only this entry triggers the window close.
     */
    static private final String CLOSE_WINDOW_ACTION = new String("A+1011");

    // Check if we're in a japanese locale. Used for enabling the japanese
    // keyboard locale specific hotkeys.
    private boolean japaneseLocale =
        Locale.getDefault().getLanguage().equals("ja");

    private static final int VERSION_LOW  = 1;
    private static final int VERSION_HIGH = 8;
    private static final String MODULE_NAME     = "WinstationDriver.class";
    private static final String HOST_MODULE_NAME = "WDICA";
    /**
     * This is evaluated once at class load and used whenever the build date cannot be parsed.
     */
    private static final Date DEFAULT_MODULE_DATE = new Date();

    private static final int ENCODING_PLAIN = 0;
    private static final int ENCODING_COMPRESSED = 1;

    private static final boolean DRIVER_FLAG_1 = true;
    private static final boolean DRIVER_FLAG_2 = true;
    private static final boolean DRIVER_FLAG_3 = true;


    // Setup the communication parameters.

    private static final int MAX_PACKET_SIZE = 2048;
    private static final int HEADER_SIZE = 6;


    private static final int FLOW_VERSION = 1;

    // Manage the channel names in the table below.

    private static final int UNSET_CHANNEL = -1;
    private static final int UNSET_WINDOW  = -1;
    private static final int NO_FLAGS      = 0x0;

    /**
     * This array is index-matched with CHANNEL_IDS; both must keep the same length and order.
     * Names are padded to seven characters.
     */
    private static final String[] CHANNEL_NAMES = {
        "CTXSCRN",
        "CTXLPT1",
        "CTXLPT2",
        "CTXINT ",
        "CTXCPM ",
        "CTXCOM1",
        "CTXCOM2",
        "CTXINT ",
        "CTXCCM ",
        "CTXTW  ",
        "CTXCDM ",
        "CTXSHDW",
        "CTXOEM ",
        "CTXOEM2",
        "CTXCLIP"
    };

    /**
     * Ids for CHANNEL_NAMES at the same index.
     */
    private static final int[] CHANNEL_IDS = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 16, 17
    };



    // Input data status.

    private boolean scanShiftDown = false;
    /**
     * These hold the modifier state the remote last received in scancode mode.
     */
    private boolean scanCtrlDown = false;
    private boolean scanAltDown = false;

    private boolean extraFlag = false;


    // Scancode per key code, used when sending scancodes instead of Unicode.

    private static final byte[] SCANCODES = new byte[252];

    static {

        // Indexed by key code, holding the scancode to send. Zero means no scancode, and the 0x80
        // bit is added for releases.
        SCANCODES[0] = 12;
        SCANCODES[8] = 14;
        SCANCODES[9] = 15;
        SCANCODES[10] = 28;
        SCANCODES[16] = 42;
        SCANCODES[17] = 29;
        SCANCODES[18] = 56;
        SCANCODES[20] = 58;
        SCANCODES[27] = 1;
        SCANCODES[32] = 57;
        SCANCODES[33] = 73;
        SCANCODES[34] = 81;
        SCANCODES[35] = 79;
        SCANCODES[36] = 71;
        SCANCODES[37] = 75;
        SCANCODES[38] = 72;
        SCANCODES[39] = 77;
        SCANCODES[40] = 80;
        SCANCODES[42] = 9;
        SCANCODES[43] = 13;
        SCANCODES[44] = 51;
        SCANCODES[45] = 12;
        SCANCODES[46] = 52;
        SCANCODES[47] = 53;
        SCANCODES[48] = 11;
        SCANCODES[49] = 2;
        SCANCODES[50] = 3;
        SCANCODES[51] = 4;
        SCANCODES[52] = 5;
        SCANCODES[53] = 6;
        SCANCODES[54] = 7;
        SCANCODES[55] = 8;
        SCANCODES[56] = 9;
        SCANCODES[57] = 10;
        SCANCODES[58] = 30;
        SCANCODES[59] = 39;
        SCANCODES[61] = 13;
        SCANCODES[65] = 30;
        SCANCODES[66] = 48;
        SCANCODES[67] = 46;
        SCANCODES[68] = 32;
        SCANCODES[69] = 18;
        SCANCODES[70] = 33;
        SCANCODES[71] = 34;
        SCANCODES[72] = 35;
        SCANCODES[73] = 23;
        SCANCODES[74] = 36;
        SCANCODES[75] = 37;
        SCANCODES[76] = 38;
        SCANCODES[77] = 50;
        SCANCODES[78] = 49;
        SCANCODES[79] = 24;
        SCANCODES[80] = 25;
        SCANCODES[81] = 16;
        SCANCODES[82] = 19;
        SCANCODES[83] = 31;
        SCANCODES[84] = 20;
        SCANCODES[85] = 22;
        SCANCODES[86] = 47;
        SCANCODES[87] = 17;
        SCANCODES[88] = 45;
        SCANCODES[89] = 21;
        SCANCODES[90] = 44;
        SCANCODES[91] = 26;
        SCANCODES[92] = 43;
        SCANCODES[93] = 27;
        SCANCODES[96] = 82;
        SCANCODES[97] = 79;
        SCANCODES[98] = 80;
        SCANCODES[99] = 81;
        SCANCODES[100] = 75;
        SCANCODES[101] = 76;
        SCANCODES[102] = 77;
        SCANCODES[103] = 71;
        SCANCODES[104] = 72;
        SCANCODES[105] = 73;
        SCANCODES[106] = 55;
        SCANCODES[107] = 78;
        SCANCODES[108] = 12;
        SCANCODES[109] = 74;
        SCANCODES[110] = 83;
        SCANCODES[111] = 53;
        SCANCODES[112] = 59;
        SCANCODES[113] = 60;
        SCANCODES[114] = 61;
        SCANCODES[115] = 62;
        SCANCODES[116] = 63;
        SCANCODES[117] = 64;
        SCANCODES[118] = 65;
        SCANCODES[119] = 66;
        SCANCODES[120] = 67;
        SCANCODES[121] = 68;
        SCANCODES[122] = 87;
        SCANCODES[123] = 88;
        SCANCODES[127] = 83;
        SCANCODES[144] = 69;
        SCANCODES[145] = 70;
        SCANCODES[155] = 82;
        SCANCODES[156] = 82;
        SCANCODES[186] = 39;
        SCANCODES[187] = 13;
        SCANCODES[188] = 51;
        SCANCODES[189] = 12;
        SCANCODES[190] = 52;
        SCANCODES[191] = 53;
        SCANCODES[192] = 41;
        SCANCODES[219] = 26;
        SCANCODES[220] = 43;
        SCANCODES[221] = 27;
        SCANCODES[222] = 40;
        SCANCODES[250] = 74;
        SCANCODES[251] = 83;
    }



    // ASCII-Unicode mapping for international keyboards
    private static int  LOWER_Z_UNICODE = 0x7A;
    private static int  LOWER_A_UNICODE = 0x61;
    static int  Z_UNICODE = 0x5A;
    static int  A_UNICODE = 0x41;

    /**
     * This is what toScanCode returns for keys without a translation.
     */
    private static byte UNMAPPED_SCANCODE = -1;

    private static final byte SCAN_CAPS_LOCK = 58;
    private static final byte SCAN_LEFT_SHIFT = 42;
    private static final byte SCAN_LEFT_CTRL = 29;
    private static final byte SCAN_LEFT_ALT = 56;


    // Current LED lock states

    private boolean capsLockOn = false;
    private boolean numLockOn = false;
    private boolean scrollLockOn = false;


    /* Current modifier-released state. */

    private boolean numLockPending = false;
    /**
     * A lock key press sets its pending flag; the release, or the next other key, clears it.
     */
    private boolean capsLockPending = false;
    private boolean shiftHeld = false;
    private boolean ctrlHeld = false;
    private boolean altHeld = false;
    private boolean metaPending = false;


    /* Hotkey support. */

    private boolean hotkeyActive = false;
    /**
     * These record which modifiers a hotkey pressed, so exactly those are released afterwards.
     */
    private boolean shiftHotkeySent = false;
    private boolean ctrlHotkeySent = false;
    private boolean altHotkeySent = false;


    /**
     * Default constructor.
     */

    public ICA30WinstationDriver() {
        mousePosition = new Point(0, 0);
    }




    /**
     * Setup the modules and exchange key information.
     *
     * @param   protocolVersion   The protocol version of the server.
     */

    private final void sendModules(int protocolVersion)
                        throws IOException {


        DriverModule[] list = moduleHost.getModules();

        int moduleCount = list.length;

        // Starts at the module count and is decremented before each record is written, so the
        // first record says moduleCount - 1.
        int countDecrement = moduleCount;

        this.protocolVersion = protocolVersion;

        // The host list is intersected into every module before applyCapabilities reads this
        // driver's list. Running it later would ignore what the host offered.
        if (capabilitiesEnabled &&
                hostCapabilityList.getCount() != 0) {

            hostCapabilityList.prepare();

            for (int i = 0; i < moduleCount; i++) {

                if (list[i].getCapabilityList() != null) {

                    list[i].setCapabilityList(
                                hostCapabilityList.intersect(
                                    list[i].getCapabilityList()));
                }
            }
        }


        // If protocol >= 5 set up expansion information

        expansionSupported = this.protocolVersion >= 5;

        // The expansion mode and buffer size are fixed here, before the loop, because
        // writeInitData writes them into this driver's record. With noCompression both keep their
        // previous values.
        if (!noCompression) {

            if (expansionSupported && capabilitiesEnabled) {

                applyCapabilities(list);

            }
            else if (expansionSupported){

                // Without a capability exchange the mode follows the protocol level: version 7 and
                // above get 2, versions 5 and 6 get 1.
                expansionMode = this.protocolVersion >= 7 ? 2 : 1;
            }

            // Mode 2 uses 17 (or 18 with maximum compression); any other mode uses 15. For
            // example, protocol 7 without capabilities gives mode 2 and size 17.
            expansionBufferSize =
                expansionMode == 2
                    ? maximumCompression
                        ? MAX_COMPRESSED_EXPANSION_BUFFER_SIZE
                        : COMPRESSED_EXPANSION_BUFFER_SIZE
                    : DEFAULT_EXPANSION_BUFFER_SIZE;
        }

        OffsetableOutputStream out =
                                new OffsetableOutputStream();

        for (int i = 0; i < moduleCount; i++) {

            // Must be 1 less at each round, so that the final module
            // returns with flags = 0.

            countDecrement--;

            DriverModule current = list[i];

            if (current instanceof ChannelModule) {

                ((ChannelModule) current).prepareSetup();
            }

            // Protocol levels below 6 only get plain encoding.

            if (this.protocolVersion < 6) {

                // Encoding is set before the record is written, because writeSessionInterface
                // reads it. This driver is in the list as well, so below version 6 its own key
                // handling switches to scancodes.
                current.setEncodingType(ENCODING_PLAIN);
            }

            // The stream is reused; each module becomes its own frame.
            out.reset();

            writeModuleHeader(out, current);

            writeModuleData(out, current);

            byte[] buffer = out.toByteArray();

            // Fix up 2 byte length and the count of modules still to follow.
            int length = buffer.length;

            // Bytes 0-1 were reserved as zero by writeModuleHeader and are patched with the record
            // length, low byte first. A 300-byte record gives 0x2C, 0x01.
            buffer[0] = (byte) length;
            buffer[1] = (byte) (length >> 8);
            // Byte 2 is the number of module records still to follow, so the last record always
            // carries 0.
            buffer[2] = (byte) countDecrement;

            // writeFrame prepends its own three-byte header to each record.
            writeFrame(buffer);
        }
    }


    /**
     * Write the header for the module.
     *
     * @param   out      Stream to write the header on.
     * @param   module   Module to write the header for.
     */

    private final void writeModuleHeader(ByteArrayOutputStream out,
                                         DriverModule module) {

        // These three zero bytes are patched by sendModules with the length and the count of
        // modules still to follow.
        ImageLoader.writeShort(out, 0);       // Reserve space

        out.write(0);

        out.write(module.getModuleClass());

        out.write(module.getVersionL());
        out.write(module.getVersionH());

        // The 12-byte name and the 8-byte resource name are each followed by a NUL, giving fixed
        // positions for the fields after them.
        WinStation.writePaddedString(out,
                       module.getModuleName(),        // Exact name
                       12);

        out.write(0x00);                              //  '\0' As the terminator

        WinStation.writePaddedString(out,
                       module.getHostModuleName(),  // Resource Name
                       8);

        out.write(0x00);                               // '\0'

        Date moduleDate = module.getModuleDate();

        Calendar moduleCalendar =
                new GregorianCalendar(TimeZone.getDefault(),
                                      Locale.getDefault());

        moduleCalendar.setTime(moduleDate);

        // Pack date and time the DOS way.

        int day   = moduleCalendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, and the value is packed unchanged.
        int month = moduleCalendar.get(Calendar.MONTH);

        int year  = moduleCalendar.get(Calendar.YEAR);

        // Years are stored as an offset from 1980 in 7 bits, so only offsets 0-127 survive the
        // mask.
        year -= 1980;

        day    &= 31;
        // Layout: day in bits 0-4, month in bits 5-8, year offset in bits 9-15. For example, day
        // 15, month index 2 and year offset 24 give 15 | 64 | 12288 = 12367.
        month = (month << 5)  & ((1 << 4) - 1) << 5;
        year   = (year << 9)  & ((1 << 7) - 1) << 9;


        int moduleDateStamp = (day | month | year);

        int hour   = moduleCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = moduleCalendar.get(Calendar.MINUTE);
        int second = moduleCalendar.get(Calendar.SECOND);

        // Layout: hour in bits 11-15, minute in bits 5-10, seconds/2 in bits 0-4. For example,
        // 13:45:30 gives 26624 | 1440 | 15 = 28079.
        hour   = (hour << 11)     & ((1 << 5) - 1) << 11;
        minute = (minute << 5)    & ((1 << 6) - 1) << 5;
        // Seconds are kept in two-second units, so odd seconds round down.
        second = (second / 2) & ((1 << 5) - 1);


        int moduleTimeStamp = (hour | minute | second);


        ImageLoader.writeShort(out, moduleDateStamp);
        ImageLoader.writeShort(out, moduleTimeStamp);
        // This driver reports 0 here; see getModuleSize.
        ImageLoader.writeInt(out, module.getModuleSize());
    }



    /**
     * Write the data for the module.
     *
     * @param   out      Stream to write the data to.
     * @param   module   Module to get the data from.
     */

    private final void writeModuleData(OffsetableOutputStream out,
                                       DriverModule module) {


        // The first matching type wins, so a module that is both a WinStation and a ChannelModule
        // is written as a WinStation.
        if (module instanceof WinStation) {

            WinStation winStation = (WinStation) module;

            winStation.writeInitData(out);

        }
        else if (module instanceof ChannelModule) {

            ChannelModule    channelModule = (ChannelModule) module;

            writeChannelModule(out, channelModule);

        }
        else if (module instanceof ProtocolDriver) {

            ProtocolDriver   protocolDriver = (ProtocolDriver)module;

            writeProtocolDriver(out, protocolDriver);
        }
        else if (module instanceof VirtualDriver) {

            VirtualDriver    virtualChannel = (VirtualDriver)module;

            writeVirtualChannel(out, virtualChannel);

        }
        else if (module instanceof SessionInterface) {

            SessionInterface sessionInterface = (SessionInterface) module;

            writeSessionInterface(out, sessionInterface);
        }

    }


    /**
     * Write the data for the protocol driver.
     *
     * @param  out             Stream to write the data to.
     * @param  protocolDriver  Driver to get the data from.
     */

    private final void writeProtocolDriver(OffsetableOutputStream out,
                                           ProtocolDriver protocolDriver) {

        // The class byte is padded to four bytes before the driver's own data.
        out.write((byte) protocolDriver.getProtocolClass());

        out.write(0x00);
        out.write(0x00);
        out.write(0x00);

        protocolDriver.addInitResponseData(out);
    }


    /**
     * Write the data in the given stream for the WinStation module.
     *
     * @param  out  Binary stream for the WinStation data.
     */

    public void writeInitData(OffsetableOutputStream out) {

        // The common WinStation data comes first, then the optional expansion block, then the
        // optional capability block.
        super.writeInitData(out);

        if (expansionSupported) {

            // Six bytes: 0, the buffer size, a zero short, then the mode as a little-endian short.
            out.write(0x00);
            out.write(getExpansionBufferSize());   // Expansion parameter
            ImageLoader.writeShort(out, 0);
            ImageLoader.writeShort(out, expansionMode);
        }

        // The capability block is written only after the host offered capabilities and this driver
        // built a non-empty list.
        if (capabilitiesEnabled && capabilityList.getCount() != 0) {

            byte[] capabilities = capabilityList.getBytes();

            ImageLoader.writeShort(out, capabilities.length);

            // A zero-length capability byte array still writes one zero byte after the length
            // field.
            if (capabilities.length == 0) {

                out.writeByte((byte)0);
                return;
            }

            out.writeDeferred(capabilities);
        }
    }

    /**
     * (static) Write the data for the module to the stream.
     *
     * @param   out       Binary stream to write the data to.
     * @param   channel   Module to get the data from.
     */

    private static final void writeChannelModule(OffsetableOutputStream out,
                                ChannelModule channel) {

        ImageLoader.writeShort(out, channel.getSetupWord());
        ImageLoader.writeShort(out, channel.getSetupFlags());

        // The channel id always takes exactly 20 bytes: up to 19 bytes of id, zero padding, then a
        // NUL. Longer ids are cut at 19.
        byte[] localChannelID = channel.getChannelId();

        int minVal = localChannelID.length > 19 ?
                19 :
        localChannelID.length;

        out.write(localChannelID, 0, minVal);

        if (minVal < 19)
            for (int i = minVal; i < 19; i++) {
                out.write(0x0); // padding
            }

        out.write(0x0);// nul byte terminator

    }


    /**
     * (static) Write the data for the channel driver to the stream.
     * @param   out       Binary stream to write the data to.
     * @param   channel   Module to get the data from.
     */

    private static final void writeVirtualChannel(OffsetableOutputStream out,
                                                  VirtualDriver channel) {

        ImageLoader.writeInt(out, channel.getChannelMask());
        out.write(channel.getBandwidthQuota());

        // Every branch writes exactly seven bytes after the mask and quota (a type byte, two
        // zeros, then four bytes of limits), so later fields keep the same position.
        if (channel instanceof WindowChannel) {

            WindowChannel windowChannel = (WindowChannel) channel;

            out.write(1);

            out.write(0x00);
            out.write(0x00);

            ImageLoader.writeShort(out, windowChannel.getMaxWindowSize());
            ImageLoader.writeShort(out, windowChannel.getWindowSize());

        }
        else if (channel instanceof MessageChannel) {

            MessageChannel messageChannel = (MessageChannel) channel;

            out.write(2);

            out.write(0x00);
            out.write(0x00);

            ImageLoader.writeInt(out, messageChannel.getMessageLimit());
        }
        else if (channel instanceof FlowChannel) {

            FlowChannel flowChannel = (FlowChannel) channel;

            out.write(3);

            out.write(0x00);
            out.write(0x00);

            ImageLoader.writeShort(out, flowChannel.getFlowLimit());
            ImageLoader.writeShort(out, flowChannel.getFlowWindow());
        }
        else {

            // Unknown type.
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);

            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
            out.write(0x00);
        }

        // Driver-specific data follows the fixed seven bytes.
        channel.addInitResponseData(out);
    }


    /**
     * (static) Append the string to the string buffer and return size.
     *
     * @param  str  String to be appended.
     * @param  sb   String buffer for the output.
     */

    private static final int appendString(String str,
                                          StringBuffer sb) {

        // A null string contributes no bytes and length 0, so that field becomes an empty range.
        int size = 0;

        if (str != null) {

            // Count the null terminator too.
            size = str.length() + 1;
            // The size counts characters, including the terminator. Callers double it when the
            // strings are sent two bytes per character.
            sb.append(str + "\0");
        }

        return size;
    }


    /**
     * Write the session interface data to the stream.
     *
     * @param  out               Binary output stream.
     * @param  sessionInterface  Session interface module.
     */

    private final void writeSessionInterface(OffsetableOutputStream out,
                                             SessionInterface sessionInterface)
            {

        // Bit 0 follows the session flag; bit 2 is set for every session.
        int sessionFlags = 0x000;

        if (sessionInterface.isSessionFlagSet()) {

            sessionFlags |= 1;
        }

        sessionFlags |= 4;

        ImageLoader.writeInt(out, sessionFlags);
        ImageLoader.writeInt(out, sessionInterface.getSessionOptions());


        byte[] localStrings = null;


        StringBuffer sb = new StringBuffer();

        int clientUserLengthA = 0;
        int clientDomainLengthA = 0;
        int clientPswdLengthA = 0;

        // When the session interface does not allow it, the three credential fields go out empty,
        // with zero length and no bytes.
        if (sessionInterface.isAllowed() != true) {

            // Client Domain
            clientDomainLengthA = appendString(null, sb);

            // Client UserName
            clientUserLengthA = appendString(null, sb);

            // Client Password
            clientPswdLengthA = appendString(null, sb);
        }
        else {
            // Client Domain
            clientDomainLengthA = appendString(domain, sb);

            // Client UserName
            clientUserLengthA = appendString(username, sb);

            // Client Password
            clientPswdLengthA = appendString(password, sb);
        }

        // Client Name.
        int clientNameLengthA =
                appendString(
                    sessionInterface.getClientName(), sb);

        // Work directory and initial program come from the profile and are null when the profile
        // had no entry.
        int clientWorkDirA = appendString(workDirectory, sb);
        int clientInitPgmA = appendString(initialProgram, sb);

        // No encryption string is ever appended, so this range is always empty.
        int clientEncryptionA = 0;


        // Client Connection addresses
        int clientConnectIpsA
                = appendString(
                    sessionInterface.getClientAddress(), sb);

        int clientConnectIpsTransA
                = appendString(
                    sessionInterface.getClientAddressTranslated(), sb);


        // space to write the string buffer into a byte array
        byte[] strings;

        if (sessionInterface.getEncodingType() ==
               ENCODING_COMPRESSED) {

            // The lengths counted characters; in this encoding every character takes two bytes, so
            // each field length is doubled. The encryption length stays 0.
            clientDomainLengthA *= 2;
            clientUserLengthA *= 2;
            clientPswdLengthA *= 2;
            clientNameLengthA *= 2;
            clientWorkDirA *= 2;
            clientInitPgmA *= 2;
            clientEncryptionA *= 2;
            clientConnectIpsA *= 2;
            clientConnectIpsTransA *= 2;

            strings = new byte[sb.length() * 2];

            for (int i = 0, j = 0; i < sb.length(); i++) {

                // Little endian: low byte first
                strings[j++] = (byte) sb.charAt(i);
                // Two bytes per character, low byte first. For example 'A' becomes 0x41, 0x00.
                strings[j++] = (byte) (sb.charAt(i) >> 8);
            }
        }
        else {
            // The single-byte form keeps only the low 8 bits of each character, so characters
            // above 0xFF lose their high byte.
            strings = new byte[sb.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = (byte) sb.charAt(i);
            }
        }

        int encrypted = 0x00;
        int encryptionKey = 0x00;

        // Protocol version 0 sends the strings unencoded, with 0 for both the flag byte and the
        // key byte.
        if (protocolVersion != 0) {

            encrypted = 1;
            encryptionKey = 0x27;

            // Encoding runs in place once all lengths are final. The array keeps its size, so the
            // offsets used by writeDeferredRange below stay valid.
            encodeBuffer(strings, (byte) encryptionKey);
        }

        out.write((byte) encrypted);

        // This field is the encryption key.
        out.write(encryptionKey);

        // The ranges must be consumed in the order appendString filled sb: domain, user, password,
        // name, work directory, initial program, encryption, addresses, translated addresses.
        // Reordering either side shifts every field after it.
        int offset = 0;

        // Write the client information.
        out.writeDeferredRange(strings, offset, clientDomainLengthA);
        offset += clientDomainLengthA;
        out.writeDeferredRange(strings, offset, clientUserLengthA);
        offset += clientUserLengthA;
        out.writeDeferredRange(strings, offset, clientPswdLengthA);
        offset += clientPswdLengthA;
        out.writeDeferredRange(strings, offset, clientNameLengthA);
        offset += clientNameLengthA;
        out.writeDeferredRange(strings, offset, clientWorkDirA);
        offset += clientWorkDirA;
        out.writeDeferredRange(strings, offset, clientInitPgmA);
        offset += clientInitPgmA;

        // Six zero bytes sit between the initial program and the encryption range; the receiving
        // side reads fixed positions.
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);

        out.writeDeferredRange(strings, offset, clientEncryptionA);
        offset += clientEncryptionA;

        ImageLoader.writeShort(out, ModuleHost.getBuildNumber());

        out.writeDeferredRange(strings, offset, clientConnectIpsA);
        offset += clientConnectIpsA;

        if (sessionInterface.getEncodingType() ==
            ENCODING_COMPRESSED) {

            // The value is derived from out.size() at this moment, so adding or removing any field
            // written above changes it.
            ImageLoader.writeShort(out, out.size() + 18);
        }
        else {
            ImageLoader.writeShort(out, out.size() + 6);
        }

        // This is the byte count of all strings together, after any doubling, and before or after
        // encoding alike.
        ImageLoader.writeShort(out, strings.length);

        out.writeDeferredRange(strings, offset, clientConnectIpsTransA);

        // Writing out the extended data buffer

        if (sessionInterface.getEncodingType() ==
            ENCODING_COMPRESSED) {

            // Both branches below write the same 12 bytes of extended data: three shorts, two
            // bytes, then two shorts.
            ImageLoader.writeShort(out, 1);

            ImageLoader.writeShort(out, 0);

            int lcid = sessionInterface.getLocaleId();

            ImageLoader.writeShort(out,  0);

            // Left most byte
            byte b = (byte)((lcid & 0xFF000000) >> 24);

            // it is signed, so the negative value goes out as unsigned
            if ((b & 0x80) != 0) {

                out.write((byte) (ImageLoader.toUnsigned(b)&0xFF));
                out.write( (byte) ((lcid &0x00FF0000)>>16));
                ImageLoader.writeShort(out, 0);
                ImageLoader.writeShort(out, (ImageLoader.toUnsigned(b) & 0x00FFFF00) >> 8);
                // The early return skips the second branch. This branch has already written its
                // own two trailing shorts.
                return;
            }

            out.write( b );

            out.write( (byte) ((lcid &0x00FF0000)>>16));
            ImageLoader.writeShort(out, 0);
            ImageLoader.writeShort(out, 0);
        }
    }


    /**
     * Obscure the buffer with a chained XOR using the given key.
     *
     * @param  buffer  Byte buffer to encode.
     * @param  key     One byte key for encoding.
     */

    private static void encodeBuffer(byte[] buffer, byte key) {

        if (buffer == null)
            return;

        // The key is widened with 0x43 for the first byte only. With key 0x27 the first byte is
        // XORed with 0x67, so 0x41 becomes 0x26.
        buffer[0] ^= key | 0x43;

        for (int i = 1; i < buffer.length; i++) {
            // b is the previous byte after it has already been encoded, which chains each byte to
            // everything before it. Continuing the example, a second byte 0x00 becomes 0x00 ^ 0x26
            // ^ 0x27 = 0x01.
            byte b = buffer[i - 1];
            buffer[i] ^= b ^ key;
        }
    }



    // Expansion handling.


    /**
     * Process an incoming settings packet from the host.
     *
     * @param    packetBody     Byte buffer for the packet body.
     */

    private final void handleSettings(byte[] packetBody)
                        throws IOException {

        // packetBody starts at the settings type byte: index 2 is the type and index 3 the
        // parameter.
        int  type =  packetBody[2] & 0xFF;
        int  parm =  packetBody[3] & 0xFF;

        if (parm == 2 && expansionSupported) {

            // Skip static information.

            int currentPacketOffset = 8 + 2 + 2 + 2 + 2 + 2 + 2 + 4 + 2;

            // The fixed part above adds up to 26 bytes, and one more byte is skipped, so the
            // buffer size is read at offset 27. The chunk follows at 28-29, the mode at 30-31,
            // then the capability offset at 32-33 and its length at 34-35.
            currentPacketOffset++;

            expansionBufferSize =
            		packetBody[currentPacketOffset++];

            // These are little-endian shorts; the mask drops the sign extension of the high byte.
            expansionChunk = (packetBody[currentPacketOffset++] & 0xFF) |
	                	((packetBody[currentPacketOffset++] << 8) & 0xFF00);

            expansionMode =  (packetBody[currentPacketOffset++] & 0xFF) |
	                        ((packetBody[currentPacketOffset++] << 8) & 0xFF00);

            if (capabilitiesEnabled) {

                int offset = (packetBody[currentPacketOffset++] & 0xFF) |
                        ((packetBody[currentPacketOffset++] << 8) & 0xFF00);

                int length = (packetBody[currentPacketOffset++] & 0xFF) |
                        ((packetBody[currentPacketOffset++] << 8) & 0xFF00);

                // The offset is relative to the start of packetBody.
                capabilityList.update(packetBody, offset, length);
            }
        }

        // Only type 0 starts the session. The expander is configured before the acknowledgement,
        // and output is enabled last, so no keyboard or mouse packet goes out before the session
        // has started.
        if (type == 0) {

            if (isExpanderEnabled()) {

                expander.configure(
                        getExpansionBufferSize(),
                        expansionChunk,
                        expansionMode);
            }

            sendStartAck();

            moduleHost.startSession();

            // This also starts the mouse timer when one was configured.
            enableOutput();
        }
    }



    /**
     * Initialize the driver from the profile.
     *
     * @param   host     Module host.
     * @param   reader   Profile to read the settings from.
     * @exception	ProtocolException   If a protocol error is discovered.
     */


    public final void initialize(ModuleHost host, ProfileReader reader)
                throws ProtocolException {


        // Setup the common data.

        super.initialize(host, reader);

	    // When reader is null, the logon strings stay null and appendString sends them as empty
	    // fields.
	    if (reader != null) {
	        username 	  = reader.getString("username",	 null);
	        domain	      = reader.getString("domain",	 null);
	        password	  = reader.getString("password", null);
	        initialProgram = reader.getString("initialprogram", null);
	        workDirectory = reader.getString("workdirectory",	null);

            // This is true only when a key logger exists, so every later getKeyLogger() call is
            // guarded by this flag.
            logKeyboard = reader.getBoolean("user", "wfclient", "LogKeyboard", false) &&
                            moduleHost.getKeyLogger() != null;

            int mouseTimerValue = reader.getInt("user", "wfclient",
                                                "mousetimer",
                                    10, DEFAULT_MOUSE_TIMER);

            // Negative values fall back to 100 ms. A value of 0 creates no timer, and every mouse
            // move is then sent at once.
            if (mouseTimerValue < 0)
                mouseTimerValue = DEFAULT_MOUSE_TIMER;

            if (mouseTimerValue > 0) {

                mouseTimer = new
                        TimerThread(this, mouseTimerValue,
                                    "ICA30WinstationDriver.Timer");

                // This is allocated only together with the timer; tick is its only reader.
                lastSentPosition = new Point(0, 0);
            }

            // Register the available hotkeys.

            registerHotkeys(reader);

            readCompression(reader);
        }
    }


    /**
     * Send the current lock key state to the server.
     */

    public final void sendLockState()
                    throws IOException {


        byte ledState;

        // LED bits: 32 is num lock, 16 is scroll lock, 64 is caps lock.
        ledState = (byte) ((numLockOn ? 32 : 0) |
                                (scrollLockOn ? 16 : 0) |
                                    (capsLockOn ? 64 : 0));

        writePacketSetLed(ledState);
    }



    /**
     * Register the definitions for the hotkeys.
     *
     * @param  reader  Profile reader object.
     */

    private void registerHotkeys(ProfileReader reader) {

        // Keys have the form "<lowercased shift string>+<key code>", for example "ctrl+112".
        // Values are '+'-separated commands: S, C and A press shift, ctrl and alt, N adds nothing,
        // and a number is the key code to send.
        hotkeys = new Hashtable<>();

        // Hotkey 2 closes the window.

        addHotkey(reader.getString("user", "WFClient",
                                    "Hotkey2Shift", "Shift"),
                   reader.getString("user", "WFClient",
                                    "Hotkey2Char", "F3"),
                   CLOSE_WINDOW_ACTION);

        // Defaults apply when the profile has no entry. For example, Ctrl+F1 sends C+A+Delete.
        addHotkey(reader.getString("user", "WFClient",
                "Hotkey4Shift", "Ctrl"),
                reader.getString("user", "WFClient",
                        "Hotkey4Char", "F1"), "C+A+" + KeyEvent.VK_DELETE);

        addHotkey(reader.getString("user", "WFClient",
                "Hotkey5Shift", "Ctrl"),
                reader.getString("user", "WFClient",
                        "Hotkey5Char", "F2"), "C+" + KeyEvent.VK_ESCAPE);

        addHotkey(reader.getString("user", "WFClient",
                "Hotkey6Shift", "Alt"),
                reader.getString("user", "WFClient",
                        "Hotkey6Char", "F2"), "A+" + KeyEvent.VK_ESCAPE);

        addHotkey(reader.getString("user", "WFClient",
                "Hotkey7Shift", "Alt"),
                reader.getString("user", "WFClient",
                        "Hotkey7Char", "plus"), "A+" + KeyEvent.VK_TAB);

        addHotkey(reader.getString("user", "WFClient",
                        "Hotkey8Shift", "Alt"),
                  reader.getString("user", "WFClient",
                        "Hotkey8Char", "minus"),
                        "S+A+" + KeyEvent.VK_TAB);

         addHotkey(reader.getString("user", "WFClient",
                "Hotkey9Shift", "Ctrl"),
                reader.getString("user", "WFClient",
                        "Hotkey9Char", "F3"),
                        "S+C+" + KeyEvent.VK_ESCAPE);

       // All Japanese entries default to "(none)", which addHotkey ignores, so they are active
       // only when the profile sets both the shift and the key.
       if(japaneseLocale) {

            // Japanese language specific hot keys.

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyMuHenkanShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyMuHenkanChar", "(none)"), "N+" + 29);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyPrevKouhoShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyPrevKouhoChar", "(none)"), "S+" + 28);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyKatakanaShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyKatakanaChar", "(none)"), "S+" + 241);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyHankakuShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyHankakuChar", "(none)"), "N+" + 243);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyKanjiBangoShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyKanjiBangoChar", "(none)"), "A+" + 240);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyKanjiShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyKanjiChar", "(none)"), "A+" + 243);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyNextKouhoShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyNextKouhoChar", "(none)"), "N+" + 28);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyAllKouhoShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyAllKouhoChar", "(none)"), "A+" + 28);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyHiraganaShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyHiraganaChar", "(none)"), "N+" + 241);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyRomajiShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyRomajiChar", "(none)"), "A+" + 241);

            addHotkey(reader.getString("user", "WFClient",
                    "HotkeyEisuShift", "(none)"),
                    reader.getString("user", "WFClient",
                            "HotkeyEisuChar", "(none)"), "N+" + 240);
        }
    }



    /**
     * Add a hotkey definition to the hotkeys table.
     *
     * @param   keyShift  Shift state as a string.
     * @param   key       Key name.
     * @param   command   Keys to send, separated by '+'.
     */

    private void addHotkey(String keyShift, String key, String command) {

        boolean isDone = false;
        int keyCode = 0;

        // An empty or "(none)" key registers nothing.
        if (key.equalsIgnoreCase("") || key.equalsIgnoreCase("(none)"))
	    return;

	if (key.equalsIgnoreCase("F1"))		keyCode = KeyEvent.VK_F1;
     	else if (key.equalsIgnoreCase("F2"))  	keyCode = KeyEvent.VK_F2;
	else if(key.equalsIgnoreCase("F3"))	  	keyCode = KeyEvent.VK_F3;
	else if(key.equalsIgnoreCase("F4"))	  	keyCode = KeyEvent.VK_F4;
	else if(key.equalsIgnoreCase("F5"))	  	keyCode = KeyEvent.VK_F5;
	else if(key.equalsIgnoreCase("F6"))	  	keyCode = KeyEvent.VK_F6;
	else if(key.equalsIgnoreCase("F7"))	  	keyCode = KeyEvent.VK_F7;
	else if(key.equalsIgnoreCase("F8"))	  	keyCode = KeyEvent.VK_F8;
	else if(key.equalsIgnoreCase("F9"))	  	keyCode = KeyEvent.VK_F9;
	else if(key.equalsIgnoreCase("F10"))	  keyCode = KeyEvent.VK_F10;
	else if(key.equalsIgnoreCase("F11"))	  keyCode = KeyEvent.VK_F11;
	else if(key.equalsIgnoreCase("F12"))	  keyCode = KeyEvent.VK_F12;
	else if(key.equalsIgnoreCase("plus")) {
        // "plus" is the shifted form of key code 187, so Shift is appended to the shift string.
        // For example, Alt+plus becomes "Alt+Shift".
        keyCode = 187;
	    keyShift = new String(keyShift + KEY_SEPARATOR + "Shift");
	}
	else if(key.equalsIgnoreCase("minus"))  keyCode = 189;
	else if(key.equalsIgnoreCase("star")) {
        // "star" is the shifted form of key code 56 and gets Shift appended the same way.
        keyCode = 56;
    	keyShift = new String(keyShift + KEY_SEPARATOR + "Shift");
	}
	else if(key.equalsIgnoreCase("esc"))  	keyCode = KeyEvent.VK_ESCAPE;
	else if(key.equalsIgnoreCase("tab"))  	keyCode = KeyEvent.VK_TAB;

	    // Register every key code the same key may be reported with.

	    while(!isDone) {
	    	// Each pass stores one code under the current shift string. A name not listed above
	    	// leaves keyCode at 0, which the loop also maps to VK_MINUS.
	    	hotkeys.put(keyShift.toLowerCase() + KEY_SEPARATOR + Integer.toString(keyCode), command);

		    // Chains of codes the same key can be reported with: 187 -> 43 -> -69 -> VK_EQUALS ->
		    // VK_ADD, 189 -> VK_SUBTRACT -> 0 -> VK_MINUS, and 56 -> VK_MULTIPLY. Alt+plus thus
		    // registers alt+shift with 187, 43, -69 and 61, and plain alt with 107.
		    switch(keyCode) {

	            case 187:
			        keyCode = 43;
			        break;

	            case 43:
			        keyCode = -69;
			        break;

	            case -69:
			        keyCode = KeyEvent.VK_EQUALS;
			        break;

	            case KeyEvent.VK_EQUALS:
			        keyCode = KeyEvent.VK_ADD;
			        // This keeps the text before the first '+'; for a single-modifier name that is
			        // the name without the appended Shift, because the keypad key needs no shift.
			        keyShift = keyShift.substring(0, keyShift.indexOf(KEY_SEPARATOR));
			        break;

	            case 189:
			        keyCode = KeyEvent.VK_SUBTRACT;
			        break;

	            case KeyEvent.VK_SUBTRACT:
			        keyCode = 0;
			        break;

	            case 0:
			        keyCode = KeyEvent.VK_MINUS;
			        break;

	            case 56:
			        keyShift = keyShift.substring(0, keyShift.indexOf(KEY_SEPARATOR));
			        keyCode = KeyEvent.VK_MULTIPLY;
			        break;

        	    // Any code that is not part of a chain ends the loop after one entry.
        	    default:
           		isDone = true;
		        break;
	    	}
	    }
    }



    /**
     * Disable the output stream.
     *	Function:
     *		Ensures that no writePacketXXX() routines write out data. Used
     *		when we are shutting down the connection.
     */

    private final synchronized void disableOutput() {

        outputEnabled = false;
    }


    /**
     * Enable the output.
     */

    private final synchronized void enableOutput() {

        // The timer thread is started at most once, even if output is enabled again.
        if (mouseTimer != null) {

            if (!mouseTimer.isAlive())
                mouseTimer.start();
        }

        outputEnabled = true;
    }


    /**
     * Clears up the resources and terminates the driver.
     */

    public final void close() {

        // Disable output, so that we do not try to
        // send any more packets.

        disableOutput();

        // Output is already disabled, so a tick racing with this stop writes nothing.
        try {

            if ((mouseTimer != null) && mouseTimer.isAlive()) {

                mouseTimer.stop();
                mouseTimer = null;
            }
        }
        catch (NullPointerException e) {
        }

        // The driver cannot be reused after close; the host and canvas references are dropped.
        moduleHost = null;
        canvas = null;

        super.close();
    }


    /**
     * Called periodically in the mouse timer thread.
     *
     * @param  thread  Thread that is calling the timer.
     */

    public final void tick(TimerThread thread) {


        // lastSentPosition is updated in place, so the next tick compares against the last
        // position written.
        Point previousPosition = lastSentPosition;
        Point currentPosition  = mousePosition;

        if ((previousPosition.x != currentPosition.x) ||
            (previousPosition.y != currentPosition.y)) {

            try {

                writePacketMouse(mousePosition, 1);

                // This is updated only when writePacketMouse returned without an exception; while
                // output is disabled the write does nothing, but the position still counts as
                // sent.
                previousPosition.x = currentPosition.x;
                previousPosition.y = currentPosition.y;

            } catch (IOException e) {
            }
        }
    }


    /**
     * Return the module class.
     *
     * @return  Module class.
     */

    public int getModuleClass() {

        // Module class 2 is what applyCapabilities looks for when it picks this driver's
        // capability list.
        return 2;
    }


    /**
     * Return the protocol low version number.
     *
     * @return  Low version number.
     */

    public int getVersionL() {

        return VERSION_LOW;
    }


    /**
     * Return the protocol high version number.
     *
     * @return  High version number.
     */

    public int getVersionH() {

        return VERSION_HIGH;
    }


    /**
     * Return the actual module name associated with the driver module.
     *
     * @return  Module name.
     */

    public String getModuleName() {

        return MODULE_NAME;
    }


    /**
     * Return the resource module name where this module originates.
     *
     * @return  Module name.
     */

    public String getHostModuleName() {

        return HOST_MODULE_NAME;
    }

    /**
     * Return the build date.
     *
     * @return  Build date.
     */

    public Date getModuleDate() {


        // The build date is parsed in the default time zone, the same zone writeModuleHeader uses
        // to pack it, so the stamp keeps the same wall-clock time.
        DateFormat dateFormat =
                new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");

        String date = BuildInfo.getBuildDate();

        // An empty or unparsable build date falls back to DEFAULT_MODULE_DATE, fixed when the
        // class was loaded.
        if (date.length() != 0) {

            try {

                return dateFormat.parse(date);
            }
            catch (ParseException e) {

                return DEFAULT_MODULE_DATE;
            }
        }
        return DEFAULT_MODULE_DATE;
    }


    /**
     * Return the size of the code for the module.
     *
     * @return  Code size in bytes; not supported, always 0.
     */

    public int getModuleSize() {

        return 0;
    }

    /**
     * Return the encoding type of this winstation.
     *
     * @return  Encoding type.
     */

    public int getEncodingType() {

        return encodingType;
    }

    /**
     * Set the encoding type of this winstation.
     *
     * @param  type  Encoding type.
     */

    public void setEncodingType(int type) {

        encodingType = type;
    }

    /**
     * Get the list of supported capabilities.
     *
     * @return  Capabilities.
     */

    public CapabilityList getCapabilityList() {

        return capabilityList;
    }

    /**
     * Set the list of supported capabilities.
     *
     * @param  list  Capabilities.
     */

    public void setCapabilityList(CapabilityList list) {

        capabilityList = list;
    }


    /**
     * Return an array of strings defining the names of the channels.
     *
     * @return  Array of strings defining the static channels.
     */

    public final String[] getChannelNames() {

        return CHANNEL_NAMES;
    }


    /**
     * Return an array of integers defining the channel numbers.
     *
     * @return  Array of ID numbers.
     */

    public final int[] getChannelIds() {

        return CHANNEL_IDS;
    }


    /**
     * Handle a mouse event.  Plain moves are left to the mouse timer
     * when it runs.
     *
     * @param  x             X screen coordinate.
     * @param  y             Y screen coordinate.
     * @param  mouseEvent    Mouse event flag.
     */

    public final void handleMouseEvent(int x, int y, int mouseEvent) {

        // The shared point always holds the newest position, whether or not this event is sent.
        Point currentPosition = mousePosition;

        currentPosition.x = x;
        currentPosition.y = y;

        // Flag 1 is a plain move. With a timer running, moves are coalesced and sent by tick; all
        // other events are sent at once.
        if ((mouseEvent == 1) &&
                (mouseTimer != null))
            return;

        try {

            writePacketMouse(currentPosition, mouseEvent);

        }
        catch (IOException e) {
        }
    }


    /**
     * Handle a write to a static channel.
     *
     * @param  channelNumber  Static channel.
     * @param  dataByte       Byte to write.
     *
     * @exception IOException Thrown if a connection error occurs.
     */

    public final void writeChannel(int channelNumber,
                           int dataByte)
                    throws IOException {

        writePacketVirtualWrite(channelNumber, dataByte);
    }


    /**
     * Handle a write to a static channel.
     *
     * @param    channelNumber  Static channel number.
     * @param    buffer         Byte buffer.
     *
     * @exception	IOException   If a connection error occurs.
     */

    public final void writeChannel(int channelNumber,
                           byte[] buffer)
                    throws IOException {

        writePacketVirtualWrite(channelNumber, buffer, 0, buffer.length);
    }


    /**
     * Handle a write to a static channel.
     *
     * @param    channelNumber   Static channel number.
     * @param    buffer          Byte buffer.
     * @param    offset          Offset into byte buffer.
     * @param    length          Number of bytes to be written.
     *
     * @exception IOException    Thrown if a connection error occurs.
     */

    public final void writeChannel(int channelNumber,
                           byte[] buffer,
                           int    offset,
                           int    length)
                    throws IOException {

        writePacketVirtualWrite(channelNumber, buffer, offset, length);
    }


    /**
     * Handle an acknowledgement from a static channel.
     *
     * @param    channelNumber   Static channel number.
     * @param    ackValue        Acknowledgement value.
     *
     * @exception IOException    Thrown if a connection error occurs.
     */

    public final void ackChannel(int channelNumber,
                    int ackValue) throws IOException {

        writePacketVirtualAck(channelNumber, ackValue);
    }


    /**
     * Channel state notification; nothing to do here.
     *
     * @param    channelNumber   Channel number.
     *
     * @exception IOException    Thrown if a connection error occurs.
     */

    public final void channelChanged(int channelNumber) throws IOException {
    }


    /**
     * Setup the canvas we are going to use.
     *
     * @param    canvasHost    Canvas we are using.
     */

    public  void setCanvas(CanvasHost canvasHost) {

        this.canvas = canvasHost;
        if (canvasHost!=null) {
            // On exactly that runtime the listener is wrapped in KeyShiftFilter; in every case
            // exactly one listener is added.
            if (System.getProperty("java.version").equals("1.1.6") &&
                System.getProperty("os.name").equals("Solaris") &&
                System.getProperty("java.vendor").equals("Sun Microsystems Inc.")) { 
        
                // KeyShiftFilter gets this driver and is registered in place of it.
                canvasHost.addKeyListener(new KeyShiftFilter(this));
                return;
            }

            canvasHost.addKeyListener(this);
        }
    }


    /**
     * Return the currently attached canvas.
     *
     * @return  Canvas currently attached to the driver.
     */

    public final CanvasHost getCanvas() {

        return canvas;
    }


    // Input handling


    /**
     * Called to report an unsupported packet (throws an exception).
     *
     * @param    code  Packet code number.
     *
     * @exception ProtocolException Always thrown.
     */

    private final void failUnsupported(byte code)
                        throws ProtocolException {


        // Error code 15 carries the packet code as hex text.
        throw new ProtocolException(15, ImageLoader.toHex(code));
    }


    /**
     * Check whether this packet can be handled.
     *
     * @param    code        Packet code number.
     *
     * @return   Always true.
     *
     * @exception IOException Thrown if connection lost.
     */

    private final boolean checkPacket(int code)
                throws IOException {

        return true;
    }


    /**
     * Process an ICA shutdown request from the host.
     *
     * @param    code                WinStation shutdown code number.
     *
     * @return   False if the shutdown with code 1 was started.
     *
     * @exception IOException Thrown if the connection is lost.
     */

    private final boolean handleTerminate(int code)
                            throws IOException {

        // Only code 1 returns false; codes other than 0 and 1 change nothing beyond disabling
        // expansion.
        boolean isShuttingDown = true;

        // After termination isExpanderEnabled reports false.
        expansionSupported = false;

        // Code 0 stops output first, so no key or mouse packet can follow the acknowledgement.
        if (code == 0) {

            outputEnabled = false;

            writePacketTerminateAck();

            moduleHost.disableInput();

        }
        else if (code == 1) {

            moduleHost.prepareShutdown();

            // The caller receives false only when the shutdown with code 1 was started.
            isShuttingDown = false;

            moduleHost.stopDispatcher();
        }

        return isShuttingDown;
    }


    /**
     * Handle a packet from the input channel.
     *
     * @param    type     Packet type.
     * @param    packetLength      Length of packet.
     *
     * @return   False if the shutdown with code 1 was started.
     *
     * @exception ProtocolException Thrown for unsupported packets or if the
     *            connection is lost.
     */

    public final boolean handlePacket(int type,
                              int packetLength)
                    throws ProtocolException {

        PacketReader inputStream = packetReader;

        boolean isShuttingDown = true;

        // beginPacket and endPacket bracket every packet. An exception thrown below leaves the
        // method before endPacket.
        inputStream.beginPacket();

        try {

            switch (type) {

            case 0: {

                int version = 0;

                // An empty packet is treated as version 0. That skips string encoding in
                // writeSessionInterface and the start acknowledgement in sendStartAck.
                if (packetLength != 0)
                    version = inputStream.readUnsignedByte();

                // Above version 6 the rest of the packet is host capability data.
                // capabilitiesEnabled is set before sendModules so this driver's record includes
                // its capabilities.
                if (version > 6) {

                    byte[] inBuffer = new byte[packetLength - 1];
                    inputStream.readBytes(inBuffer, 0, (packetLength - 1));

                    capabilitiesEnabled = true;

                    // This driver's own list is built before the host list is parsed; sendModules
                    // intersects the two.
                    processWDCapabilities();
                    processHostCapabilities(inBuffer);
                }

                sendModules(version);

                break;
            }

            case 1:
                failUnsupported((byte) type);
                break;

            case 2: {

                // The whole body is buffered because handleSettings reads fixed offsets.
                byte[] inBuffer = new byte[packetLength];
                inputStream.readBytes(inBuffer, 0, packetLength);
                handleSettings(inBuffer);
                break;
            }

            case 3:
                failUnsupported((byte) type);
                break;

            case 4:
                failUnsupported((byte) type);
                break;

            case 5: {

                int shutdownCode = inputStream.readUnsignedByte();

                if (packetLength > 1) {

                    inputStream.skip(packetLength - 1);
                }

                isShuttingDown = handleTerminate(shutdownCode);

                break;
            }

            case 6:
                failUnsupported((byte) type);
                break;

            case 7:
                failUnsupported((byte) type);
                break;

            // These codes carry no body here and are ignored.
            case 8:
            case 39:
            case 40:
            case 41:
            case 42:

                // Ignore

                break;

            case 9:
                failUnsupported((byte) type);
                break;

            case 10:
                failUnsupported((byte) type);
                break;

            case 11:
                failUnsupported((byte) type);
                break;

            case 12:
                failUnsupported((byte) type);
                break;

            case 13:
                failUnsupported((byte) type);
                break;

            case 14:
                failUnsupported((byte) type);
                break;

            case 15:
                failUnsupported((byte) type);
                break;

            case 16:

                // The bodies below are read and discarded to keep the stream aligned on the next
                // packet; their sizes are fixed per code.
                inputStream.readByte();

                break;

            case 17:
                failUnsupported((byte) type);
                break;

            case 18:

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readByte();

                break;

            case 19:
                failUnsupported((byte) type);
                break;

            case 20:

                inputStream.readByte();

                break;

            case 21:
                // The body is read into a throwaway buffer and discarded.
                inputStream.readBytes(new byte[packetLength], 0, packetLength);
                break;

            case 22:
                inputStream.readBytes(new byte[packetLength], 0, packetLength);
                break;

            case 23: {

                // The three header bytes read below are not part of the trailing data.
                packetLength -= 3;
                byte[] buffer = new byte[packetLength];

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readByte();

                inputStream.readBytes(buffer, 0, packetLength);

                break;
            }

            case 24: {

                packetLength -= 3;
                byte[] buffer = new byte[packetLength];

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readByte();

                inputStream.readBytes(buffer, 0, packetLength);

                break;
            }

            case 25:

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();

                inputStream.readByte();
                inputStream.readByte();

                break;

            case 26:

                inputStream.readShort();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();

                inputStream.readByte();
                inputStream.readByte();

                break;

            case 27:

                inputStream.readShort();
                inputStream.readShort();

                break;

            case 28:

                inputStream.readShort();
                inputStream.readShort();

                break;

            case 29:

                inputStream.readByte();

                break;

            case 30:

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();

                break;

            case 31:

                inputStream.readUnsignedByte();

                break;

            case 32:

                inputStream.readUnsignedByte();

                break;

            case 33:

                inputStream.readUnsignedByte();

                break;

            case 34:

                inputStream.readByte();

                break;

            case 35:

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();

                inputStream.readByte();
                inputStream.readByte();

                inputStream.readUnsignedByte();

                break;

            case 36:

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();

                inputStream.readByte();
                inputStream.readByte();

                inputStream.readUnsignedByte();

                break;

            case 37:

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();

                inputStream.readByte();
                inputStream.readByte();

                inputStream.readUnsignedByte();

                break;

            case 38:

                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();
                inputStream.readUnsignedByte();

                inputStream.readByte();
                inputStream.readByte();

                inputStream.readUnsignedByte();

                break;

            case 43:

                inputStream.readUnsignedByte();

                break;

            case 44:

                inputStream.readUnsignedByte();

                break;

            case 45:

                inputStream.readUnsignedByte();

                break;

            case 46:

                inputStream.readUnsignedByte();

                break;

            case 47: {

                System.out.println("Should never get here");

                int channel = inputStream.readUnsignedByte();
                byte[] byteCode = {inputStream.readByte()};

                deliverChannelData(channel, byteCode, 0, byteCode.length);

                break;
            }

            case 48: {

                System.out.println("Should never get here");

                // One byte of the length is the channel number. Packet 48 lengths fit in one byte,
                // so the 1024-byte scratchBuffer always holds the data.
                packetLength--;
                // The same scratchBuffer is passed on every call, so a receiver that keeps data
                // must copy it before returning.
                byte[] buffer = scratchBuffer;

                int channel = inputStream.readUnsignedByte();

                inputStream.readBytes(buffer, 0, packetLength);
                deliverChannelData(channel, buffer, 0, packetLength);

                break;
            }

            case 49: {

                System.out.println("Should never get here");

                packetLength--;
                byte[] buffer = scratchBuffer;

                int channel = inputStream.readUnsignedByte();

                // Larger bodies are delivered in chunks of at most 1024 bytes, so one packet can
                // reach deliverChannelData several times.
                do {
                    if (packetLength <= buffer.length) {

                        inputStream.readBytes(buffer, 0, packetLength);
                        deliverChannelData(channel, buffer, 0, packetLength);
                        packetLength = 0;
                    }
                    else {

                        inputStream.readBytes(buffer, 0, buffer.length);
                        deliverChannelData(channel, buffer, 0, buffer.length);
                        packetLength = packetLength - buffer.length;
                    }

                } while(packetLength != 0);

                break;
            }

            case 50:
                failUnsupported((byte) type);
                break;

            case 51:

                if (packetLength != 0)
                    inputStream.skip(packetLength);

                // Codes 51 and 52 select mouse mapping 1 or 2; any body is skipped.
                setMouseMapping(1);

                break;

            case 52:

                if (packetLength != 0)
                    inputStream.skip(packetLength);

                setMouseMapping(2);

                break;

            case 53:

                inputStream.readByte();

                break;

            case 54:

                inputStream.readUnsignedByte();
                inputStream.readShort();

                break;

            case 55:

                inputStream.readByte();

                break;

            case 56:

                inputStream.readUnsignedByte();
                inputStream.readByte();

                break;

            case 57:
                failUnsupported((byte) type);
                break;

            case 58:
                failUnsupported((byte) type);
                break;

            case 59: {

                byte[] buffer = new byte[packetLength];
                inputStream.readBytes(buffer, 0, packetLength);

                if (encodingType != ENCODING_COMPRESSED && encodingType == ENCODING_PLAIN) {

                    new String(buffer, 0, 7);

                    new String(buffer, 8, packetLength - 8);
                }

                break;
            }

            default:
                failUnsupported((byte) type);
                break;
           }
        }
        catch (IOException e) {
            // Error code 16 wraps the I/O failure; endPacket is then not called.
            throw new ProtocolException(16, e);
        }

        inputStream.endPacket();

        return isShuttingDown;
    }


    /* Output Handling */


    /**
     * Returns the key of the session, derived from the id of the last
     * channel module and cached after the first call.
     *
     * @return   Session key.
     */


    public final int getSessionKey() {

        // hostKey is static, so the first non-negative key computed is reused by every driver
        // instance in this JVM.
        DriverModule[] list = moduleHost.getModules();

        int moduleCount = list.length;

        byte[] name;


        // If we already know the key return it immediately

        if (hostKey >= 0)
            return hostKey;

	    int sessionID = 0;

        for (int i = 0; i < moduleCount; i++) {

            DriverModule current = list[i];

            if (current instanceof ChannelModule) {

                name = ((ChannelModule) current).getChannelId();

		        // The last ChannelModule in the list wins; its id must be at least 6 bytes long.
		        // Without a ChannelModule the session id is 0 and the key equals the constant
		        // alone.
		        sessionID = ((name[5] & 0xff) << 24) |
		                    ((name[2] & 0xff) << 16) |
		                    ((name[4] & 0xff) << 8) |
			                (name[3] & 0xff);
            }
        }

        // Cache this for future use.

        hostKey = sessionID ^ 0x13D73A65;

        // A result with the top bit set is negative and is not treated as cached, so it is
        // recomputed on every call.
        return hostKey;
    }


    public final boolean hasChannelSupport() {

        return DRIVER_FLAG_1;
    }


    public final boolean hasInputSupport() {

        return DRIVER_FLAG_2;
    }


    /**
     * Returns the maximum size of a packet.
     *
     * @return   The maximum size of a packet.
     */

    public final int getMaxPacketSize() {

        return MAX_PACKET_SIZE;
    }


    /**
     * Returns the number of header bytes to be added to the
     * output packet size.
     *
     * @return   Returns the number of header bytes.
     */

    public final int getHeaderSize() {

        return HEADER_SIZE;
    }


    /**
     * Returns the flow control version.
     *
     * @return   Returns the version number of flow control.
     */

    public final int getFlowVersion() {

        return 1;
    }


    /**
     * Not set by this driver.
     *
     * @return   Client channel ID.
     */

    public final int getDefaultChannel() {

        return UNSET_CHANNEL;
    }


    /**
     * Not set by this driver.
     *
     * @return   Client window ID.
     */

    public final int getDefaultWindow() {

        return UNSET_WINDOW;
    }


    /**
     * Return the expansion buffer size used by WinstationDriver to
     * indicate compression level.
     *
     * @return  Expansion buffer size.
     */

    public byte getExpansionBufferSize() {

        return expansionBufferSize;
    }


    /**
     * @return Whether the expander is enabled or not
     */

    public boolean isExpanderEnabled() {

        // False once handleTerminate clears expansionSupported, or when the buffer size is 0.
        return expansionSupported & (getExpansionBufferSize()!=0);
    }

    /**
     * Returns the driver status.
     *
     * @return  Empty status.
     */

    public final byte[] getStatusBytes() {

        return new byte[0];
    }


    /**
     * Returns the driver status code.
     *
     * @return  Always 0.
     */

    public final int getStatusCode() {

        return 0;
    }


    /**
     * Converts a key code to a scancode.
     *
     * @param    keyCode         Code supplied by the system.
     * @param    altDown         Was an ALT key down?
     * @param    shiftDown       Was the SHIFT key down?
     * @param    ctrlDown        Was the CTRL key down?
     *
     * @return   Scancode, or -1 if there is none.
     */

    private byte toScanCode(int keyCode,
			   boolean altDown,
			   boolean shiftDown,
			   boolean ctrlDown) {

        // The result goes into the Unicode-mode key packets with event 2 or 3; -1 means the key
        // has no translation there. Numeric keypad keys map to 22-31 and the decimal key to 34;
        // navigation and arrow keys map to 54-63.
        switch (keyCode) {
        case 8:   return 1;
        case 9:   return 2;
        case 10:  return 3;
        case 16:  return 5;
        case 17:  return 4;
        case 18:  return 8;
        case 19:  return 67;
        case 20:  return 10;
        case 21:  return 72;
        case 25:  return 69;
        case 27:  return 0;
        case 28:  return 71;
        case 29:  return 70;
        case 30:  return 70;
        case 31:  return 69;
        case 33:  return 56;
        case 34:  return 59;
        case 35:  return 58;
        case 36:  return 55;
        case 37:  return 61;
        case 38:  return 60;
        case 39:  return 63;
        case 40:  return 62;
        case 96:  return 31;
        case 97:  return 28;
        case 98:  return 29;
        case 99:  return 30;
        case 100: return 25;
        case 101: return 26;
        case 102: return 27;
        case 103: return 22;
        case 104: return 23;
        case 105: return 24;
        case 106: return 7;
        case 107: return 33;
        case 109: return 32;
        case 110: return 34;
        case 111: return 52;
        case 112: return 11;
        case 113: return 12;
        case 114: return 13;
        case 115: return 14;
        case 116: return 15;
        case 117: return 16;
        case 118: return 17;
        case 119: return 18;
        case 120: return 19;
        case 121: return 20;
        case 122: return 35;
        case 123: return 36;
        case 127: return 57;
        case 144: return 37;
        case 145: return 21;
        case 154: return 68;
        case 155: return 54;
        case 240: return 10;
        case 241:
        case 242:
        case 245:
        case 246: return 72;
        case 243:
        case 244: return 69;
        default:  return -1;
        }
    }


    /**
     * Called to specify that a key has been pressed.
     *
     * @param    keyEvent   Attempted key event.
     */

    public final void keyPressed(KeyEvent keyEvent) {

        // Compressed encoding sends Unicode key events, plain encoding sends scancodes. I/O errors
        // are dropped, and the event is consumed either way so the canvas does not handle it too.
        try {
            if (encodingType == ENCODING_COMPRESSED) {
        		handleKey(keyEvent, keyEvent.getKeyCode(), false);
		    }
	        else {
        		sendScancodeKey(keyEvent, keyEvent.getKeyCode(), false);
		    }
        }
        catch (IOException e) {
        }

        keyEvent.consume();
    }


    /**
     * Called to specify that a key has been released.
     *
     * @param    keyEvent   Attempted key event.
     */

    public final void keyReleased(KeyEvent keyEvent) {

        try {
            if (encodingType == ENCODING_COMPRESSED) {
                handleKey(keyEvent, keyEvent.getKeyCode(), true);
            }
            else {
                sendScancodeKey(keyEvent, keyEvent.getKeyCode(), true);
            }
        }
        catch (IOException e) {
        }

        keyEvent.consume();
    }


    /**
     * Called to specify that a key has been typed.
     *
     * @param keyEvent Attempted key event.
     */

    public final void keyTyped(KeyEvent keyEvent) {

	    // All input is sent from the pressed and released events; typed events are only consumed.
	    keyEvent.consume();
    }



    /**
     * Handle the hotkeys in Unicode mode and keep the remote modifier
     * state in step.
     *
     * @param    keyEvent           Attempted key event.
     * @param    released           Was the key released?
     * @return                      True if the event was a hotkey.
     *
     * @exception    IOException    Thrown if the connection is lost.
     */

    private boolean handleHotkey(KeyEvent keyEvent,
                                 boolean released)
                            throws IOException {


        // This is the key code, not the character, because the hotkey table is keyed by code.
        int keyChar = keyEvent.getKeyCode();
        boolean shiftDown = keyEvent.isShiftDown();
        boolean controlDown = keyEvent.isControlDown();
        boolean altDown = keyEvent.isAltDown();
        boolean metaDown = keyEvent.isMetaDown();



        String shiftCmd = null;

        // The shift string is built in ctrl, alt, shift order, the same order addHotkey stores
        // after lowercasing. For example, Ctrl+Shift+F3 looks up "ctrl+shift+114".
        shiftCmd = new String("");

        if (controlDown) {
            shiftCmd = new String(shiftCmd + "ctrl" + KEY_SEPARATOR);
        }
        if (altDown) {
            shiftCmd = new String(shiftCmd + "alt" + KEY_SEPARATOR);
        }
        if (shiftDown) {
            shiftCmd = new String(shiftCmd + "shift" + KEY_SEPARATOR);
        }

        if (!controlDown && !altDown && !shiftDown) {
            shiftCmd = new String(shiftCmd + "(none)" + KEY_SEPARATOR);
        }

        // Extract the shift and keycode sequence.

        String hotkey = (String)hotkeys.get(shiftCmd +
                                            Integer.toString(keyChar));

        if (hotkey != null) {

            // The close action dispatches WINDOW_CLOSING only when the canvas is a Window; it is
            // consumed either way.
            if (hotkey == CLOSE_WINDOW_ACTION) {

                if (canvas instanceof Window) {

                    WindowEvent winEvent = new WindowEvent((Window)canvas,
                                        WindowEvent.WINDOW_CLOSING);

                    ((Component)canvas).dispatchEvent(winEvent);
                }
                return true;
            }

            // On the first hotkey event, modifiers the remote still sees as held are released, so
            // only the command's own modifiers apply.
            if (!hotkeyActive) {
                if (shiftDown && !released && shiftHeld) {
                    writePacketKeyboardUnicode(5, (byte) 3);
                    shiftHeld = false;
                }

                if (controlDown && !released && ctrlHeld) {
                    writePacketKeyboardUnicode(4, (byte) 3);
                    ctrlHeld = false;
                }

                if (altDown && !released && altHeld) {
                    altHeld = false;
                    writePacketKeyboardUnicode(8, (byte) 3);
                }
            }

            // From here on the modifier flags describe the command, not the physical keys.
            altDown = false;
            controlDown = false;
            shiftDown = false;

            StringTokenizer keys = new StringTokenizer(hotkey,
                                                 KEY_SEPARATOR);

            while (keys.hasMoreElements()) {

                String key = (String) keys.nextToken();

                // Tokens starting with S, C or A set a modifier and N sets none; any other token
                // must be a number and replaces the key code.
                switch (key.charAt(0)) {
                default:
                    keyChar = Integer.parseInt(key);
                    break;

                case 'S':
                    shiftDown = true; break;

                case 'C':
                    controlDown = true; break;

                case 'A':
                    altDown = true; break;

                case 'N':
                    break;
                }
            }

            // The command's modifiers are pressed once, when the hotkey starts; releaseModifiers
            // lifts them when the next key is not a hotkey.
            if (!hotkeyActive) {
                hotkeyActive = true;

                if (shiftDown) {
                    shiftHotkeySent = true;
                    writePacketKeyboardUnicode(5, (byte) 2);
                }

                if (controlDown) {
                    ctrlHotkeySent = true;
                    writePacketKeyboardUnicode(4, (byte) 2);
                }

                if (altDown) {
                    altHotkeySent = true;
                    writePacketKeyboardUnicode(8, (byte) 2);
                }
            }

            // The key goes out as a press or release following the physical key, with event 2 or
            // 3.
            writePacketKeyboardUnicode(toScanCode(keyChar,
                                 altDown,
                                 shiftDown,
                                 controlDown),
                     (byte) (released ? 3 : 2));
            return true;

        }

        // The remote modifier state is brought in line with the event, except when the event is
        // that modifier key itself, which handleKey sends on its own.
        if (shiftDown != shiftHeld &&
            keyChar != KeyEvent.VK_SHIFT) {

             shiftHeld = shiftDown;
             writePacketKeyboardUnicode(5, (byte) (shiftHeld ? 2 : 3));
        }
        if (controlDown != ctrlHeld &&
            keyChar != KeyEvent.VK_CONTROL) {

             ctrlHeld = controlDown;
             writePacketKeyboardUnicode(4, (byte) (ctrlHeld ? 2 : 3));
        }
        if (altDown != altHeld &&
            keyChar != KeyEvent.VK_ALT) {

             altHeld = altDown;
             writePacketKeyboardUnicode(8, (byte) (altHeld ? 2 : 3));
        }
        return false;
    }


    /**
     * Send the keystroke to the remote as a Unicode character.
     *
     * @param    keyEvent   Key event.
     * @param    released   Was it released?
     */

    private void sendUnicodeKey(KeyEvent keyEvent, boolean released)
                        throws IOException {

        // A hotkey consumes the event; nothing below runs for it.
        if (!handleHotkey(keyEvent, released)) {

            // The first key after a hotkey lifts the modifiers the hotkey pressed before the key
            // itself is sent.
            if (hotkeyActive)
                releaseModifiers();

            char unicode = keyEvent.getKeyChar();

            if (unicode == 0) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_0) {
                    unicode = 0xFF66;
                }
            }

            if (japaneseLocale) {
                if (unicode == '\\') {
                    unicode = 0xFF9B;
                }
            }

            // A space without a character is sent as ' '.
            if (unicode == 0) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
                    unicode = ' ';
                }
            }

            // Keep the caps lock LED in step with the typed letters.

            if (!released) {

                // An uppercase letter without shift, or a lowercase one with shift, means caps
                // lock must be on remotely; the LED and the local flag are updated before the key
                // goes out.
                if (!capsLockOn) {
                    if ((unicode >= A_UNICODE && unicode <= Z_UNICODE &&
                         !keyEvent.isShiftDown()) ||
                        (unicode >= LOWER_A_UNICODE &&
                         unicode <= LOWER_Z_UNICODE && keyEvent.isShiftDown())) {

                    writePacketSetLed((byte) ((numLockOn ? 32 : 0) |
                             (scrollLockOn ? 16 : 0) | 64));
                    capsLockOn = true;
                    }
                }

                // The opposite combination means caps lock is off.
                if (capsLockOn) {
                    if ((unicode >= A_UNICODE &&
                         unicode <= Z_UNICODE &&
                         keyEvent.isShiftDown()) ||
                        (unicode >= LOWER_A_UNICODE &&
                         unicode <= LOWER_Z_UNICODE &&
                         !keyEvent.isShiftDown())) {

                    writePacketSetLed((byte) ((numLockOn ? 32 : 0) |
                             (scrollLockOn ? 16 : 0)));
                    capsLockOn = false;
                    }
                }
            }

            // Unicode keys use event 0 for press and 1 for release.
            writePacketKeyboardUnicode(unicode, (byte) (released ? 1 : 0));

            // A pending meta press is lifted after the key release.
            releaseMeta(released);
        }
    }


    /**
     * Release the modifier keys pressed for a hotkey.
     *
     * @exception  IOException   Thrown if a connection error occurs.
     */

    private void releaseModifiers() throws IOException {

        // Only modifiers the hotkey itself pressed are released, and the matching held flags are
        // cleared.
        hotkeyActive = false;

        if (shiftHotkeySent) {
            shiftHotkeySent = false;
            shiftHeld = false;
            writePacketKeyboardUnicode(5, (byte) 3);
        }

        if (ctrlHotkeySent) {
            ctrlHotkeySent = false;
            ctrlHeld = false;
            writePacketKeyboardUnicode(4, (byte) 3);
        }

        if (altHotkeySent) {
            altHotkeySent = false;
            altHeld = false;
            writePacketKeyboardUnicode(8, (byte) 3);
        }
    }


    /**
     * Handle the key stroke in Unicode mode, checking for hotkeys.
     *
     * @param keyEvent  Key event.
     * @param keyCode   Code generated from the key stroke.
     * @param released  Was it released?
     *
     * @exception  IOException   Thrown if the connection is lost.
     */

    private void handleKey(KeyEvent keyEvent, int keyCode, boolean released)
                        throws IOException {

        // Compute the scan code.  It will come back as -1 if there
        // is no translation.

        byte scanCode = toScanCode(keyCode,
                                   altHeld,
                                   shiftHeld,
                                   ctrlHeld);

        // Meta is sent as an alt press for every key pressed with meta; releaseMeta lifts it after
        // the next key release.
        if (!released && keyEvent.isMetaDown() && (keyEvent.getKeyCode() != KeyEvent.VK_META)) {

            writePacketKeyboardUnicode(8, (byte) 2);
            metaPending = true;
        }

        // Lock keys pressed before must be released first.

        if (numLockPending && (keyCode != KeyEvent.VK_NUM_LOCK)) {
      	    numLockPending = false;
            writePacketKeyboardUnicode(37, (byte) 3);
	    }

        if (capsLockPending && (keyCode != KeyEvent.VK_CAPS_LOCK)) {
      	    capsLockPending = false;
            writePacketKeyboardUnicode(10, (byte) 3);
        }

        // Non-action keys without a scancode go as Unicode.

        if (scanCode == UNMAPPED_SCANCODE && !keyEvent.isActionKey()) {

            sendUnicodeKey(keyEvent, released);
            return;
        }
        else
            if (scanCode == UNMAPPED_SCANCODE)
                return;

	    // When this event is not a hotkey but a hotkey was active, only the modifiers are
	    // released; this event itself is not sent.
	    boolean processed = handleHotkey(keyEvent, released);
        if (!processed && hotkeyActive) {
            releaseModifiers();
            return;
        }

        if (!released) {

	        switch(keyCode) {

        	    case KeyEvent.VK_SHIFT:

                    shiftHeld = true;
                    break;

         	    case KeyEvent.VK_CONTROL:

                    ctrlHeld = true;
                    break;

       	        case KeyEvent.VK_ALT:

                    altHeld = true;
                    break;

        	    // The press toggles the local state and marks it pending, so the release can tell
        	    // whether another key came in between.
        	    case KeyEvent.VK_CAPS_LOCK:

                    capsLockOn = !capsLockOn;
      	            capsLockPending = true;
        		    break;

        	    case KeyEvent.VK_PERIOD:
			        // For these keys a character other than the plain symbol is sent as Unicode
			        // instead, so the remote gets the character the local layout produced.
			        if (keyEvent.getKeyChar() != '.') {

            		    sendUnicodeKey(keyEvent, released);
            		    return;
        		    }
        		    break;

    	        case KeyEvent.VK_MULTIPLY:
        		    if (keyEvent.getKeyChar() != '*') {

            		    sendUnicodeKey(keyEvent, released);
            		    return;
        		    }
        		    break;

        	    case KeyEvent.VK_ADD:
        		    if (keyEvent.getKeyChar() != '+') {

            		    sendUnicodeKey(keyEvent, released);
            		    return;
        		    }
        		    break;

        	    case KeyEvent.VK_SUBTRACT:
			        if (keyEvent.getKeyChar() != '-') {

            		    sendUnicodeKey(keyEvent, released);
            		    return;
        		    }
        		    break;

    	    	case KeyEvent.VK_DIVIDE:
    	            if (keyEvent.getKeyChar() != '/') {

        		        sendUnicodeKey(keyEvent, released);
                        return;
        		    }
        		    break;

         	    case KeyEvent.VK_NUM_LOCK:

                    numLockOn = !numLockOn;
          	        numLockPending = true;
        		    break;

         	    case KeyEvent.VK_SCROLL_LOCK:

                    scrollLockOn = !scrollLockOn;
                    break;

                default:
                    break;
	        }
        }
        else {

    	    switch(keyCode) {

		        case KeyEvent.VK_SHIFT:

                    shiftHeld = false;
                    break;

        	    case KeyEvent.VK_CONTROL:

                    ctrlHeld = false;
                    break;

    		    case KeyEvent.VK_ALT:

                    altHeld = false;
                    break;

        	    case KeyEvent.VK_CAPS_LOCK:

		            // If another key came between press and release, the press is sent again here
		            // before the release below, and the lock state toggles back.
		            if (!capsLockPending) {

                        writePacketKeyboardUnicode(scanCode, (byte) 2);
                        capsLockOn = !capsLockOn;
                    }

		            capsLockPending = false;
                    break;

        	    case KeyEvent.VK_MULTIPLY:
		            if (keyEvent.getKeyChar() != '*') {

            		    sendUnicodeKey(keyEvent, released);
            		    return;
        		    }
        		    break;

        	    case KeyEvent.VK_ADD:
			        if (keyEvent.getKeyChar() != '+') {

            		    sendUnicodeKey(keyEvent, released);
            		    return;
        		    }
        		    break;

        	    case KeyEvent.VK_SUBTRACT:
			        if (keyEvent.getKeyChar() != '-') {

            		    sendUnicodeKey(keyEvent, released);
            		    return;
        		    }
        		    break;

    	    	case KeyEvent.VK_DIVIDE:
	        	    if (keyEvent.getKeyChar() != '/') {

            		    sendUnicodeKey(keyEvent, released);
            		    return;
        		    }
        		    break;

            	case KeyEvent.VK_NUM_LOCK:

            	    if (!numLockPending) {

                	    writePacketKeyboardUnicode(scanCode, (byte) 2);
                    	numLockOn = !numLockOn;
                	}

                	numLockPending = false;
                	break;

            	case KeyEvent.VK_PRINTSCREEN:

                	// Print screen sends its press only at release time; the release follows
                	// below.
                	writePacketKeyboardUnicode(scanCode, (byte) 2);
                	break;

                default:
                    break;
            }
        }

        // Numeric keypad codes (22-31) and the decimal key (34) arriving while num lock is off
        // mean it is on remotely, so the LED and the local flag are updated first.
        if (!processed) {

            // Make sure the LEDs on the client match those on the remote.

            if (!numLockOn &&
                ((scanCode >= 22 &&
                  scanCode <= 31) ||
                 scanCode == 34)) {

            writePacketSetLed((byte) ((capsLockOn ? 64 : 0) |
                     (scrollLockOn ? 16 : 0) |
                         0x20));
            numLockOn = true;
            }

            writePacketKeyboardUnicode(scanCode,
                     (byte) (released ? 3 : 2));

            releaseMeta(released);
        }
    }


    /**
     * Process key release when using the meta key.
     *
     * @param  released  Was the key released?
     *
     * @exception  IOException  Thrown if a connection error occurs.
     */

    private void releaseMeta(boolean released) throws IOException {

        // This runs only after a release, when handleKey sent a meta press for this key.
        if (released && metaPending) {
            writePacketKeyboardUnicode(8, (byte) 3);
            metaPending = false;
        }
    }


    /**
     * Send the keystroke to the remote as scancodes.
     *
     * @param keyEvent  Key event.
     * @param code      Code generated through keystroke.
     * @param released  Set to indicate the key was released.
     *
     * @exception IOException  Thrown if a connection error occurs.
     */

    private void sendScancodeKey(KeyEvent keyEvent, int code, boolean released)
    	    throws IOException {

        // Map some negative key codes onto the table.

        if (code < 0) {

            switch (code) {

        	// Negative codes that have an equivalent are moved onto the table; any other negative
        	// code is dropped.
        	case -69: code = 43; break;
        	case -67: code = 189; break;
        	case -65: code = 191; break;
        	case -64: code = 192; break;
        	case -36: code = 92; break;
        	case -34: code = 222; break;
        	default:
        	    return;
            }
	    }

        // Codes at or above 252 have no table entry and are dropped.
        if (code >= SCANCODES.length)
            return;

        // Scancodes are sent in 6-byte chunks (max).

        byte[] buffer = new byte[6];
        // Six bytes hold the longest sequence: an E0 prefix, up to three modifier updates and the
        // key, or the six-byte pause sequence.
        int offset = 0;
        int releaseBit = 0;

        byte scanCode = SCANCODES[code];

        boolean shiftDown = keyEvent.isShiftDown();
        boolean controlDown = keyEvent.isControlDown();
        boolean altDown = keyEvent.isAltDown();
        boolean metaDown = keyEvent.isMetaDown();


        // Release lock keys pressed before.

        if (numLockPending && (code != KeyEvent.VK_NUM_LOCK)) {

            numLockPending = false;

            // Setting the 0x80 bit turns a scancode into its release code.
            buffer[0] = (byte)(SCANCODES[KeyEvent.VK_NUM_LOCK] |
                                0x80);

            writePacketKeyboard(buffer, 0, 1);
        }

        if (capsLockPending && (code != KeyEvent.VK_CAPS_LOCK)) {

            capsLockPending = false;

            buffer[0] = (byte) (SCANCODES[KeyEvent.VK_CAPS_LOCK] |
                               0x80);

            writePacketKeyboard(buffer, 0, 1);
        }


        String shiftCmd = null;
        shiftCmd = new String("");
        if (controlDown)
            shiftCmd = new String(shiftCmd + "ctrl" + KEY_SEPARATOR);
        if (altDown)
            shiftCmd = new String(shiftCmd + "alt" + KEY_SEPARATOR);
        if (shiftDown)
            shiftCmd = new String(shiftCmd + "shift" + KEY_SEPARATOR);
        if (!controlDown && !altDown && !shiftDown)
            shiftCmd = new String(shiftCmd + "none" + KEY_SEPARATOR);


        // Lookup uses the same shift-string form as handleHotkey, keyed by the code after mapping
        // the negative codes.
        String hotkey = (String)hotkeys.get(shiftCmd +
                                Integer.toString(code));

        if (hotkey != null) {

            if (hotkey == CLOSE_WINDOW_ACTION) {

                if (canvas instanceof Window) {

                    WindowEvent winEvent = new WindowEvent((Window)canvas,
                                        WindowEvent.WINDOW_CLOSING);

                    ((Component)canvas).dispatchEvent(winEvent);
                }
                return;
            }

            if (!hotkeyActive) {
                if (shiftDown && !released) {
                    buffer[0] = (byte)(SCANCODES[KeyEvent.VK_SHIFT] |
                                            0x80);
                    writePacketKeyboard(buffer, 0, 1);
                }
                else if (controlDown  && !released) {
                    buffer[0] = (byte)(SCANCODES[KeyEvent.VK_CONTROL] |
                                            0x80);
                    writePacketKeyboard(buffer, 0, 1);
                }
                else if (altDown && !released) {
                    buffer[0] = (byte) (SCANCODES[KeyEvent.VK_ALT] |
                                            0x80);
                    writePacketKeyboard(buffer, 0, 1);
                }
            }

            altDown = false;
            controlDown = false;
            shiftDown = false;

            StringTokenizer keys =
                new StringTokenizer(hotkey,
                    KEY_SEPARATOR);

            while (keys.hasMoreElements()) {
                String key = (String)keys.nextToken();
                switch (key.charAt(0)) {
                default:
                    code = Integer.parseInt(key);
                    break;
                case 'S':
                    shiftDown = true; break;
                case 'C':
                    controlDown = true; break;
                case 'N':
                    break;
                case 'A':
                    altDown = true; break;
                }
            }

            if (!hotkeyActive) {
                hotkeyActive = true;

                if (shiftDown) {
                    shiftHotkeySent = true;
                    buffer[0] = SCANCODES[KeyEvent.VK_SHIFT];
                    writePacketKeyboard(buffer, 0, 1);
                    if (logKeyboard)
                        moduleHost.getKeyLogger().logScancodes(keyEvent.getKeyChar(), buffer, 1);
                }

                if (controlDown) {
                    ctrlHotkeySent = true;
                    buffer[0] = SCANCODES[KeyEvent.VK_CONTROL];
                    writePacketKeyboard(buffer, 0, 1);
                    if (logKeyboard)
                        moduleHost.getKeyLogger().logScancodes(keyEvent.getKeyChar(), buffer, 1);
                }

                if (altDown) {
                    altHotkeySent = true;
                    buffer[0] = SCANCODES[KeyEvent.VK_ALT];
                    writePacketKeyboard(buffer, 0, 1);
                    if (logKeyboard)
                        moduleHost.getKeyLogger().logScancodes(keyEvent.getKeyChar(), buffer, 1);
                }
            }

            // The command's key code indexes SCANCODES, so registered commands must stay below
            // 252. The close action's 1011 never gets here because it returns above.
            scanCode = SCANCODES[code];
        }
        else if (hotkeyActive) {
            // The first non-hotkey key after a hotkey releases the modifiers the hotkey pressed.
            // The key itself is not sent.
            hotkeyActive = false;

            if (altHotkeySent) {
                buffer[0] = (byte) (SCANCODES[KeyEvent.VK_ALT] |
                                        0x80);
                writePacketKeyboard(buffer, 0, 1);
            }
            if (shiftHotkeySent) {
                buffer[0] = (byte) (SCANCODES[KeyEvent.VK_SHIFT] |
                                        0x80);
                writePacketKeyboard(buffer, 0, 1);
            }
            if (ctrlHotkeySent) {
                buffer[0] = (byte) (SCANCODES[KeyEvent.VK_CONTROL] |
                                        0x80);
                writePacketKeyboard(buffer, 0, 1);
            }

            return;
        }


        // Print screen sends its press and release sequences on key release.

        if (code == KeyEvent.VK_PRINTSCREEN) {

            // Print screen sends nothing on press. On release, the press and the release sequences
            // go out as two packets.
            if (released) {
                if (!controlDown && !shiftDown) {
                    if (altDown) {
                        buffer[offset++] = 84;
                    }
                    else {
                        buffer[offset++] = -32;
                        buffer[offset++] = 42;
                        buffer[offset++] = -32;
                        buffer[offset++] = 55;
                    }
                }
                else {
                    buffer[offset++] = -32;
                    buffer[offset++] = 55;
                }

                if (logKeyboard)
                    moduleHost.getKeyLogger().logScancodes(keyEvent.getKeyChar(), buffer, offset);

                writePacketKeyboard(buffer, 0, offset);

                byte[] releaseBuffer = new byte[6];
                int releaseOffset = 0;

                if (!controlDown && !shiftDown) {
                    if (altDown) {
                        releaseBuffer[releaseOffset++] = -44;
                    }
                    else {
                        releaseBuffer[releaseOffset++] = -32;
                        releaseBuffer[releaseOffset++] = -73;
                        releaseBuffer[releaseOffset++] = -32;
                        releaseBuffer[releaseOffset++] = -86;
                    }
                }
                else {
                    releaseBuffer[releaseOffset++] = -32;
                    releaseBuffer[releaseOffset++] = -73;
                }

                writePacketKeyboard(releaseBuffer, 0, releaseOffset);
            }
            return;
        }

        // Pause sends its whole sequence on press; its release writes an empty packet.
        if (code == KeyEvent.VK_PAUSE) {
            if (!released) {
                if (controlDown) {
                    buffer[offset++] = -32;
                    buffer[offset++] = 70;
                    buffer[offset++] = -32;
                    buffer[offset++] = -58;
                }
                else {
                    buffer[offset++] = -31;
                    buffer[offset++] = 29;
                    buffer[offset++] = 69;
                    buffer[offset++] = -31;
                    buffer[offset++] = -99;
                    buffer[offset++] = -59;
                }
            }

            if (logKeyboard && !released)
                moduleHost.getKeyLogger().logScancodes(keyEvent.getKeyChar(), buffer, offset);

            writePacketKeyboard(buffer, 0, offset);
            return;
        }

        // A zero table entry means the key has no scancode.
        if (scanCode == 0)
            return;

        // Isolate the pure scancode value.

        scanCode = (byte)(scanCode & 0x7F);

        char keyChar = keyEvent.getKeyChar();
        int keyCode = keyEvent.getKeyCode();


        if (!released) {

            // Keep the caps lock LED in step with the typed letters.

            if (!capsLockOn) {
                if ((keyChar >= A_UNICODE &&
                     keyChar <= Z_UNICODE &&
                     !keyEvent.isShiftDown()) ||
                    (keyChar >= LOWER_A_UNICODE &&
                     keyChar <= LOWER_Z_UNICODE &&
                     keyEvent.isShiftDown())) {

                    writePacketSetLed((byte) ((numLockOn ? 32 : 0) |
                            (scrollLockOn ? 16 : 0) | 64));
                    capsLockOn = true;
                }
            }

            if (capsLockOn) {
                if ((keyChar >= A_UNICODE &&
                     keyChar <= Z_UNICODE &&
                     keyEvent.isShiftDown()) ||
                    (keyChar >= LOWER_A_UNICODE &&
                     keyChar <= LOWER_Z_UNICODE &&
                     !keyEvent.isShiftDown())) {

                    writePacketSetLed((byte) ((numLockOn ? 32 : 0) |
                            (scrollLockOn ? 16 : 0)));
                    capsLockOn = false;
                }
            }

            switch(keyCode) {

                case KeyEvent.VK_SHIFT:

                    scanShiftDown = true;
                    break;

	            case KeyEvent.VK_CONTROL:

                    scanCtrlDown = true;
                    break;

    		    case KeyEvent.VK_ALT:

                    scanAltDown = true;
                    break;

    		    case KeyEvent.VK_CAPS_LOCK:

	                capsLockOn = !capsLockOn;
          		    capsLockPending = true;
    		        break;

	            case KeyEvent.VK_NUM_LOCK:

                    numLockOn = !numLockOn;
                    numLockPending = true;
                    break;

	            case KeyEvent.VK_SCROLL_LOCK:

                    scrollLockOn = !scrollLockOn;
                    break;

                default:
                    break;
    	    }
        }
        else {

            switch(keyCode) {

	            case KeyEvent.VK_SHIFT:

                    scanShiftDown = false;
                    break;

                case KeyEvent.VK_CONTROL:

                    scanCtrlDown = false;
                    break;

	            case KeyEvent.VK_ALT:

                    scanAltDown = false;
                    break;

	            case KeyEvent.VK_CAPS_LOCK:

	                if (!capsLockPending) {
                        buffer[0] = SCAN_CAPS_LOCK;
                        writePacketKeyboard(buffer, 0, 1);
                        capsLockOn = !capsLockOn;
                    }

                    capsLockPending = false;
                    break;

	            case KeyEvent.VK_NUM_LOCK:

                    if (!numLockPending) {
                        buffer[0] = 69;
                        writePacketKeyboard(buffer, 0, 1);
                        numLockOn = !numLockOn;
                    }
                    numLockPending = false;
                    break;

                default:
                    break;
    	    }
        }

        // Navigation and arrow keys come back as 54-63 and get the E0 prefix.
        byte newKeyCode = toScanCode(keyCode, false, false, false);

        // Extended keys get the E0 prefix.

        if (newKeyCode >= 54 &&
            newKeyCode <= 63)
            buffer[offset++] = -32;

        // Make sure the LEDs on the client match those on the remote.

        if (!numLockOn &&
             ((newKeyCode >= 22 &&
              newKeyCode <= 31) ||
             keyCode == 251 || keyCode == KeyEvent.VK_DECIMAL)) {

             writePacketSetLed((byte) ((capsLockOn ? 64 : 0) |
                         (scrollLockOn ? 16 : 0) |
                         0x20));
    	numLockOn = true;
        }

        // If the current state of the modifier keys don't match
        // what is expected on the remote side, send an event.

          if (shiftDown != scanShiftDown &&
              keyEvent.getKeyCode() != KeyEvent.VK_SHIFT) {

              // The left modifier is pressed or released to match the event; for example,
              // releasing shift sends 42 | 128 = 0xAA.
              buffer[offset++] = (byte) (SCAN_LEFT_SHIFT |
           ((byte) (shiftDown ? 0 : 128)));
              scanShiftDown = shiftDown;
          }

          if (controlDown != scanCtrlDown &&
                keyEvent.getKeyCode() != KeyEvent.VK_CONTROL) {

                buffer[offset++] = (byte) (SCAN_LEFT_CTRL |
           ((byte) (controlDown ? 0 : 128)));
            scanCtrlDown = controlDown;
            }

          if (altDown != scanAltDown &&
            keyEvent.getKeyCode() != KeyEvent.VK_ALT) {

                buffer[offset++] = (byte) (SCAN_LEFT_ALT |
           ((byte) (altDown ? 0 : 128)));
            scanAltDown = altDown;
        }

        // Send the actual code with the release bit.

        buffer[offset++] = (byte) (scanCode |
                                (released ? -128 : 0));

        // Only presses are logged.
        if (logKeyboard && !released)
            moduleHost.getKeyLogger().logScancodes(keyEvent.getKeyChar(), buffer, offset);

        writePacketKeyboard(buffer, 0, offset);
    }


    // Packet writing functions


    /**
     * Write a framed packet.
     *
     * @param  buffer         Packet contents.
     *
     * @exception IOException Thrown if connection lost.
     */

    private final void writeFrame(byte[] buffer)
                    throws IOException {

        OutputChannel  out = outputChannel;

        int length = buffer.length;

        byte header[] = new byte[3];

        // Frame header: type 1, then the record length, low byte first.
        header[0] = 1;

        header[1] = (byte) length;
        header[2] = (byte) (length >> 8);

        byte[] bigBuffer = new byte[header.length+length];

        System.arraycopy(header, 0, bigBuffer, 0, header.length);
        System.arraycopy(buffer, 0, bigBuffer, header.length, length);

        out.writeBytes(bigBuffer, 0, bigBuffer.length);
        out.flush();
    }


    /**
     * Sends the start acknowledgement through the channel module when
     * a protocol version was given.
     */

    private final void sendStartAck()
    		throws IOException {

        // With protocol version 0 nothing is sent. Otherwise a ChannelModule must be in the module
        // list, because the first one found carries the acknowledgement.
        if ( protocolVersion != 0 ) {

            OutputChannel channelOutput = null;

            DriverModule[] list = moduleHost.getModules();

            for (int i=0; i<list.length; i++) {
                if (list[i] instanceof ChannelModule) {
                        channelOutput = (ChannelModule)(list[i]);
                break;
                    }
            }

            byte[] buffer;

            buffer = new byte[3];

            buffer[0] = 4;

            channelOutput.writeBytes(buffer, 0, buffer.length);
            channelOutput.flush();
            // Event 1 is raised only after the acknowledgement has been flushed.
            moduleHost.fireEvent(1, null);
        }
    }


    /**
     * Request a screen update of the given area.
     *
     * @param  x        Left hand side of refresh area.
     * @param  y        Top of refresh area.
     * @param  width    Width of refresh area.
     * @param  height   Height of refresh area.
     *
     * @exception IOException Thrown if connection lost.
     */

    public final void requestRedraw(int x,
                        int y,
                        int width,
                        int height)
                    throws IOException {

        OutputChannel    out = outputChannel;

        byte[] buffer = new byte[9];

        buffer[0] = 6;
        buffer[1] = 6;
        buffer[2] = 0;

        // Right and lower are exclusive edges. Each coordinate is packed into 12 bits, so values
        // above 4095 lose their high bits.
        int left   = x;
        int upper  = y;
        int right  = left + width;
        int lower  = upper + height;

        buffer[3] = (byte) left;
        // For example, x=300, y=200, w=100, h=50 gives 0x2C 0x81 0x0C 0x90 0xA1 0x0F.
        buffer[4] = (byte) (((upper & 15) << 4) | ((left >> 8) & 15));
        buffer[5] = (byte) (upper >> 4);

        buffer[6] = (byte) right;
        buffer[7] = (byte) (((lower & 15) << 4) | ((right >> 8) & 15));
        buffer[8] = (byte) (lower >> 4);

        out.writeBytes(buffer, 0, buffer.length);

        out.flush();
    }


    /* Keyboard Client Messages */


    /**
     * Write a unicode keyboard event to the server.
     *
     * @param  unicode     Unicode key value.
     * @param  keyEvent    Type of event.
     *
     * @exception IOException Thrown if connection lost.
     */

    public void writePacketKeyboardUnicode(int unicode,
                                           byte keyEvent)
                    throws IOException {

        if (outputEnabled) {

            OutputChannel    out = outputChannel;          // Cache it

            byte[] buffer = new byte[6];

            // Layout: 60, length 3 as two little-endian bytes, then event, low byte, high byte.
            // Pressing 'a' gives 60 3 0 0 0x61 0.
            buffer[0] = 60;
            buffer[1] = 3;                  // The length field

            buffer[2] = 0;
            buffer[3] = keyEvent;
            buffer[4] = (byte) unicode;
            buffer[5] = (byte) (unicode >> 8);

            out.writeBytes(buffer, 0, buffer.length);
            out.flush();

            // Only odd events, which are releases, are logged.
            if (logKeyboard && (keyEvent & 1) == 1) {
                moduleHost.getKeyLogger().logUnicode(unicode);
            }
        }
    }


    /**
     * Write an array of unicode keypresses to the server.
     *
     * @param  unicode    Unicode keys.
     * @param  offset     Offset into the arrays.
     * @param  length     Number of keys to be sent.
     * @param  keyEvent   Unicode key events.
     *
     * @exception IOException   Thrown if connection lost.
     */

    public void writePacketKeyboardUnicode(int unicode[], int offset, int length, byte keyEvent[])
		throws IOException {


        if (outputEnabled) {

            OutputChannel    out = outputChannel;          // Cache it

            // Downgrade if only one key is given.

            if (length == 1) {

                // A single key uses the one-record form.
                writePacketKeyboardUnicode(unicode[offset], keyEvent[offset]);

                return;
            }

            byte[] buffer = new byte[length * 2];

            // Little endian: low byte first
            for (int i = 0; i < length; i++) {
                buffer[2 * i] = (byte) unicode[offset + i];
                buffer[2 * i + 1] = (byte) (unicode[offset + i] >> 8);
            }

            byte[] headerBuffer = new byte[3];

            headerBuffer[0] = 60;

            // Three bytes per key: event, low byte, high byte. For example, 4 keys give length 12
            // and a 15-byte packet.
            int totalLength = length * 3;

            headerBuffer[1] = (byte) (totalLength);
            headerBuffer[2] = (byte) (totalLength >> 8);

            byte[] packetBuffer = new byte[headerBuffer.length +
                                            (length * 3)];

            // Each key takes 3 bytes: event, low byte, high byte.
            System.arraycopy(headerBuffer, 0, packetBuffer, 0, headerBuffer.length);

            for (int i = 0; i < length ; i++) {

                packetBuffer[headerBuffer.length + 3 * i] = keyEvent[offset + i];
                packetBuffer[headerBuffer.length + 3 * i + 1] = buffer[2 * i];
                packetBuffer[headerBuffer.length + 3 * i + 2] = buffer[2 * i + 1];

                if (logKeyboard &&
                        (keyEvent[offset + i] & 1) == 1) {

                    moduleHost.getKeyLogger().logUnicode(unicode[offset + i]);
                }
            }

            out.writeBytes(packetBuffer, 0, packetBuffer.length);

        }
    }


    /**
     * Changes LED state of all the locks.
     *
     * @param  ledState  LED state.
     *
     * @exception IOException  If connection lost.
     */

    public void writePacketSetLed(byte ledState)
                    throws IOException {

        OutputChannel out = outputChannel;          // Cache it

        byte[] buffer = new byte[2];

        // This packet is sent whether or not output is enabled.
        buffer[0] = 55;
        buffer[1] = ledState;

        out.writeBytes(buffer, 0, buffer.length);
        out.flush();
    }


    /**
     * Write a single scancode to the remote.
     *
     * @param  keyEvent  Scancode.

     * @exception IOException  If connection lost.
     */

    public void writePacketKeyboard(byte keyEvent)
                    throws IOException {

        if (outputEnabled) {

            OutputChannel out = outputChannel;          // Cache it

            byte[] buffer = new byte[2];

            buffer[0] = 10;
            buffer[1] = keyEvent;

            out.writeBytes(buffer, 0, buffer.length);
            out.flush();
        }
    }


    /**
     * Write a scancode array to the remote.
     *
     * @param   keyEvent  Scancodes.
     *
     * @exception IOException Thrown if connection lost.
     */

    public void writePacketKeyboard(byte[] keyEvent)
                        throws IOException {

        writePacketKeyboard(keyEvent, 0, keyEvent.length);
    }


    /**
     * Write an array of scancodes to the remote.
     *
     * @param   keyEvent  Scancodes.
     * @param   offset    Offset into scancodes.
     * @param   length    Number of scancodes.
     *
     * @exception IOException Thrown if connection lost.
     */

    public void writePacketKeyboard(byte[] keyEvent,
                                    int offset,
                                    int length)
                        throws IOException {


        if (outputEnabled) {

            OutputChannel out = outputChannel;

            if (length == 1) {
                writePacketKeyboard(keyEvent[offset]);
                return;
            }

            byte[] buffer;

            // Up to 255 scancodes use packet 11 with a one-byte count, longer runs use packet 12
            // with a two-byte count, and a single scancode uses packet 10. A length of 0 still
            // writes a two-byte packet.
            if (length <= 255)
                buffer = new byte[] {11, (byte) length};
            else
                buffer = new byte[] {12,
                                        (byte) length, (byte) (length >> 8)};

            byte[] packetBuffer = new byte[buffer.length + length];

            System.arraycopy(buffer, 0, packetBuffer, 0, buffer.length);
            System.arraycopy(keyEvent, offset, packetBuffer, buffer.length, length);

            out.writeBytes(packetBuffer, 0, packetBuffer.length);
            out.flush();
        }
    }


    /* Mouse Client Messages */


    /**
     * Write a mouse event to the remote.
     *
     * @param   location  Mouse position.
     * @param   flags     Mouse flags.
     *
     * @exception IOException Thrown if connection lost.
     */

    public void writePacketMouse(Point location,
                                 int flags)
                        throws IOException {

        if (outputEnabled) {

            int xPos = location.x;
            int yPos = location.y;

            OutputChannel out = outputChannel;          // Cache it

            byte[] buffer = new byte[6];

            buffer[0] = 13;
            // Coordinates are sent as little-endian 16-bit values followed by one flag byte.
            buffer[1] = (byte) xPos;
            buffer[2] = (byte) (xPos >> 8);
            buffer[3] = (byte) yPos;
            buffer[4] = (byte) (yPos >> 8);
            buffer[5] = (byte) flags;

            out.writeBytes(buffer, 0, buffer.length);
            out.flush();
        }
    }


    /* Virtual channels */


    /**
     * Write a single byte to a virtual channel.
     *
     * @param   channel   Virtual channel.
     * @param   dataByte  Message value.
     *
     * @exception         IOException If the connection fails.
     */

    public void writePacketVirtualWrite(int channel,
                                        int dataByte)
                        throws IOException {

        OutputChannel    out = outputChannel;     // Cache it

        byte[] buffer = new byte[3];

        // One data byte uses packet 47; longer buffers use 48 or 49.
        buffer[0] = 47;
        buffer[1] = (byte) channel;
        buffer[2] = (byte) dataByte;

        out.writeBytes(buffer, 0, buffer.length);
        out.flush();
    }


    /**
     * Write a byte buffer to the virtual driver.
     *
     * @param   channel  Virtual channel.
     * @param   buffer   Byte buffer.
     *
     * @exception IOException Thrown if connection lost.
     */

    public void writePacketVirtualWrite(int channel,
                                        byte[] buffer)
                        throws IOException {

        writePacketVirtualWrite(channel, buffer, 0, buffer.length);
    }


    /**
     * Write a byte buffer to the virtual driver.
     *
     * @param   channel  Virtual channel.
     * @param   buffer   Byte buffer.
     * @param   offset   Offset into buffer.
     * @param   length   Number of bytes to write.
     *
     * @exception IOException Thrown if connection lost.
     */

    public void writePacketVirtualWrite(int channel,
                                        byte[] buffer,
                                        int offset,
                                        int length)
                        throws IOException {

        OutputChannel    out = outputChannel;     // Cache it

        byte[] columnHeader = null;

        // Downgrade if only one byte is given

        if (length == 1) {

            writePacketVirtualWrite(channel, buffer[offset]);
            return;
        }

        // The channel number is counted in the length.

        length++;

        // The length counts the channel byte. For example, 10 data bytes give header 48, 11,
        // channel and 13 bytes in all. From 255 up, packet 49 carries a two-byte length.
        if (length <= 255) {
            columnHeader = new byte[] {48,
                                    (byte) length, (byte) channel};
        }
        else {
            if (length <= 65535) {
                columnHeader = new byte[] {49,
                                        (byte) length, (byte) (length >> 8),
                                        (byte) channel};
            }
        }

        // The channel byte is already in the header, so the payload is length - 1 bytes.
        byte[] bigBuffer = new byte[columnHeader.length + length - 1];

        System.arraycopy(columnHeader, 0, bigBuffer, 0, columnHeader.length);
        System.arraycopy(buffer, offset, bigBuffer, columnHeader.length, length-1);

        out.writeBytes(bigBuffer, 0, bigBuffer.length);
        out.flush();
    }


    /**
     * Write a virtual channel acknowledgment.
     *
     * @param  channel    Virtual channel number.
     * @param  ack        Virtual channel AckValue.
     *
     * @exception IOException Thrown if connection lost.
     */

    public void writePacketVirtualAck(int channel,
                                    int ack)
                throws IOException {

        OutputChannel    out = outputChannel;     // Cache it

        byte[] buffer = new byte[4];

        // The ack value goes out as a little-endian 16-bit value.
        buffer[0] = 50;
        buffer[1] = (byte) channel;
        buffer[2] = (byte) ack;
        buffer[3] = (byte) (ack >> 8);

        out.writeBytes(buffer, 0, buffer.length);

        out.flush();
    }


    /**
     * Acknowledge the termination request from the server.
     *
     * @exception       IOException   If the connection fails.
     */

    public void writePacketTerminateAck()
                        throws IOException {

        // An expander must have been set before termination, because it is reset first.
        expander.reset();

        OutputChannel    out = outputChannel;  // Cache it

        byte[] buffer = new byte[3];

        buffer[0] = 5;
        buffer[2] = 2;
        // This works out to 1: the one byte after the length field.
        buffer[1] = (byte) (buffer.length - 2);

        out.writeBytes(buffer, 0, buffer.length);

        out.flush();
    }

    /**
     * Build the list of capabilities this driver supports.
     */

    public void processWDCapabilities() {

        // This replaces any earlier list; it is called only once the host has sent capabilities.
        capabilityList = new CapabilityList();

        capabilityList.add(
            new DriverCapability(3));
      }


    /**
     * Read the host capabilities from a stream.
     *
     * @param  in   Binary input stream.
     *
     * @exception IOException Thrown if the stream fails.
     */

    public void processHostCapabilities(InputChannel in)
	    	throws IOException {

        hostCapabilityList = new CapabilityList();

        in.readByte();

        byte len = in.readByte();

        in.skip(in.readUnsignedByte() - 4);

        hostCapabilityList.read(in, len);
        hostCapabilityList.prepare();
    }

    /**
     * Read the host capabilities from a buffer.
     *
     * @param  in   Capability data.
     *
     * @exception IOException Thrown if the data cannot be read.
     */

    public void processHostCapabilities(byte[] in)
	    	throws IOException {

        hostCapabilityList = new CapabilityList();

        // in starts after the version byte: index 1 is the count, and indexes 2-3 hold the
        // little-endian offset of the capability data.
        byte len = in[1];

        int offset = (in[2] & 0xFF) |
                     ((in[3] << 8) & 0xFF00);

        hostCapabilityList.parse(in, len, offset);
    }


    /**
     * Set the expander to be used for decompression of buffers from the
     * remote server.
     *
     * @param  newExpander  New expander (replaces old reference).
     */

    public void setExpander(Expander newExpander) {

        expander = newExpander;
    }

    /**
     * Take the expansion mode from the driver capabilities.
     *
     * @param  params  Modules.
     */

    private void applyCapabilities(DriverModule[] params) {

        int moduleCount = params.length;

        for (int i = 0; i < moduleCount; i++) {
            // Only the module of class 2, which is this driver, supplies the expansion mode; a
            // later match overwrites an earlier one.
            if (params[i].getModuleClass() == 2) {

                CapabilityList list =
                                params[i].getCapabilityList();

                if (list != null) {
                    Capability capability =
                                    list.get(2);
                    if (capability != null &&
                        capability instanceof DriverCapability) {

                        expansionMode =
                            ((DriverCapability)capability).getExpansionMode();
                    }
                }
            }
        }
    }


    /**
     * Read the compression options.  The entries of the user
     * default profile are overridden by the connection entries.
     *
     * @param  reader  Profile reader.
     */

    private void readCompression(ProfileReader reader) {


        // The connection entry overrides the user default. noCompression is only ever set, never
        // cleared here.
        if (!reader.getBoolean("Compress",
                reader.getBoolean("user", "Common Default Information",
                                  "Compress", true))) {

            noCompression = true;
        }

       maximumCompression = reader.getBoolean("user",
                "Common Default Information",
                "MaximumCompression", false);

        // The connection entry again overrides the user default read just above.
        maximumCompression = reader.getBoolean("MaximumCompression",
                maximumCompression);

    }
}
