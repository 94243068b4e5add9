package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.BuildInfo;
import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.ClientSettingKeys;
import com.pelvaro.client.Environment;
import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;
import com.pelvaro.client.Ui.DisplaySurface;
import com.pelvaro.client.capability.Capability;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.capability.ClientNameCapability;
import com.pelvaro.client.capability.CompressionCapability;
import com.pelvaro.client.capability.CookieCapability;
import com.pelvaro.client.capability.FlagCapability;
import com.pelvaro.client.capability.InputCapability;
import com.pelvaro.client.capability.SoundCapability;
import com.pelvaro.client.capability.VersionCapability;
import com.pelvaro.client.capability.ZlCapability;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileUtils;
import com.pelvaro.client.module.ErrorHandler;
import com.pelvaro.client.module.ErrorReporter;
import com.pelvaro.client.module.ExtendedModule;
import com.pelvaro.client.module.ModuleEvent;
import com.pelvaro.client.module.ModuleInfo;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.encrypt.EncryptionLevels;
import com.pelvaro.client.module.td.TransportDriver;
import com.pelvaro.client.module.virtualdriver.ColorDepthSource;
import com.pelvaro.client.module.virtualdriver.DisplayExtent;
import com.pelvaro.client.module.virtualdriver.DisplaySize;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.wd.CommandReader;
import com.pelvaro.client.module.wd.DriverListener;
import com.pelvaro.client.module.wd.InputListener;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.util.IntKeyMap;
import com.pelvaro.client.util.PatchableByteStream;
import com.pelvaro.client.util.TickListener;
import com.pelvaro.client.util.TimerThread;

import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ProtocolException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import netscape.security.PrivilegeManager;

/**
 * The winstation driver for the ICA 3.0 protocol.
 * 
 */
public final class ICA30WinstationDriver extends WinstationDriver implements
		ComponentListener, KeyListener, MouseListener, MouseMotionListener,
		TickListener, ClientConstants, ClientSettingKeys {
	/* Command codes received from the server */
	private static final byte CMD_0 = 0;

	private static final byte CMD_2 = 2;

	private static final byte CMD_3 = 3;

	private static final byte CMD_5 = 5;

	private static final byte CMD_8 = 8;

	private static final byte CMD_16 = 16;

	private static final byte CMD_18 = 18;

	private static final byte CMD_20 = 20;

	private static final byte CMD_21 = 21;

	private static final byte CMD_22 = 22;

	private static final byte CMD_23 = 23;

	private static final byte CMD_24 = 24;

	private static final byte CMD_25 = 25;

	private static final byte CMD_26 = 26;

	private static final byte CMD_27 = 27;

	private static final byte CMD_28 = 28;

	private static final byte CMD_29 = 29;

	private static final byte CMD_30 = 30;

	private static final byte CMD_31 = 31;

	private static final byte CMD_32 = 32;

	private static final byte CMD_33 = 33;

	private static final byte CMD_34 = 34;

	private static final byte CMD_35 = 35;

	private static final byte CMD_36 = 36;

	private static final byte CMD_37 = 37;

	private static final byte CMD_38 = 38;

	private static final byte CMD_39 = 39;

	private static final byte CMD_40 = 40;

	private static final byte CMD_41 = 41;

	private static final byte CMD_42 = 42;

	private static final byte CMD_43 = 43;

	private static final byte CMD_44 = 44;

	private static final byte CMD_45 = 45;

	private static final byte CMD_46 = 46;

	private static final byte CMD_47 = 47;

	private static final byte CMD_48 = 48;

	private static final byte CMD_49 = 49;

	private static final byte CMD_51 = 51;

	private static final byte CMD_52 = 52;

	private static final byte CMD_53 = 53;

	private static final byte CMD_54 = 54;

	private static final byte CMD_55 = 55;

	private static final byte CMD_56 = 56;

	private static final byte CMD_59 = 59;

	private static final byte CMD_63 = 63;

	private static final byte CMD_65 = 65;

	private static final byte CMD_68 = 68;

	private static final byte CMD_0_ALT = 0;

	private static final byte CMD_1 = 1;

	private static final byte CMD_1_ALT = 1;

	private static final byte CMD_2_ALT = 2;

	private static final byte CMD_1_ALT2 = 1;

	private static final int VALUE_150 = 150;

	private static final byte CMD_1_ALT3 = 1;

	private static final byte CMD_2_ALT2 = 2;

	private static final int INT_ONE = 1;

	private static final int INT_ZERO = 0;

	private static final int INT_TWO = 2;

	/* Mouse handler for ZL State logic, or null if ZL is disabled. */
	private ZlMouseHandler zlMouseHandler;

	/*
	 * Listeners for under the canvas
	 */
	private boolean listenersAttached = false;

	private boolean keyListenerEnabled = false;

	/*
	 * This virtual keyboard layout for the session; this is returned by
	 * getKeyboardLayout().
	 */
	private int keyboardLayout;

	private int keyboardType;

	private boolean japaneseKeyboard;

	private KeyListener keyListener = null;

	private static final short SCANCODE_1 = 1;

	private static final short SCANCODE_2 = 2;

	private static final short SCANCODE_3 = 3;

	private static final short SCANCODE_50 = 50;

	private static final short SCANCODE_0 = 0;

	private static final short SCANCODE_5 = 5;

	private static final short SCANCODE_4 = 4;

	private static final short SCANCODE_8 = 8;

	private static final short SCANCODE_6 = 6;

	private static final short SCANCODE_51 = 51;

	private static final short SCANCODE_53 = 53;

	private static final short SCANCODE_10 = 10;

	private static final short SCANCODE_11 = 11;

	private static final short SCANCODE_12 = 12;

	private static final short SCANCODE_13 = 13;

	private static final short SCANCODE_14 = 14;

	private static final short SCANCODE_15 = 15;

	private static final short SCANCODE_16 = 16;

	private static final short SCANCODE_17 = 17;

	private static final short SCANCODE_18 = 18;

	private static final short SCANCODE_19 = 19;

	private static final short SCANCODE_20 = 20;

	private static final short SCANCODE_35 = 35;

	private static final short SCANCODE_36 = 36;

	private static final short SCANCODE_37 = 37;

	private static final short SCANCODE_31 = 31;

	private static final short SCANCODE_28 = 28;

	private static final short SCANCODE_29 = 29;

	private static final short SCANCODE_30 = 30;

	private static final short SCANCODE_25 = 25;

	private static final short SCANCODE_26 = 26;

	private static final short SCANCODE_27 = 27;

	private static final short SCANCODE_22 = 22;

	private static final short SCANCODE_23 = 23;

	private static final short SCANCODE_24 = 24;

	private static final short SCANCODE_34 = 34;

	private static final short SCANCODE_32 = 32;

	private static final short SCANCODE_33 = 33;

	private static final short SCANCODE_7 = 7;

	private static final short SCANCODE_52 = 52;

	private static final short SCANCODE_57 = 57;

	private static final short SCANCODE_54 = 54;

	private static final short SCANCODE_56 = 56;

	private static final short SCANCODE_59 = 59;

	private static final short SCANCODE_61 = 61;

	private static final short SCANCODE_60 = 60;

	private static final short SCANCODE_63 = 63;

	private static final short SCANCODE_62 = 62;

	private static final short SCANCODE_58 = 58;

	private static final short SCANCODE_55 = 55;

	private static final short SCANCODE_68 = 68;

	private static final short SCANCODE_21 = 21;

	private static final short SCANCODE_67 = 67;

	private static final short SCANCODE_69 = 69;

	private static final short SCANCODE_70 = 70;

	private static final short SCANCODE_71 = 71;

	private static final short SCANCODE_72 = 72;

	private static final short SCANCODE_255 = (short) 255;

	private static short noScancode = -1;

	private static int CAPS_FLAG = 1 << 6;

	private static int NUMLOCK_FLAG = 1 << 5;

	private static int FLAG_16 = 1 << 4;

	/*
	 * The server version, or zero for legacy servers. This value is only valid
	 * after sending driver parameters to the server.
	 */
	private int serverVersion;

	private int codePage = 0;

	/* The canvas drawn to by the virtual driver. */
	private DisplaySurface canvas;

	/* The total canvas size specified by the virtual driver. */
	private int canvasWidth;

	private int canvasHeight;

	/* The logon credentials. */
	private String username;

	private String domain;

	private String password;

	/* The client name, sent with the logon information. */
	private String address;

	/* The type (or group) of encryption to use. */
	private int encryptionType = 0;

	/* The initial program for the session. */
	private String initialProgram;

	/* The path for the initial program to run (optional, can be null). */
	private String workDirectory;

	/* The current mouse position and the last one sent by the mouse timer. */
	private Point mousePosition;

	private Point lastMousePosition;

	/* The timers for this driver. */
	private TimerThread mouseTimer;

	private TimerThread pingTimer;

	private TimerThread chordTimer;

	/* True if the session has been started. */
	private boolean sessionStarted = false;

	/* True when sendXXX() can send data. */
	private boolean ready = false;

	/* The last status reported by the control methods. */
	private int status = 1;

	/* An IntKeyMap from keycode|shift|ctrl to scancode|HOTKEY_xxx. */
	private IntKeyMap hotkeys;

	private boolean useDriverVersion = true;

	private static final byte DEFAULT_MODE_A = 17;

	private static final byte DEFAULT_MODE_B = 18;

	private static final int MAX_BUFFER = 4096;

	private byte encryptionMode = DEFAULT_MODE_A;

	private byte compressionMode = DEFAULT_MODE_A;

	private int protocolLevel = 2;

	private boolean encryptionOverridden = false;

	private boolean compressionOverridden = false;

	private boolean maximumCompression = false;

	/* These are the default limits. */
	private static final int DEFAULT_LIMIT_A = 17;

	private static final int DEFAULT_LIMIT_B = 20;

	private static final int DEFAULT_LIMIT_C = 14;

	private static final int DEFAULT_LIMIT_D = 256;

	private static final int DEFAULT_LIMIT_E = 256;

	private static final int DEFAULT_LIMIT_F = 256;

	private static final int DEFAULT_LIMIT_G = 20;

	private static final int DEFAULT_LIMIT_H = 32;

	private static final int DEFAULT_LIMIT_I = 256;

	private static final int DEFAULT_LIMIT_J = 256;

	private static final int DEFAULT_LIMIT_K = 256;

	private static final int DEFAULT_LIMIT_L = 256;

	private static final int DEFAULT_LIMIT_M = 256;

	private static final int DEFAULT_LIMIT_N = 256;

	private static final int DEFAULT_LIMIT_O = 20;

	private static final int DEFAULT_LIMIT_P = 32;

	/* These store the current active limits. */
	private int domainLimit = DEFAULT_LIMIT_A;

	private int usernameLimit = DEFAULT_LIMIT_B;

	private int passwordLimit = DEFAULT_LIMIT_C;

	private int clientNameLimit = DEFAULT_LIMIT_D;

	private int workDirLimit = DEFAULT_LIMIT_E;

	private int initialProgramLimit = DEFAULT_LIMIT_F;

	private int addressLimit = DEFAULT_LIMIT_G;

	private int extraLimit = DEFAULT_LIMIT_H;

	/* Caches whether those capabilities exist or not. */
	private boolean hasSoundCapability = false;

	private boolean hasFlagCapability = false;

	private boolean hasCompressionCapability = false;

	/*
	 * Maximum buffer size for reading and encryption blocks
	 */
	private int maxPacketLength = Math.min(MAX_BUFFER, 1 << encryptionMode - 1);

	private byte[] receiveBuffer = new byte[1024];

	private ModuleEvent moduleEvent;

	private ErrorReporter errorReporter;

	/* Platform ID cache. */
	private static int platformIdCache = -1;

	private static boolean platformIdCached = false;

	/* True when this client has server capabilities available. */
	private boolean hasServerCapabilities = false;

	/* Capabilities sent by the server. */
	private CapabilitySet serverCapabilities = null;

	/* Capabilities sent by the client. */
	private CapabilitySet clientCapabilities = null;

	/* Input capability from the negotiated list. */
	private InputCapability inputCapability = null;

	/* Boolean flag set when we negotiated the ZL capability. */
	private boolean hasZlCapability = false;

	private boolean zlExtended = false;

	/* Client & Plugin params. These are used for ZL mouse handling. */
	private int zlMouseMode;

	private int zlKeyboardMode;

	private int zlMouseLowLimit;

	private int zlMouseHiLimit;

	private int channelMonitorDelay;

	/* True when shift cancels an active caps lock. */
	private boolean shiftCancelsCaps = false;

	/* When true, keyboard events and state are logged to stdout. */
	private boolean keyboardDebug = false;

	/* True when the chording check in sendMouseEvent() is active. */
	static boolean mouseTimerEnabled;

	/* True when encryption has been requested. */
	private boolean encryptionRequested = false;

	/* True when cryptography has been accepted by the server. */
	private boolean encryptionAccepted = false;

	/* Reference to the transport driver. */
	private TransportDriver transportDriver;

	private InputListener inputListener;

	private boolean autoLogonAllowed = false;

	/* Unicode string encoding version. */
	private int unicodeVersion = 1;

	/* Special modifier flag bit constants for hotkeys. */
	private static final int HOTKEY_SHIFT = 1 << 16;
	private static final int HOTKEY_CTRL = 1 << 17;
	private static final int HOTKEY_ALT = 1 << 18;
	private static final int HOTKEY_MASK = (1 << 16) - 1;

	/* Hotkeys handled by the client itself. */
	private static final int HOTKEY_REPAINT = 0x100;
	private static final int HOTKEY_TOGGLE_GRAB = 0x101;

	/* true if in japan locale. */
	private boolean japaneseLocale = LocaleStrings.resolveLocale(
			(Applet) null).getLanguage().equalsIgnoreCase("ja");

	/* ping listener */
	private DriverListener pingListener = null;

	private static final int DEFAULT_ONE = 1;

	private static final int DEFAULT_NINE = 9;

	private static final String FILE_NAME = "WinstationDriver.class";

	private static final String DRIVER_NAME = "WDICA";

	private static final Date DEFAULT_DATE = new Date();

	private static final int ZERO_A = 0;

	private static final int ONE_A = 1;

	private static final boolean FLAG_TRUE_A = true;

	private static final boolean FLAG_TRUE_B = true;

	private static final boolean FLAG_TRUE_C = true;

	private static final int INPUT_BUFFER_SIZE = 2048;

	private static final int VERSION_CODE = 6;

	private static final int MODE_CODE = 1;

	private static final int SPECIAL_CODE = -1;

	private static final int SPECIAL_CODE_ALT = -1;

	private static final int ZERO_CODE = 0;

	private static final String[] CHANNEL_NAMES = { "CTXSCRN", "CTXLPT1",
			"CTXLPT2", "CTXINT ", "CTXCPM ", "CTXCOM1", "CTXCOM2", "CTXINT ",
			"CTXCCM ", "CTXTW  ", "CTXCDM ", "CTXSHDW", "CTXOEM ", "CTXOEM2",
			"CTXCLIP" };

	private static final int[] CHANNEL_IDS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 14, 16, 17 };

	/* Delay before a pending chord is sent as a plain button event. */
	private static final int CHORD_DELAY_MS = 80;

	private boolean chording = false;

	private int chordX;

	private int chordY;

	int chordButtons;

	private int pendingButtons = 0;

	/* The client's double click logic. */
	private static final long DOUBLE_CLICK_MS = 500;

	private static final int CLICK_RADIUS_LIMIT = 10;

	private long[] clickTimes = new long[3];

	private int[] clickX = new int[3];

	private int[] clickY = new int[3];

	private boolean[] clickPending = new boolean[3];

	/* Button-down codes for the button indexes 0, 1 and 2. */
	private static final int[] buttonMasks = { 2, 32, 8 };

	private Cursor cursor; /* The current cursor icon. */

	/** The current mouse position in scaled coordinates. */
	private final Point mousePos = new Point();

	/**
	 * True if the driver is consuming all mouse movements.
	 */
	boolean mouseGrabbed = false;

	/*
	 * Booleans for tracking modifier state.
	 */
	private boolean numLockOn = false;

	private boolean capsLockOn = false;

	private boolean shiftDown = false;

	private boolean ctrlDown = false;

	private boolean altDown = false;

	/*
	 * Hotkey tracking variables. shiftHotkey, ctrlHotkey and altHotkey are
	 * cleared when the corresponding key is released, hotkeyCode when the
	 * hotkey itself is released.
	 */
	private boolean hotkeyPending = false;

	private int hotkeyCode = 0;

	private boolean shiftHotkey = false;

	private boolean ctrlHotkey = false;

	private boolean altHotkey = false;

	/* These track the servers state, i.e., what we've sent last. */
	private short hotkeyScancode = noScancode;

	private boolean hotkeyShift = false;

	private boolean hotkeyCtrl = false;

	private boolean hotkeyAlt = false;

	/*
	 * Controls when the keyTyped events are ignored. True for anything already
	 * processed in keyPressed/keyReleased.
	 */
	boolean suppressTyped = true;

	/* True after caps lock was pressed until it is released or another key is pressed. */
	boolean capsPending = false;

	/** Constants for click types. */
	private static final int CLICK_NONE = 0;

	private static final int MOUSE_BUTTON_3 = 3;

	private static final int MOUSE_BUTTON_4 = 4;

	/**
	 * A reference to java.awt.event.KeyEvent.getKeyLocation(), looked up by
	 * reflection. reflectionOk is cleared when the lookup or call fails.
	 */
	private static boolean reflectionOk = true;

	private static Method getKeyLocationMethod = null;

	/**
	 * The Katakana mark character.
	 */
	private static final char KANA_MARK = 65435;

	/**
	 * A byte array used to send the current mouse state to the server. It has
	 * the form of <code>
	 * byte[] buffer = {
	 *   0x0D,        // Mouse input = 13
	 *   x & 0xFF,    // Least Significant Byte
	 *   x >> 8,      // Most Significant Byte
	 *   y & 0xFF,    // Least Significant Byte
	 *   y >> 8,      // Most Significant Byte
	 *   buttons
	 * };
	 * </code>
	 */
	private final byte[] mouseReport = { 13, 0, 0, 0, 0, 0 };

	/* The set of currently held buttons, according to sendPointer(). */
	private int buttonsHeld;

	/** The full name of the encoding by which strings are converted. */
	private String encodingName = null;

	/** Keyboard type value that marks a Japanese keyboard. */
	private static final int JAPANESE_KEYBOARD_TYPE = 34340871;

	/**
	 * Sets the input listener and tells it whether keyboard grabbing is
	 * active.
	 */
	public void setInputListener(final InputListener listener) {
		this.inputListener = listener;

		if (this.inputListener != null) {
			this.inputListener.onActiveChanged(zlKeyboardMode == 1);
		}
	}

	/**
	 * Constructor
	 * 
	 */
	public ICA30WinstationDriver() {
		mousePosition = new Point(0, 0);

		// button chording is only handled on supported platforms
		mouseTimerEnabled = isSupportedPlatform();
	}

	/**
	 * Sends the description of every module to the server, one frame per
	 * module, in the ICA 3.0 format.
	 * 
	 * @param version
	 *            - The server version
	 */
	private final void sendDriverInfo(final int version)
			throws IOException {
		ModuleInfo[] modules = ExtendedModule.getAllModules();

		final int moduleCount = modules.length;
		int remaining = moduleCount;

		this.serverVersion = version;

		if (hasServerCapabilities && serverCapabilities.size() != 0) {
			for (int index = 0; index < moduleCount; index++) {
				ModuleInfo module = modules[index];
				CapabilitySet moduleCapability = module.getCapability();

				if (moduleCapability != null) {
					module.setCapability(serverCapabilities
							.intersect(moduleCapability));
				}
			}
		}

		this.useDriverVersion = (this.serverVersion >= 5);

		if (hasServerCapabilities) {
			readServerCapabilities(modules);
		}

		// Auto-select compression/encryption if not overridden.
		if (!this.encryptionOverridden) {
			this.encryptionMode = (this.protocolLevel == 2) ? (this.maximumCompression ? DEFAULT_MODE_B
					: DEFAULT_MODE_A)
					: 0;
		} else {
			this.encryptionMode = 0;
		}

		if (!this.compressionOverridden) {
			this.compressionMode = (this.protocolLevel == 2) ? DEFAULT_MODE_A
					: 0;
		} else {
			this.compressionMode = 0;
		}

		PatchableByteStream stream = new PatchableByteStream();

		if (hasSoundCapability) {
			this.transportDriver.applyOutBufferLength();
		}

		if (this.serverVersion >= 6) {
			for (int index = 0; index < moduleCount; index++) {
				remaining--;
				ModuleInfo module = modules[index];

				stream.reset();
				writeDriverHeader(stream, module);
				writeModule(stream, module);

				byte[] data = stream.toByteArray();
				final int dataLength = data.length;
				data[0] = (byte) dataLength;
				data[1] = (byte) (dataLength >> 8);
				data[2] = (byte) remaining;

				sendFrame(data);
			}
		} else {
			throw new ProtocolException(
					"WD-ICA30 cannot connect to a server that doesn't support Unicode");
		}
	}

	/**
	 * Writes the common module header: a length placeholder, the module kind,
	 * priority, flags, names, a DOS timestamp and the module state.
	 * 
	 * @param stream
	 *            - The output stream
	 * @param module
	 *            - The module object
	 */
	private final void writeDriverHeader(final ByteArrayOutputStream stream,
			final ModuleInfo module) {
		StringUtil.writeShort(stream, 0);
		stream.write(0);
		stream.write(module.getKind());
		stream.write(module.getPriority());
		stream.write(module.getFlags());

		writeFixedString(stream, module.getFileName(), 12);

		stream.write(0);

		writeFixedString(stream, module.getHelpText(), 8);

		stream.write(0);

		final Date date = module.getTimestamp();
		final Calendar calendar = new GregorianCalendar(
				TimeZone.getDefault(), Locale.getDefault());

		calendar.setTime(date);

		final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		final int yearOffset = calendar.get(Calendar.YEAR) - 1980;

		final int dosDate = dayOfMonth & 0x1F
				| calendar.get(Calendar.MONTH) << 5 & 0x1E0
				| yearOffset << 9 & 0xFE00;

		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		final int dosTime = calendar.get(Calendar.SECOND) / 2 & 0x1F
				| minute << 5 & 0x7E0 | hour << 11 & 0xF800;

		StringUtil.writeShort(stream, dosDate);
		StringUtil.writeShort(stream, dosTime);
		StringUtil.writeInt(stream, module.getState());
	}

	/**
	 * Writes the type-specific parameters of a module.
	 * 
	 * @param stream
	 *            - The PatchableByteStream object
	 * @param module
	 *            - The module object
	 */
	private final void writeModule(final PatchableByteStream stream,
			final ModuleInfo module) {
		if (module instanceof WinstationDriver) {
			((WinstationDriver) module).writeParameters(stream);
		} else if (module instanceof TransportDriver) {
			writeTransportDriver(stream, (TransportDriver) module);
		} else if (module instanceof ProtocolDriver) {
			writeProtocolDriver(stream, (ProtocolDriver) module);
		} else if (module instanceof VirtualDriver) {
			writeVirtualDriver(stream, (VirtualDriver) module);
		} else if (module instanceof ExtendedModule) {
			writeLogonInfo(stream, (ExtendedModule) module);
		}
	}

	/**
	 * Writes the parameters of a protocol driver.
	 * 
	 * @param stream
	 *            - The PatchableByteStream object
	 * @param driver
	 *            - The protocolDriver object
	 */
	private final void writeProtocolDriver(final PatchableByteStream stream,
			final ProtocolDriver driver) {
		stream.write((byte) driver.getFlags2());
		stream.write(0);
		stream.write(0);
		stream.write(0);

		driver.writeParameters(stream);

		// Remember that the server has to accept this driver's encryption.
		if (driver.getFlags2() == 11) {
			this.encryptionRequested = true;
		}
	}

	/**
	 * Writes the driver parameters to the packet, overriding values that need
	 * to be changed for this driver.
	 * 
	 * @param stream
	 *            - The PatchableByteStream object
	 */
	public void writeParameters(final PatchableByteStream stream) {
		super.writeParameters(stream);

		if (useDriverVersion) {
			stream.write(getCompressionLevel());
			stream.write(getEncryptionLevel());
			StringUtil.writeShort(stream, 0);
			StringUtil.writeShort(stream, this.protocolLevel);
		}

		if (hasServerCapabilities) {
			if (clientCapabilities.size() != 0) {
				byte[] data = clientCapabilities.toBytes();

				StringUtil.writeShort(stream, data.length);

				if (data.length == 0) {
					stream.writeByte((byte) 0);
				} else {
					stream.writeShortRef(data);
				}
			}
		}
	}

	/**
	 * Writes the buffer sizes and the address header (padded to 19 bytes) of
	 * a transport driver.
	 * 
	 * @param stream
	 *            - The PatchableByteStream object
	 * @param driver
	 *            - The transport driver object
	 */
	private static final void writeTransportDriver(
			final PatchableByteStream stream, final TransportDriver driver) {
		StringUtil.writeShort(stream, driver.getOutBufferLength());
		StringUtil.writeShort(stream, driver.getMaxPacketSize());

		final byte[] data = driver.getAddressHeader();
		int length = data.length;

		if (length > 19) {
			length = 19;
		}

		stream.write(data, 0, length);

		if (length < 19) {
			for (int index = length; index < 19; index++) {
				stream.write(0x00);
			}
		}

		stream.write(0x00);
	}

	/**
	 * Writes the parameters of a virtual driver, including its display
	 * description when it has one.
	 * 
	 * @param stream
	 *            - The PatchableByteStream object
	 * @param driver
	 *            - The virtual driver object
	 */
	private static final void writeVirtualDriver(
			final PatchableByteStream stream, final VirtualDriver driver) {
		StringUtil.writeInt(stream, driver.getColorBits());
		stream.write(driver.getReserved());

		if (driver instanceof DisplaySize) {
			final DisplaySize size = (DisplaySize) driver;
			stream.write(1);
			stream.write(0);
			stream.write(0);
			StringUtil.writeShort(stream, size.getWidth());
			StringUtil.writeShort(stream, size.getHeight());
		} else if (driver instanceof ColorDepthSource) {
			final ColorDepthSource depth = (ColorDepthSource) driver;
			stream.write(2);
			stream.write(0);
			stream.write(0);
			StringUtil.writeInt(stream, depth.getDepth());
		} else if (driver instanceof DisplayExtent) {
			final DisplayExtent extent = (DisplayExtent) driver;
			stream.write(3);
			stream.write(0);
			stream.write(0);
			StringUtil.writeShort(stream, extent.getWidth());
			StringUtil.writeShort(stream, extent.getHeight());
		} else {
			stream.write(0);
			stream.write(0);
			stream.write(0);
			stream.write(0);
			stream.write(0);
			stream.write(0);
			stream.write(0);
		}

		driver.writeParameters(stream);
	}

	/**
	 * Resets the limits to their extended amounts.
	 * 
	 */
	private final void resetLimits() {
		this.domainLimit = DEFAULT_LIMIT_D;
		this.usernameLimit = DEFAULT_LIMIT_E;
		this.passwordLimit = DEFAULT_LIMIT_F;
		this.clientNameLimit = DEFAULT_LIMIT_I;
		this.workDirLimit = DEFAULT_LIMIT_J;
		this.initialProgramLimit = DEFAULT_LIMIT_K;
		this.addressLimit = DEFAULT_LIMIT_O;
		this.extraLimit = DEFAULT_LIMIT_P;
	}

	/**
	 * Appends the parameter and a null terminator to the buffer. Returns the
	 * length of the appended string including the null terminator, or zero if
	 * str is null.
	 */
	private static final int appendString(final String str,
			final StringBuffer buffer) {
		int length = 0;

		if (str != null) {
			length = str.length() + INT_ONE;
			buffer.append(str + '\u0000');
		}

		return length;
	}

	/**
	 * Restricts the string to the given limit.
	 */
	private static final int appendLimitedString(final String str,
			final StringBuffer buffer, final int limit) {
		final String limitedString = (str != null) ? str.substring(0,
				Math.min(limit, str.length())) : null;

		return appendString(limitedString, buffer);
	}

	/**
	 * Writes the logon module to the given stream. This module contains the
	 * username, domain and password.
	 * 
	 * @param stream
	 *            - The PatchableByteStream object
	 * @param module
	 *            - The ExtendedModule object
	 */
	private final void writeLogonInfo(final PatchableByteStream stream,
			final ExtendedModule module) {
		this.unicodeVersion = module.getUnicodeVersion();

		if (this.hasFlagCapability) {
			resetLimits();
		}

		int flags = 0;

		if (module.isVisible()) {
			flags |= 1;
		}

		StringUtil.writeInt(stream, flags | 4);
		StringUtil.writeInt(stream, this.keyboardLayout);

		int domainLen;
		int usernameLen;
		int passwordLen;
		int clientNameLen;
		int workDirLen;
		int initialProgramLen;
		int screenResolution;
		int addressLen;
		int extraDataLen;
		int dataLength;

		byte[] data;
		StringBuffer strings = new StringBuffer();

		// The credentials are only sent when automatic logon applies;
		// otherwise empty fields are sent.
		final boolean autoLogon = module.isEnabled()
				&& this.isSpecialPath(this.encryptionType, this.domain)
				&& !this.hasCompressionCapability;

		if (!autoLogon) {
			domainLen = appendLimitedString(null, strings, this.domainLimit);
			usernameLen = appendLimitedString(null, strings, this.usernameLimit);
			passwordLen = appendLimitedString(null, strings, this.passwordLimit);
		} else {
			domainLen = appendLimitedString(this.domain, strings,
					this.domainLimit);
			usernameLen = appendLimitedString(this.username, strings,
					this.usernameLimit);
			passwordLen = appendLimitedString(this.password, strings,
					this.passwordLimit);
		}

		clientNameLen = appendLimitedString(module.getFileUrl(), strings,
				this.clientNameLimit);
		workDirLen = appendLimitedString(this.workDirectory, strings,
				this.workDirLimit);
		initialProgramLen = appendLimitedString(this.initialProgram, strings,
				this.initialProgramLimit);
		screenResolution = 0;
		addressLen = appendLimitedString(this.address, strings,
				this.addressLimit);
		extraDataLen = appendLimitedString(null, strings, this.extraLimit);

		if (this.unicodeVersion == 1) {
			domainLen <<= 1;
			usernameLen <<= 1;
			passwordLen <<= 1;
			clientNameLen <<= 1;
			workDirLen <<= 1;
			initialProgramLen <<= 1;
			screenResolution <<= 1;
			addressLen <<= 1;
			extraDataLen <<= 1;

			int index = INT_ZERO;
			data = new byte[strings.length() << 1];

			for (int counter = INT_ZERO; counter < strings.length(); counter++) {
				data[index++] = (byte) strings.charAt(counter);
				data[index++] = (byte) (strings.charAt(counter) >> 8);
			}
		} else {
			data = new byte[strings.length()];

			for (int counter = INT_ZERO; counter < data.length; counter++) {
				data[counter] = (byte) strings.charAt(counter);
			}
		}

		byte seed = 0;
		int scrambleFlag = 0;

		if (this.serverVersion != 0) {
			final Random random = new Random();
			scrambleFlag = 1;
			seed = (byte) random.nextInt();
			scrambleBytes(data, seed);
		}

		stream.write((byte) scrambleFlag);
		stream.write(seed);

		dataLength = 0;

		// Write the info to the packet.

		stream.writeShortRef(data, dataLength, domainLen);
		dataLength += domainLen;

		stream.writeShortRef(data, dataLength, usernameLen);
		dataLength += usernameLen;

		stream.writeShortRef(data, dataLength, passwordLen);
		dataLength += passwordLen;

		stream.writeShortRef(data, dataLength, clientNameLen);
		dataLength += clientNameLen;

		stream.writeShortRef(data, dataLength, workDirLen);
		dataLength += workDirLen;

		stream.writeShortRef(data, dataLength, initialProgramLen);
		dataLength += initialProgramLen;

		stream.write(0);
		stream.write(0);
		stream.write(0);
		stream.write(0);
		stream.write(0);
		stream.write(0);

		stream.writeShortRef(data, dataLength, screenResolution);
		dataLength += screenResolution;

		StringUtil.writeShort(stream, 1298);

		stream.writeShortRef(data, dataLength, addressLen);
		dataLength += addressLen;

		if (this.unicodeVersion == 1) {
			StringUtil.writeShort(stream, stream.size() + 18);
		} else {
			StringUtil.writeShort(stream, stream.size() + 6);
		}

		StringUtil.writeShort(stream, data.length);

		stream.writeShortRef(data, dataLength, extraDataLen);

		// Unicode clients append the encoding version and the keyboard type.
		if (this.unicodeVersion == 1) {
			StringUtil.writeShort(stream, 1);
			StringUtil.writeShort(stream, 0);
			StringUtil.writeShort(stream, this.keyboardType & 0xFFFF);
			byte badByte = (byte) ((this.keyboardType & 0xFF000000) >> 24);
			boolean badByteCopied = false;

			if ((badByte & 0x80) != 0) {

				stream.write((byte) (StringUtil.expandByte(badByte) & 0xFF));
				stream.write((byte) ((this.keyboardType & 0xFF0000) >> 16));
				StringUtil.writeShort(stream, 0);
				badByteCopied = true;
				StringUtil.writeShort(stream, (StringUtil.expandByte(badByte) & 0xFFFF00) >> 8);
			}

			if (!badByteCopied) {
				stream.write(badByte);
				stream.write((byte) ((this.keyboardType & 0xFF0000) >> 16));
				StringUtil.writeShort(stream, 0);
				StringUtil.writeShort(stream, 0);
			}
		}
	}

	/**
	 * Scrambles the data by XORing each byte with the previous one and the
	 * seed.
	 * 
	 * @param data
	 *            - The data to be scrambled
	 * @param seed
	 *            - The value XORed into every byte.
	 */
	private static void scrambleBytes(final byte[] data, final byte seed) {
		if (null == data) {
			return;
		}

		data[0] ^= seed | 0x43;

		for (int index = 1; index < data.length; index++) {
			data[index] ^= data[index - 1] ^ seed;
		}
	}

	/**
	 * Handles a module description sent back by the server and, with the last
	 * one, starts the session.
	 * 
	 * @param ipPacket
	 *            - The packet data including length, remaining count and
	 *            module type
	 */
	private final void handleServerResponse(final byte[] ipPacket)
			throws IOException {
		checkLength(ipPacket, 4);

		int packetLength = ipPacket[0] & 0xff | ipPacket[1] << 8 & 0xff00;
		int remaining = ipPacket[2] & 0xff;
		final int messageType = ipPacket[3] & 0xff;

		if (messageType == 4 && ipPacket.length > 8 && ipPacket[8] == 11) {
			this.encryptionAccepted = true;
		}

		if (messageType == 2 && this.useDriverVersion) {
			final int subVersion = ipPacket[6] & 0xff;
			int offset = 8 + 2 + 2 + 2 + 2 + 2 + 2 + 4 + 2;

			checkLength(ipPacket, offset + 6);

			this.compressionMode = ipPacket[offset++];
			this.encryptionMode = ipPacket[offset++];

			this.maxPacketLength = ipPacket[offset++] & 0xFF
					| ipPacket[offset++] << 8 & 0xFF00;
			this.protocolLevel = ipPacket[offset++] & 0xFF
					| ipPacket[offset++] << 8 & 0xFF00;

			if (this.hasServerCapabilities) {
				checkLength(ipPacket, offset + 4);

				final int listLength = ipPacket[offset++] & 0xFF
						| ipPacket[offset++] << 8 & 0xFF00;
				final int listOffset = ipPacket[offset++] & 0xFF
						| ipPacket[offset++] << 8 & 0xFF00;

				if (listOffset + listLength > ipPacket.length) {
					throw new ProtocolException(
							"Invalid capability list length: " + listLength);
				}

				this.clientCapabilities.readFrom(ipPacket, listOffset);

				Capability capability = this.clientCapabilities
						.getCapability(6);

				if ((capability != null) && (capability instanceof ZlCapability)) {
					ZlCapability zl = (ZlCapability) capability;

					if (zl.isEnabled()) {
						this.hasZlCapability = true;
						this.channelMonitorDelay = zl.monitorDelay;
						this.zlMouseHandler = new ZlMouseHandler(this,
								zl.mouseLimit, zl.mouseLimit);

						if (zl.isExtended()) {
							this.zlExtended = true;
						}
					}
				}

				capability = this.clientCapabilities
						.getCapability(13);

				if ((capability != null)
						&& (capability instanceof InputCapability)) {
					this.inputCapability = (InputCapability) capability;
				}
			}

			if (subVersion >= 9) {
				checkLength(ipPacket, offset + 2);

				this.codePage = ipPacket[offset++] & 255
						| ipPacket[offset++] << 8 & 0xFF00;
			}
		}

		if (remaining == 0) {
			if (this.encryptionRequested && !this.encryptionAccepted) {
				throw new ProtocolException(
						"WD-ICA30 server doesn't support the requested encryption");
			}

			if (this.needsEncryption()) {
				this.moduleEvent.configure(this.getEncryptionLevel(), this.maxPacketLength,
						this.protocolLevel);
			}

			startSession();
			ExtendedModule.startAllModules();
			setReady();

			if (this.hasZlCapability) {
				this.zlMouseHandler.activate();
			}

			if (this.needsEncryption()) {
				final byte protocolVersion = this.getCompressionLevel();

				this.errorReporter.configure(protocolVersion,
						this.maxPacketLength,
						(protocolVersion > 0) ? this.protocolLevel : 0);
			}
		}
	}

	/**
	 * Throws a ProtocolException if the packet is shorter than needed.
	 */
	private static void checkLength(final byte[] data, final int needed)
			throws ProtocolException {
		if (data.length < needed) {
			throw new ProtocolException("Invalid packet length: "
					+ data.length);
		}
	}

	/**
	 * Applies the given IcaProfile.
	 */
	public final void applyProfile(final IcaProfile profile) {
		super.applyProfile(profile);

		if (profile != null) {
			this.encryptionType = EncryptionLevels.fromProfile(profile);

			this.username = profile.getString("username", null);
			this.domain = profile.getString("domain", null);
			this.password = profile.getString("password", null);
			this.initialProgram = profile.getString("InitialProgram", null);
			this.workDirectory = profile.getString("workdirectory", null);

			// Param (String) appended to initialProgram:
			final String param = profile.getString("param", null);

			if ((param != null) && (this.initialProgram != null)) {
				if (this.initialProgram.startsWith("#")) {
					this.initialProgram = "#\""
							+ this.initialProgram.substring(1)
							+ "\" \"" + param + "\"";
				}
			}

			this.address = IcaProfileUtils.getClientName(profile);

			int mouseInterval = profile.getInt("user",
					"WFClient", "MouseTimer",
					10, VALUE_150);

			if (mouseInterval < 0) {
				mouseInterval = VALUE_150;
			}

			if (mouseInterval > 0) {
				this.mouseTimer = new TimerThread(this, mouseInterval,
						"ICA30WinstationDriver.MouseTimer");
				this.lastMousePosition = new Point(0, 0);
			}

			this.channelMonitorDelay = profile.getInt("user",
					"WFClient", "ChannelMonitorDelay", 10, 20);

			this.zlMouseMode = profile.getInt("user",
					"WFClient", "ZLMouseMode", 10,
					2);

			this.zlMouseMode = profile.getInt("ZLMouseMode", 10,
					this.zlMouseMode);

			this.setMouseGrabbed((this.zlMouseMode == 1));

			this.zlKeyboardMode = profile.getInt("user",
					"WFClient", "ZLKeyboardMode", 10,
					0);

			this.zlKeyboardMode = profile.getInt("ZLKeyboardMode", 10,
					this.zlKeyboardMode);

			this.zlMouseLowLimit = profile.getInt("user",
					"WFClient", "ZLMouseLowLimit", 10,
					VALUE_150);

			this.zlMouseHiLimit = profile.getInt("user",
					"WFClient", "ZLMouseHiLimit", 10, 250);

			loadHotkeys(profile);
			loadCompression(profile);
			loadKeyboard(profile);

			this.keyboardDebug = profile.getBoolean(
					"KeyboardDebug", false);

			this.shiftCancelsCaps = (profile.getBoolean(
					"ShiftCancelsCaps", false) && Platform.isOs2());

			this.autoLogonAllowed = profile.getBoolean(
					"AutoLogonAllowed", false);
		}
	}

	/**
	 * Sends the current num lock state to the server.
	 */
	@Override
	public final void syncKeyboardState() {
		sendModifierState();
	}

	/**
	 * Minor additional configuration (accelerator keys) based on the profile.
	 */
	private void loadHotkeys(final IcaProfile profile) {
		this.hotkeys = new IntKeyMap();

		registerHotkey(
				profile.getString("user",
						"WFClient", "Hotkey2Shift", "Shift"),
				profile.getString("user",
						"WFClient", "Hotkey2Char", "F3"),
				Integer.valueOf(HOTKEY_REPAINT));

		registerHotkey(
				profile.getString("user",
						"WFClient", "Hotkey4Shift", "Ctrl"),
				profile.getString("user",
						"WFClient", "Hotkey4Char", "F1"),
				Integer.valueOf(SCANCODE_57 | HOTKEY_CTRL
						| HOTKEY_ALT));

		registerHotkey(
				profile.getString("user",
						"WFClient", "Hotkey5Shift", "Ctrl"),
				profile.getString("user",
						"WFClient", "Hotkey5Char", "F2"),
				Integer.valueOf(HOTKEY_CTRL));

		registerHotkey(
				profile.getString("user",
						"WFClient", "Hotkey6Shift", "Alt"),
				profile.getString("user",
						"WFClient", "Hotkey6Char", "F2"),
				Integer.valueOf(HOTKEY_ALT));

		registerHotkey(
				profile.getString("user",
						"WFClient", "Hotkey7Shift", "Alt"),
				profile.getString("user",
						"WFClient", "Hotkey7Char", "plus"),
				Integer.valueOf(SCANCODE_2 | HOTKEY_ALT));

		registerHotkey(
				profile.getString("user",
						"WFClient", "Hotkey8Shift", "Alt"),
				profile.getString("user",
						"WFClient", "Hotkey8Char", "minus"),
				Integer.valueOf(SCANCODE_2 | HOTKEY_SHIFT | HOTKEY_ALT));

		registerHotkey(
				profile.getString("user",
						"WFClient", "Hotkey9Shift", "Ctrl"),
				profile.getString("user",
						"WFClient", "Hotkey9Char", "F3"),
				Integer.valueOf(HOTKEY_SHIFT | HOTKEY_CTRL));

		registerHotkey(
				profile.getString("user",
						"WFClient", "Hotkey10Shift", "Ctrl"),
				profile.getString("user",
						"WFClient", "Hotkey10Char", "F4"),
				Integer.valueOf(HOTKEY_TOGGLE_GRAB));

		if (this.japaneseLocale) {
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyMuHenkanShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyMuHenkanChar",
					"(none)"), Integer.valueOf(SCANCODE_70));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyPrevKouhoShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyPrevKouhoChar",
					"(none)"), Integer.valueOf(SCANCODE_71 | HOTKEY_SHIFT));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyKatakanaShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyKatakanaChar",
					"(none)"), Integer.valueOf(SCANCODE_72 | HOTKEY_SHIFT));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyHankakuShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyHankakuChar",
					"(none)"), Integer.valueOf(SCANCODE_69));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyKanjiBangoShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyKanjiBangoChar",
					"(none)"), Integer.valueOf(SCANCODE_10 | HOTKEY_ALT));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyKanjiShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyKanjiChar",
					"(none)"), Integer.valueOf(SCANCODE_69 | HOTKEY_ALT));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyNextKouhoShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyNextKouhoChar",
					"(none)"), Integer.valueOf(SCANCODE_71));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyAllKouhoShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyAllKouhoChar",
					"(none)"), Integer.valueOf(SCANCODE_71 | HOTKEY_ALT));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyHiraganaShift",
					"(none)"), profile.getString("user",
					"WFClient", "HotkeyHiraganaChar",
					"(none)"), Integer.valueOf(SCANCODE_72));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyRomajiShift", "(none)"),
					profile.getString("user",
							"WFClient", "HotkeyRomajiChar",
							"(none)"), Integer.valueOf(SCANCODE_72 | HOTKEY_ALT));
			registerHotkey(profile.getString("user",
					"WFClient", "HotkeyEisuShift", "(none)"),
					profile.getString("user",
							"WFClient", "HotkeyEisuChar",
							"(none)"), Integer.valueOf(SCANCODE_10));
		}
	}

	/**
	 * Creates a combined code for the keys and registers it with the given
	 * scancode (or special HOTKEY_xxx value).
	 */
	private void registerHotkey(final String shift, final String character,
			final Integer scanCode) {
		int keyCode = 0, modifier = 0;

		// (none) or an empty value disables the hotkey
		if ((character.length() == 0)
				|| character.equalsIgnoreCase("(none)")) {
			return; // disabled
		}

		if (shift.equalsIgnoreCase("Alt")) {
			modifier = HOTKEY_ALT;
		} else if (shift.equalsIgnoreCase("Ctrl")) {
			modifier = HOTKEY_CTRL;
		} else if (shift.equalsIgnoreCase("Shift")) {
			modifier = HOTKEY_SHIFT;
		}

		if (character.equalsIgnoreCase("F1")) {
			keyCode = KeyEvent.VK_F1;
		} else if (character.equalsIgnoreCase("F2")) {
			keyCode = KeyEvent.VK_F2;
		} else if (character.equalsIgnoreCase("F3")) {
			keyCode = KeyEvent.VK_F3;
		} else if (character.equalsIgnoreCase("F4")) {
			keyCode = KeyEvent.VK_F4;
		} else if (character.equalsIgnoreCase("F5")) {
			keyCode = KeyEvent.VK_F5;
		} else if (character.equalsIgnoreCase("F6")) {
			keyCode = KeyEvent.VK_F6;
		} else if (character.equalsIgnoreCase("F7")) {
			keyCode = KeyEvent.VK_F7;
		} else if (character.equalsIgnoreCase("F8")) {
			keyCode = KeyEvent.VK_F8;
		} else if (character.equalsIgnoreCase("F9")) {
			keyCode = KeyEvent.VK_F9;
		} else if (character.equalsIgnoreCase("F10")) {
			keyCode = KeyEvent.VK_F10;
		} else if (character.equalsIgnoreCase("F11")) {
			keyCode = KeyEvent.VK_F11;
		} else if (character.equalsIgnoreCase("F12")) {
			keyCode = KeyEvent.VK_F12;
		} else if (character.equalsIgnoreCase("plus")) {
			keyCode = KeyEvent.VK_ADD;
		} else if (character.equalsIgnoreCase("minus")) {
			keyCode = KeyEvent.VK_SUBTRACT;
		} else if (character.equalsIgnoreCase("star")) {
			keyCode = KeyEvent.VK_MULTIPLY;
		} else if (character.equalsIgnoreCase("esc")) {
			keyCode = KeyEvent.VK_ESCAPE;
		} else if (character.equalsIgnoreCase("tab")) {
			keyCode = KeyEvent.VK_TAB;
		} else {
			return;
		}

		this.hotkeys.put(keyCode + modifier, scanCode);
	}

	/**
	 * Marks the session as not ready for input.
	 */
	private final synchronized void clearReady() {
		this.ready = false;
	}

	/**
	 * Marks the session as ready for input.
	 */
	private final synchronized void setReady() {
		if (this.mouseTimer != null && !this.mouseTimer.isAlive()) {
			this.mouseTimer.start();
		}

		this.ready = true;
	}

	/**
	 * Stops the timers, resets the session state and tears down the session.
	 */
	public final void handleError(final int statusCode, final Throwable t) {
		clearReady();

		try {
			if (mouseTimer != null && mouseTimer.isAlive()) {
				mouseTimer.stopRunning();
				mouseTimer = null;
			}

			if (pingTimer != null && pingTimer.isAlive()) {
				pingTimer.stopRunning();
				pingTimer = null;
			}
		} catch (NullPointerException e) {
			// ignored
		}

		sessionStarted = false;
		canvasHeight = 0;
		canvasWidth = 0;

		super.handleError(statusCode, t);

		detachCanvas();
	}

	/**
	 * Detaches the canvas and refreshes it.
	 */
	private void detachCanvas() {
		DisplaySurface theCanvas = this.canvas;

		if (theCanvas != null) {
			this.setDisplaySurface(null);
			theCanvas.refresh();
		}
	}

	/**
	 * Handles timer ticks of the mouse, ping and chording timers.
	 * 
	 * @param aTimer
	 *            - Source.
	 */
	public final void onTick(final TimerThread aTimer) {
		if (aTimer == mouseTimer) {
			Point last = this.lastMousePosition;
			Point current = this.mousePosition;

			if (last.x != current.x || last.y != current.y) {
				sendPointer(this.mousePosition, 1);
				last.x = current.x;
				last.y = current.y;
			}
		} else if (aTimer == pingTimer) {
			if (zlMouseHandler != null) {
				zlMouseHandler.reset();
			}
		} else if (aTimer == chordTimer) {
			cancelChording();
		}
	}

	/**
	 * Sets the DriverListener which will receive ping messages.
	 */
	public void setPingListener(final DriverListener listener) {
		if (pingListener != null && pingListener != listener) {
			throw new IllegalStateException(
					"Cannot support multiple ping listeners");
		}

		this.pingListener = listener;

		if (zlMouseHandler != null) {
			zlMouseHandler.reset();
		}
	}

	/**
	 * Notifies the ping listener (if available) that a ping was received.
	 */
	public void notifyPing() {
		if (pingListener != null) {
			pingListener.onPing(this);
		}
	}

	/*
	 * Mouse Handling functions for ZL state
	 */

	public void startPingTimer() {
		this.pingTimer = new TimerThread(this, this.channelMonitorDelay * 1000,
				"ICA30WinstationDriver.PingTimer");
		this.pingTimer.start();
	}

	public void enableZLMouse() {
		if (zlMouseMode == 2) {
			setMouseGrabbed(true);
		}

		if (zlKeyboardMode == 2 && this.inputListener != null) {
			this.inputListener.onActiveChanged(true);
		}
	}

	public void disableZLMouse() {
		if (zlMouseMode == 2) {
			setMouseGrabbed(false);
		}

		if (zlKeyboardMode == 2 && this.inputListener != null) {
			this.inputListener.onActiveChanged(false);
		}
	}

	/**
	 * Returns the kind of the wd.
	 */
	public int getKind() {
		return 2;
	}

	/**
	 * The priority for the wd.
	 */
	public int getPriority() {
		return 1;
	}

	/**
	 * Returns the flags for the wd.
	 */
	public int getFlags() {
		return 9;
	}

	/**
	 * Returns the name for the wd.
	 */
	public String getName2() {
		return "ICA 3.0";
	}

	/**
	 * Returns the file name for the wd.
	 */
	public String getFileName() {
		return FILE_NAME;
	}

	/**
	 * Returns the help text for the wd.
	 */
	public String getHelpText() {
		return DRIVER_NAME;
	}

	/**
	 * Returns the build date, or a default date if it is missing or cannot be
	 * parsed.
	 */
	public Date getTimestamp() {
		final DateFormat format = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss");
		final String buildDate = BuildInfo.getBuildDate();

		if (buildDate.length() != 0) {
			try {
				return format.parse(buildDate);
			} catch (ParseException pe) {
				return DEFAULT_DATE;
			}
		}

		return DEFAULT_DATE;
	}

	/**
	 * 
	 * Always returns zero.
	 * 
	 * @return - zero
	 */
	public int getState() {
		return 0;
	}

	/**
	 * Returns the last status reported by the control methods.
	 * 
	 * @return status of the driver.
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Sets the driver status.
	 * 
	 * @param driverStatus
	 *            - driver status.
	 */
	public void setState(final int driverStatus) {
		this.status = driverStatus;
	}

	/**
	 * Returns the client's capability
	 */
	public CapabilitySet getCapability() {
		return this.clientCapabilities;
	}

	/**
	 * Sets the client's capability set.
	 */
	public void setCapability(final CapabilitySet capSet) {
		this.clientCapabilities = capSet;
	}

	/**
	 * Returns the channel names of the ICA 3.0.
	 * 
	 * @return - The channel names
	 */
	public final String[] getChannelNameTable() {
		return CHANNEL_NAMES;
	}

	/**
	 * This method simply returns the channel IDs of the ICA 3.0.
	 * 
	 * @return - The channel IDs
	 */
	public final int[] getChannelIds() {
		return CHANNEL_IDS;
	}

	/**
	 * @return - true unless running on Mac OS or the other platform reported
	 *         by Platform.
	 */
	private boolean isSupportedPlatform() {
		return !Platform.isMacOs() && !Platform.isOtherPlatform();
	}

	/**
	 * Turns off the chording check.
	 */
	private void clearBeepFlag() {
		mouseTimerEnabled = false;
	}

	/**
	 * Sends a mouse movement or press/release event.
	 * 
	 * @param x
	 *            - The x position of the mouse.
	 * @param y
	 *            - The y position of the mouse.
	 * @param buttonParam
	 *            - The codes for the button event.
	 */
	public final void sendMouseEvent(final int x, final int y,
			final int buttonParam) {
		int buttons = buttonParam;
		Point position = this.mousePosition;
		position.x = x;
		position.y = y;

		// Releases of the buttons of a sent chord are collected into one event.
		final int released = this.pendingButtons & buttons;

		if (released != 0) {
			buttons = (buttons & ~this.pendingButtons) | 0x40;
			this.pendingButtons ^= released;

			if (this.pendingButtons != 0) {
				return;
			}
		}

		// Plain moves are left to the mouse timer when it exists.
		if (buttons == 1 && mouseTimer != null) {
			return;
		}

		if (mouseTimerEnabled) {
			int numButtons = (buttons & 0xa);

			synchronized (this) {
				if (numButtons != 0) {
					// Hold back the first press to see whether a second one follows.
					if (!chording) {
						chording = true;
						chordX = x;
						chordY = y;
						chordButtons = buttons;
						chordTimer = new TimerThread(this, CHORD_DELAY_MS,
								"WD Mouse Chording Check");
						chordTimer.start();
						return;
					} else if (numButtons != (chordButtons & 0xa)) {
						// Both buttons are down: send them as one chord.
						chording = false;
						chordTimer.stopRunning();
						chordTimer = null;
						buttons = (buttons & ~0xa) | 0x20;
						pendingButtons = 20;
					}
				} else if (chording) {
					cancelChording();
				}
			}
		}

		sendPointer(position, buttons);
	}

	/**
	 * Stops the chording timer and sends any held back button event.
	 */
	private synchronized void cancelChording() {
		if (null != chordTimer) {
			chordTimer.stopRunning();
		}

		if (chording) {
			chording = false;
			Point position = mousePosition;
			position.x = chordX;
			position.y = chordY;
			sendPointer(position, chordButtons);
		}
	}

	/**
	 * Sends a byte command.
	 * 
	 * @param cmdCode
	 *            - channel number
	 * @param val
	 *            - data byte
	 */
	public final void sendByteCommand(final int cmdCode, final int val) {
		sendByteCommandRaw(cmdCode, val);
	}

	/**
	 * Sends a block of data to the server.
	 * 
	 * @param bytesChannel
	 *            - channel number to send the bytes on
	 * @param block
	 *            - bytes to send
	 */
	public final void sendBytes(final int bytesChannel, final byte[] block) {
		sendBlockRange(bytesChannel, block, 0, block.length);
	}

	/**
	 * Sends a range of a block of data to the server.
	 * 
	 * @param bytesChannel
	 *            - channel number to send the bytes on
	 * @param block
	 *            - bytes to send
	 * @param offset
	 *            - offset in the data from which to send bytes
	 * @param len
	 *            - number of bytes to send
	 */
	public final void sendBytesRange(final int bytesChannel, final byte[] block,
			final int offset, final int len) {
		sendBlockRange(bytesChannel, block, offset, len);
	}

	/**
	 * Sends a byte and a 16 bit word to the server.
	 * 
	 * @param data0
	 *            - the byte value
	 * @param data1
	 *            - the word value
	 */
	public final void sendWordPair(final int data0, final int data1) {
		sendWordPairRaw(data0, data1);
	}

	/**
	 * Does nothing.
	 * 
	 * @param param
	 *            - Not used.
	 */
	public final void onReserved(final int param) {
	}

	/**
	 * Sets the display surface.
	 */
	private void setDisplaySurface(final DisplaySurface theCanvas) {
		if (this.canvas != null) {
			this.canvas.removeComponentListener(this);
			this.canvas.removeMouseListener(this);
			this.canvas.removeMouseMotionListener(this);
			this.canvas.removeKeyListener(this.keyListener);
			this.keyListenerEnabled = false;
			this.keyListener = null;
			this.listenersAttached = false;
		}

		this.canvas = theCanvas;

		if (theCanvas != null) {
			Dimension d = this.canvas.getCanvasSize();
			this.canvasWidth = d.width;
			this.canvasHeight = d.height;

			synchronized (this) {
				if (this.sessionStarted) {
					addListeners();
				}
			}
		}
	}

	/**
	 * Sets the Session on WinstationDriver and updates the display surface
	 */
	public void setSession(final Session session) {
		super.setSession(session);

		this.setDisplaySurface(session.getFrame());
	}

	/**
	 * Starts receiving events from the canvas.
	 */
	private void addListeners() {
		if (!this.listenersAttached) {
			this.canvas.addComponentListener(this);
			this.canvas.addMouseListener(this);
			this.canvas.addMouseMotionListener(this);

			if (Platform.isSolarisJava116()) {
				// Key events pass through a filter on this platform.
				this.keyListener = new KeyFilter(this);
			} else {
				this.keyListener = this;
			}

			this.canvas.addKeyListener(this.keyListener);
			this.keyListenerEnabled = true;
			this.listenersAttached = true;
		}

	}

	/**
	 * Returns the keyboard layout code in use by this driver.
	 * 
	 * @return int - the keyboard layout code
	 */
	public int getKeyboardLayout() {
		return this.keyboardLayout;
	}

	/**
	 * Attempts to set the cursor used with this session.
	 */
	public void setCursor(final Cursor c) {
		this.cursor = c;

		DisplaySurface theCanvas = this.canvas;

		if (theCanvas != null) {
			theCanvas.setCursorIfShowing(c);
		}
	}

	/*
	 * Command handling methods
	 */

	/**
	 * Handles the termination command sent by the server.
	 * 
	 * <DL>
	 * <DT>0</DT>
	 * <DD>Stop input and all modules, and return true.</DD>
	 * <DT>1</DT>
	 * <DD>Report to the error handler and return false.</DD>
	 * <DT>Other</DT>
	 * <DD>The specified code is invalid, so throw a ProtocolException.</DD>
	 * </DL>
	 * 
	 * @param code
	 *            - The terminate code sent with the command.
	 * @return - False if the session was ended
	 */
	private final boolean handleTermination(final byte code)
			throws ProtocolException {
		switch (code) {
		case 0:
			this.ready = false;
			sendDisconnect();
			ExtendedModule.stopAllModules();
			this.useDriverVersion = false;
			this.moduleEvent.pause();
			this.errorReporter.pause();
			return true;

		case 1:
			sendDisconnect();
			reportErrorToHandler(null);
			return false;

		default:
			throw new ProtocolException(
					"Invalid termination type: " + code);
		}
	}

	/**
	 * Sounds a beep.
	 * 
	 * @param duration
	 *            - Not used.
	 * @param frequency
	 *            - Not used.
	 */
	private final void playBeep(final int duration, final int frequency) {
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Processes notification commands.
	 */
	private final void handleNotify(final byte data[]) {
		if (data.length < 2) {
			return;
		}

		switch (data[0]) {
		case 1:
			if (data[1] == 1) {
				sendCredentials();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reads and processes one command from the server.
	 * 
	 * @param command
	 *            - command to execute
	 * @param length
	 *            - amount of data available (exclusive of the command byte)
	 * @return - false if the session was ended
	 */
	public final boolean processCommand(final byte command, int length)
			throws IOException {
		final CommandReader reader = this.output;
		boolean returnVal = true;

		reader.begin();

		switch (command) {
		case 0: {
			int data0 = 0;

			if (length != 0) {
				data0 = reader.readShort();
			}

			if (data0 > 6) {
				// read the server capabilities
				final byte[] capabilityData = new byte[length - 1];
				reader.readBytes(capabilityData, 0, length - 1);

				this.hasServerCapabilities = true;
				initCapabilities();

				this.serverCapabilities = new CapabilitySet();
				this.serverCapabilities.readFrom(capabilityData, 0);
			}

			sendDriverInfo(data0);
			break;
		}

		case 2: {
			final byte[] data = new byte[length];
			reader.readBytes(data, 0, length);

			handleServerResponse(data);
			break;
		}

		case 5: {
			final byte terminateCode = reader.readByte();

			if (length > 1) {
				reader.skip(length - 1);
			}

			returnVal = handleTermination(terminateCode);
			break;
		}

		case 8:
		case 39:
		case 40:
		case 41:
		case 42:
			break;

		case 16:
			reader.readByte();
			break;

		case 18:
			reader.readShort();
			reader.readShort();
			reader.readByte();
			break;

		case 20:
			reader.readByte();
			break;

		case 21:
			reader.readBytes(new byte[length], 0, length);
			break;

		case 22:
			reader.readBytes(new byte[length], 0, length);
			break;

		case 23: {
			if (length < 3) {
				throw new ProtocolException("Invalid command length: " + length);
			}

			length -= 3;
			final byte[] data = new byte[length];
			reader.readShort();
			reader.readShort();
			reader.readByte();
			reader.readBytes(data, 0, length);
			break;
		}

		case 24: {
			if (length < 3) {
				throw new ProtocolException("Invalid command length: " + length);
			}

			length -= 3;
			final byte[] data = new byte[length];
			reader.readShort();
			reader.readShort();
			reader.readByte();
			reader.readBytes(data, 0, length);
			break;
		}

		case 25:
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readByte();
			reader.readByte();
			break;

		case 26:
			reader.readWord();
			reader.readShort();
			reader.readShort();
			reader.readByte();
			reader.readByte();
			break;

		case 27:
			playBeep(reader.readWord(), reader.readWord());
			break;

		case 28:
			reader.readWord();
			reader.readWord();
			break;

		case 29:
			reader.readByte();
			break;

		case 30:
			reader.readShort();
			reader.readShort();
			break;

		case 31:
			reader.readShort();
			break;

		case 32:
			reader.readShort();
			break;

		case 33:
			reader.readShort();
			break;

		case 34:
			reader.readByte();
			break;

		case 35:
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readByte();
			reader.readByte();
			reader.readShort();
			break;

		case 36:
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readByte();
			reader.readByte();
			reader.readShort();
			break;

		case 37:
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readByte();
			reader.readByte();
			reader.readShort();
			break;

		case 38:
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readShort();
			reader.readByte();
			reader.readByte();
			reader.readShort();
			break;

		case 43:
			reader.readShort();
			break;

		case 44:
			reader.readShort();
			break;

		case 45:
			reader.readShort();
			break;

		case 46:
			reader.readShort();
			break;

		case 47:
		case 48:
		case 49:
			throw new RuntimeException("Command re-processing is invalid.");

		case 51:
			if (length != 0) {
				reader.skip(length);
			}

			notifyListeners(1);
			break;

		case 52:
			if (length != 0) {
				reader.skip(length);
			}

			notifyListeners(2);
			break;

		case 53:
			reader.readByte();
			break;

		case 54:
			reader.readShort();
			reader.readWord();
			break;

		case 55:
			reader.readByte();
			break;

		case 56:
			reader.readShort();
			reader.readByte();
			break;

		case 59: {
			final byte[] onChar = new byte[length];
			reader.readBytes(onChar, 0, length);

			if (this.status == 1 || this.status != 0 || length < 8) {
				break;
			}

			new String(onChar, 0, 7);
			new String(onChar, 8, length - 8);
			break;
		}

		case 63:
			if (this.zlMouseHandler != null) {
				this.zlMouseHandler.handleCommand(reader, length);
			}
			break;

		case 65: {
			final Capability capability = this.clientCapabilities
					.getCapability(10);

			if (capability != null) {
				CookieCapability cookieCap = (CookieCapability) capability;
				final byte mode = reader.readByte();

				switch (mode) {
				// The server stores a cookie.
				case 1: {
					length--;

					if (length < 0) {
						throw new ProtocolException(
								"Invalid cookie length: " + length);
					}

					if (length > cookieCap.getMaxLength()) {
						// The cookie is too big, so don't store it at all.
						if (this.transport != null) {
							this.transport.setCookie(null);
						}
						break;
					}

					byte[] cookie = new byte[length];
					reader.readBytes(cookie, 0, length);

					if (this.transport != null) {
						this.transport.setCookie(cookie);
					}
					break;
				}

				// The server wants the cookie back.
				case 2: {
					byte[] cookie;

					if (this.transport != null
							&& (cookie = this.transport.getCookie()) != null
							&& cookie.length <= cookieCap.getMaxLength()) {
						sendCookie(cookie);
						break;
					}

					sendCookie((byte[]) null);
					break;
				}

				default:
					throw new ProtocolException(
							"Unknown cookie command: "
							+ StringUtil.toHexString(mode));
				}
			}
			break;
		}

		case 68: {
			byte[] notifyData = new byte[length];
			reader.readBytes(notifyData, 0, length);
			handleNotify(notifyData);
			break;
		}

		default:
			throw new ProtocolException(
					"Unknown command: " + StringUtil.toHexString(command));
		}

		reader.end();
		return returnVal;
	}

	/**
	 * Returns the ID for the current platform, computed once.
	 */
	public final int getPlatformId() {
		if (platformIdCached) {
			return platformIdCache;
		}

		platformIdCache = PlatformIdentifier.identify(this.transportDriver);
		platformIdCached = true;

		return platformIdCache;
	}

	/* Bit Flags and values */

	/**
	 * Always returns true.
	 */
	public final boolean canReceiveFocus() {
		return true;
	}

	/**
	 * Always returns true.
	 */
	public final boolean isSupportedFlag() {
		return true;
	}

	/**
	 * Returns the size of the read buffer.
	 */
	public final int getInputBufferSize() {
		return INPUT_BUFFER_SIZE;
	}

	/**
	 * Returns the version code.
	 */
	public final int getVersionCode() {
		return VERSION_CODE;
	}

	/**
	 * Returns the mode code.
	 */
	public final int getModeCode() {
		return MODE_CODE;
	}

	/**
	 * Returns the special code.
	 */
	public final int getSpecialCode() {
		return SPECIAL_CODE;
	}

	/**
	 * Returns the special code.
	 */
	public final int getAltCode() {
		return SPECIAL_CODE_ALT;
	}

	/* Packet encoding methods */

	public byte getEncryptionLevel() {
		return this.encryptionMode;
	}

	public byte getCompressionLevel() {
		this.compressionMode = (this.protocolLevel == 2) ? this.compressionMode
				: 0;
		return this.compressionMode;
	}

	public boolean needsEncryption() {
		return (this.useDriverVersion & getEncryptionLevel() != 0);
	}

	/* Input/output information */

	/**
	 * Returns the number of packet buffers.
	 */
	public final int getBufferCount() {
		return 4;
	}

	/**
	 * Returns the output buffer length of the transport driver.
	 */
	public final int getOutputBufferLength() {
		return this.transportDriver.getOutBufferLength();
	}

	/**
	 * Returns an empty array.
	 */
	public final byte[] getExtraData() {
		return new byte[0];
	}

	/**
	 * Returns the timeout value.
	 */
	public final int getTimeoutValue() {
		return 0;
	}

	/*
	 * ComponentListener Methods
	 */

	/**
	 * Ignored.
	 */
	public void componentHidden(final ComponentEvent evt) {
	}

	/**
	 * Ignored.
	 */
	public void componentMoved(final ComponentEvent evt) {
	}

	/**
	 * Ignored.
	 */
	public void componentShown(final ComponentEvent evt) {
	}

	/**
	 * When the window is resized, re-store the canvas size.
	 */
	public void componentResized(final ComponentEvent evt) {
		Dimension d = this.canvas.getCanvasSize();
		this.canvasWidth = d.width;
		this.canvasHeight = d.height;
	}

	/*
	 * MouseListener Methods
	 */

	/**
	 * Returns true if x, y is close to the previous click of that button and
	 * the click happened recently.
	 */
	private boolean isDoubleClick(final int x, final int y,
			final int clickIndex, final MouseEvent evt) {
		return ((System.currentTimeMillis() - clickTimes[clickIndex]) < DOUBLE_CLICK_MS)
				&& (clickX[clickIndex] - 5) <= x
				&& (clickX[clickIndex] + 5) >= x
				&& (clickY[clickIndex] - 5) <= y
				&& (clickY[clickIndex] + 5) >= y;
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	public void mouseClicked(MouseEvent e) {
		if (inputListener != null) {
			inputListener.onMouse(e);
		}
	}

	/**
	 * Updates the current mouse position, given a mouse event.
	 */
	private void updateMousePosition(final MouseEvent evt) {
		if (this.canvasWidth <= 0 || this.canvasHeight <= 0) {
			return;
		}

		int x = evt.getX(), y = evt.getY();

		if (x < 0) {
			x = 0;
		}

		if (x >= this.canvasWidth) {
			x = this.canvasWidth - 1;
		}

		if (y < 0) {
			y = 0;
		}

		if (y >= this.canvasHeight) {
			y = this.canvasHeight - 1;
		}

		// Compute the scaled mouse position.
		int scaledX = (x * 65536) / this.canvasWidth;
		int scaledY = (y * 65536) / this.canvasHeight;

		this.mousePos.setLocation(scaledX, scaledY);
	}

	/**
	 * Sends the new mouse position.
	 * 
	 * @param evt
	 *            - MouseEvent object
	 */
	public void mouseMoved(MouseEvent evt) {
		updateMousePosition(evt);
		sendMouseEvent(this.mousePos.x, this.mousePos.y, 1);
	}

	/**
	 * Calls mouseMoved() to capture the mouse drag.
	 */
	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	/**
	 * Sends a button press, marked as double click when it follows a recent
	 * click.
	 * 
	 * @param evt
	 *            - The MouseEvent object
	 */
	public void mousePressed(MouseEvent evt) {
		if (this.mouseGrabbed && this.hasZlCapability && this.zlExtended) {
			canvas.setCursorIfShowing(Cursor
					.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setPingListener((DriverListener) this);
		}

		int clickIndex = getButtonIndex(evt, true);

		if (clickIndex == 1) {
			clearBeepFlag();
		}

		int data = buttonMasks[clickIndex];
		updateMousePosition(evt);
		int x = this.mousePos.x, y = this.mousePos.y;

		if (evt.getClickCount() == 2 || isDoubleClick(x, y, clickIndex, evt)) {
			data |= 0x80;
		}

		clickTimes[clickIndex] = System.currentTimeMillis();
		clickX[clickIndex] = x;
		clickY[clickIndex] = y;
		clickPending[clickIndex] = true;

		sendMouseEvent(x, y, data);
	}

	/**
	 * Sends a button release.
	 * 
	 * @param evt
	 *            - The MouseEvent object
	 */
	public void mouseReleased(MouseEvent evt) {
		int clickIndex = getButtonIndex(evt, false);

		// If there's no click pending, pick the one that may be.
		if (!clickPending[clickIndex]) {
			clickIndex = (clickPending[2] ? 2
					: (clickPending[1] ? 1
							: (clickPending[0] ? 0 : -1)));

			if (clickIndex < 0) {
				return;
			}
		}

		int data = (buttonMasks[clickIndex] << 1);
		clickPending[clickIndex] = false;

		updateMousePosition(evt);
		sendMouseEvent(this.mousePos.x, this.mousePos.y, data);
	}

	/**
	 * Returns a button index (0, 1, or 2) for the given mouse event.
	 * 
	 * @param evt
	 *            - the event
	 * @param down
	 *            - true on mouse down, false otherwise.
	 */
	private int getButtonIndex(final MouseEvent evt, final boolean down) {
		final int modifiers = evt.getModifiers();
		int index = ((modifiers & InputEvent.BUTTON1_MASK) != 0) ? 0
				: (((modifiers & InputEvent.BUTTON2_MASK) != 0) ? 1
						: (((modifiers & InputEvent.BUTTON3_MASK) != 0) ? 2
								: 0));

		if (Platform.isAppleVmFlag()) {
			if (index == 0 && evt.isMetaDown()) {
				// Meta-click counts as the third button.
				index = 2;
			}

			if (down) {
				updateModifiers(0, evt, true);
			}
		}

		return index;
	}

	/**
	 * Controls whether this driver consumes all mouse movements.
	 * 
	 */
	public void setMouseGrabbed(final boolean consume) {
		this.mouseGrabbed = consume;
	}

	/**
	 * Swaps the state of the mouse grabbed flag.
	 */
	public void toggleMouseGrab() {
		setMouseGrabbed(!this.mouseGrabbed);
	}

	/**
	 * Ensures that the custom cursor is used.
	 */
	public void onDriverChanged(final WinstationDriver swappedOut) {
		canvas.setCursorIfShowing(this.cursor);
	}

	/*
	 * KeyListener Methods
	 */

	/**
	 * Maps a key code to the scancode sent to the server.
	 * 
	 * @return the scancode, or noScancode if the key is sent as a character
	 */
	private short mapKeyCode(final int keyCode, final char character,
			final int keyLocation, final boolean isAlt, final boolean isShift,
			final boolean isControl) {
		switch (keyCode) {
		case KeyEvent.VK_CANCEL:
			return SCANCODE_67;
		case KeyEvent.VK_BACK_SPACE:
			return SCANCODE_1;
		case KeyEvent.VK_TAB:
			return SCANCODE_2;
		case KeyEvent.VK_ENTER:
			return (keyLocation == KeyEvent.KEY_LOCATION_NUMPAD) ? SCANCODE_50
					: SCANCODE_3;
		case KeyEvent.VK_SHIFT:
			return (keyLocation == KeyEvent.KEY_LOCATION_RIGHT) ? SCANCODE_6
					: SCANCODE_5;
		case KeyEvent.VK_CONTROL:
			return (keyLocation == KeyEvent.KEY_LOCATION_RIGHT) ? SCANCODE_51
					: SCANCODE_4;
		case KeyEvent.VK_ALT:
			return SCANCODE_8;
		case KeyEvent.VK_PAUSE:
			return SCANCODE_67;
		case KeyEvent.VK_CAPS_LOCK:
			return SCANCODE_10;
		case KeyEvent.VK_KANA:
			return SCANCODE_72;
		case KeyEvent.VK_KANJI:
			return SCANCODE_69;
		case KeyEvent.VK_ESCAPE:
			return SCANCODE_0;
		case KeyEvent.VK_CONVERT:
			return SCANCODE_71;
		case KeyEvent.VK_NONCONVERT:
			return SCANCODE_70;
		case KeyEvent.VK_ACCEPT:
			return SCANCODE_70;
		case KeyEvent.VK_MODECHANGE:
			return SCANCODE_69;
		case KeyEvent.VK_PAGE_UP:
			return SCANCODE_56;
		case KeyEvent.VK_PAGE_DOWN:
			return SCANCODE_59;
		case KeyEvent.VK_END:
			return SCANCODE_58;
		case KeyEvent.VK_HOME:
			return SCANCODE_55;
		case KeyEvent.VK_LEFT:
			return SCANCODE_61;
		case KeyEvent.VK_UP:
			return SCANCODE_60;
		case KeyEvent.VK_RIGHT:
			return SCANCODE_63;
		case KeyEvent.VK_DOWN:
			return SCANCODE_62;
		case KeyEvent.VK_NUMPAD0:
			return SCANCODE_31;
		case KeyEvent.VK_NUMPAD1:
			return SCANCODE_28;
		case KeyEvent.VK_NUMPAD2:
			return SCANCODE_29;
		case KeyEvent.VK_NUMPAD3:
			return SCANCODE_30;
		case KeyEvent.VK_NUMPAD4:
			return SCANCODE_25;
		case KeyEvent.VK_NUMPAD5:
			return SCANCODE_26;
		case KeyEvent.VK_NUMPAD6:
			return SCANCODE_27;
		case KeyEvent.VK_NUMPAD7:
			return SCANCODE_22;
		case KeyEvent.VK_NUMPAD8:
			return SCANCODE_23;
		case KeyEvent.VK_NUMPAD9:
			return SCANCODE_24;
		case KeyEvent.VK_MULTIPLY:
			return SCANCODE_7;
		case KeyEvent.VK_ADD:
			return SCANCODE_33;
		case KeyEvent.VK_SUBTRACT:
			if (character != '-') {
				return noScancode;
			}
			return SCANCODE_32;
		case KeyEvent.VK_DECIMAL:
			return SCANCODE_34;
		case KeyEvent.VK_DIVIDE:
			return SCANCODE_52;
		case KeyEvent.VK_F1:
			return SCANCODE_11;
		case KeyEvent.VK_F2:
			return SCANCODE_12;
		case KeyEvent.VK_F3:
			return SCANCODE_13;
		case KeyEvent.VK_F4:
			return SCANCODE_14;
		case KeyEvent.VK_F5:
			return SCANCODE_15;
		case KeyEvent.VK_F6:
			return SCANCODE_16;
		case KeyEvent.VK_F7:
			return SCANCODE_17;
		case KeyEvent.VK_F8:
			return SCANCODE_18;
		case KeyEvent.VK_F9:
			return SCANCODE_19;
		case KeyEvent.VK_F10:
			return SCANCODE_20;
		case KeyEvent.VK_F11:
			return SCANCODE_35;
		case KeyEvent.VK_F12:
			return SCANCODE_36;
		case KeyEvent.VK_DELETE:
			return SCANCODE_57;
		case KeyEvent.VK_NUM_LOCK:
			return SCANCODE_37;
		case KeyEvent.VK_SCROLL_LOCK:
			return SCANCODE_21;
		case KeyEvent.VK_PRINTSCREEN:
			return SCANCODE_68;
		case KeyEvent.VK_INSERT:
			return SCANCODE_54;
		case 240:
			return SCANCODE_10;
		case 241:
		case 242:
		case 245:
		case 246:
			return SCANCODE_72;
		case 243:
		case 244:
			return SCANCODE_69;
		case 263:
			return SCANCODE_69;
		default:
			return noScancode;
		}
	}

	/**
	 * Handles a key press.
	 * 
	 * @param evt
	 *            - The key event.
	 */
	public final void keyPressed(final KeyEvent evt) {
		if (keyboardDebug) {
			System.out.println("------------------------");
			System.out.println("keyPressed " + evt);
		}

		if (this.inputListener != null) {
			this.inputListener.onKeyPress(evt);
		}

		handleKey(evt, true);
		evt.consume();

		if (keyboardDebug) {
			System.out.println("------------------------\n");
		}
	}

	/**
	 * Handles a key release.
	 * 
	 * @param evt
	 *            - The key event.
	 */
	public final void keyReleased(final KeyEvent evt) {
		if (keyboardDebug) {
			System.out.println("------------------------");
			System.out.println("keyReleased " + evt);
		}

		handleKey(evt, false);
		evt.consume();

		if (keyboardDebug) {
			System.out.println("------------------------\n");
		}
	}

	/**
	 * Returns the result of KeyEvent.getKeyLocation(), or zero if it cannot
	 * be called.
	 */
	private int getKeyLocation(final KeyEvent evt) {
		int location = 0;

		if (reflectionOk) {
			try {
				if (null == getKeyLocationMethod) {
					getKeyLocationMethod = evt.getClass().getMethod(
							"getKeyLocation");
				}

				location = (Integer) getKeyLocationMethod.invoke(evt);
			} catch (Exception e) {
				reflectionOk = false;
			}
		}

		return location;
	}

	/**
	 * Common code for keyPressed() and keyReleased().
	 * 
	 * @param evt
	 *            - the key event
	 * @param isPressed
	 *            - true for a press, false for a release
	 */
	private void handleKey(final KeyEvent evt, final boolean isPressed) {
		final int keyCode = evt.getKeyCode();
		final char keyChar = evt.getKeyChar();
		final int keyLocation = getKeyLocation(evt);
		int theKeyCode = keyCode;

		// Meta is treated as Alt.
		if (theKeyCode == KeyEvent.VK_META) {
			theKeyCode = KeyEvent.VK_ALT;
		}

		updateModifiers(theKeyCode, evt, isPressed);

		if (isPressed) {
			if (handleCapsLock(theKeyCode, keyChar)) {
				sendModifierStateWithCaps();
			}
		} else {
			handleCapsRelease(theKeyCode);
		}

		short scancode = mapKeyCode(theKeyCode, keyChar, keyLocation,
				this.altDown, this.shiftDown, this.ctrlDown);

		if (scancode == noScancode) {
			suppressTyped = handleSpecialChar(theKeyCode, keyChar, isPressed);
			return;
		} else {
			suppressTyped = true;
		}

		if (isPressed) {
			if (handleNumLock(theKeyCode, keyChar)) {
				// Toggle num lock on the server and send the new state.
				sendKey(SCANCODE_37, true);
				sendKey(SCANCODE_37, false);
				sendModifierState();
			}

			if (handleHotkey(theKeyCode)) {
				return;
			}
		} else {
			if (releaseModifier(theKeyCode)) {
				return;
			}
		}

		if ((scancode == SCANCODE_72) && this.altDown && Platform.isJava12AndWindows()) {
			sendKey(scancode, true);
		} else {
			sendKey(scancode, isPressed);
		}
	}

	/**
	 * Updates the state of the capsLockOn variable on a key press.
	 * 
	 * @return true if the caps lock state should be sent to the server
	 */
	private boolean handleCapsLock(final int keyCode, final char keyChar) {
		if (shiftCancelsCaps && capsLockOn && keyCode == KeyEvent.VK_SHIFT) {
			capsLockOn = false;
			capsPending = false;
			sendKey(SCANCODE_10, false);
			return true;
		} else if (keyCode == KeyEvent.VK_CAPS_LOCK) {
			capsLockOn = !capsLockOn;
			capsPending = true;
			return false;
		}

		if (capsPending) {
			capsPending = false;

			if (keyCode != KeyEvent.VK_CAPS_LOCK) {
				sendKey(SCANCODE_10, false);
			}
		}

		// An upper case letter typed without shift turns caps lock on.
		if (!Platform.isNullOrMaxChar(keyChar) && (keyChar & 0xFFFF) < 64046
				&& Character.isLetter(keyChar) && Character.isUpperCase(keyChar)
				&& !capsLockOn && !shiftDown) {
			capsLockOn = true;
			return true;
		}

		return false;
	}

	/**
	 * Sends the caps lock press on its release, unless another key was
	 * pressed in between.
	 */
	private void handleCapsRelease(final int keyCode) {
		if (keyCode == KeyEvent.VK_CAPS_LOCK) {
			if (!capsPending) {
				sendKey(SCANCODE_10, true);
			}

			capsPending = false;
		}
	}

	/**
	 * Updates the state of the numLockOn variable based on the current key
	 * event.
	 * 
	 * @return true if num lock should be toggled on the server
	 */
	private boolean handleNumLock(final int keyCode, final char keyChar) {
		if (keyCode == KeyEvent.VK_NUM_LOCK) {
			numLockOn = !numLockOn;
			return false;
		}

		boolean breakLock = false;

		if (keyChar >= '0' && keyChar <= '9') {
			if (keyCode < KeyEvent.VK_0 || keyCode > KeyEvent.VK_9) {
				// A digit from the number pad means num lock is on.
				breakLock = !numLockOn;
				numLockOn = true;
			}
		} else {
			switch (keyCode) {
			case KeyEvent.VK_NUMPAD0:
			case KeyEvent.VK_NUMPAD1:
			case KeyEvent.VK_NUMPAD2:
			case KeyEvent.VK_NUMPAD3:
			case KeyEvent.VK_NUMPAD4:
			case KeyEvent.VK_NUMPAD5:
			case KeyEvent.VK_NUMPAD6:
			case KeyEvent.VK_NUMPAD7:
			case KeyEvent.VK_NUMPAD8:
			case KeyEvent.VK_NUMPAD9:
				// A number pad key without a digit means num lock is off.
				breakLock = numLockOn;
				numLockOn = false;
				break;
			default:
				break;
			}
		}

		return breakLock;
	}

	/**
	 * Sends keys without a scancode that need special handling as
	 * characters.
	 * 
	 * @return true if the key was sent
	 */
	private boolean handleSpecialChar(final int theKeyCode, final char keyChar,
			final boolean press) {
		if (this.japaneseLocale) {
			if (Platform.isNullOrMaxChar(keyChar)
					&& theKeyCode == KeyEvent.VK_0) {
				sendChar('\uff66', press);
				return true;
			}

			if (this.japaneseKeyboard && keyChar == '\\') {
				int theKeyCode2;

				if (Platform.isMicrosoftVmFlag()) {
					theKeyCode2 = (theKeyCode == 226) ? KANA_MARK
							: '\\';
				} else if (Platform.isJava13Windows()) {
					theKeyCode2 = (theKeyCode == 0) ? KANA_MARK
							: '\\';
				} else {
					theKeyCode2 = KANA_MARK;
				}

				sendChar((char) theKeyCode2, press);
				return true;
			}
		}

		if (Platform.isNullOrMaxChar(keyChar) && (theKeyCode == KeyEvent.VK_SPACE)) {
			sendChar(' ', press);
			return true;
		}

		if ((theKeyCode == KeyEvent.VK_SUBTRACT) && keyChar != '-') {
			sendChar(keyChar, press);
			return true;
		}

		return false;
	}

	/**
	 * Checks if the pressed key has been registered as a hotkey.
	 * 
	 * @param hotkeyCodeIn
	 *            - The pressed key's Virtual Key Code.
	 * @return true if a known hotkey has been executed
	 */
	private boolean handleHotkey(final int hotkeyCodeIn) {
		final int hotkeyCode = hotkeyCodeIn;
		int scanCode = hotkeyCode;

		if (this.ctrlDown) {
			scanCode |= HOTKEY_CTRL;
		}

		if (this.altDown) {
			scanCode |= HOTKEY_ALT;
		}

		if (this.shiftDown) {
			scanCode |= HOTKEY_SHIFT;
		}

		final Integer value = (Integer) this.hotkeys.get(scanCode);

		if (value == null) {
			return false;
		}

		scanCode = value.intValue();
		this.hotkeyCode = hotkeyCode;
		this.shiftHotkey = this.shiftDown;
		this.ctrlHotkey = this.ctrlDown;
		this.altHotkey = this.altDown;

		updateHotkeyModifiers(scanCode);

		if (this.hotkeyShift != this.shiftDown) { // Generate Shift
			sendKey(SCANCODE_5, this.hotkeyShift);
		}

		if (this.hotkeyCtrl != this.ctrlDown) { // Generate Ctrl
			sendKey(SCANCODE_4, this.hotkeyCtrl);
		}

		if (this.hotkeyAlt != this.altDown) {
			if (this.japaneseLocale && !this.hotkeyCtrl && !this.hotkeyShift) {
				sendKey(SCANCODE_5, !this.shiftDown);
				sendKey(SCANCODE_5, this.shiftDown);
			}

			sendKey(SCANCODE_8, this.hotkeyAlt);
		}

		/* Handle hotkeys that are special for this driver. */
		if (scanCode == HOTKEY_TOGGLE_GRAB) {
			toggleMouseGrab();

			if (this.inputListener != null) {
				this.inputListener.onRefresh();
			}

			this.hotkeyScancode = noScancode;
		} else if (scanCode == HOTKEY_REPAINT) {
			canvas.requestRepaint();

			this.hotkeyScancode = noScancode;
		} else {
			sendKey(this.hotkeyScancode, true);
		}

		return true;
	}

	/**
	 * Updates the hotkey's tracked modifiers to match the keycode's
	 * requirements.
	 */
	private void updateHotkeyModifiers(final int hotkeyType) {
		final boolean newShift = (hotkeyType & HOTKEY_SHIFT) != 0;
		final boolean newCtrl = (hotkeyType & HOTKEY_CTRL) != 0;
		final boolean newAlt = (hotkeyType & HOTKEY_ALT) != 0;

		// Release the modifiers the new hotkey doesn't use.
		if (this.hotkeyShift && !newShift) {
			sendKey(SCANCODE_5, false);
		}

		if (this.hotkeyCtrl && !newCtrl) {
			sendKey(SCANCODE_4, false);
		}

		if (this.hotkeyAlt && !newAlt) {
			sendKey(SCANCODE_8, false);
		}

		this.hotkeyShift = newShift;
		this.hotkeyCtrl = newCtrl;
		this.hotkeyAlt = newAlt;
		this.hotkeyScancode = (short) (hotkeyType & HOTKEY_MASK);
	}

	/**
	 * Handles the release of a hotkey or of one of its modifiers.
	 * 
	 * @return true if the release was consumed
	 */
	boolean releaseModifier(final int keyCode) {
		if (keyCode == this.hotkeyCode) {
			this.hotkeyCode = 0;

			if (this.hotkeyScancode != noScancode) {
				sendKey(this.hotkeyScancode, false);
			}

			// Only release if all of the modifiers of the hotkey are released.
			if (!this.shiftHotkey && !this.altHotkey && !this.ctrlHotkey) {
				releaseHotkeyModifiers();
			}

			return true;
		}

		if ((keyCode == KeyEvent.VK_SHIFT) && this.shiftHotkey) {
			this.shiftHotkey = false;
			releaseHotkeyModifiers();
			return true;
		} else if ((keyCode == KeyEvent.VK_CONTROL) && this.ctrlHotkey) {
			releaseHotkeyModifiers();
			this.ctrlHotkey = false;
			return true;
		} else if ((keyCode == KeyEvent.VK_ALT) && this.altHotkey) {
			releaseHotkeyModifiers();
			this.altHotkey = false;
			return true;
		}

		return false;
	}

	/**
	 * Releases the modifiers sent to the server for a hotkey.
	 */
	private void releaseHotkeyModifiers() {
		if (this.hotkeyShift) {
			this.hotkeyShift = false;
			sendKey(SCANCODE_5, false);
		}

		if (this.hotkeyCtrl) {
			this.hotkeyCtrl = false;
			sendKey(SCANCODE_4, false);
		}

		if (this.hotkeyAlt) {
			this.hotkeyAlt = false;
			sendKey(SCANCODE_8, false);
		}
	}

	/**
	 * Updates modifier variables based on the keyCode and keyEvent given.
	 */
	private void updateModifiers(final int keyCode, final InputEvent evt,
			final boolean press) {
		// The modifier keys themselves only update the local state.
		if (keyCode == KeyEvent.VK_SHIFT) {
			this.shiftDown = press;
			return;
		} else if (keyCode == KeyEvent.VK_CONTROL) {
			this.ctrlDown = press;
			return;
		} else if (keyCode == KeyEvent.VK_ALT) {
			this.altDown = press;
			return;
		}

		// Synchronize the server with the modifier state of the event.
		if (this.shiftDown != evt.isShiftDown()) {
			this.shiftDown = !this.shiftDown;
			sendKey(SCANCODE_5, this.shiftDown);
		}

		if (this.ctrlDown != evt.isControlDown()) {
			this.ctrlDown = !this.ctrlDown;
			sendKey(SCANCODE_4, this.ctrlDown);
		}

		if (this.altDown != evt.isAltDown()) {
			this.altDown = !this.altDown;
			sendKey(SCANCODE_8, this.altDown);
		}
	}

	/**
	 * Sends typed characters that were not handled as key presses.
	 * 
	 * @param evt
	 *            - The key event.
	 */
	public final void keyTyped(final KeyEvent evt) {
		if (keyboardDebug) {
			System.out.println("------------------------");
			System.out.println("keyTyped " + evt);
		}

		if (this.inputListener != null) {
			this.inputListener.onKeyRelease(evt);
		}

		if (!suppressTyped) {
			char keyChar = getTypedChar(evt);

			if (!Platform.isNullOrMaxChar(keyChar)) {
				sendChar(keyChar, true);
				sendChar(keyChar, false);
			}
		}

		evt.consume();

		if (keyboardDebug) {
			System.out.println("------------------------\n");
		}
	}

	/**
	 * Returns the typed character, mapping the currency sign to the euro sign
	 * and control characters typed without ctrl to zero.
	 */
	private char getTypedChar(final KeyEvent evt) {
		char keyChar = evt.getKeyChar();

		if (keyChar == '\u00a4') {
			keyChar = '\u20ac';
		}

		if ((keyChar == '\u20ac')
				&& ((this.inputCapability == null) || (this.inputCapability
						.getInputMode() == 2))) {
			releaseModifierKeys();
		}

		if ((keyChar < ' ') && !this.ctrlDown) {
			keyChar = (char) 0;
		}

		return keyChar;
	}

	/**
	 * Releases shift, ctrl and alt.
	 */
	private void releaseModifierKeys() {
		if (this.shiftDown) {
			this.shiftDown = false;
			sendKey(SCANCODE_5, false);
		}

		if (this.ctrlDown) {
			this.ctrlDown = false;
			sendKey(SCANCODE_4, false);
		}

		if (this.altDown) {
			this.altDown = false;
			sendKey(SCANCODE_8, false);
		}
	}

	/* Key sending methods */

	/**
	 * Sends the character to the server as a down or up message.
	 */
	private void sendChar(final char keyStroke, final boolean isPressed) {
		sendKeyEvent((short) keyStroke, isPressed ? 0 : 1);
	}

	/**
	 * Sends the scancode to the server as a down or up message.
	 */
	private void sendKey(final short theScancode, final boolean isPressed) {
		sendKeyEvent(theScancode, 2 | (isPressed ? 0 : 1));
	}

	/**
	 * Sends the modifier state for num lock.
	 */
	private void sendModifierState() {
		byte mask = 0;

		if (this.numLockOn) {
			mask |= NUMLOCK_FLAG;
		}

		sendStateByte(mask);
	}

	/**
	 * Sends the modifier state for num lock and caps lock.
	 */
	private void sendModifierStateWithCaps() {
		byte mask = 0;

		if (this.numLockOn) {
			mask |= NUMLOCK_FLAG;
		}

		if (this.capsLockOn) {
			mask |= CAPS_FLAG;
		}

		sendStateByte(mask);
	}

	/**
	 * Sends the stored cookie to the server; null sends an empty cookie.
	 */
	private final void sendCookie(final byte[] cookie) {
		final int cookieLength = (cookie != null ? cookie.length : 0);
		byte[] data = new byte[4 + cookieLength];

		// The length field excludes the command byte and itself.
		int dataLength = data.length - 3;
		data[0] = 65;
		data[1] = (byte) dataLength;
		data[2] = (byte) (dataLength >> 8);
		data[3] = 1;

		if (cookie != null && cookie.length > 0) {
			System.arraycopy(cookie, 0, data, 4, cookie.length);
		}

		writeToTransport(data, 0, data.length);
	}

	/**
	 * Sends a module description frame to the server.
	 **/
	private final void sendFrame(final byte[] packet) {
		ErrorHandler theHandler = this.errorHandler;
		int dataLength = packet.length;
		byte[] header = { 1, (byte) dataLength,
				(byte) (dataLength >> 8) };

		byte[] data = new byte[header.length + dataLength];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(packet, 0, data, header.length, dataLength);

		writeToTransport(data, 0, data.length);
	}

	/**
	 * Starts the session and attaches the canvas listeners.
	 */
	private final void startSession() {
		if (this.serverVersion != 0) {
			byte[] data = { 4, 0, 0 };
			writeToTransport(data, 0, data.length);
		}

		synchronized (this) {
			if (null != this.canvas) {
				addListeners();
			}

			this.sessionStarted = true;
		}
	}

	/**
	 * Requests a refresh of a screen region.
	 * 
	 * @param x
	 *            - The left x coordinate
	 * @param y
	 *            - The top y coordinate
	 * @param width
	 *            - The Width of the region to refresh
	 * @param height
	 *            - The height of the region to refresh
	 */
	public final void sendRegion(int x, int y, int width, int height) {
		if (null == this.errorHandler) {
			return;
		}

		byte[] data = new byte[9];
		data[0] = 6;
		data[1] = 6;
		data[2] = 0;

		// Convert the size into the right and bottom coordinates.
		width += x;
		height += y;

		// Each corner is packed into three bytes of 12 bit coordinates.
		data[3] = (byte) x;
		data[4] = (byte) ((x >> 8) & 0x0F | y << 4);
		data[5] = (byte) (y >> 4);
		data[6] = (byte) width;
		data[7] = (byte) ((width >> 8) & 0x0F | height << 4);
		data[8] = (byte) (height >> 4);

		writeToTransport(data, 0, data.length);
	}

	/**
	 * Sends a key event to the server.
	 * 
	 * @param scancode
	 *            - scancode or char to send
	 * @param flags
	 *            - bit 0 set for up, bit 1 set for a scancode
	 */
	public void sendKeyEvent(short scancode, int flags) {
		// Check if we are disabled
		if (!this.keyListenerEnabled) {
			return;
		}

		if (this.keyboardDebug) {
			System.out.println("sending 0x" + Integer.toHexString(scancode)
					+ " " + (((flags & 1) != 0) ? "up" : "down")
					+ (((flags & 2) != 0) ? " Special key "
							: (" character '" + (char) scancode + "'")));
		}

		if (this.ready) {
			if (this.errorHandler == null) {
				return;
			}

			byte data[] = { 60, 3, 0, (byte) flags,
					(byte) scancode, (byte) (scancode >> 8) };
			writeToTransport(data, 0, data.length);
			running = true;
		}
	}

	/**
	 * Sends the given modifier state byte to the server.
	 * 
	 * @param modifiers
	 *            - The modifier flags
	 */
	public void sendStateByte(final byte modifiers) {
		if (errorHandler == null) {
			return;
		}

		byte[] data = { 55, modifiers };
		writeToTransport(data, 0, data.length);
	}

	/**
	 * Sends the mouse position and button state to the server.
	 * 
	 * @param position
	 *            - The position of the mouse
	 * @param buttons
	 *            - The mouse buttons code to send.
	 */
	public void sendPointer(Point position, int buttons) {
		if (!this.ready) {
			return;
		}

		int x = position.x;
		int y = position.y;
		byte[] report = this.mouseReport;

		this.mouseReport[1] = (byte) x;
		this.mouseReport[2] = (byte) (x >> 8);
		this.mouseReport[3] = (byte) y;
		this.mouseReport[4] = (byte) (y >> 8);
		this.mouseReport[5] = (byte) buttons;

		writeToTransport(report, 0, report.length);

		if (zlMouseHandler != null) {
			zlMouseHandler.sendUpdate();
		}

		running = true;

		// Track which buttons are held: down bits set, up bits clear.
		buttonsHeld |= buttons & 0x2a;
		buttonsHeld &= ~((buttons & 0x54) >> 1);
		persistent = (buttonsHeld != 0);
	}

	/**
	 * Sends the screen size to the server.
	 * 
	 * @param width
	 *            - The device screen width.
	 * @param height
	 *            - The device screen height.
	 */
	public void sendSize(int width, int height) {
		byte[] data = { 63, 9, 1, (byte) width,
				(byte) (width >>> 8), (byte) (width >>> 16),
				(byte) (width >>> 24), (byte) height, (byte) (height >>> 8),
				(byte) (height >>> 16), (byte) (height >>> 24) };

		writeToTransport(data, 0, data.length);
	}

	/**
	 * Sends a single byte on a channel.
	 * 
	 * @param bytesChannel
	 *            - The channel
	 * @param dataByte
	 *            - The data byte
	 */
	public void sendByteCommandRaw(final int bytesChannel, final int dataByte) {
		if (this.errorHandler == null) {
			return;
		}

		byte[] data = { 47,
				(byte) bytesChannel, (byte) dataByte };
		writeToTransport(data, 0, data.length);
	}

	/**
	 * Sends the specified block of data to the server.
	 * 
	 * @param channel
	 *            - The channel on which to send the data.
	 * @param data
	 *            - The data to send
	 */
	public void sendBlock(final int channel, final byte[] data) {
		sendBlockRange(channel, data, 0, data.length);
	}

	/**
	 * Sends the specified range of data to the server.
	 * 
	 * @param bytesChannel
	 *            - The channel on which to send the data.
	 * @param data
	 *            - The data to send
	 * @param offset
	 *            - The position within data to start.
	 * @param length
	 *            - The number of bytes to send.
	 */
	public void sendBlockRange(final int bytesChannel, final byte[] data,
			final int offset, final int length) {
		if (null == this.errorHandler) {
			return;
		}

		byte[] prefix = null;

		if (length == 1) {
			sendByteCommandRaw(bytesChannel, data[offset]);
		} else {
			// Create the header.
			int id = length + 1;

			if (id <= 0xff) {
				prefix = new byte[] { 48, (byte) id,
						(byte) bytesChannel };
			} else if (id <= 0xffff) {
				prefix = new byte[] { 49, (byte) id,
						(byte) (id >> 8), (byte) bytesChannel };
			}

			byte[] packet = new byte[prefix.length + length];
			System.arraycopy(prefix, 0, packet, 0, prefix.length);

			// Fill in the data.
			System.arraycopy(data, offset, packet, prefix.length, length);

			writeToTransport(packet, 0, packet.length);
		}
	}

	/**
	 * Sends a byte and a 16 bit word to the server.
	 * 
	 * @param data0
	 *            - The byte value
	 * @param data1
	 *            - The word value
	 */
	public void sendWordPairRaw(final int data0, final int data1) {
		if (null == this.errorHandler) {
			return;
		}

		byte[] data = { 50, (byte) data0, (byte) data1,
				(byte) (data1 >> 8) };

		writeToTransport(data, 0, data.length);
	}

	/**
	 * Asks the server to disconnect the current session.
	 */
	public void sendDisconnect() {
		this.moduleEvent.resetDecoder();

		if (this.errorHandler == null) {
			return;
		}

		byte data[] = { 5, 0, 2 };
		data[1] = (byte) (data.length - 2);
		writeToTransport(data, 0, data.length);
	}

	/**
	 * Sends the username, domain and password to the server.
	 */
	private final void sendCredentials() {
		PatchableByteStream stream = new PatchableByteStream();

		byte[] header = { 68, 0, 0, 2, 1 };

		int userLen;
		int domainLen;
		int passwordLen;
		byte[] data;
		StringBuffer strings = new StringBuffer();

		userLen = appendLimitedString(this.username, strings, this.usernameLimit);
		domainLen = appendLimitedString(this.domain, strings,
				this.domainLimit);
		passwordLen = appendLimitedString(this.password, strings,
				this.passwordLimit);

		if (this.unicodeVersion == 1) {
			userLen <<= 1;
			passwordLen <<= 1;
			domainLen <<= 1;

			int index = INT_ZERO;
			data = new byte[strings.length() << 1];

			for (int counter = INT_ZERO; counter < strings.length(); counter++) {
				data[index++] = (byte) strings.charAt(counter);
				data[index++] = (byte) (strings.charAt(counter) >> 8);
			}
		} else {
			data = new byte[strings.length()];

			for (int counter = INT_ZERO; counter < data.length; counter++) {
				data[counter] = (byte) strings.charAt(counter);
			}
		}

		int dataLength = 0;

		// Write info to packet
		stream.writeLongRef(data, dataLength, userLen);
		dataLength += userLen;

		stream.writeLongRef(data, dataLength, domainLen);
		dataLength += domainLen;

		stream.writeLongRef(data, dataLength, passwordLen);

		byte[] packet = stream.toByteArray();

		// Combine header & data
		data = new byte[header.length + packet.length];

		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(packet, 0, data, header.length, packet.length);

		// Write length to packet
		dataLength = data.length - 3;
		data[1] = (byte) dataLength;
		data[2] = (byte) (dataLength >> 8);

		writeToTransport(data, 0, data.length);
	}

	/**
	 * Creates the capability set offered by the client.
	 */
	private void initCapabilities() {
		this.clientCapabilities = new CapabilitySet();

		this.clientCapabilities.add(new VersionCapability(3));
		this.clientCapabilities.add(new ZlCapability(this.channelMonitorDelay,
				this.zlMouseLowLimit, this.zlMouseHiLimit));
		this.clientCapabilities.add(new SoundCapability());
		this.clientCapabilities.add(new FlagCapability());
		this.clientCapabilities.add(new InputCapability());
		this.clientCapabilities.add(new CookieCapability());

		if (this.transportDriver.getIpSession().getSettings().isEnabled()) {
			this.clientCapabilities.add(new ClientNameCapability(this.transportDriver.getLocalPort()));
		}

		this.clientCapabilities.add(new CompressionCapability((byte) 0));
	}

	public void setModuleEvent(final ModuleEvent theModuleEvent) {
		this.moduleEvent = theModuleEvent;
	}

	/**
	 * Reads the negotiated capabilities of the first module of kind 2.
	 */
	private void readServerCapabilities(final ModuleInfo[] modules) {
		final int moduleCount = modules.length;

		for (int index = 0; index < moduleCount; index++) {
			ModuleInfo module = modules[index];

			if (module.getKind() != 2) {
				continue;
			}

			final CapabilitySet capabilities = module.getCapability();

			if (capabilities != null) {
				Capability capability;

				// VERSION
				capability = capabilities
						.getCapability(2);

				if ((capability != null)
						&& (capability instanceof VersionCapability)) {
					this.protocolLevel = ((VersionCapability) capability)
							.getVersion();
				}

				// SOUND
				capability = capabilities
						.getCapability(1);

				if ((capability != null)
						&& (capability instanceof SoundCapability)) {
					this.hasSoundCapability = true;
				}

				// FLAG
				capability = capabilities
						.getCapability(9);

				if ((capability != null)
						&& (capability instanceof FlagCapability)) {
					this.hasFlagCapability = true;
				}

				// COMPRESSION
				capability = capabilities
						.getCapability(18);

				if ((capability != null)
						&& (capability instanceof CompressionCapability)) {
					this.hasCompressionCapability = true;
				}
			}

			// Stop processing modules
			return;
		}
	}

	/**
	 * Sets the ErrorReporter associated with this WinstationDriver.
	 */
	public void setErrorReporter(final ErrorReporter reporter) {
		this.errorReporter = reporter;
	}

	/**
	 * Sets the compression and encryption modes from the profile.
	 */
	private void loadCompression(final IcaProfile profile) {
		if (!profile.getBoolean("Compress", profile.getBoolean(
				"user", "WFClient", "Compress", true))) {
			this.encryptionOverridden = true;
			this.compressionOverridden = true;
		}

		this.maximumCompression = profile.getBoolean(
				"user", "WFClient", "MaximumCompression", false);
		this.maximumCompression = profile.getBoolean(
				"MaximumCompression", this.maximumCompression);
	}

	/**
	 * Sends a byte array of data to the server.
	 * 
	 * @param data
	 *            - The data to send.
	 */
	public void sendData(final byte[] data) {
		sendDataLength(data, data.length);
	}

	/**
	 * Sends the first bytes of an array to the server.
	 * 
	 * @param data
	 *            - The data to send.
	 * @param byteLength
	 *            - The number of bytes to send.
	 */
	public void sendDataLength(final byte[] data, final int byteLength) {
		if (this.errorHandler == null) {
			return;
		}

		writeToTransport(data, 0, byteLength);
	}

	/**
	 * Writes the given data to the handler, reporting an error if one is
	 * caught.
	 */
	private void writeToTransport(final byte[] data, final int offset,
			final int length) {
		ErrorHandler handler = this.errorHandler;

		if (handler == null) {
			return;
		}

		try {
			handler.receive(data, offset, length);
			handler.flush();
		} catch (Exception e) {
			reportErrorToHandler(e);
		}
	}

	/**
	 * Returns whether the logon credentials may be sent: for encryption types
	 * 0 and 1, or for a domain starting with a backslash when automatic logon
	 * is allowed.
	 */
	private boolean isSpecialPath(final int theEncryptionType,
			final String theDomain) {
		return (theEncryptionType == 0)
				|| (theEncryptionType == 1)
				|| ((theDomain != null) && theDomain.length() > 0
						&& theDomain.charAt(0) == '\\' && this.autoLogonAllowed);
	}

	/**
	 * Returns the encoding by which strings are converted: SJIS for Japanese
	 * (by the server code page, or by the client locale if the server sent
	 * none), otherwise the file.encoding property where it can be read, or
	 * Cp1252.
	 */
	public String getEncodingName() {
		if (null == this.encodingName) {
			boolean japaneseLocale;

			if (this.codePage == 0) {
				japaneseLocale = LocaleStrings
						.resolveLocale((Applet) null).getLanguage()
						.equalsIgnoreCase("ja");
			} else {
				japaneseLocale = (this.codePage == 932);
			}

			if (japaneseLocale) {
				this.encodingName = Platform.getEncodingAlias("SJIS");
			} else {
				this.encodingName = Platform.getEncodingAlias("Cp1252");

				if (!Environment.isTrusted()) {
					if (Platform.needsLegacyWorkaround()) {
						PrivilegeManager.enablePrivilege("UniversalPropertyRead");
					}

					try {
						this.encodingName = System
								.getProperty("file.encoding", this.encodingName);
					} catch (SecurityException securityException) {
						// keep the default
					}
				}
			}
		}

		return this.encodingName;
	}

	public void setTransportDriver(final TransportDriver driver) {
		this.transportDriver = driver;

		if (this.transportDriver.isSecure()) {
			ErrorReporter.showStatus(LocaleStrings.engineStrings
					.getString("SSL_ON"), true, 0);
		}
	}

	private void loadKeyboard(final IcaProfile profile) {
		this.keyboardLayout = StringUtil
				.parseKeyboardLayout(profile.getString(
						"user", "WFClient",
						"KeyboardLayout", "(Server Default)"));

		this.keyboardType = StringUtil.parseKeyboardType(profile.getString(
				"user", "WFClient", "KeyboardType",
				"(Default)"));

		this.japaneseKeyboard = (this.keyboardType == JAPANESE_KEYBOARD_TYPE);
	}
}
