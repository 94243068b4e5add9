/*
 * Runs the session driver for one server connection. It answers the server's opening commands,
 * describes every loaded module to the server, and then turns local keyboard, mouse, LED and
 * cookie activity into small command packets. Server commands arrive through writeByteChecked,
 * which reads them from the shared context buffer. The first command gives the server version and
 * capabilities and triggers sendConnectRequest; handleIncoming then handles each reply and
 * finishes the handshake on the reply whose remaining count is zero. Single packets are framed by
 * the synchronized sendPacket, and queued virtual-channel data by pumpReceive under the same lock;
 * both go through reducerDispatcher and the bandwidth channel before processOutbound writes to the
 * sink. process, setTransport and attachBandwidthController must run before the handshake, because
 * the handshake uses the objects they set up.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.capability.BitmapCapability;
import com.pelvaro.client.capability.Capability;
import com.pelvaro.client.capability.ColorCapability;
import com.pelvaro.client.capability.CompressionCapability;
import com.pelvaro.client.capability.ExtendedCapability;
import com.pelvaro.client.capability.GeneralCapability;
import com.pelvaro.client.capability.InputCapability;
import com.pelvaro.client.capability.KeyboardCapability;
import com.pelvaro.client.capability.LicensingCapability;
import com.pelvaro.client.capability.MouseCapability;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.capability.PointerCapability;
import com.pelvaro.client.capability.VirtualChannelCapability;
import com.pelvaro.client.capability.CacheCapability;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.hid.HidController;
import com.pelvaro.client.io.hid.HotkeyAction;
import com.pelvaro.client.io.hid.KeyEventSink;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.ChainedReducer;
import com.pelvaro.client.module.DataBuffer;
import com.pelvaro.client.module.ModuleBase;
import com.pelvaro.client.module.ModuleDescriptor;
import com.pelvaro.client.module.ReducerDispatcher;
import com.pelvaro.client.module.ResourceModule;
import com.pelvaro.client.module.protocoldriver.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.EncryptionSelector;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.vd.ClipboardVirtualDriver;
import com.pelvaro.client.module.vd.DisplayVirtualDriver;
import com.pelvaro.client.module.vd.DriverCallback;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.winstation.BandwidthController;
import com.pelvaro.client.module.winstation.ChannelBuffer;
import com.pelvaro.client.module.winstation.MemoryBuffer;
import com.pelvaro.client.module.winstation.FrameCounter;
import com.pelvaro.client.module.winstation.FrameSink;
import com.pelvaro.client.module.winstation.GraphicsHandler;
import com.pelvaro.client.module.winstation.InputHandler;
import com.pelvaro.client.module.winstation.WinstationDriver;
import com.pelvaro.client.session.ConnectionContext;
import com.pelvaro.client.session.ui.Surface;
import com.pelvaro.client.util.IMEHandler;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;
import com.pelvaro.client.util.TickListener;
import com.pelvaro.client.util.TimerThread;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class ICA30WinstationDriver extends WinstationDriver implements TickListener, ClientConstants, ConfigurableItem {

	/**
	 * Command codes found as the first byte of each server command in writeByteChecked, where most
	 * RESERVED codes are only skipped, by a fixed count or by the command length. CMD_COOKIE,
	 * CMD_LEDS, CMD_SUSPEND and CMD_RESUME also start packets that this driver sends.
	 */
	private static final byte CMD_FIRST_BYTE = (byte)0;
	private static final byte CMD_CONNECT = (byte)2;
	private static final byte CMD_SEND_DATA = (byte)3;
	private static final byte CMD_TERMINATE = (byte)5;
	private static final byte CMD_SUSPEND = (byte)7;
	private static final byte CMD_RESERVED_8 = (byte)8;
	private static final byte CMD_RESUME = (byte)9;
	private static final byte CMD_RESERVED_16 = (byte)16;
	private static final byte CMD_RESERVED_18 = (byte)18;
	private static final byte CMD_RESERVED_20 = (byte)20;
	private static final byte CMD_RESERVED_21 = (byte)21;
	private static final byte CMD_RESERVED_22 = (byte)22;
	private static final byte CMD_RESERVED_23 = (byte)23;
	private static final byte CMD_RESERVED_24 = (byte)24;
	private static final byte CMD_RESERVED_25 = (byte)25;
	private static final byte CMD_RESERVED_26 = (byte)26;
	private static final byte CMD_BEEP = (byte)27;
	private static final byte CMD_RESERVED_28 = (byte)28;
	private static final byte CMD_RESERVED_29 = (byte)29;
	private static final byte CMD_RESERVED_30 = (byte)30;
	private static final byte CMD_RESERVED_31 = (byte)31;
	private static final byte CMD_RESERVED_32 = (byte)32;
	private static final byte CMD_RESERVED_33 = (byte)33;
	private static final byte CMD_RESERVED_34 = (byte)34;
	private static final byte CMD_RESERVED_35 = (byte)35;
	private static final byte CMD_RESERVED_36 = (byte)36;
	private static final byte CMD_RESERVED_37 = (byte)37;
	private static final byte CMD_RESERVED_38 = (byte)38;
	private static final byte CMD_RESERVED_39 = (byte)39;
	private static final byte CMD_RESERVED_40 = (byte)40;
	private static final byte CMD_RESERVED_41 = (byte)41;
	private static final byte CMD_RESERVED_42 = (byte)42;
	private static final byte CMD_RESERVED_43 = (byte)43;
	private static final byte CMD_RESERVED_44 = (byte)44;
	private static final byte CMD_RESERVED_45 = (byte)45;
	private static final byte CMD_RESERVED_46 = (byte)46;
	private static final byte CMD_RESERVED_47 = (byte)47;
	private static final byte CMD_RESERVED_48 = (byte)48;
	private static final byte CMD_RESERVED_49 = (byte)49;
	private static final byte CMD_RESERVED_51 = (byte)51;
	private static final byte CMD_RESERVED_52 = (byte)52;
	private static final byte CMD_RESERVED_53 = (byte)53;
	private static final byte CMD_RESERVED_54 = (byte)54;
	private static final byte CMD_LEDS = (byte)55;
	private static final byte CMD_RESERVED_56 = (byte)56;
	private static final byte CMD_SET_STRING = (byte)59;
	private static final byte CMD_RESERVED_63 = (byte)63;
	private static final byte CMD_COOKIE = (byte)65;
	private static final byte CMD_COMMAND_BLOCK = (byte)68;
	
	private static final byte FLAG_ZERO = (byte)0;
	private static final byte FLAG_ONE = (byte)0x01;
	private static final byte FLAG_ONE_B = (byte)0x01;
	private static final byte FLAG_TWO = (byte)0x02;

	private static final byte FLAG_ONE_C = (byte)0x01;

	/**
	 * Mouse-move coalescing period in milliseconds. It is the fallback passed for MouseTimer and
	 * ZLMouseLowLimit, and it is used outright when MouseTimer is negative.
	 */
	private static final int MOUSE_TIMER_MS = 150; 

	private static final byte FLAG_ONE_D = (byte)0x01;
	private static final byte FLAG_TWO_B = (byte)0x02;
	/**
	 * Values of ZLMouseMode and ZLKeyboardMode. MODE_ONE switches the feature on when the setting
	 * is applied and any other value switches it off there. MODE_TWO also lets stopTimers turn it
	 * on and clearBuffers turn it off.
	 */
	private static final int MODE_ONE = 1; 
	private static final int MODE_ZERO = 0; 
	private static final int MODE_TWO = 2; 
	private static final int MODE_FOUR = 4; 
	/**
	 * When set, onLedReport answers a server LED report that has any lock bit on by sending an
	 * all-off LED packet.
	 */
	volatile boolean numLockCorrection = false;
	/**
	 * Set by sendLeds; while it is set, onLedReport sends no correction.
	 */
	private volatile boolean ledReportPending = false;
	private boolean imeSessionOpen = false;
	private boolean imeStarted = false;
	/**
	 * Layout id from StringUtils.getKeyboardLayoutId; it is written into the logon block and
	 * returned by getCapabilities.
	 */
	private int keyboardLayout;
	private int keyboardType;
	protected String keyboardLayoutName;
	private boolean localIme;
	/**
	 * Profile kept by readKeyboardOptions so that setHidDevice can read the hotkey settings later.
	 */
	private IcaProfileReader hotkeyProfile;

	/* the modifiers a hotkey holds, over its key (the low 16 bits); Shift, Ctrl and Alt are keys 5, 4 and 8 */
	private static final int HOTKEY_SHIFT = InputEvent.SHIFT_MASK << 16, HOTKEY_CTRL = InputEvent.CTRL_MASK << 16, HOTKEY_ALT = InputEvent.ALT_MASK << 16;
	/**
	 * HOTKEY_MODIFIERS and MODIFIER_KEYS are parallel: sendModifiers sends MODIFIER_KEYS[i] for
	 * the bit HOTKEY_MODIFIERS[i], in the order Shift, Ctrl, Alt.
	 */
	private static final int[] HOTKEY_MODIFIERS = { HOTKEY_SHIFT, HOTKEY_CTRL, HOTKEY_ALT };
	private static final short[] MODIFIER_KEYS = { 5, 4, 8 };
	/* hotkeys 4 to 9: Ctrl-Alt-Del, Ctrl-Esc, Alt-Esc, Alt-Tab, Alt-Backtab, Ctrl-Shift-Esc */
	private static final int[] HOTKEY_SEQUENCES = { 0x39 | HOTKEY_CTRL | HOTKEY_ALT, HOTKEY_CTRL, HOTKEY_ALT,
			0x02 | HOTKEY_ALT, 0x02 | HOTKEY_SHIFT | HOTKEY_ALT, HOTKEY_SHIFT | HOTKEY_CTRL };
	/* the Japanese IME keys (Hotkey<name>Char/Shift, none by default) and what each sends */
	private static final String[] IME_HOTKEYS = { "MuHenkan", "PrevKouho", "Katakana", "Hankaku", "KanjiBango",
			"Kanji", "NextKouho", "AllKouho", "Hiragana", "Romaji", "Eisu" };
	/**
	 * Parallel to IME_HOTKEYS: entry i is bound to the hotkey named IME_HOTKEYS[i], with the key
	 * in the low 16 bits and HOTKEY_* bits above them.
	 */
	private static final int[] IME_SEQUENCES = { 0x46, 0x47 | HOTKEY_SHIFT, 0x48 | HOTKEY_SHIFT, 0x45, 0x0A | HOTKEY_ALT,
			0x45 | HOTKEY_ALT, 0x47, 0x47 | HOTKEY_ALT, 0x48, 0x48 | HOTKEY_ALT, 0x0A };

	/**
	 * Adds a ColorCapability in buildCapabilities; it comes from EUKSEnabled but
	 * readKeyboardOptions forces it off when localIme is on.
	 */
	private boolean euksEnabled = true;
	private static int capsLockMask = 0x0040;
	private static int numLockMask = 0x0020;
	private static int scrollLockMask = 0x0010;

	/**
	 * Version taken from the server's first command. sendConnectRequest refuses anything below 6,
	 * and startSession sends its frame only when the version is non-zero.
	 */
	private int serverVersion;

	/**
	 * Read from the connect reply when that reply's version is 9 or more; 0 lets getEncodingName
	 * decide by platform.
	 */
	private int codePage = 0;

	private com.pelvaro.client.Ui.DisplayCanvas sessionUi;
	private String username;
	private String domain;
	private String password;
	private String clientName;
	/**
	 * Level from EncryptionSelector; values 0 and 1 make shouldSkipKey true, which lets
	 * writeLogonInfo put in the real credentials.
	 */
	private int encryptionMode = 0;
	private String initialProgram;
	private String workDirectory;
	private String clientVersion2;
	private String launcher;

	/**
	 * Latest pointer position, changed in place by the pointer, wheel and chord paths; the mouse
	 * timer compares it with lastMousePosition.
	 */
	private Point cursorPosition;
	private Point lastMousePosition;
	/**
	 * Each of the four timers calls onTick, which tells them apart by identity, so a tick from a
	 * timer that was replaced or cleared matches nothing.
	 */
	private TimerThread mouseTimer;
	private TimerThread pingTimer;
	private TimerThread chordTimer;
	private TimerThread virtualWriteTimer;
	/**
	 * Set by startSession under the instance lock. setSession checks it under the same lock, so
	 * the IME session opens whichever of the two runs last.
	 */
	private boolean sessionReady = false;
	/**
	 * Gates key, mouse and wheel sends. resumeInput sets it at the end of the handshake, and
	 * stopInput or a type-0 termination clears it.
	 */
	private boolean inputEnabled = false;
	private boolean sslEnabled;

	/**
	 * Recomputed as serverVersion >= 5 in sendConnectRequest. It controls the extra fields in
	 * writeSessionInfo and the parsing of connect replies, and a type-0 termination clears it.
	 */
	private boolean v5Protocol = true;

	private static final byte ENC_DEFAULT_A = (byte)17;
	private static final byte ENC_DEFAULT_B = (byte)18;
	private static final int MAX_PACKET_SIZE = 4096;

	/**
	 * Chosen in sendConnectRequest from the Compress and MaximumCompression options and from
	 * serverLevel, then replaced by the server's value in the connect reply. A non-zero value
	 * makes isEncrypted true under v5.
	 */
	private byte encryptionLevel = ENC_DEFAULT_A;

	/**
	 * Chosen like encryptionLevel and overwritten by the connect reply; getEncryptionFlag forces
	 * it to 0 whenever serverLevel is below 3.
	 */
	private byte encryptionFlag = ENC_DEFAULT_A;

	/**
	 * Starts at 2 and may be replaced by the KeyboardCapability level in negotiate and again by
	 * the connect reply. Levels 3 and 4 turn on reducer setup; a level below 3 makes the channel
	 * adaptive and lets sendPacket mark partial frames.
	 */
	private int serverLevel = 2; 

	private boolean compressionDisabled = false;

	private boolean compressionDisabledB = false;

	private boolean maximumCompression = false;

	private boolean v3ProtocolEnabled = true;

	private static final int CAP_FIELD_A = 17;
	private static final int CAP_FIELD_B = 20;
	private static final int CAP_FIELD_C = 14;
	private static final int CAP_LEN_A = 256;
	private static final int CAP_LEN_B = 256; 

	private static final int CAP_LEN_C = 256; 

	/**
	 * Character limits for the credential strings in writeLogonInfo and sendClientInfo;
	 * resetLimits raises all three to 256 when ipv6Capable is set.
	 */
	private int maxDomainLength = CAP_FIELD_A;
	private int maxUsernameLength = CAP_FIELD_B;
	private int maxPasswordLength = CAP_FIELD_C;
	private static final int MAX_STR_A = CAP_LEN_A;
	private static final int MAX_STR_B = CAP_LEN_B;
	private static final int MAX_STR_C = CAP_LEN_C;
	private static final int MAX_STR_D = 20;
	private static final int MAX_STR_E = 32; 

	private static final int MAX_STR_F = CAP_LEN_A;
	private static final int MAX_STR_G = CAP_LEN_A;
	private static final int MAX_STR_H = 20;

	private boolean unicodeCapable = false;

	private boolean ipv6Capable = false;

	private boolean extendedCapable = false;

	private volatile boolean zlMouseSupported = false;

	private volatile boolean zlKeyboardSupported = false;

	private volatile boolean highThroughput = false;

	/**
	 * Starts at min(4096, 1 << (17 - 1)) = min(4096, 65536) = 4096. The connect reply replaces it,
	 * and it is handed to both reducers.
	 */
	private int maxPacketLength = Math.min(MAX_PACKET_SIZE, (1<<(encryptionLevel-1)));

	/**
	 * Set through setCallbackHandler; terminations, sendDisconnect and the final connect reply
	 * call it without a null check.
	 */
	private ChainedReducer reduceChain;
	/**
	 * Frames every outbound packet and the queued virtual-channel data; it is configured once the
	 * handshake ends.
	 */
	private ReducerDispatcher reducerDispatcher;
	
	/**
	 * Static cache shared by all instances: the first getClientType call fills it with
	 * CLIENT_TYPE.
	 */
	private static int connectionKind = -1;
	private static boolean connectionKindKnown = false;
	/**
	 * True once the server's first command carried a version above six. Only then are capability
	 * lists exchanged and negotiate run.
	 */
	private boolean capabilitiesReceived = false;
	private CapabilitySet serverCapabilities = null;
	private CapabilitySet clientCapabilities = null;

	private ExtendedCapability fontCapability = null;
	/**
	 * Set when the connect reply holds a persistent BitmapCapability. It starts responseHandler
	 * and, together with seamlessAux and mouseCaptured, lets the input handler enable the mouse.
	 */
	private boolean seamlessEnabled = false;
	private boolean seamlessAux = false;
	/**
	 * Created from the reply's BitmapCapability. It receives CMD_RESERVED_63 payloads and
	 * ping-timer ticks, and a resume after each mouse or wheel send.
	 */
	private FlowControl responseHandler;
	private int zlMouseMode;
	private int zlKeyboardMode;
	private int zlMouseLowLimit;
	private int zlMouseHiLimit;
	/**
	 * Comes from ChannelMonitorDelay (the fallback passed is 20) and is replaced by the bitmap
	 * capability's cellWidth in a seamless reply. beginSession multiplies it by 1000 for the ping
	 * timer.
	 */
	private int channelMonitorDelay;
	private boolean keyboardDebug = false;
	private boolean logKeyboard;
	/**
	 * Static, so it gates mouse chording in sendPointerEvent for every instance; the beep command
	 * does not check it.
	 */
	private static boolean beepEnabled = true;
	private boolean encryptionRequired = false;
	private boolean encryptionSupported = false;
	/**
	 * Set by setTransport. buildCapabilities, computeFrameBudget, getTimeoutMs and getCodecId call
	 * it without a null check.
	 */
	private TransportDriver transport;
	private InputHandler inputSink;
	private boolean autoLogonAllowed = false;
	private boolean equivalencyOnXp = true;
	private Cursor cursor;
	private WdInputFilter keyInputHandler;
	/**
	 * Set by attachBandwidthController, which also takes keyboardSource from the controller's
	 * stats.
	 */
	private BandwidthController channel;

	private boolean highThroughputEnabled = true;
	private FrameCounter keyboardSource;
	private boolean focused = false;
	/**
	 * Created in process. It holds virtual-channel data queued by sendBytes and sendEvent until
	 * pumpReceive or the next sendPacket passes it to the dispatcher.
	 */
	private ChannelBuffer inputQueue;
	/**
	 * Frame state shared by sendPacket and pumpReceive: the partial flag left by one reduce is
	 * read at the start of the next sendPacket.
	 */
	private final FrameSink inputState = new FrameSink(this);
	private static final ModuleDescriptor DESCRIPTOR =
		new ModuleDescriptor(
			"ICA 3.0",
			2,
			1,
			9,
			"WinstationDriver.class",
			"WDICA",
			null,
			0,
			1);

	/**
	 * Only one handler is accepted; endSession attaches it to this driver.
	 */
	private GraphicsHandler pingListener = null;
	private static final boolean DEBUG_A = true;
	private static final boolean DEBUG_B = true;
	private static final int MAX_BUFFER_A = 2048;
	private static final int MAX_BUFFER_B = 5000;
	private static final int HEADER_SIZE_A = 44;
	private static final int HEADER_SIZE_B = 6;

	private static final int HEADER_SIZE_C = 44;
	private static final int HEADER_SIZE_D = 6;

	private static final int NO_VALUE_A = -1;
	private static final int NO_VALUE_B = -1;
	private static final int ZERO_VALUE = 0;

	/**
	 * CHANNEL_NAMES and CHANNEL_CODES are parallel, with 15 entries each, and are returned by
	 * getSlotNames and getSlotIndices. Each name is padded to seven characters, and one name
	 * appears twice with different codes.
	 */
	private static final String[] CHANNEL_NAMES = { "CTXSCRN", "CTXLPT1", "CTXLPT2", "CTXINT ", "CTXCPM ", "CTXCOM1", "CTXCOM2", "CTXINT ", "CTXCCM ", "CTXTW  ", "CTXCDM ", "CTXSHDW", "CTXOEM ", "CTXOEM2", "CTXCLIP" };
	private static final int[] CHANNEL_CODES =
		{
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10,
			11,
			14,
			16,
			17};

	/**
	 * Milliseconds a first button press waits for a second one before cancelChord sends it alone.
	 */
	private static final int MOUSE_CHORD_DELAY = 80; 
	/**
	 * Holds the press that sendPointerEvent held back; cancelChord sends chordX, chordY and
	 * chordFlags again if no second press comes.
	 */
	private boolean chordPending = false;
	private int chordX;
	private int chordY;
	int chordFlags;
	/**
	 * Release bits still expected after a chord: set to 20 (0x14) when a chord is sent, and
	 * cleared bit by bit as those releases arrive.
	 */
	private int buttonState = 0;
	boolean mouseCaptured = false;

	/**
	 * Reused for every mouse move. Byte 0 stays fixed, bytes 1-4 take x and y little-endian and
	 * byte 5 takes the flags, so the array is rewritten just before each send.
	 */
	private final byte[] mouseReport =
		{
			13,
			0x00,
			0x00,
			0x00,
			0x00,
			0x00 };
	/**
	 * Press bits (0x02, 0x08, 0x20) still down, kept by sendMouseMove; buttonsHeld shows whether
	 * any remain.
	 */
	private int pressedButtons;

	/**
	 * Reused for every wheel send. Bytes 3-6 take x and y, byte 7 the flags and bytes 8-9 the
	 * wheel amount, all little-endian; bytes 0-2 stay fixed.
	 */
	private final byte[] wheelReport =
		{
			61, 0x08, 0x08,
			0x00, 
			0x00, 
			0x00, 
			0x00, 
			0x00, 
			0x00, 
			0x00, 
		};

	private final Object sendLock = new Object();
	private volatile boolean inputSent = false;
	private volatile boolean buttonsHeld = false;
	private volatile boolean flagC = false; 
	private int pendingCount = 0; 
	private int frameBudget;
	/**
	 * Prefix copied by sendClientInfo; bytes 1 and 2 of the copy are overwritten with the length
	 * of everything after the first three bytes.
	 */
	private static final byte[] CLIPBOARD_HEADER =
		{
			(byte)'D',
			(byte)0x00,
			(byte)0x00,
			(byte)0x02,
			(byte)0x01 };

	private String charsetName = null;

	com.pelvaro.client.session.ui.Surface uiHandler;
	public static int[] INT_BUFFER = new int[64];

	/**
	 * Applies the current ZLKeyboardMode at once, so the new handler's keyboard starts enabled
	 * only for MODE_ONE.
	 */
	public void setInputHandler(InputHandler handler) {
		inputSink = handler;
		if (inputSink != null)
			inputSink.setKeyboardEnabled(zlKeyboardMode == MODE_ONE);
	}
	/**
	 * cursorPosition must exist from the start, because the pointer and timer paths change it in
	 * place.
	 */
	public ICA30WinstationDriver() {
		super(DESCRIPTOR);
		cursorPosition = new Point(0, 0);
		reducerDispatcher = new ReducerDispatcher();
	}

	public void setSink(DataSink sink) {
		super.setSink(sink);
	}

	/**
	 * Must run before the handshake: negotiate, handleIncoming and every send use channel, and the
	 * reducers read keyboardSource.
	 */
	public void attachBandwidthController(BandwidthController controller) {
		channel = controller;
		keyboardSource = channel.getStats();
	}
	/**
	 * Answers the server's first command with one frame per loaded module, each holding a common
	 * header and that module's own block. Server capabilities are copied onto the modules first so
	 * that negotiate can read them back. The compression level and flag are fixed before any
	 * module, this driver included, writes its block. With three modules the frames carry
	 * remaining counts 2, 1 and 0.
	 */
	private final void sendConnectRequest(int version) throws IOException {
		ModuleBase[] modules = sessionHandler.getModules();
		int count = modules.length;
		int remaining = count;
		this.serverVersion = version;

		if (capabilitiesReceived && serverCapabilities.size() != 0) {
			for (int i = 0; i < count; i++) {
				ModuleBase module = modules[i];
				CapabilitySet caps = module.getCapability();
				if (caps != null)
					module.setCapability(serverCapabilities.copy(caps));
			}
		}
		// Must come before the module loop, because writeSessionInfo checks v5Protocol when this
		// driver's own block is written.
		v5Protocol = this.serverVersion >= 5;

		// negotiate reads the capabilities copied just above, so it must follow the copy.
		if (capabilitiesReceived)
			negotiate(modules);

		// With compression on and serverLevel at least 2 this is 18 when MaximumCompression is set
		// and 17 otherwise; every other case gives 0.
		if (!compressionDisabled)
			encryptionLevel = (
				(serverLevel >= MODE_TWO) ? (
					(maximumCompression) ?
						ENC_DEFAULT_B :
						ENC_DEFAULT_A) : (byte)0);
		else
			encryptionLevel = (byte)0;

		// 17 when compression is on and serverLevel is at least 3, else 0; serverLevel may already
		// have been replaced by negotiate.
		if (!compressionDisabledB)
			encryptionFlag = (serverLevel>=3) ? ENC_DEFAULT_A : (byte)0;
		else
			encryptionFlag = (byte)0;

		PatchableByteArrayOutputStream buf = new PatchableByteArrayOutputStream();

		if (unicodeCapable) transport.resetState(); 
		// Throwing here ends the handshake before any module frame is sent.
		if (serverVersion < 6)
			throw new ProtocolException("WD-ICA30 cannot connect to a server that doesn't support Unicode");

		for (int i = 0; i < count; i++) {
			remaining--;
			ModuleBase module = modules[i];

			// buf is shared by all modules, so it is emptied before each one.
			buf.reset();
			writeDriverHeader(buf, module);
			writeDriver(buf, module);
			byte[] bytes = buf.toByteArray();
			int len = bytes.length;
			// Fills the placeholders left by writeDriverHeader: the length goes low byte first, so
			// 300 bytes become 0x2C, 0x01, and byte 2 gets the count of frames still to come.
			bytes[0] = (byte)len;
			bytes[1] = (byte)(len >> 8);
			bytes[2] = (byte)remaining;

			sendFrame(bytes);
		}
	}

	/**
	 * Writes the header that starts every module frame: three placeholder bytes, the module's kind
	 * and versions, its file name and description through writeFixedString with widths 12 and 8
	 * (each followed by a zero), then its packed date, packed time and flags.
	 */
	private final void writeDriverHeader(ByteArrayOutputStream stream, ModuleBase driver) {
		PacketWriter.writeShort(stream, 0);
		stream.write(0); 
		stream.write(driver.getKind());
		stream.write(driver.getMajorVersion());
		stream.write(driver.getMinorVersion());
		WinstationDriver.writeFixedString(stream, driver.getFileName(), 12);
		stream.write(0);
		WinstationDriver.writeFixedString(stream, driver.getDescription(), 8);
		stream.write(0);

		Date date = driver.getDate();
		// The date is read in the default time zone and locale, so the packed values follow the
		// machine's clock settings.
		Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());
		calendar.setTime(date);

		// DOS-style packed date and time
		int day = calendar.get(Calendar.DATE);
		// The year is stored as an offset from 1980 in bits 9-15, the month in bits 5-8 and the
		// day in bits 0-4.
		int year = calendar.get(Calendar.YEAR) - 1980;
		int datePacked = (((calendar.get(Calendar.MONTH) << 5) & 0x01E0) | (year << 9) & 0xFE00 | (day & 0x001F));

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Hour in bits 11-15, minute in bits 5-10 and half the seconds in bits 0-4: 13:45:30 gives
		// 26624 + 1440 + 15 = 28079.
		int timePacked = (((minute << 5) & 0x07E0) | (hour << 11) & 0xF800 | (calendar.get(Calendar.SECOND) / 2) & 0x001F);

		PacketWriter.writeShort(stream, datePacked);
		PacketWriter.writeShort(stream, timePacked);
		PacketWriter.writeInt(stream, driver.getFlags());
	}

	/**
	 * Picks the module's block by type in this order; a module that matches none writes nothing
	 * after its header. Any WinstationDriver, this one included, writes through writeSessionInfo.
	 */
	private final void writeDriver(PatchableByteArrayOutputStream buf, ModuleBase driver) {

		if (driver instanceof WinstationDriver) {

			((WinstationDriver) driver).writeSessionInfo(buf);
		} else if (driver instanceof TransportDriver) {
			writeTransportInfo(buf, (TransportDriver) driver);
		} else if (driver instanceof ProtocolDriver) {
			writeProtocolDriver(buf, (ProtocolDriver) driver);

		} else if (driver instanceof VirtualDriver) {
			writeVirtualInfo(buf, (VirtualDriver) driver);

		} else if (driver instanceof ResourceModule) {
			writeLogonInfo(buf, (ResourceModule) driver);
		}
	}

	/**
	 * Writes the protocol id, three zero bytes, then the driver's own handshake. Id 11 marks
	 * encryption as required; handleIncoming then ends the handshake with an error unless a reply
	 * with opcode 4 carried 11 at byte 8.
	 */
	private final void writeProtocolDriver(PatchableByteArrayOutputStream buf, ProtocolDriver driver) {

		buf.write((byte)driver.getProtocolId());
		buf.write(0); 
		buf.write(0); 
		buf.write(0); 
		driver.writeHandshake(buf);

		if (driver.getProtocolId() == 11)
			encryptionRequired = true;
	}

	/**
	 * Under v5 appends the flag, the level, a zero short and serverLevel after the base fields,
	 * and getEncryptionFlag may zero the flag here. When capabilities were exchanged, the client
	 * list follows as a length and an offset fixup.
	 */
	public void writeSessionInfo(PatchableByteArrayOutputStream buf) {
		super.writeSessionInfo(buf);

		if (v5Protocol) {
			buf.write(getEncryptionFlag());
			buf.write(getEncryptionLevel());
			PacketWriter.writeShort(buf, 0);
			PacketWriter.writeShort(buf, serverLevel); 
		}

		if (capabilitiesReceived && clientCapabilities.size() != 0) {
			byte[] bytes = clientCapabilities.toBytes();
			PacketWriter.writeShort(buf, bytes.length);

			if (bytes.length == 0)
				buf.writeByte((byte)0);
			else
				buf.addOffset16Fixup(bytes);
		}
	}
	/**
	 * The handshake data always takes 19 bytes, cut or padded with zeros, plus a closing zero: a
	 * 5-byte array gives 5 data bytes, 14 zeros and the final 0.
	 */
	private static final void writeTransportInfo(PatchableByteArrayOutputStream buf, TransportDriver driver) {
		PacketWriter.writeShort(buf, driver.getProtocolVersion());
		PacketWriter.writeShort(buf, driver.getMaxPayload());
		byte[] address = driver.getHandshakeData();
		int length = address.length;
		if (length > 19) length = 19;

		buf.write(address, 0, length);
		if (length < 19)
			for (int i = length; i < 19; i++)
				buf.write(0);
		buf.write(0);
	}

	/**
	 * After the mask and flags comes a 7-byte block whose first byte is 1, 2, 3 or 0 by driver
	 * kind. Display and callback drivers add width and height (the extended values when negotiate
	 * set highThroughput), the clipboard driver adds its length, and any other driver writes seven
	 * zeros. The driver then appends its own settings.
	 */
	private final void writeVirtualInfo(PatchableByteArrayOutputStream buf, VirtualDriver driver) {

		PacketWriter.writeInt(buf, driver.getFlagMask());
		buf.write(driver.getFlags());

		if (driver instanceof DisplayVirtualDriver) {
			DisplayVirtualDriver display = (DisplayVirtualDriver) driver;
			buf.write(1);
			buf.write(0);
			buf.write(0);
			if (highThroughput) {
				PacketWriter.writeShort(buf, display.getWidthEx());
				PacketWriter.writeShort(buf, display.getHeightEx());
			} else {
				PacketWriter.writeShort(buf, display.getWidth());
				PacketWriter.writeShort(buf, display.getHeight());
			}
		} else if (driver instanceof ClipboardVirtualDriver) {
			ClipboardVirtualDriver clipboard = (ClipboardVirtualDriver) driver;
			buf.write(2);
			buf.write(0);
			buf.write(0);
			PacketWriter.writeInt(buf, clipboard.getLength());
		} else if (driver instanceof DriverCallback) {
			DriverCallback callback = (DriverCallback) driver;

			buf.write(3);
			buf.write(0);
			buf.write(0);
			if (highThroughput) {
				PacketWriter.writeShort(buf, callback.getWidthEx());
				PacketWriter.writeShort(buf, callback.getHeightEx());
			} else {
				PacketWriter.writeShort(buf, callback.getWidth());
				PacketWriter.writeShort(buf, callback.getHeight());
			}

		} else {
			buf.write(0);
			buf.write(0);
			buf.write(0);
			buf.write(0);
			buf.write(0);
			buf.write(0);
			buf.write(0);
		}
		driver.onSettings(buf);
	}

	/**
	 * Raises the domain, user name and password limits to 256 characters; writeLogonInfo calls it
	 * when ipv6Capable is set.
	 */
	private final void resetLimits() {
		maxDomainLength = MAX_STR_A;
		maxUsernameLength = MAX_STR_A;
		maxPasswordLength = MAX_STR_A;
	}
	/**
	 * Returns the character count including the NUL. For null it returns 0 and appends nothing, so
	 * a null string takes no space in the block.
	 */
	private static final int appendString(String text, StringBuffer buffer) {
		int length = 0;
		if (text != null) {
			length = text.length() + 1;
			buffer.append(text);
			buffer.append("\0");
		}
		return length;
	}

	/**
	 * Cuts the text to max characters first: "abcdef" with max 4 appends "abcd" and a NUL and
	 * returns 5.
	 */
	private static final int appendTruncated(String text, StringBuffer buffer, int max) {
		return appendString(text != null ? text.substring(0, Math.min(max, text.length())) : null, buffer);
	}

	/**
	 * Writes the logon block: flags, keyboard layout, then every string as little-endian UTF-16,
	 * placed through offset fixups in the order it was appended, with fixed fields in between.
	 * This method is reached only from writeDriver inside sendConnectRequest, after its version
	 * check, so serverVersion is at least 6 and the strings are always scrambled with a random
	 * seed.
	 */
	private final void writeLogonInfo(PatchableByteArrayOutputStream buf, ResourceModule module) {

		if (ipv6Capable) resetLimits();

		int flags = 0x00000000;

		// Bit 0 marks an available module, bit 2 is always set and bit 6 marks SSL.
		if (module.isAvailable()) flags |= 0x00000001;

		flags |= 0x00000004;
		if (sslEnabled) flags |= 0x00000040;
		PacketWriter.writeInt(buf, flags);

		PacketWriter.writeInt(buf, keyboardLayout);
		Object placeholder = null;

		StringBuffer stringBuffer = new StringBuffer();

		int domainLength;
		int usernameLength;
		int passwordLength;

		// Real credentials go in only when shouldSkipKey holds and extendedCapable is false;
		// otherwise the three slots are appended as null and take zero bytes.
		boolean sendCredentials = shouldSkipKey(encryptionMode, domain) && !extendedCapable;

		if (!sendCredentials) {
			domainLength = appendTruncated(null, stringBuffer, maxDomainLength);
			usernameLength = appendTruncated(null, stringBuffer, maxUsernameLength);
			passwordLength = appendTruncated(null, stringBuffer, maxPasswordLength);
		} else {
			domainLength = appendTruncated(domain, stringBuffer, maxDomainLength);
			usernameLength = appendTruncated(username, stringBuffer, maxUsernameLength);
			passwordLength = appendTruncated(password, stringBuffer, maxPasswordLength);
		}
		// The path is limited to MAX_STR_A, 256 characters; the limits that follow range from 20
		// to 256.
		int pathLength = appendTruncated(module.getPath(), stringBuffer, MAX_STR_A);
		int workLength = appendTruncated(workDirectory, stringBuffer, MAX_STR_B); 

		int programLength = appendTruncated(initialProgram, stringBuffer, MAX_STR_C); 

		// zero stays 0, so the sixth fixup below covers no bytes.
		int zero = 0;

		int clientNameLength = appendTruncated(clientName, stringBuffer, MAX_STR_D); 

		// A null entry keeps its zero-length slot, so the fixup sequence keeps its shape.
		int reservedLength = appendTruncated(null, stringBuffer, MAX_STR_E); 

		int launcherLength = appendTruncated(launcher, stringBuffer, MAX_STR_F); 

		int clientVersionLength = appendTruncated(clientVersion2, stringBuffer, MAX_STR_G); 

		// Counts are doubled because each character becomes two bytes: "abcd" plus its NUL is 5
		// characters, 10 bytes.
		int domainBytes = domainLength * 2;
		int usernameBytes = usernameLength * 2;
		int passwordBytes = passwordLength * 2;
		int pathBytes = pathLength * 2;
		int workBytes = workLength * 2;
		int programBytes = programLength * 2;
		int zeroBytes = zero * 2;
		int clientNameBytes = clientNameLength * 2;
		int reservedBytes = reservedLength * 2;
		int launcherBytes = launcherLength * 2;
		int clientVersionBytes = clientVersionLength * 2;

		// strings are sent as little-endian UTF-16
		byte[] bytes = new byte[stringBuffer.length() * 2];
		int pos = 0;
		for (int i = 0; i < stringBuffer.length(); i++) {
			// Low byte first: 'A' (0x0041) becomes 0x41, 0x00.
			bytes[pos++] = (byte) stringBuffer.charAt(i);
			bytes[pos++] = (byte) (stringBuffer.charAt(i) >> 8);
		}

		byte seed = 0;
		int encrypted = 0;

		if (serverVersion != 0) {
			Random random = new Random();
			encrypted = 1;
			seed = (byte) random.nextInt();
			scramble(bytes, seed);
		}

		// Tells the server whether the strings are scrambled and with which seed; both bytes come
		// before any fixup.
		buf.write((byte) encrypted);
		buf.write(seed);
		// offset walks through bytes in append order and each fixup takes the next slice, so
		// moving or dropping a string needs the same change in both places.
		int offset = 0;

		buf.addOffset16Fixup(bytes, offset, domainBytes);
		offset += domainBytes;
		buf.addOffset16Fixup(bytes, offset, usernameBytes);
		offset += usernameBytes;
		buf.addOffset16Fixup(bytes, offset, passwordBytes);
		offset += passwordBytes;
		buf.addOffset16Fixup(bytes, offset, pathBytes);
		offset += pathBytes;
		buf.addOffset16Fixup(bytes, offset, workBytes);
		offset += workBytes;
		buf.write(0);
		buf.write(0);
		buf.write(0);
		buf.write(0);
		buf.write(0);
		buf.write(0);
		buf.addOffset16Fixup(bytes, offset, zeroBytes);
		offset += zeroBytes;

		PacketWriter.writeShort(buf, 1684);

		buf.addOffset16Fixup(bytes, offset, clientNameBytes);
		offset += clientNameBytes;

		// Derived from the buffer size at this point, so any byte added earlier changes it.
		PacketWriter.writeShort(buf, buf.size() + 22);

		PacketWriter.writeShort(buf, bytes.length);

		buf.addOffset16Fixup(bytes, offset, reservedBytes);
		offset += reservedBytes;
		PacketWriter.writeShort(buf, 0x0001);
		PacketWriter.writeShort(buf, 0x0000);
		PacketWriter.writeShort(buf, keyboardType);
		// The top byte of keyboardType decides the next six bytes. With bit 7 set it goes through
		// StringUtils.mapSpecialByte: the low byte of the result is written here and its high byte
		// in the last short. Otherwise the byte is written as is and the last short is zero.
		byte typeHigh = (byte) (keyboardType >>> 24);

		if ((typeHigh & 0x80) != 0) {
			int mapped = StringUtils.mapSpecialByte(typeHigh);
			buf.write((byte) mapped);
			buf.write((byte) (keyboardType >>> 16));
			PacketWriter.writeShort(buf, 0x0000);
			PacketWriter.writeShort(buf, mapped >>> 8);
		} else {

			buf.write(typeHigh);
			buf.write((byte) (keyboardType >>> 16));
			PacketWriter.writeShort(buf, 0x0000);
			PacketWriter.writeShort(buf, 0x0000);
		}
		buf.addOffset16Fixup(bytes, offset, launcherBytes);
		offset += launcherBytes;
		buf.addOffset16Fixup(bytes, offset, clientVersionBytes);
		offset += clientVersionBytes;
	}

	// chained XOR obfuscation of the logon strings
	private static void scramble(byte[] bytes, byte seed) {

		// A null array is left unchanged.
		if (bytes == null) return;

		// The first byte has no byte before it, so it is mixed with seed | 0x43 instead.
		bytes[0] ^= seed | 0x43;

		// Each later byte is XORed with the seed and with the byte before it as already changed,
		// so byte i is recovered as bytes[i] ^ bytes[i-1] ^ seed on the changed array.
		for (int i = 1; i < bytes.length; i++)
			bytes[i] ^= bytes[i - 1] ^ seed;
	}
	/**
	 * Handles one reply to the connect frames. Bytes 0-1 are a little-endian length, byte 2 is the
	 * number of replies still to come and byte 3 is an opcode. The reply with a remaining count of
	 * 0 completes the handshake and starts input, timers and flow control.
	 */
	private final void handleIncoming(byte[] packet) throws IOException {

		// The masks remove sign extension: 0x34 and (byte)0x92 give 0x9234 rather than a negative
		// value.
		int length = (packet[0] & 0xFF) | ((packet[1] << 8) & 0xFF00);
		int remaining = packet[2] & 0xFF;
		int opcode = packet[3] & 0xFF;

		// Matches the protocol id 11 that writeProtocolDriver marks as required.
		if (opcode == 0x04 && packet[8] == 11)
			encryptionSupported = true;

		if ((opcode == CMD_CONNECT) && v5Protocol) {

			int version = packet[6] & 0xFF;

			// The server values start at byte 26, past an 8-byte prefix and 18 bytes that are not
			// read here.
			int pos = 8 + 18; 

			encryptionFlag = packet[pos++];
			encryptionLevel = packet[pos++];

			maxPacketLength = ((packet[pos++] & 0xFF)
					| ((packet[pos++] << 8) & 0xFF00));
			serverLevel = ((packet[pos++] & 0xFF)
					| ((packet[pos++] << 8) & 0xFF00));

			// Two more shorts are present only when capabilities were exchanged, so where the code
			// page is read depends on this flag.
			if (capabilitiesReceived) {
				int capsLength = (packet[pos++] & 0xFF)
						| ((packet[pos++] << 8) & 0xFF00);
				int capsOffset = (packet[pos++] & 0xFF)
						| ((packet[pos++] << 8) & 0xFF00);

				// Rejects a list whose end lies past the packet: offset 40 with length 30 needs at
				// least 70 bytes.
				if (capsOffset + capsLength > packet.length)
					throw new ProtocolException("Invalid capability list length: " + capsLength);

				// The reply's list is loaded into clientCapabilities, so later lookups such as the
				// cookie limit see the server's answer.
				clientCapabilities.load(packet, capsOffset);

				Capability cap = clientCapabilities.find(6);
				if (cap != null && cap instanceof BitmapCapability) {
					BitmapCapability bitmap = (BitmapCapability) cap;
					// A persistent bitmap capability turns on seamless mode: its cellWidth
					// replaces the ping delay and its cellCount sizes the flow control.
					if (bitmap.isPersistent()) {

						seamlessEnabled = true;
						channelMonitorDelay = bitmap.cellWidth;
						responseHandler = new FlowControl(this, bitmap.cellCount, bitmap.cellCount);
						if (bitmap.isCompressed())
							seamlessAux = true;
					}
				}

				Capability ext = clientCapabilities.find(13);
				if (ext != null && ext instanceof ExtendedCapability)
					fontCapability = (ExtendedCapability) ext;
			}
			if (version >= 9) {

				codePage = (packet[pos++] & 0xFF) | ((packet[pos++] << 8) & 0xFF00);
			}
		}

		if (remaining == 0) {

			// Checked only at the end, because the opcode-4 reply that shows support may come in
			// this reply or any earlier one.
			if (encryptionRequired && !encryptionSupported)
				throw new ProtocolException("WD-ICA30 server doesn't support the requested encryption");

			// The chain is configured with the level and packet length the server has just sent.
			if (isEncrypted() || serverLevel == 3 || serverLevel == 4)
				reduceChain.configure(getEncryptionLevel(), maxPacketLength, serverLevel);

			startSession();

			channel.setAdaptive(serverLevel < 3);
			
			channel.enable();   
			
			ReducerDispatcher.getHeader2(); 
			
			if (isEncrypted() || serverLevel == 3 || serverLevel == 4) {
				byte level = getEncryptionFlag();
				reducerDispatcher.configure(level, maxPacketLength, (level>0 || serverLevel==3 || serverLevel==4) ? serverLevel : 0);
			}
			
			if (virtualWriteTimer != null && virtualWriteTimer.isAlive()) {
				virtualWriteTimer.stopLoop();
				virtualWriteTimer = new TimerThread(this, 20, "VWT");
			}
			virtualWriteTimer.start();
			
			// Input opens only now, once the reducers and channel are ready; resumeInput also
			// starts the mouse timer.
			resumeInput();
			
			if (seamlessEnabled)
				responseHandler.start();
		}
	}

	/**
	 * Reads the session settings from the profile. For the ZL modes, compression and EUKS, values
	 * in the user WFClient section are read first and then replaced by a same-named top-level key.
	 * The input queue and virtual-write timer are created even without a profile, because
	 * handleIncoming starts that timer.
	 */
	public final void process(IcaProfileReader profile) {
		super.process(profile);
		if (profile != null) {

			encryptionMode = EncryptionSelector.getEncryptionLevel(profile);
			username = profile.getString("username", null);
			domain = profile.getString("domain", null);
			password = profile.getString("password", null);

			initialProgram = profile.getString("InitialProgram", null);
			workDirectory = profile.getString("workdirectory", null);
			highThroughputEnabled = profile.getBoolean("WDHighThroughput", true);

			String param = profile.getString("param", null);

			if (param != null && initialProgram != null && initialProgram.startsWith("#"))
				initialProgram = "#\"" + initialProgram.substring(1) + "\" \"" + param + "\""; 

			clientName = IcaProfileHelper.getClientName(profile);
			int mouseTimerMs = profile.getIntInSection("user", "WFClient", "MouseTimer", 10, MOUSE_TIMER_MS);
			// A negative period falls back to 150 ms; 0 creates no mouse timer, so moves are then
			// sent at once.
			if (mouseTimerMs < 0)
				mouseTimerMs = MOUSE_TIMER_MS;
			if (mouseTimerMs > 0) {
				mouseTimer = new TimerThread(this, mouseTimerMs, "ICA30WinstationDriver.MouseTimer");
				lastMousePosition = new Point(0, 0);
			}
			channelMonitorDelay = profile.getIntInSection("user", "WFClient", "ChannelMonitorDelay", 10, 20);

			zlMouseMode = profile.getIntInSection("user", "WFClient", "ZLMouseMode", 10, MODE_TWO);
			zlMouseMode = profile.getInt("ZLMouseMode", 10, zlMouseMode);
			setMouseCaptured(zlMouseMode == MODE_ONE); 

			zlKeyboardMode = profile.getIntInSection("user", "WFClient", "ZLKeyboardMode", 10, MODE_ZERO);
			zlKeyboardMode = profile.getInt("ZLKeyboardMode", 10, zlKeyboardMode);

			zlMouseLowLimit = profile.getIntInSection("user", "WFClient", "ZLMouseLowLimit", 10, MOUSE_TIMER_MS);
			zlMouseHiLimit = profile.getIntInSection("user", "WFClient", "ZLMouseHiLimit", 10, 250);

			readCompressionOptions(profile);
			readKeyboardOptions(profile);
			keyboardDebug = profile.getBoolean("KeyboardDebug", false);
			logKeyboard = profile.getBooleanInSection("user", "wfclient", "LogKeyboard", false);
			autoLogonAllowed = profile.getBoolean("AutoLogonAllowed", false);
			equivalencyOnXp = profile.getBoolean("SupportTSEquivalencyOnWinXP", true);

			clientVersion2 = "8.2"; 

			launcher = profile.getString("launcher", "PN Classic/Others"); 

			sslEnabled = readSslEnable(profile);
		}

		inputQueue = new ChannelBuffer();
		virtualWriteTimer = new TimerThread(this, 20, "VWT");
	}

	/**
	 * True only when SSLEnable is true and Address starts with ";". SSLEnable is looked up first
	 * as a top-level key, then in the user WFClient section, and an absent setting counts as
	 * false.
	 */
	private final boolean readSslEnable(IcaProfileReader profile) {
		boolean result;
		String address = profile.getString("Address", null);
		Boolean sslFlag = profile.findBoolean("SSLEnable");

		if (sslFlag == null)
			sslFlag = profile.findBooleanInSection("user", "WFClient", "SSLEnable");

		result = sslFlag == null ? false : sslFlag.booleanValue();
		return result && address != null && address.startsWith(";");
	}

	public final void onSessionStart() {

	}
	private final synchronized void stopInput() {
		inputEnabled = false;
	}
	/**
	 * Starts the mouse timer if it exists and is not running yet, then opens input.
	 */
	private final synchronized void resumeInput() {
		if (mouseTimer != null && !mouseTimer.isAlive())
			mouseTimer.start();
		inputEnabled = true;
	}
	/**
	 * Closes input first, so no more key or mouse packets are built. Each running timer is then
	 * stopped and cleared, so onTick no longer recognises a late tick from it. The size listener
	 * is removed and sessionReady reset before the base class finishes.
	 */
	public final void disconnect(int reason, Throwable error) {
		stopInput();
		try {
			if (mouseTimer != null && mouseTimer.isAlive()) {
				mouseTimer.stopLoop();
				mouseTimer = null;
			}
			if (pingTimer != null && pingTimer.isAlive()) {
				pingTimer.stopLoop();
				pingTimer = null;
			}
			if (virtualWriteTimer != null && virtualWriteTimer.isAlive()) {
				virtualWriteTimer.stopLoop();
				virtualWriteTimer = null;
			}
		} catch (NullPointerException ignored) {}
		if (sessionUi != null && keyInputHandler != null) {
			sessionUi.removeSizeListener(keyInputHandler);
		}
		sessionReady = false;
		super.disconnect(reason, error);
	}
	public final void onTick(TimerThread timer) {
		if (timer == virtualWriteTimer) {
			pumpReceive();
		} else if (timer == mouseTimer) {

			// Pointer moves are coalesced: sendPointerEvent drops plain moves while this timer
			// exists, and each tick sends one move with flags 1, only if the position changed
			// since the last tick.
			Point last = lastMousePosition;
			Point current = cursorPosition;
			if (last.x != current.x || last.y != current.y) {
				sendMouseMove(cursorPosition, 1);
				last.x = current.x;
				last.y = current.y;
			}
		} else if (timer == pingTimer) {
			if (responseHandler != null)
				responseHandler.tick();
		} else if (timer == chordTimer)
			cancelChord();
	}
	/**
	 * Accepts a single handler: setting the same one again is allowed, while a different one
	 * throws.
	 */
	public void setGraphicsHandler(GraphicsHandler handler) {
		if (pingListener != null && pingListener != handler)
			throw new IllegalStateException("Cannot support multiple ping listeners");
		pingListener = handler;

		if (responseHandler != null)
			responseHandler.tick();
	}
	public void endSession() {

		if (pingListener != null) {
			pingListener.attachTo(this);
		}
	}
	public void beginSession() {

		// The period is channelMonitorDelay seconds: a value of 20 gives a 20000 ms timer.
		pingTimer = new TimerThread(this, channelMonitorDelay * 1000, "ICA30WinstationDriver.PingTimer");
		pingTimer.start();
	}
	/**
	 * Acts only for settings of mode 2: turns mouse capture and the keyboard on; clearBuffers
	 * turns them off again.
	 */
	public void stopTimers() {

		if (zlMouseMode == MODE_TWO)
			setMouseCaptured(true);

		if (zlKeyboardMode == MODE_TWO && inputSink != null)
			inputSink.setKeyboardEnabled(true);
	}
	public void clearBuffers() {

		if (zlMouseMode == MODE_TWO)
			setMouseCaptured(false);

		if (zlKeyboardMode == MODE_TWO && inputSink != null)
			inputSink.setKeyboardEnabled(false);
	}
	public CapabilitySet getCapability() {
		return clientCapabilities;
	}

	/**
	 * Every set given here gets a LicensingCapability carrying equivalencyOnXp.
	 */
	public void setCapability(CapabilitySet caps) {
		clientCapabilities = caps;

		clientCapabilities.add(new LicensingCapability(equivalencyOnXp));
	}
	public final String[] getSlotNames() {
		return CHANNEL_NAMES;
	}
	public final int[] getSlotIndices() {
		return CHANNEL_CODES;
	}

	/**
	 * Clears the static beepEnabled, which turns off mouse chording for every instance.
	 */
	public void flushOutput() {
		beepEnabled = false;
	}

	/**
	 * Turns a pointer event into a mouse report and holds a button press back briefly, so that two
	 * presses close together go out as one chord. Trace: a press with 0x02 is held and starts the
	 * 80 ms timer. A 0x08 press inside that time becomes (flags & ~0x0A) | 0x20, with buttonState
	 * 0x14. A later 0x04 release becomes 0x40 and is held back while 0x10 is still expected, and
	 * the 0x10 release then sends the single 0x40.
	 */
	public final void sendPointerEvent(int x, int y, int flags) {
		Point point = cursorPosition;
		point.x = x;
		point.y = y;

		int pressed = buttonState & flags;

		if (pressed != 0) {

			flags = (flags & ~buttonState) | 0x40;
			buttonState &= ~pressed;

			if (buttonState != 0)
				return;
		}
		// Plain moves are left to the mouse timer whenever it exists.
		if (flags == 0x01 && (mouseTimer != null)) {
			return;
		}

		if (beepEnabled) {
			// left and right buttons pressed together are sent as a chord
			int chordBits = flags & 0x0A;

			synchronized (this) {
				if (chordBits != 0) {
					if (!chordPending) {

						chordPending = true;
						chordX = x;
						chordY = y;
						chordFlags = flags;
						chordTimer = new TimerThread(this, MOUSE_CHORD_DELAY, "WD Mouse Chording Check");
						chordTimer.start();

						return;
					} else if (chordBits != (chordFlags & 0x0A)) {

						chordPending = false;
						chordTimer.stopLoop();
						chordTimer = null;
						flags = (flags & ~0x0A) | 0x20;
						buttonState = 20;
					}
				} else if (chordPending) {

					// Any other event first sends the held press.
					cancelChord();
				}
			}
		}

		sendMouseMove(point, flags);
	}

	/**
	 * Wheel events are dropped unless negotiate found the server's InputCapability with its
	 * fast-path flag set.
	 */
	public void sendWheelEvent(int x, int y, int flags, short wheel) {

		if (!zlMouseSupported)
			return;

		Point point = cursorPosition;
		point.x = x;
		point.y = y;

		sendMouseWheel(point, flags, wheel);
	}
	/**
	 * Runs from the chord timer or from another pointer event. It sends the held press at its own
	 * coordinates, which also moves cursorPosition there.
	 */
	private synchronized void cancelChord() {
		if (chordTimer != null) {
			chordTimer.stopLoop();
		}
		if (chordPending) {
			chordPending = false;
			Point point = cursorPosition;
			point.x = chordX;
			point.y = chordY;
			sendMouseMove(point, chordFlags);
		}
	}
	public final void sendKey(int event) {
	}

	/**
	 * localIme decides whether the IME helper is switched on. An open IME session is closed when a
	 * session arrives and is reopened here only if startSession has already run.
	 */
	public void setSession(ConnectionContext session) {
		super.setSession(session);

		sessionUi = session.uiHandler;

		IMEHandler.getInstance().setEnabled(!localIme);
		if (imeSessionOpen) {
			IMEHandler.getInstance().setEnabled(false);
			imeStarted = false;
			imeSessionOpen = false;
		}

		if (session != null) {
			if (keyInputHandler != null) {
				sessionUi.addSizeListener(keyInputHandler);
				keyInputHandler.applySize(sessionUi.getBaseSize());
			}

			synchronized (this) {
				if (sessionReady)
					beginImeSession();
			}
		}
	}
	private void beginImeSession() {

		if (!imeSessionOpen) {
			imeStarted = true;
			IMEHandler.getInstance().setEnabled(true);
			imeSessionOpen = true;
		}
	}
	/**
	 * Returns the keyboard layout id read from the profile.
	 */
	public int getCapabilities() {
		return keyboardLayout;
	}
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
		if (uiHandler != null)
			uiHandler.setCursor(cursor);
	}
	/**
	 * Type 0 closes input, sends a disconnect, clears the dispatcher, drops v5 and resets the
	 * chain, then returns true. sendDisconnect disables the chain's bypass, so enableBypass must
	 * come after it. Type 1 only disconnects and logs, and its false result is what
	 * writeByteChecked returns; any other type throws.
	 */
	private final boolean handleTermination(byte type) throws ProtocolException {
		switch (type) {
			case 0:

				inputEnabled = false;
				sendDisconnect();
				reducerDispatcher.clearState();
				v5Protocol = false;
				reduceChain.reset();
				reduceChain.enableBypass();
				return true;

			case 1:

				sendDisconnect();
				logError(null);
			
				return false;

			default:
				throw new ProtocolException("Invalid termination type: " + type);
		}
	}
	/**
	 * Both arguments are ignored; the platform's default beep sounds.
	 */
	private final void beep(int a, int b) {

		java.awt.Toolkit.getDefaultToolkit().beep();
	}
	/**
	 * Only block type 1 with 1 as its second byte does anything: it sends the credentials through
	 * sendClientInfo.
	 */
	private final void handleCommandBlock(byte[] block) {
		switch (block[0]) {

			case 1:

				if (block[1] == 0x01)
					sendClientInfo();
				break;

			default:
				break;
		}
	}

	/**
	 * Reads one server command of the given length from the shared context buffer and acts on it,
	 * returning false only for a type-1 termination. The buffer is flipped for reading first and
	 * cleared after the switch, which also drops any payload a case did not read.
	 */
	public final boolean writeByteChecked(byte command, int length) throws IOException {

		MemoryBuffer reader = context;
		boolean result = true;

		reader.flip();
		switch (command) {

			case CMD_FIRST_BYTE :

				{

					int count = 0;

					// The optional short is the server version; it is passed to sendConnectRequest
					// even when it is zero.
					if (length != 0)
						count = reader.readShort();

					// Only a version above 6 carries capabilities, in the rest of the payload
					// (length minus the 2-byte version). The client list is built first, so that
					// it exists before the connect frames are written.
					if (count > 0x0006) {
						byte[] bytes = new byte[(length - 2)];
						reader.readBytes(bytes, 0, (length - 2));
						capabilitiesReceived = true;
						buildCapabilities();
						serverCapabilities = new CapabilitySet();
						serverCapabilities.load(bytes, 0);
					}

					sendConnectRequest(count);
				}
				break;

			case CMD_CONNECT :

				{
					byte[] packet = new byte[length];
					reader.readBytes(packet, 0, length);
					handleIncoming(packet);
				}
				break;

			case CMD_TERMINATE :

				// The first byte is the type; the rest of the command is skipped.
				byte termination = reader.readByte();
				if (length > 1)
					reader.skip(length - 1);
				result = handleTermination(termination);
				break;

			case CMD_RESERVED_16 :

				reader.skip(1);
				break;

			case CMD_RESERVED_18 :

				reader.skip(3);
				break;

			case CMD_RESERVED_20 :

				reader.skip(1);
				break;

			case CMD_RESERVED_21 :
				reader.skip(length);
				break;

			case CMD_RESERVED_22 :
				reader.skip(length);
				break;

			case CMD_RESERVED_23 :
				reader.skip(length);
				break;

			case CMD_RESERVED_24 :
				reader.skip(length);
				break;

			case CMD_RESERVED_25 :
				reader.skip(5);
				break;

			case CMD_RESERVED_26 :
				reader.skip(6);
				break;

			case CMD_BEEP :

				// Both values are read to consume the payload, even though beep ignores them.
				beep(reader.readInt(), reader.readInt());
				break;

			case CMD_RESERVED_28 :
				reader.skip(4);
				break;

			case CMD_RESERVED_29 :
				reader.skip(1);
				break;

			case CMD_RESERVED_30 :
				reader.skip(2);
				break;

			case CMD_RESERVED_31 :

				reader.skip(1);
				break;

			case CMD_RESERVED_32 :

				reader.skip(1);
				break;

			case CMD_RESERVED_33 :

				reader.skip(1);
				break;

			case CMD_RESERVED_34 :
				reader.skip(1);
				break;

			case CMD_RESERVED_35 :

				reader.skip(7);
				break;

			case CMD_RESERVED_36 :

				reader.skip(7);
				break;

			case CMD_RESERVED_37 :

				reader.skip(7);
				break;

			case CMD_RESERVED_38 :
				reader.skip(7);
				break;

			case CMD_RESERVED_39 :
			case CMD_RESERVED_40 :
			case CMD_RESERVED_41 :
			case CMD_RESERVED_42 :
			case CMD_RESERVED_8 :
				break;

			case CMD_RESERVED_43 :
				reader.readShort();
				break;

			case CMD_RESERVED_44 :
				reader.skip(1);
				break;

			case CMD_RESERVED_45 :
				reader.skip(1);
				break;

			case CMD_RESERVED_46 :
				reader.skip(1);
				break;

			case CMD_RESERVED_47 :
			case CMD_RESERVED_48 :
			case CMD_RESERVED_49 :
				throw new RuntimeException("Command re-processing is invalid.");

			case CMD_RESERVED_51 :

				if (length != 0)
				 reader.skip(length);
				notifyListeners(1);
				break;

			case CMD_RESERVED_52 :

				if (length != 0)
				 reader.skip(length);
				notifyListeners(2);
				break;

			case CMD_RESERVED_53 :

				reader.skip(1);
				break;

			case CMD_RESERVED_54 :
				reader.skip(3);
				break;

			case CMD_LEDS :

				onLedReport(reader.readByte());
				break;

			case CMD_RESERVED_56 :
				reader.skip(2);
				break;

			case CMD_SET_STRING :

				// Payload: a 7-byte ASCII name, one skipped byte, then the raw value stored under
				// that name. If the charset lookup fails, the command is dropped without notice.
				byte[] data = new byte[length];
				reader.readBytes(data, 0, length);

				try {
					String name = new String(data, 0, 7, PlatformInfo.getEncodingAlias("ASCII"));
					byte[] valueBytes = new byte[length - 8];
					System.arraycopy(data, 8, valueBytes, 0, valueBytes.length);
					sessionHandler.storeRawValue(name, valueBytes);
				} catch (UnsupportedEncodingException e) {}
				break;

			case CMD_RESERVED_63: 

				// The flow controller reads the payload itself from the buffer; before seamless
				// mode starts, the payload is left for the clear.
				if (responseHandler != null)
					responseHandler.onMessage(reader, length);
				break;

			case CMD_COOKIE: {

				// Cookie commands are handled only when the exchanged list holds capability 10,
				// whose maximum size limits cookies in both directions; without it the payload is
				// dropped by the clear below.
				Capability cap = clientCapabilities.find(10);
				if (cap != null) {

					PointerCapability cookieLimit = (PointerCapability) cap;
					byte cookieCommand = reader.readByte();

					switch (cookieCommand) {

						case 1 :
							// length now counts only the cookie after the subcommand byte; an
							// oversized cookie is reported as null and left unread.
							length--;
							if (length > cookieLimit.getMaxSize()) {
								if (transportHandler != null)
									transportHandler.onReceive(null);
								break;
							}

							byte[] cookie = new byte[length];
							reader.readBytes(cookie, 0, length);

							if (transportHandler != null)
								transportHandler.onReceive(cookie);
							break;

						case 2 :
							byte[] handshake = null;

							// An absent or oversized handshake is answered with an empty cookie.
							if (transportHandler != null && (handshake = transportHandler.getHandshake()) != null && handshake.length <= cookieLimit.getMaxSize()) {
								sendCookie(handshake);
							} else {
								sendCookie(null);
							}
							break;

						default :

							throw new ProtocolException("Unknown cookie command: " + StringUtils.toHexByte(cookieCommand));
					}
				}
				break;
			}
			case CMD_COMMAND_BLOCK :

				byte[] block = new byte[length];
				reader.readBytes(block, 0, length);
				handleCommandBlock(block);
				break;
			default :
				throw new ProtocolException("Unknown command: " + StringUtils.toHexByte(command));
		}

		reader.clear();
		return result;
	}

	/**
	 * Cached in static fields, so once any instance has asked, every instance returns the same
	 * value.
	 */
	public final int getClientType() {

		if (connectionKindKnown)
			return connectionKind;

		connectionKind = CLIENT_TYPE;
		connectionKindKnown = true;
		return connectionKind;
	}
	public final boolean usesCompression() {
		return true;
	}
	public final boolean usesEncryption() {
		return true;
	}
	public final int getWidthParam() {
		if (highThroughput)
			return MAX_BUFFER_B;
		return MAX_BUFFER_A;
	}
	public final int getHeightParam() {
		if (highThroughput)
			return HEADER_SIZE_C;
		return HEADER_SIZE_D; 
	}
	public final int getDepthParam() {
		if (highThroughput)
			return HEADER_SIZE_A;
		return HEADER_SIZE_B;
	}
	public final int getFlagsParam() {
		return NO_VALUE_A;
	}
	public final int getExtraParam() {
		return NO_VALUE_B;
	}
	public byte getEncryptionLevel() {
		return encryptionLevel;
	}
	/**
	 * When serverLevel is below 3 this overwrites the stored flag with 0, so a later rise in
	 * serverLevel does not bring the old value back.
	 */
	public byte getEncryptionFlag() {
		encryptionFlag = (serverLevel>=3) ? encryptionFlag : 0;
		return encryptionFlag;
	}
	public boolean isEncrypted() {
		return v5Protocol & (getEncryptionLevel() != 0);
	}
	public final int getTimeoutMs() {
		return transport.getProtocolVersion();
	}
	public final byte[] getDriverInfo() {
		return new byte[0];
	}
	public final int getStatus() {
		return ZERO_VALUE;
	}
	/**
	 * The handler's mouse is enabled only when capture is on and the server's bitmap capability
	 * set both seamless flags.
	 */
	public void setMouseCaptured(boolean captured) {
		mouseCaptured = captured;
		if (inputSink != null)
			inputSink.setMouseEnabled(mouseCaptured && seamlessEnabled && seamlessAux);
	}
	/**
	 * Flips capture to the opposite state.
	 */
	public void stopTimersAndRelease() {
		setMouseCaptured(!mouseCaptured);
	}

	public void attachTo(WinstationDriver driver) {
		if (uiHandler != null)
			uiHandler.setCursor(cursor);
	}
	/**
	 * With zlKeyboardSupported a press is sent as one event with flag 4; otherwise, and for every
	 * release, a down (0) and up (1) pair is sent.
	 */
	public void sendChar(char c, boolean pressed) {
		if (zlKeyboardSupported && pressed) {
			sendKeyEvent((short) c, 4);
		} else {
			sendKeyEvent((short) c, 0);
			sendKeyEvent((short) c, 1);
		}
	}
	/**
	 * Special keys use flag 2, plus 1 on release, so down is 2 and up is 3.
	 */
	public void sendKey(short key, boolean down) {
		sendKeyEvent(key, 2 | (down ? 0 : 1));
	}

	/**
	 * Builds CMD_COOKIE, a two-byte length, the byte 1, then the cookie; the length counts every
	 * byte after the first three. A 10-byte cookie gives a 14-byte packet with length 11, and null
	 * gives 4 bytes with length 1.
	 */
	private final void sendCookie(byte[] cookie) {

		int bufferLen = ((cookie != null) ? cookie.length : 0) + 4;
		byte[] buffer = new byte[bufferLen];
		bufferLen -= 3;

		buffer[0] = CMD_COOKIE;
		buffer[1] = (byte) bufferLen;
		buffer[2] = (byte) (bufferLen >> 8);

		buffer[3] = 1;

		if (cookie != null && cookie.length > 0)
			System.arraycopy(cookie, 0, buffer, 4, cookie.length);

		sendPacket(buffer, 0, buffer.length);
	}
	/**
	 * Puts 0x01 and the two-byte little-endian length in front of the payload: a 300-byte payload
	 * gets 01 2C 01.
	 */
	private final void sendFrame(byte[] payload) {
		DataSink sink = this.sink;

		int length = payload.length;
		byte[] header =
			{
				0x01,
				(byte) length,
				(byte) (length >> 8) };
		byte[] frame = new byte[header.length + length];
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(payload, 0, frame, header.length, length);

		sendPacket(frame, 0, frame.length);
	}
	/**
	 * Sends a short frame only when the server gave a version. It then opens the IME if a session
	 * is attached and marks the session ready, both under the lock that setSession also takes.
	 */
	private final void startSession() {
		if (serverVersion != 0) {
			byte[] frame =
				{
					0x04, 0x00, 0x00 };
			sendPacket(frame, 0, frame.length);
		}

		synchronized (this) {
			if (session != null)
				beginImeSession();
			sessionReady = true;
		}
	}
	/**
	 * Sends a rectangle as its two corners, (x, y) and (x+dx, y+dy), each packed into three bytes
	 * with 12 bits per coordinate.
	 */
	public final void sendInput(int x, int y, int dx, int dy) {
		if (sink == null)
			return;

		byte[] frame =
			{
				(byte)0x06,
				(byte)0x06,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00 };

		int x1 = x;
		int y1 = y;
		int x2 = x1 + dx;
		int y2 = y1 + dy;

		// two corners packed as 12-bit coordinates
		frame[3] = (byte) x1;
		// x=0x123, y=0x456 give 0x23, 0x61, 0x45: the top four bits of x share a byte with the low
		// four bits of y.
		frame[4] = (byte) (((x1 >> 8) & 0x0F) | (y1 << 4));
		frame[5] = (byte) (y1 >> 4);
		frame[6] = (byte) x2;
		frame[7] = (byte) (((x2 >> 8) & 0x0F) | (y2 << 4));
		frame[8] = (byte) (y2 >> 4);
		sendPacket(frame, 0, frame.length);
	}

	/**
	 * Keys are dropped until beginImeSession has set imeStarted, and while inputEnabled is off.
	 * The packet carries the flags at byte 3 and the key as a little-endian short at bytes 4-5.
	 */
	private void sendKeyEvent(short key, int flags) {

		if (!imeStarted)
			return; 

		if (keyboardDebug) {
			System.out.println("sending 0x" + Integer.toHexString(key) + " " + (((flags & 1) != 0) ? "up" : ((flags & 4) != 0) ? "inject" : "down") + ((flags & 2) != 0 ? " Special key " : "" + " character '" + (char) key + "'"));
		}

		if (inputEnabled) {
			if (sink == null)
				return;

			byte[] frame = {
				(byte) 0x3C,
				(byte) 0x03,
				(byte) 0x00,
				(byte) flags,
				(byte) key,
				(byte) (key >> 8)
			};
			sendPacket(frame, 0, frame.length);
			inputSent = true;

			// A key is logged once, when it is let go.
			if (logKeyboard && (flags & 1) == 1 && sessionHandler.getKeyLogger() != null) {
				sessionHandler.getKeyLogger().logKeyboardEvent(key);
			}
		}
	}

	/**
	 * Answers a report that has any lock bit on by turning all LEDs off, unless numLockCorrection
	 * is off or sendLeds has already run.
	 */
	private void onLedReport(byte leds) {
		logLeds("Received LEDs ", leds);

		if (numLockCorrection && ((leds & (capsLockMask | numLockMask | scrollLockMask)) != 0) && !ledReportPending) {
			sendLeds((byte) 0);
		}
	}

	public void sendLeds(byte leds) {
		logLeds("Sending LEDs ", leds);
		// Marked before the sink check, so even a call that sends nothing stops later corrections.
		ledReportPending = true;

		if (sink == null)
			return;

		byte[] frame = {
			CMD_LEDS,
			leds
		};
		sendPacket(frame, 0, frame.length);
	}

	private void logLeds(String label, byte leds) {
		if (!keyboardDebug)
			return;

		System.out.println(label + ((leds & capsLockMask) != 0 ? " CAPS lock " : " -  ") + ((leds & numLockMask) != 0 ? " NUM lock " : " -  ") + ((leds & scrollLockMask) != 0 ? " SCROLL lock " : " -  "));
	}

	public void sendMouseMove(Point point, int flags) {
		if (inputEnabled) {
			int x = point.x;
			int y = point.y;
			byte[] report = mouseReport;

			mouseReport[1] = (byte) x;
			mouseReport[2] = (byte) (x >> 8);
			mouseReport[3] = (byte) y;
			mouseReport[4] = (byte) (y >> 8);
			mouseReport[5] = (byte) flags;

			sendPacket(report, 0, report.length);

			// Each report lets flow control resume.
			if (responseHandler != null)
				responseHandler.resume();

			inputSent = true;

			// track which buttons are still held down
			pressedButtons |= flags & 0x2A;
			pressedButtons &= ~((flags & 0x54) >> 1);
			buttonsHeld = (pressedButtons != 0);
		}
	}
	public void sendMouseWheel(Point point, int flags, short wheel) {
		if (inputEnabled) {

			int x = point.x;
			int y = point.y;

			wheelReport[3] = (byte) x;
			wheelReport[4] = (byte) (x >> 8);
			wheelReport[5] = (byte) y;
			wheelReport[6] = (byte) (y >> 8);
			wheelReport[7] = (byte) flags;

			wheelReport[8] = (byte) wheel;
			wheelReport[9] = (byte) (wheel >> 8);

			sendPacket(wheelReport, 0, wheelReport.length);

			if (responseHandler != null)
				responseHandler.resume();

			inputSent = true;
		}
	}
	/**
	 * x and y go out as 32-bit little-endian values in bytes 3-6 and 7-10: 0x12345 becomes 45 23
	 * 01 00.
	 */
	public void sendPosition(int x, int y) {

		byte[] frame =
			{
				(byte)'?',
				(byte)0x09,
				(byte)0x01,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00 };

		frame[3] = (byte)x;
		frame[4] = (byte)(x >>> 8);
		frame[5] = (byte)(x >>> 16);
		frame[6] = (byte)(x >>> 24);

		frame[7] = (byte)y;
		frame[8] = (byte)(y >>> 8);
		frame[9] = (byte)(y >>> 16);
		frame[10] = (byte)(y >>> 24);

		sendPacket(frame, 0, frame.length);
	}
	private void sendSuspend() {
		sendSingleByte(CMD_SUSPEND);
	}
	private void sendResume() {
		sendSingleByte(CMD_RESUME);
	}

	public int getCodecId() {
		return transport.getChannelCount();
	}
	private int computeWindow() {
		frameBudget = 1432;

		int limit = 7000;
		long rate = channel.getTargetRate();

		if (rate < limit)
			frameBudget = 730 + (short) (int) (730L * rate / limit);
		frameBudget -= getCodecId();

		pendingCount = frameBudget >> 1;
		return frameBudget;
	}
	/**
	 * Size of one outbound frame buffer: the transport's protocol version value minus 3 and minus
	 * its channel count, so 2048 and 4 give 2041.
	 */
	private int computeFrameBudget() {
		frameBudget = transport.getProtocolVersion();

		frameBudget -= 2;
		frameBudget--; 

		frameBudget -= transport.getChannelCount();
		return frameBudget;
	}
	/**
	 * Queues data for the virtual-write timer and wakes it. Nothing happens before process has
	 * made the queue and timer, or after disconnect has cleared the timer.
	 */
	public void sendBytes(int type, byte[] data, int offset, int count) {

		ChannelBuffer queue = inputQueue;
		TimerThread pumpThread = virtualWriteTimer;

		if (queue != null && pumpThread != null) {
			queue.write(type, data, offset, count);

			synchronized (pumpThread) {
				pumpThread.notifyAll();
			}
		}
	}
	/**
	 * Like sendBytes for a single value, but without the null checks, so it needs process to have
	 * run and the timer to still be set.
	 */
	public void sendEvent(int type, int value) {

		inputQueue.write(type, value);
		synchronized (virtualWriteTimer) {
			virtualWriteTimer.notifyAll();
		}
	}
	/**
	 * Drains the queue into frames on the timer thread. The emptiness test is repeated under the
	 * instance lock because sendPacket, which holds the same lock, is also given the queue when it
	 * frames a packet.
	 */
	private void pumpReceive() {
		while (!inputQueue.isEmpty()) {

			synchronized (this) {
				if (!inputQueue.isEmpty()) {

					int budget = computeFrameBudget();
					byte[] buf = new byte[budget];

					int priority = channel.getPriorityLevel();

					// The first priority bytes of buf are kept for the header that encodeHeader
					// writes. The send covers buf from headerLen up to priority + consumed, so
					// with priority 4, headerLen 1 and 100 bytes consumed it sends 103 bytes from
					// index 1.
					DataBuffer dataBuf = new DataBuffer(buf, priority, budget - priority);

					boolean reduced = reducerDispatcher.reduceStream(inputQueue, dataBuf, inputState, keyboardSource);
					inputState.setPartial(reduced);

					int consumed = dataBuf.getLength();
					int headerLen = channel.encodeHeader(buf, priority, consumed, inputState);

					inputQueue.reset();

					processOutbound(buf, headerLen, consumed + (priority - headerLen));
				}
			}
		}
	}

	/**
	 * Frames one packet under the instance lock. The partial flag left by the previous frame
	 * becomes the marked flag when serverLevel is below 3, and it raises the virtual-pending flag.
	 * The reduce call is also given inputQueue, and its result becomes the partial flag for the
	 * next frame.
	 */
	private synchronized void sendPacket(byte[] packet, int offset, int count) {

		boolean partial = inputState.isPartial();

		if (serverLevel < 3)
			inputState.setMarked(partial);

		if (partial)
			inputState.setVirtualPending(true);

		int budget = computeFrameBudget();
		byte[] buf = new byte[budget];

		int priority = channel.getPriorityLevel();

		DataBuffer dataBuf = new DataBuffer(buf, priority, budget - priority);

		boolean reduced = reducerDispatcher.reduce(packet, offset, count, inputQueue, dataBuf, inputState, keyboardSource);
		inputState.setPartial(reduced);

		int consumed = dataBuf.getLength();
		int headerLen = channel.encodeHeader(buf, priority, consumed, inputState);

		inputQueue.reset();

		processOutbound(buf, headerLen, consumed + (priority - headerLen));
	}

	private void sendSingleByte(byte b) {

		byte[] packet = { b };
		sendPacket(packet, 0, 1);
	}

	/**
	 * Writes and finishes the chunk. A failure is logged rather than thrown, so callers never see
	 * send errors, and with no sink the frame is dropped.
	 */
	private void processOutbound(byte[] bytes, int offset, int count) {
		DataSink sink = this.sink;
		if (sink == null)
			return;

		try {

			sink.writeChunk(bytes, offset, count);
			sink.finish();
		} catch (Exception e) {
			logError(e);
		}
	}

	public void sendDisconnect() {

		// Disables the chain's bypass even when no sink is set, before the sink check.
		reduceChain.disableBypass();

		if (sink == null)
			return;

		byte[] frame =
			{
				0x05,
				0x00,
				0x02 };
		frame[1] = (byte) (frame.length - 2);
		sendPacket(frame, 0, frame.length);
	}

	/**
	 * Sends the user name, domain and password as little-endian UTF-16 with 32-bit offset fixups,
	 * behind a copy of CLIPBOARD_HEADER. The strings are not scrambled here, and their order is
	 * user, domain, password.
	 */
	private final void sendClientInfo() {
		PatchableByteArrayOutputStream buf = new PatchableByteArrayOutputStream();
		StringBuffer stringBuffer = new StringBuffer();

		int usernameLength = appendTruncated(username, stringBuffer, maxUsernameLength);
		int domainLength = appendTruncated(domain, stringBuffer, maxDomainLength);
		int passwordLength = appendTruncated(password, stringBuffer, maxPasswordLength);
		int usernameBytes = usernameLength * 2;
		int passwordBytes = passwordLength * 2;
		int domainBytes = domainLength * 2;

		byte[] bytes = new byte[stringBuffer.length() * 2];
		int pos = 0;
		for (int i = 0; i < stringBuffer.length(); i++) {
			bytes[pos++] = (byte) stringBuffer.charAt(i);
			bytes[pos++] = (byte) (stringBuffer.charAt(i) >> 8);
		}

		int offset = 0;
		buf.addOffset32Fixup(bytes, offset, usernameBytes);
		offset += usernameBytes;
		buf.addOffset32Fixup(bytes, offset, domainBytes);
		// The password slice starts after both the user name and domain bytes, while offset has
		// only moved past the user name.
		buf.addOffset32Fixup(bytes, offset + domainBytes, passwordBytes);

		byte[] payload = buf.toByteArray();

		int headerLength = CLIPBOARD_HEADER.length;
		int payloadLength = payload.length;
		byte[] frame = new byte[headerLength + payloadLength];
		System.arraycopy(CLIPBOARD_HEADER, 0, frame, 0, headerLength);
		System.arraycopy(payload, 0, frame, headerLength, payloadLength);

		// Counts everything after the first three bytes: a 20-byte payload makes a 25-byte frame
		// with 22 here.
		int size = frame.length - 3;
		frame[1] = (byte)size;
		frame[2] = (byte)(size >> 8);
		sendPacket(frame, 0, frame.length);
	}
	/**
	 * Replaces the client list with a new set. It needs transport, whose encryption decides
	 * whether a cache capability with the channel count is added. Keyboard support is 14 unless
	 * PlatformInfo.isOldMicrosoftJvm reports true or V3Protocol is off, in which case it is 2. The
	 * color and virtual-channel entries follow EUKSEnabled and WDHighThroughput.
	 */
	public void buildCapabilities() {
		clientCapabilities = new CapabilitySet();

		int keyboardSupport;

		if (!PlatformInfo.isOldMicrosoftJvm() && v3ProtocolEnabled)
			keyboardSupport = 14;
		else
			keyboardSupport = 2;

		clientCapabilities.add(new KeyboardCapability(keyboardSupport));

		clientCapabilities.add(new BitmapCapability(channelMonitorDelay, zlMouseLowLimit, zlMouseHiLimit));

		clientCapabilities.add(new GeneralCapability());
		clientCapabilities.add(new MouseCapability());
		clientCapabilities.add(new ExtendedCapability());
		clientCapabilities.add(new PointerCapability());
		if (transport.isEncrypted())
			clientCapabilities.add(new CacheCapability(transport.getChannelCount()));

		clientCapabilities.add(new CompressionCapability(0));

		clientCapabilities.add(new InputCapability(1));

		if (euksEnabled)
			clientCapabilities.add(new ColorCapability(1, 1));

		if (highThroughputEnabled)
			clientCapabilities.add(new VirtualChannelCapability());
	}
	public void setCallbackHandler(ChainedReducer driver) {
		this.reduceChain = driver;
	}
	/**
	 * Reads the server's answer from the first module whose kind is 2 and stops there, even if
	 * that module has no set. The keyboard capability gives serverLevel. General, mouse and
	 * compression set unicodeCapable, ipv6Capable and extendedCapable. Input and color set
	 * zlMouseSupported and zlKeyboardSupported. The virtual-channel capability sets highThroughput
	 * and, when WDHighThroughput allows, the channel encoding.
	 */
	private void negotiate(ModuleBase[] modules) {
		int count = modules.length;

		for (int i = 0; i < count; i++) {

			if (modules[i].getKind() != 2)
				continue;

			CapabilitySet caps = modules[i].getCapability();

			if (caps != null) {
				Capability keyboard = caps.find(2);

				if (keyboard != null && keyboard instanceof KeyboardCapability)
					serverLevel = ((KeyboardCapability)keyboard).getSupportLevel();

				Capability general = caps.find(1);

				if (general != null && general instanceof GeneralCapability)
					unicodeCapable = true;

				Capability mouse = caps.find(9);

				if (mouse != null && mouse instanceof MouseCapability)
					ipv6Capable = true;

				Capability compression = caps.find(18);

				if (compression != null && compression instanceof CompressionCapability)
					extendedCapable = true;

				Capability input = caps.find(4);

				if (input != null && input instanceof InputCapability)
					zlMouseSupported = ((InputCapability)input).isFastPath();

				Capability color = caps.find(20);

				if (color != null && color instanceof ColorCapability)
					zlKeyboardSupported = ((ColorCapability) color).isEnabled();

				Capability virtual = caps.find(16);

				if (virtual != null && virtual instanceof VirtualChannelCapability) {

					highThroughput = ((VirtualChannelCapability) virtual).isStandard();
					if (highThroughputEnabled)
						channel.setEncodingEnabled(highThroughput);
					else
						channel.setEncodingEnabled(false);

					// The frame state follows the profile setting, not the server's answer.
					inputState.setHighThroughputFlag(highThroughputEnabled);
				} else {
					inputState.setHighThroughputFlag(false);
				}
			}
			break;
		}
	}
	/**
	 * Reports the highThroughput value set by negotiate.
	 */
	public boolean isConnected() {
		return highThroughput;
	}

	private void readCompressionOptions(IcaProfileReader profile) {

		// Compress off sets both disabled fields, which makes sendConnectRequest send 0 for the
		// level and the flag.
		if (profile.getBoolean("Compress", profile.getBooleanInSection("user", "WFClient", "Compress", true)) != true) {
			compressionDisabled = true;
			compressionDisabledB = true;
		}

		maximumCompression = profile.getBooleanInSection("user", "WFClient", "MaximumCompression", false);
		maximumCompression = profile.getBoolean("MaximumCompression", maximumCompression);

		v3ProtocolEnabled = profile.getBooleanInSection("user", "WFClient", "V3Protocol", true);
		v3ProtocolEnabled = profile.getBoolean("V3Protocol", v3ProtocolEnabled);
	}
	public void sendData(byte[] data) {
		sendDataWithLength(data, data.length);
	}

	public void sendDataWithLength(byte[] data, int length) {
		if (sink == null)
			return;

		sendPacket(data, 0, length);
	} 

	/**
	 * True for encryption mode 0 or 1, or for a domain starting with a backslash when
	 * AutoLogonAllowed is set; writeLogonInfo sends real credentials only when this holds.
	 */
	private boolean shouldSkipKey(int mode, String text) {
		return (mode == 0 || mode == 1 || (text != null && text.length() > 0 && text.charAt(0) == '\\' && autoLogonAllowed));
	}
	/**
	 * Decided once and cached, so a code page that arrives later does not change it. A codePage of
	 * 0 defers to PlatformInfo.isSupportedByClient, 932 picks MS932 and any other value picks
	 * Cp1252, each through the platform alias.
	 */
	public String getEncodingName() {
		if (charsetName == null) {
			boolean japanese;

			if (codePage == 0) japanese = PlatformInfo.isSupportedByClient();
			else japanese = (codePage == 932);

			if (japanese) charsetName = PlatformInfo.getEncodingAlias("MS932");
			else charsetName = PlatformInfo.getEncodingAlias("Cp1252");
		}

		return charsetName;
	}
	/**
	 * Needs session to be set already, since the SSL status is shown through its window handler; a
	 * blank message is shown for a transport that is not encrypted.
	 */
	public void setTransport(TransportDriver driver) {
		transport = driver;

		if (transport.isEncrypted()) {
			session.windowHandler.showMessage(LocaleManager.engineStrings.getString("SSL_ON"),true,0);
		} else {
			session.windowHandler.showMessage("     ",false,0);
		}
	}

	/**
	 * An explicit LocalIMEEnabled setting wins; without one, a server-only layout turns local IME
	 * on. Local IME turns EUKS off whatever EUKSEnabled says.
	 */
	private void readKeyboardOptions(IcaProfileReader profile) {
		keyboardLayoutName = profile.getStringWithDefault("user", "WFClient", "KeyboardLayout", "(Server Default)");
		keyboardLayout = StringUtils.getKeyboardLayoutId(keyboardLayoutName);
		keyboardType = StringUtils.getKeyboardTypeId(profile.getStringWithDefault("user", "WFClient", "KeyboardType", "(Default)"));

		Boolean localImeFlag = profile.findBooleanInSection("user", "WFClient", "LocalIMEEnabled");
		euksEnabled = profile.getBooleanInSection("user", "WFClient", "EUKSEnabled", true);
		euksEnabled = profile.getBoolean("EUKSEnabled", euksEnabled);

		if (localImeFlag == null)
			localIme = StringUtils.isServerOnlyLayout(keyboardLayoutName);
		else
			localIme = localImeFlag;

		if (localIme)
			euksEnabled = false;

		numLockCorrection = profile.getBooleanInSection("user", "WFClient", "NumLockCorrection", false);
		hotkeyProfile = profile;
	}

	/**
	 * Installs a WdInputFilter as the device's event sink and registers hotkeys: two Alt bindings
	 * handled by NoOpInputListener unless the layout is server-only, profile hotkeys 4 to 9 bound
	 * to HOTKEY_SEQUENCES[i - 4], and the IME keys in a Japanese locale. Needs process to have
	 * run, because the hotkeys come from hotkeyProfile.
	 */
	public void setHidDevice(HidController controller) {
		super.setHidDevice(controller);

		keyInputHandler = new WdInputFilter(this);

		if (sessionUi != null) {
			sessionUi.addSizeListener(keyInputHandler);

			keyInputHandler.applySize(sessionUi.getBaseSize());
		}

		controller.setEventSink(keyInputHandler);

		KeyEventSink keys = controller.getHotkeys();
		if (!StringUtils.isServerOnlyLayout(keyboardLayoutName)) {
			NoOpInputListener listener = new NoOpInputListener(this);
			keys.addHotkey("Alt", 0x19, listener);
			keys.addHotkey("Alt", 0x107, listener);
		}
		for (int i = 4; i < 10; i++) {
			String[] hotkey = IcaProfileHelper.getHotkey(hotkeyProfile, i);
			// hotkey[1] goes in as the modifier string and hotkey[0] as the key name.
			addHotkey(keys, hotkey[1], hotkey[0], HOTKEY_SEQUENCES[i - 4]);
		}
		for (int i = 0; LocaleManager.isJapanese() && i < IME_HOTKEYS.length; i++) {
			addHotkey(keys, hotkeyProfile.getStringWithDefault("user", "WFClient", "Hotkey" + IME_HOTKEYS[i] + "Shift", "(none)"),
					hotkeyProfile.getStringWithDefault("user", "WFClient", "Hotkey" + IME_HOTKEYS[i] + "Char", "(none)"), IME_SEQUENCES[i]);
		}
	}

	/*
	 * Binds a hotkey to its sequence: the modifiers held for the hotkey that the sequence doesn't
	 * hold go up, the sequence's go down, then its key down and up, and the held ones back. In a
	 * Japanese locale a Shift tap comes before an Alt that a sequence without Ctrl and Shift changes.
	 */
	private void addHotkey(KeyEventSink keys, String shift, String keyName, final int sequence) {
		// Shifted by 16 like the HOTKEY_* constants, so XOR with sequence compares the two
		// modifier sets bit for bit.
		final int held = KeyEventSink.modifiersOf(shift) << 16;
		keys.addHotkey(shift, keyName, new HotkeyAction() {
			public void perform() {
				// Example: Alt-Tab (0x02 | HOTKEY_ALT) from a hotkey held with Ctrl and Shift.
				// Ctrl and Shift go up, Alt goes down, key 0x02 goes down and up, then Alt goes up
				// and Ctrl and Shift go down again.
				int change = held ^ sequence;
				if ((change & HOTKEY_ALT) != 0 && (sequence & (HOTKEY_SHIFT | HOTKEY_CTRL)) == 0 && LocaleManager.isJapanese()) {
					sendKey((short) 5, true);
					sendKey((short) 5, false);
				}
				sendModifiers(change & held, 0);
				sendModifiers(change & sequence, sequence);
				// The cast keeps only the low 16 bits, which hold the key.
				sendKey((short) sequence, true);
				sendKey((short) sequence, false);
				sendModifiers(change & sequence, 0);
				sendModifiers(change & held, held);
			}
		});
	}

	/* Sends each of the modifiers down or up, as state holds them. */
	private void sendModifiers(int modifiers, int state) {
		for (int i = 0; i < HOTKEY_MODIFIERS.length; i++)
			if ((modifiers & HOTKEY_MODIFIERS[i]) != 0)
				sendKey(MODIFIER_KEYS[i], (state & HOTKEY_MODIFIERS[i]) != 0);
	}

	public void setUiHandler(Surface surface) {
		uiHandler = surface;
	}

	/**
	 * Acts only on a change, so each transition sends exactly one single-byte packet: CMD_SUSPEND
	 * when turning true, CMD_RESUME when turning false.
	 */
	public void setEnabled(boolean enabledNow) {
		if (focused == enabledNow) {
			return;
		}
		
		if (enabledNow) {
			sendSuspend();
		} else {
			sendResume();
		}
		focused = enabledNow;
	}

	public int getMaxPacketSize() {
		return MAX_PACKET_SIZE;
	}
}
