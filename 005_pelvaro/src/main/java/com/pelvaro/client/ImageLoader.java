/*
 * Static helpers for a remote-session client. createEngine reads the profile to pick the
 * winstation and transport driver classes, builds a ModuleHost from them, and then loads the
 * protocol and virtual-driver channels into that host. Any ProtocolException along the way becomes
 * an InstantiationException. The other methods derive the client name and window size from the
 * profile, load and cache icon images, and convert between little-endian integers or one- and
 * two-byte strings and byte arrays. They also wrap text to a pixel width, check client ids and map
 * keyboard names to ids. Static images, the error formatter and the hidden frame are each created
 * on first request and reused after that.
 */
package com.pelvaro.client;

import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.Ui.ErrorMessages;
import com.pelvaro.client.Ui.MessageFormatter;
import com.pelvaro.client.Ui.SessionInterface;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.Ui.SessionUi;
import com.pelvaro.client.icaprofile.ProfileReader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.BreakIterator;
import java.util.StringTokenizer;
import java.util.Vector;

// Define helper functions for frequently needed support functions
public final class ImageLoader implements HotkeyOptions
{
	// Constants and static members
	private static final String logPrefix = "Util>               ";
	/**
	 * Each icon below starts null, is loaded by its getter on the first call, and is returned from
	 * this cache afterwards.
	 */
	private static Image frameIcon = null;
	private static Image bigIcon = null;
	private static Image customFolderIcon = null;
	private static Image connectionIcon = null;
	private static Image defaultIcon = null;
	private static Image farmIcon = null;
	private static Image defaultFarmIcon = null;
	/**
	 * Compared with sizeModeFixed in desiredWidth and desiredHeight. Any other value, including
	 * the initial 0, skips the explicit width and height keys.
	 */
	public static int sizeMode = 0;
	public static int defaultMode = 0;
	public static int modeSingle = 1;
	public static int modeMulti = 2;
	public static int sizeModeFixed = 1;
	public static int sizeModeScaled = 2;
	private static final String anonJavaName = "AnonJava";
	/**
	 * Upper bound for desired sizes. Fixed sizes are clamped to it, while derived sizes above it
	 * fall back to the 640x480 defaults.
	 */
	public static final int maxWidth = 2048;
	public static final int maxHeight = 2048;
	
	/**
	 * Created lazily by getErrorMessages. createEngine uses it when the session supplies no
	 * formatter.
	 */
	private static MessageFormatter errorMessages = null;

	/**
	 * Index-parallel with keyboardLayoutIds. keyboardLayoutId matches case-insensitively and
	 * returns the first hit, so a repeated name always resolves to its earlier entry.
	 */
	private static final String[] keyboardLayoutNames =
	{
		"(Server Default)",
		"Albanian",
		"Belarusian",
		"Belgian Dutch",
		"Belgian French",
		"Brazilian (ABNT)",
		"British",
		"Bulgarian (Latin)",
		"Bulgarian",
		"Canadian English (Multilingual)",
		"Canadian French (Multilingual)",
		"Canadian French",
		"Canadian French",
		"Croatian",
		"Czech (QWERTY)",
		"Czech",
		"Danish",
		"Dutch",
		"Estonian",
		"Finnish",
		"French",
		"German (IBM)",
		"German",
		"Greek (220) Latin",
		"Greek (220)",
		"Greek (319) Latin",
		"Greek (319)",
		"Greek Latin",
		"Greek",
		"Hungarian 101-Key",
		"Hungarian",
		"Icelandic",
		"Irish",
		"Italian (142)",
		"Italian",
		"Japanese",
		"Korean",
		"Latin American",
		"Latvian (QWERTY)",
		"Latvian",
		"Lithuanian",
		"Norwegian",
		"Polish (214)",
		"Polish (Programmers)",
		"Portuguese",
		"Romanian",
		"Russian (Typewriter)",
		"Russian",
		"Serbian (Cyrillic)",
		"Serbian (Latin)",
		"Slovak (QWERTY)",
		"Slovak",
		"Slovenian",
		"Spanish Variation",
		"Spanish",
		"Swedish",
		"Swiss French",
		"Swiss German",
		"Taiwan",
		"Turkish (F)",
		"Turkish (Q)",
		"Ukrainian",
		"United Kingdom",
		"US",
		"US-Dvorak for Right hand",
		"US-Dvorak for left hand",
		"US-Dvorak",
		"US-International"
	};
	// Layout ids, one per entry of keyboardLayoutNames
	private static final int[] keyboardLayoutIds =
	{
		0x00000000,
		0x0000041c,
		0x00000423,
		0x00000813,
		0x0000080c,
		0x00000416,
		0x00000809,
		0x00010402,
		0x00000402,
		0x00001009,
		0x00010c0c,
		0x00000c0c,
		0x00000c0c,
		0x0000041a,
		0x00010405,
		0x00000405,
		0x00000406,
		0x00000413,
		0x00000425,
		0x0000040b,
		0x0000040c,
		0x00010407,
		0x00000407,
		0x00030408,
		0x00010408,
		0x00040408,
		0x00020408,
		0x00050408,
		0x00000408,
		0x0001040e,
		0x0000040e,
		0x0000040f,
		0x00001809,
		0x00010410,
		0x00000410,
		0x00000411,
		0x00000412,
		0x0000080a,
		0x00010426,
		0x00000426,
		0x00000427,
		0x00000414,
		0x00010415,
		0x00000415,
		0x00000816,
		0x00000418,
		0x00010419,
		0x00000419,
		0x00000c1a,
		0x00010c1a,
		0x0001041b,
		0x0000041b,
		0x00000424,
		0x0001040a,
		0x0000040a,
		0x0000041d,
		0x0000100c,
		0x00000807,
		0x00000404,
		0x0001041f,
		0x0000041f,
		0x00000422,
		0x00000809,
		0x00000409,
		0x00040409,
		0x00030409,
		0x00010409,
		0x00020409
	};
	/**
	 * Index-parallel with keyboardTypeIds, so both arrays must keep the same order and length.
	 */
	private static final String[] keyboardTypeNames =
	{
		"(Default)",
		"IBM PC/XT or compatible keyboard",
		"101 Keyboard (Japanese)",
		"106 Keyboard (Japanese)",
		"NEC PC-9800 on PC98-NX (Japanese)",
		"NEC PC-9800 on PC98-NX 2 (Japanese)",
		"NEC PC-9800 Windows 95 and 98 (Japanese)",
		"NEC PC-9800 Windows NT (Japanese)",
		"Japanese Keyboard for 106n (Japanese)",
		"DEC LK411-JJ Keyboard (Japanese)",
		"DEC LK411-AJ Keyboard (Japanese)"
	};
	// Keyboard type ids, one per entry of keyboardTypeNames
	private static final int[] keyboardTypeIds =
	{
		0x000C0004,
		0x000C0004,
		0x000C0007,
		0x020C0007,
		0x810F0007,
		0x820F0007,
		0x830F0007,
		0x840F0007,
		0x860C0007,
		0x850C0007,
		0x870C0007
	};

	/**
	 * Created once by getHiddenFrame and shared by every caller.
	 */
	private static Frame hiddenFrame = null;

	private ImageLoader()
	{
		// intentionally empty -- needed to prevent instance creation
	}

	/**
	 * Resolves the winstation name and accepts only the built-in "ICA 3.0" driver, then does the
	 * same for the transport with "TCP/IP". It then creates the module and feeds it protocol
	 * drivers through loadChannel and virtual drivers through loadWinstationDriver. Unknown
	 * protocol or driver names only produce warnings. A rejected winstation or transport aborts
	 * with an InstantiationException that carries the formatted message.
	 */
	public static final ModuleHost createEngine(SessionInterface session,
												ProfileReader prof, CanvasHost host)
		throws InstantiationException
	{
		String str;
		String winStationName;
		String transportName;
		String winStationClass;
		String transportClass;
		// Package root for every built-in driver class chosen below.
		String prefix = "com.pelvaro.client.module.";

		try {

			// Find out what kind of WinStation we need
			winStationName = prof.getString("WinStationDriver", null); // profile may have one first
			// A top-level WinStationDriver entry wins. Otherwise the user section's Common Default
			// Information is used, defaulting to "ICA 3.0".
			if (winStationName == null) {
				winStationName = prof.getString("user", "Common Default Information", "WinStationDriver", "ICA 3.0");
			}
			
			boolean useClientAudio = false;

			// Client audio stays off for the IBM JVM on AIX.
            try {
				String vendor = System.getProperty("java.vendor");
				String osname = System.getProperty("os.name");
				if (!"IBM Corporation".equals(vendor) || !"AIX".equals(osname))
				{
					useClientAudio = prof.getBoolean("user", "WFClient", "ClientAudio", false);
					// The top-level ClientAudio key overrides the WFClient value, which is passed
					// as its default.
					useClientAudio = prof.getBoolean("ClientAudio", useClientAudio);
				}
            } catch (SecurityException e) {
    			// off by default is safe
    		}

			// Find the WinStation driver
			if (prof.getString("global", winStationName, "DriverNameJava", null) == null && "ICA 3.0".equalsIgnoreCase(winStationName)) {
				// Chosen only when the name is ICA 3.0 (case-insensitive) and no DriverNameJava is
				// configured for it. A configured class or any other name throws ProtocolException
				// code 1 with the name as detail.
				winStationClass = prefix + "wd.ica30.ICA30WinstationDriver";
			} else {
				throw new ProtocolException(1, winStationName);
			}

			// Determine the transport driver
			transportName = prof.getString("TransportDriver", "TCP/IP");
			if (prof.getString("global", transportName, "DriverNameJava", null) == null && "TCP/IP".equalsIgnoreCase(transportName)) {
				// Same rule for the transport: only TCP/IP with no configured class is accepted.
				transportClass = prefix + "td.tcp.TCPTransportDriver";
			} else {
				throw new ProtocolException(1, transportName);
			}

			// Instantiate the module
			ModuleHost module = new ModuleHost(session, winStationClass, transportClass, prof, host);

			// Find out what protocols to enable
			str = prof.getString("global", transportName, "ProtocolSupport", null);
			// The default protocol list applies only to an ICA 3.0 winstation whose transport
			// section has no ProtocolSupport entry.
			if (str == null && "ICA 3.0".equalsIgnoreCase(winStationName)) {
				str = "RFrame,Encrypt";
			}

			// If there are any protocols required at all, configure them
			String channelClass;

			if (str != null) {
				StringTokenizer tok = new StringTokenizer(str, ",");
				String section;
				while (tok.hasMoreTokens()) {
					section = tok.nextToken().trim();
					// Each listed protocol is loaded unless the transport section sets a key of
					// that protocol's name to false.
					if (prof.getBoolean("global", transportName, section, true)) {
						// Reassigned on every token, so a name that only produces a warning leaves
						// null and is skipped, instead of reusing the previous class.
						channelClass = prof.getString("global", section, "DriverNameJava", null);
						if (channelClass == null) {
							if ("RFrame".equalsIgnoreCase(section))
							{
								channelClass = prefix + "pd.rframe.RFrameProtocolDriver";
							} else if ("Encrypt".equalsIgnoreCase(section)) {
								channelClass = prefix + "pd.encrypt.EncryptProtocolDriver";
							} else {
								// An unknown protocol name is reported and skipped rather than
								// aborting the engine.
								module.reportWarning(1, section);
							}
						}
						if (channelClass != null) {
							module.loadChannel(channelClass, prof);
						}
					}
				}
			}

			// Now go through the virtual drivers listed. If no virtual driver
			// string exists, set up the default virtual drivers.

			str = prof.getString("global", winStationName, "VirtualDriver", null);
			if (str == null && "ICA 3.0".equalsIgnoreCase(winStationName)) {
				// The default virtual-driver list. CDM is recognised below but not included here,
				// so it loads only when listed explicitly.
				str = "Thinwire3.0,ClientPrinter,Clipboard,ProgramNeighborhood,COM";
				if (useClientAudio) {
        			str = str.concat(",Audio");
        		}
			}
			if (str != null) {
				StringTokenizer tok = new StringTokenizer(str, ",");
				String drivName;
				while (tok.hasMoreTokens()) {
					drivName = tok.nextToken().trim();
					channelClass = prof.getString("global", drivName, "DriverNameJava", null);
					// If there is a java class configured, use that
					if (channelClass == null) {
						if ("Thinwire3.0".equalsIgnoreCase(drivName)) {
							channelClass = prefix + "vd.thinwire.ThinwireVirtualDriver";
						} else if ("ClientPrinter".equalsIgnoreCase(drivName)) {
							channelClass = prefix + "vd.printer.PrinterVirtualDriver";
						} else if ("Clipboard".equalsIgnoreCase(drivName)) {
							channelClass = prefix + "vd.clipboard.ClipboardVirtualDriver";
		        		} else if ("Audio".equalsIgnoreCase(drivName) && useClientAudio) {
							channelClass = prefix + "vd.audio.AudioVirtualDriver";
		        		} else if ("CDM".equalsIgnoreCase(drivName)) {
		        			channelClass = prefix + "vd.cdm.CDMVirtualDriver";
		        		} else if ("COM".equalsIgnoreCase(drivName)) {
		        			channelClass = prefix + "vd.ccm.ComVirtualDriver";
		        		} else if ("ProgramNeighborhood".equalsIgnoreCase(drivName)) {
		        			// Program Neighborhood loads only for a SessionUi that shows a window.
		        			// Otherwise channelClass stays null and nothing is loaded or reported.
		        			if (session instanceof SessionUi && ((SessionUi) session).isShowWindow()) {
		        				channelClass = prefix + "vd.ProgramNeighborhood.PNVirtualDriver";
		        			}
		        		} else {
		        			// Reached for unknown names and also for "Audio" when client audio is
		        			// off, since that earlier branch requires useClientAudio.
		        			module.reportWarning(1, drivName);
						}
					}
					if (channelClass != null) {
						module.loadWinstationDriver(channelClass, prof);
					}
				}
			}

			return module;

		} catch (ProtocolException e) {

			// The session's own formatter is preferred; the shared ErrorMessages instance is the
			// fallback.
			MessageFormatter formatter = session.getErrorMessageProvider();
			if (formatter == null) {
				formatter = ImageLoader.getErrorMessages();
			}
			str = formatter.format(e.getErrorCode(), e.getDetail());

			// The message is written to the session stream only when WFClient LogErrors is true;
			// it is thrown either way.
			boolean logErrs = prof.getBoolean("user", "WFClient", "LogErrors", false);
			if (logErrs) {
				session.createStream().writeLine(str);
			}

			throw new InstantiationException(str);
		}
	}

	// Figure out client name
	public static final String clientName(ProfileReader profile)
	{
		Object dup;
		dup = null;
		// Order: user ClientName, then client ClientName only if UseHostname is false, then the
		// local host name, then anonJavaName. Any found name is cut to 20 characters, so a
		// 25-character host name keeps its first 20.
		String str = profile.getString("user", "WFClient", "ClientName", null);
		if (str == null) {
			if (!profile.getBoolean("client", "WFClient", "UseHostname", true)) {
				str = profile.getString("client", "WFClient", "ClientName", null);
			}
		}
		if (str == null) {
			str = localHostName();
		}
		if (str == null) {
			str = anonJavaName;
		} else {
			if (str.length() > 20) {
				str = str.substring(0, 20);
			}
		}

		return str;
	}
	
	public static final String localHostName() {
		try {
			// Returns null for "localhost" in any case, for a security refusal, or for an
			// unresolvable host, so clientName moves on to its next fallback.
			String name = InetAddress.getLocalHost().getHostName();
			if ("localhost".equalsIgnoreCase(name)) {
				return null;
			} else {
				return name;
			}
		} catch (SecurityException e) {
			return null;
		} catch (UnknownHostException e) {
			return null;
		}
	}

	// Figure out desired width and height
	public static int desiredWidth(ProfileReader profile) {
		// -1 marks "not found yet"; every later step runs only while result is still -1.
		int result = -1;
		// Load from a profile
		if (profile != null) {
			// Retrieve explicit width
			if (sizeMode == sizeModeFixed) {
				result = profile.getInt("width", 10, -1);
				if (result > 0) {
					// Fixed mode returns any positive width directly, clamped, so 3000 becomes
					// 2048.
					return Math.min(result, maxWidth);
				}
			}

			// Try to deal with the DesiredWinType. Type 6 is a percentage of the screen, type 7 the full screen
			int winType = profile.getInt("DesiredWinType", 10, -1);
			// For type 6 with ScreenPercent 75 on a 1920-wide screen: 1920*75 = 144000, then /100
			// = 1440. Multiplying before dividing avoids losing the fraction.
			if (winType == 6 || winType == 7) {
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

				// Compute the percentage
				if (winType == 6) {
					int percent = profile.getInt("ScreenPercent", 10, 100);
					screen.width *= percent;
					screen.width /= 100;
				}

				result = screen.width;
			}

			// Fall back to the resolution settings
			if (result == -1) {
				// Tried in order: top-level DesiredHRes, then the system and global Thinwire3.0
				// sections.
				result = profile.getInt("DesiredHRes", 10, -1);
			}
			if (result == -1) {
				result = profile.getInt("system", "Thinwire3.0", "DesiredHRes", 10, -1);
			}
			if (result == -1) {
				result = profile.getInt("global", "Thinwire3.0", "DesiredHRes", 10, -1);
			}
		}

		// Out-of-range results become 640, not maxWidth. A full-screen type 7 on a 2560-wide
		// screen therefore yields 640, and ScreenPercent 0 gives 0, which also becomes 640.
		if (result <= 0 || result > maxWidth) {
			result = 640;
		}

		return(result);
	}

	public static int desiredHeight(ProfileReader profile) {
		// Mirrors desiredWidth with the height and DesiredVRes keys and a default of 480. For
		// example, 50 percent of a 1080-high screen gives 540.
		int result = -1;
		// Load from a profile
		if (profile != null) {
			// Retrieve explicit height
			if (sizeMode == sizeModeFixed) {
				result = profile.getInt("height", 10, -1);
				if (result > 0) {
					return Math.min(result, maxHeight);
				}
			}

			// Try to deal with the DesiredWinType. Type 6 is a percentage of the screen, type 7 the full screen
			int winType = profile.getInt("DesiredWinType", 10, -1);
			if (winType == 6 || winType == 7) {
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

				// Compute the percentage
				if (winType == 6) {
					int percent = profile.getInt("ScreenPercent", 10, 100);
					screen.height *= percent;
					screen.height /= 100;
				}

				result = screen.height;
			}

			// Fall back to the resolution settings
			if (result == -1) {
				result = profile.getInt("DesiredVRes", 10, -1);
			}
			if (result == -1) {
				result = profile.getInt("system", "Thinwire3.0", "DesiredVRes", 10, -1);
			}
			if (result == -1) {
				result = profile.getInt("global", "Thinwire3.0", "DesiredVRes", 10, -1);
			}
		}

		if (result <= 0 || result > maxHeight) {
			result = 480;
		}

		return(result);
	}

	public static void sleepSeconds(int secs) {
		try
		{
			// An interruption ends the sleep early without any signal to the caller.
			Thread.sleep(secs*1000);
		} catch (InterruptedException e) {
			// intentionally empty
		}
	}

	// Load an image. We try loading from the resources first, then relative to the code base
	// if that fails. This method waits until the image is completely loaded before it returns.
	public static Image loadImage(Component comp, String name, int maxBytes)
	{
		// Use the MediaTracker to wait for the image to be loaded
		Image img = null;
		// MediaTracker needs a component, which is why callers without one pass a new Panel.
		MediaTracker tracker = new MediaTracker(comp);

		// Try to find the image among the class path resources
		InputStream in = comp.getClass().getResourceAsStream("/" + name.replace('\\', '.'));
		if (in != null) {
			int ct = 0;
			// The buffer is sized to maxBytes. Reading stops at end of stream, on a read error, or
			// when the buffer is full, so a larger resource is cut at maxBytes bytes.
			byte[] bytes = new byte[maxBytes];
			int total = 0;
			while (ct != -1 && total < maxBytes) {
				try {
					ct = in.read(bytes, total, maxBytes - total);
				} catch (IOException e) {
					ct = -1;
				}
				if (ct != -1) {
					total += ct;
				}
			}
			// Only the first total bytes are decoded.
			img = Toolkit.getDefaultToolkit().createImage(bytes, 0, total);
			tracker.addImage(img, 0);
			try {
				tracker.waitForID(0);
			} catch (InterruptedException ex1) {
			}
			tracker.isErrorID(0);
		}

		// Width and height both -1 after waiting means the resource image did not decode, so the
		// code base copy is tried.
		if (img == null || (img.getWidth(null) == -1 && img.getHeight(null) == -1)) {
			try {
				// If that fails, load the file relative to the code base.
				String bkupName;
				String divider;
				URL url;
				url = SessionManager.getCodeBase();
				bkupName = url.getFile();
				// Joins the code base file path and the image name, adding File.separator only
				// when the path does not already end in a slash or backslash.
				if (bkupName.charAt(bkupName.length() - 1) != '/' && bkupName.charAt(bkupName.length() - 1) != '\\') {
			        divider = File.separator;
			        bkupName += divider + name.replace('/', File.separatorChar);
				} else {
					bkupName += name.replace('\\', File.separatorChar);
				}
				url = SessionManager.getCodeBase();
				// Keeps the code base's protocol, host and port and replaces only the file part.
				img = Toolkit.getDefaultToolkit().getImage(new URL(url.getProtocol(), url.getHost(), url.getPort(), bkupName));
				tracker.addImage(img, 1);
				try {
					tracker.waitForID(1);
				} catch (InterruptedException ex1) {
				}
				// A load error in tracker slot 1 discards the image so the placeholder below is
				// used.
				if (tracker.isErrorID(1)) {
					img = null;
				}
			} catch (MalformedURLException e) {
				img = null;
			} catch (SecurityException e) {
				img = null;
			}
		}

		// if nothing succeeds then return a minimal image
		if (img == null) {
			// The fallback is a 1x1 image whose single pixel is 0, which is fully transparent in
			// the default RGB model. Callers therefore never receive null.
			int[] pixels = new int[1];
			MemoryImageSource imgSrc = new MemoryImageSource(1, 1, ColorModel.getRGBdefault(), pixels, 0, 1);
			img = Toolkit.getDefaultToolkit().createImage(imgSrc);
		}

		return(img);
	}

	public static void setFrameIcon(Frame fr) {
		// The frame itself serves as the MediaTracker component. Later frames reuse the cached
		// image.
		if (frameIcon == null) {
			frameIcon = loadImage(fr, "com/pelvaro/client/pnicon.gif", 1081);
		}
		fr.setIconImage(frameIcon);
	}

	public static Image getBigIcon(Component comp) {
		// A new Panel is created only when no component is given, because loadImage's MediaTracker
		// needs one. The byte limit passed is specific to each image, and the other getters below
		// follow the same pattern.
		if (bigIcon == null) {
			if (comp == null) {
				comp = new Panel();
			}
			bigIcon = loadImage(comp, "com/pelvaro/client/bigica.gif", 227);
		}
		return bigIcon;
	}

	public static Image getCustomFolderIcon(Component comp) {
		if (customFolderIcon == null) {
			if (comp == null) {
				comp = new Panel();
			}
			customFolderIcon = loadImage(comp, "com/pelvaro/client/customfolder.gif", 772);
		}
		return customFolderIcon;
	}

	public static Image getConnectionIcon(Component comp) {
		if (connectionIcon == null) {
			if (comp == null) {
				comp = new Panel();
			}
			connectionIcon = loadImage(comp, "com/pelvaro/client/icaconn.gif", 327);
		}
		return connectionIcon;
	}

	public static Image getDefaultIcon(Component comp) {
		if (defaultIcon == null) {
			if (comp == null) {
				comp = new Panel();
			}
			defaultIcon = loadImage(comp, "com/pelvaro/client/defaultica.gif", 772);
		}
		return defaultIcon;
	}

	public static Image getFarmIcon(Component comp) {
		if (farmIcon == null) {
			if (comp == null) {
				comp = new Panel();
			}
			farmIcon = loadImage(comp, "com/pelvaro/client/pnfarm.gif", 461);
		}
		return farmIcon;
	}

	public static Image getDefaultFarmIcon(Component comp) {
		if (defaultFarmIcon == null) {
			if (comp == null) {
				comp = new Panel();
			}
			defaultFarmIcon = loadImage(comp, "com/pelvaro/client/defaultfarm.gif", 1262);
		}
		return defaultFarmIcon;
	}

	public static final void writeShort(ByteArrayOutputStream bos, int value) {
		// Low byte first, and bits above 16 are dropped. For example, 0x1234 writes 0x34 then
		// 0x12.
		bos.write((byte)(value));
		bos.write((byte)(value >> 8));
	}

	public static final void writeInt(ByteArrayOutputStream bos, int value) {
		// Little-endian: 0x11223344 writes 44 33 22 11. readInt reverses this.
		bos.write((byte)(value));
		bos.write((byte)(value >> 8));
		bos.write((byte)(value >> 16));
		bos.write((byte)(value >> 24));
	}

	public static final int stringByteLength(int strType, String str, int suffix) {
		// strType 1 means two bytes per character. For "abc" with suffix 1: type 1 gives (3+1)*2 =
		// 8 bytes, any other type gives 4.
		return (str.length() + suffix) * (strType == 1 ? 2 : 1);
	}

	public static final void writeString(byte[] buffer, int offset, int strType, String str) {
		// Type 1 stores each char low byte first in two bytes. Other types keep only the low byte.
		// The caller must size the buffer, for example with stringByteLength.
		int stride = (strType == 1 ? 2 : 1);
		for( int i=0; i<str.length(); i++ ) {
			buffer[offset + i*stride] = (byte)str.charAt(i);
			if (strType == 1) {
				buffer[offset + i*stride + 1] = (byte)(str.charAt(i) >>> 8);
			}
		}
	}

	public static final void writeTerminatedString(byte[] buffer, int offset, int strType, String str) {
		writeString(buffer, offset, strType, str);
		int stride = (strType == 1 ? 2 : 1);
		int len = str.length();
		// Appends one zero byte, or two for type 1. The buffer needs stringByteLength(strType,
		// str, 1) bytes from offset.
		buffer[offset + len * stride] = 0;
		if (stride == 2) {
			buffer[offset + len * stride + 1] = 0;
		}
	}

	public static final long parseLong(String s, int radix, long defaultValue) {
		long result = defaultValue;
		if (s != null) {
			// The prefix is stripped only for radix 16 and more than two characters, so "0x1F"
			// gives 31 while a bare "0x" fails and returns the default.
			if (radix == 16 && s.length() > 2) {
				if (s.startsWith("0x") || s.startsWith("0X")) {
					s = s.substring(2, s.length());
				}
			}
			try {
				// Null or unparsable input, such as "zz" in radix 10, leaves defaultValue in
				// place.
				result = Long.parseLong(s, radix);
			} catch (NumberFormatException e) {
			} catch (Throwable e) {
			}
		}
		return result;
	}

	public static final int parseInt(String s, int radix, int defaultValue) {
		// The cast keeps the low 32 bits, so "FFFFFFFF" in radix 16 parses as 4294967295 and
		// returns -1.
		return (int) parseLong(s, radix, defaultValue);
	}

	public static final boolean parseBoolean(String s, boolean defaultValue) {
		boolean b = defaultValue;
		if (s != null) {
			// Matching is case-insensitive, so "Yes" gives true. An unrecognised word such as
			// "maybe" keeps defaultValue.
			s = s.toLowerCase();
			if (s.equals("true") || s.equals("t") || s.equals("1") || s.equals("yes") || s.equals("on")) {
				b = true;
			} else if (s.equals("false") || s.equals("f") || s.equals("0") || s.equals("no") || s.equals("off")) {
				b = false;
			}
		}
		return b;
	}

	public static final String toHexByte(byte b) {
		// OR-ing 0x100 forces three hex digits and the first is dropped, giving two zero-padded
		// digits. For example, 0x0A gives "10a" then "0a", and -1 gives "1ff" then "ff".
		return Integer.toString((b & 0xFF) | 0x100, 16).substring(1);
	}

	// Read a list of strings from the profile
	public static final String[] readStringList(ProfileReader profile, String sect, String name, String root, int len) {
		// With no length given, consecutive keys are counted: root, root2, root3 and so on,
		// stopping at the first missing one. For root "Server" that is Server, Server2, Server3.
		if (len <= 0) {
			len = 0;
			while (profile.getString(sect, name, (len == 0) ? root : (root + (len + 1)), null) != null) {
				len++;
			}
		}
		if (len == 0) {
			// No entries found returns null rather than an empty array.
			return null;
		}
		String[] result = new String[len];
		for (int idx = 0; idx < len; idx++) {
			// With an explicit len, exactly len keys are read and missing ones are left null.
			result[idx] = profile.getString(sect, name, (idx == 0) ? root : (root + (idx + 1)), null);
		}
		return result;
	}

	// Read a list of strings from the profile
	public static final String[] readStringList(ProfileReader profile, String root, int len) {
		// Same key naming as the sectioned overload, but using top-level profile keys.
		if (len <= 0) {
			len = 0;
			while (profile.getString((len == 0) ? root : (root + (len + 1)), null) != null) {
				len++;
			}
		}
		if (len == 0) {
			return null;
		}
		String[] result = new String[len];
		for (int idx = 0; idx < len; idx++) {
			result[idx] = profile.getString((idx == 0) ? root : (root + (idx + 1)), null);
		}
		// Set when at least one entry is non-null. An explicit len whose keys are all absent
		// therefore returns null.
		boolean empty = false;
		for (int idx = 0; idx < len; idx++) {
			if (result[idx] != null) {
				empty = true;
			}
		}
		if (empty) {
			return result;
		} else {
			return null;
		}
	}

	// Wrap a string of text at the specified pixel length into an array of strings. Do
	// not place any new lines in the middle of a word if possible
	public static final String[] wrapText(String text, int width, FontMetrics metrics) {
		// maxLines -1 never equals the line counter, which starts at 0 and only grows, so no
		// ellipsis is ever added.
		return wrapText(text, width, -1, metrics);
	}

	// Wrap a string of text at the specified pixel length into an array of strings. Do
	// not place any new lines in the middle of a word if possible, and truncate the text
	// to a particular number of lines if needed by placing a string of "..." at the end.
	public static final String[] wrapText(String text, int width, int maxLines, FontMetrics metrics) {
		// Walks line-break boundaries and measures the text from the current line start to each
		// boundary. When that text first exceeds width, the previous fitting span is emitted and
		// measuring restarts there. For example, if "one two " fits but "one two three" does not,
		// the lines are "one two " and "three". Once maxLines lines have broken, the last emitted
		// line is replaced by a trimmed copy ending in "...".
		BreakIterator boundary = BreakIterator.getLineInstance();
		boundary.setText(text);
		Vector<String> lineList = new Vector<String>();
		int ct = 0;
		int end = boundary.last();
		int start = boundary.first();
		int lastStart = start;
		int lastWidth = -1;
		String lastStr = null;
		String lastLine = null;

		while (start < end) {
			int count = boundary.next();
			// -1 is BreakIterator.DONE and is treated as the end of the text.
			if (count == -1) {
				count = end;
			}
			String tempStr = text.substring(start, count);
			int strWidth = metrics.stringWidth(tempStr);
			if (ct != maxLines) {
				if (strWidth > width) {
					// We have changed lines
					ct++;
					// start == lastStart means the first segment of this line is already too wide,
					// so there is no earlier span to fall back on and the segment must be cut by
					// characters.
					if (start == lastStart || lastWidth > width) {
						// A single word is too wide: cut it at the last character that still fits.
						// If nothing fits, stop processing.
						BreakIterator temp = BreakIterator.getCharacterInstance();
						int firstPos = temp.first();
						temp.setText(tempStr);
						int breakPos = temp.last();
						// Steps back one character boundary at a time until the prefix fits. If
						// "abcdefgh" fits only five characters, "abcde" is emitted and start moves
						// on by 5.
						while (breakPos != firstPos) {
							String singleWord = tempStr.substring(0, breakPos);
							if (metrics.stringWidth(singleWord) <= width) {
								lineList.addElement(singleWord);
								lastLine = singleWord;
								start += breakPos;
								break;
							}
							breakPos = temp.previous();
						}
						// Not even one character fits, so all remaining text is dropped and the
						// loop ends.
						if (breakPos == firstPos) {
							start = end;
						}
					} else {
						// Emit the text up to the previous break and continue from there
						lineList.addElement(lastStr);
						lastLine = lastStr;
						start = lastStart;
					}
				} else if (count == end) {
					lineList.addElement(tempStr);
					start = end;
				}
				// After a restart, the remembered span is only the segment since lastStart.
				// Otherwise it is the whole measured text.
				if (start == lastStart) {
					lastStr = text.substring(lastStart, count);
					lastWidth = metrics.stringWidth(lastStr);
				} else {
					lastWidth = strWidth;
					lastStr = tempStr;
				}
				lastStart = count;
				continue;
			}

			// If we need to end this iteration with a "..." then treat that properly
			String ellipsis = "...";
			int ellWidth = metrics.stringWidth(ellipsis);

			// Make sure we have a previous line
			if (lastLine == null) {
				return new String[0];
			}

			String newLine;
			// Trims characters until the line plus "..." fits within width.
			if (metrics.stringWidth(lastLine) + ellWidth > width) {
				// There is not enough space left at the end - try to cut off what we can
				int tempWidth = width - ellWidth;
				BreakIterator temp = BreakIterator.getCharacterInstance();
				temp.setText(lastLine);
				int breakPos = temp.last();
				String newStr = "";
				// DONE (-1) ends the search, and newStr keeps the shortest prefix tried.
				while (breakPos != -1) {
					newStr = lastLine.substring(0, breakPos);
					if (metrics.stringWidth(newStr) <= tempWidth) {
						break;
					}
					breakPos = temp.previous();
				}
				newLine = newStr;
			} else {
				// The previous line fits together with the ellipsis
				newLine = lastLine;
			}
			// Swap the old line out with the ellipsis one
			lineList.setElementAt(newLine + ellipsis, ct - 1);
			break;
		}

		// Assemble the vector into the array and return it
		String[] result = new String[lineList.size()];
		for (int idx = 0; idx < lineList.size(); idx++) {
			result[idx] = lineList.elementAt(idx);
		}
		return result;
	}

	// Return the maximum string width of an array of strings
	public static final int maxStringWidth(String[] items, FontMetrics metrics) {
		// Returns 0 for an empty array.
		int result = 0;
		int ct;
		for (int idx = 0; idx < items.length; idx++) {
			ct = metrics.stringWidth(items[idx]);
			if (ct > result) {
				result = ct;
			}
		}
		return result;
	}

	// Return the shared error message formatter, creating it on first use
	public static final MessageFormatter getErrorMessages()
	{
		// The first call creates the formatter; later calls share it.
		if (errorMessages == null)
			errorMessages = new ErrorMessages();
		return errorMessages;
	}

	/**
	 * Null or empty counts as valid. Otherwise the id needs 20 characters with dashes at indexes
	 * 4, 8 and 13. The four characters at 9 to 12 must be the hex checksum of the upper-cased id
	 * with that field replaced by "0000".
	 */
	public static boolean isValidClientId(String id) {
		final int length = 20;
		final int dash = '-';
		boolean result = false;
		if (id == null || id.length() == 0) {
			result = true;
		} else if (id.length() == length && id.charAt(4) == dash && id.charAt(8) == dash && id.charAt(13) == dash) {
			String prefix = id.substring(0, 9);
			String suffix = id.substring(13);
			String expect = id.substring(9, 13);
			int checksum = clientIdChecksum((prefix + "0000" + suffix).toUpperCase());
			try {
				// Non-hex checksum characters throw here and leave the result false.
				result = ((Integer.parseInt(expect, 16) & 0xFFFF) == checksum);
			} catch (NumberFormatException e) {
				// Result will be false already
			}
		}
		return result;
	}

	/**
	 * For each byte, sample is byte idx%4 of the seed, counting from the low byte. The term
	 * (byte*idx + idx) XOR sample is added, shifted left 8 when the byte is odd. Only the low 16
	 * bits of the sum are returned, and the bytes come from the platform default charset.
	 */
	public static int clientIdChecksum(String id) {
		final long mask = 0xFFFF;
		long accum = 0;
		final int seed = 0x4175CB99;
		byte[] idBytes = id.getBytes();
		int sample;
		for (int idx = 0; idx < idBytes.length; ++idx) {
			sample = (seed >> (8 * (idx % 4))) & 0xFF;
			accum += (((idBytes[idx] & 0xFF) * idx + idx) ^ sample) << (8 * (idBytes[idx] & 0x01));
		}
		return (int)(accum & mask);
	}

	public static String[] getKeyboardLayoutNames() {
		// Returns the internal array itself, so writes by a caller change the lookup table.
		return keyboardLayoutNames;
	}
	public static int keyboardLayoutId(String name) {
		// Unknown names return 0, the same id as "(Server Default)". A null name throws
		// NullPointerException.
		for (int idx = 0; idx < keyboardLayoutNames.length; ++idx) {
			if (name.equalsIgnoreCase(keyboardLayoutNames[idx])) {
				return keyboardLayoutIds[idx];
			}
		}
		return 0;
	}

	public static String[] getKeyboardTypeNames() {
		return keyboardTypeNames;
	}
	public static int keyboardTypeId(String name) {
		// Unknown names return 0, which differs from the id stored for "(Default)".
		for (int idx = 0; idx < keyboardTypeNames.length; ++idx) {
			if (name.equalsIgnoreCase(keyboardTypeNames[idx])) {
				return keyboardTypeIds[idx];
			}
		}
		return 0;
	}

	public static int scancodeFor(byte mappingF) {
		// Only the seven byte values -127 to -121 map to codes; every other value gives 0.
		switch (mappingF) {
		case -127: return 0x00020D01;
		case -126: return 0x00020015;
		case -125: return 0x00010D01;
		case -124: return 0x00000D01;
		case -123: return 0x00020017;
		case -122: return 0x00010002;
		case -121: return 0x00000017;
		default: return 0x00000000;
		}
	}

	public static final int readInt(byte[] data, int offset) {
		// Reverses writeInt. Masking with 0xFF stops negative bytes from sign-extending, so bytes
		// 44 33 22 11 give 0x11223344. Four bytes must exist from offset.
		return (data[offset + 0] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16)
				| ((data[offset + 3] & 0xFF) << 24);
	}
	public static final int readShort(byte[] data, int offset) {
		// Result is unsigned, 0 to 65535.
		return (data[offset + 0] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}
	public static final byte[] toUnicodeBytes(String s) {
		// Null or empty input gives an empty array. Otherwise each char becomes two bytes, low
		// byte first, so "A" gives 0x41, 0x00 with no terminator.
		if (s == null || s.length() == 0) {
			return new byte[0];
		} else {
			byte[] data = new byte[s.length() * 2];
			for (int idx = 0; idx < s.length(); ++idx) {
				data[idx * 2 + 0] = (byte)(s.charAt(idx) & 0xFF);
				data[idx * 2 + 1] = (byte)((s.charAt(idx)) >>> 8);
			}
			return data;
		}
	}

	public static String readString(byte[] data, int offset) {
		// Defaults to two-byte characters.
		return readString(data, offset, 2);
	}

	public static String readString(byte[] data, int offset, int mode) {
		// Any mode other than 1 or 2 returns an empty string.
		String ret = new String("");
		// Single-byte characters, zero terminated
		if( mode == 1 ) {
			// Stops at a zero byte or the array end; the terminator is not included.
			while( offset < data.length && (data[offset] != 0))
				ret += (char) data[offset++];
		}
		// Two-byte little-endian characters, terminated by two zero bytes
		if( mode == 2) {
			// Stops at a 00 00 pair or when fewer than two bytes remain. For example, bytes 41 00
			// 00 00 give "A".
			while( offset < data.length - 1 && !((data[offset] == 0) && (data[offset+1] == 0)) ) {
				ret += (char) (((char) data[offset]) & 0xFF | ((char) data[offset+1]) << 8);
				offset += 2;
			}
		}
		return ret;
	}

	public static Frame findFrame(Component comp) {
		// Returns comp itself or its nearest Frame ancestor, or null when none exists.
		if (comp instanceof Frame) {
			return (Frame) comp;
		}

		Component elt = comp;
		while ((elt = elt.getParent()) != null) {
			if (elt instanceof Frame) {
				return (Frame) elt;
			}
		}
		return null;
	}

	public static final Frame getHiddenFrame() {
		if (hiddenFrame == null) {
			// Built once as a 10x10 frame centred on the screen, at (955, 535) for 1920x1080. It
			// is not shown here.
			hiddenFrame = new Frame();
			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			hiddenFrame.setSize(10, 10);
			hiddenFrame.setLocation((s.width - 10) / 2, (s.height - 10) / 2);
		}
		return hiddenFrame;
	}

	// Ensure that an image is ready to use. Synchronous version.
	public static void waitForImage(Component comp, Image image) {
		// Blocks until the image loads or fails. An interruption returns early without reporting
		// it.
		MediaTracker tracker = new MediaTracker(comp);
		try {
			tracker.addImage(image, 0);
			tracker.waitForID(0);
		} catch (InterruptedException ex1) {}
	}
	
	// -1 means the version has not been determined yet
	private static double javaVersion = -1.0;

	public static boolean isJava4()
	{
		if (javaVersion == -1.0) {
			initJavaVersion();
		}
		// Only a version in the range [4, 5) counts.
		if (javaVersion >= 4 && javaVersion < 5)
			return true;
		else 
			return false;
	}

	public static boolean isJava5()
	{
		if (javaVersion == -1.0) {
			initJavaVersion();
		}
		if (javaVersion >= 5 && javaVersion < 6)
			return true;
		else 
			return false;
	}
	
	public static boolean isJava4Or5()
	{
		if (isJava4() || isJava5())
			return true;
		else
			return false;
	}	

	private static void initJavaVersion()
	{
		javaVersion = 0;
	}
	
	public static boolean isAppleJvm()
	{
		// An exact, case-sensitive match on the java.vendor property; a missing property gives
		// false.
		return ("Apple Computer, Inc.".equals(System.getProperty("java.vendor")));
	}
	
	public static boolean isAppleApplicationFont(Font font)
	{
		// True only on that vendor's JVM and only for a font named "Application".
		if (!isAppleJvm())
			return false;
		if (font != null && "Application".equals(font.getName()))
			return true;
		else
			return false;
	}
	
	/**
	 * Rename the file by changing the extension to .tmp, or to .000 if that fails.
	 * @param file the file to rename
	 * @return the renamed file, or null if the file could not be renamed.
	 */
	public static File renameToTemp(File file){
		
		File path = file.getParentFile();
		
		// A file with no parent path, or one whose directory is missing or not writable, returns
		// null without attempting a rename.
		if(path == null || path.exists() == false || path.canWrite() == false){
			return null;
		}	
		
		String name = file.getName();
		// First tries appending ".tmp", so "data.ini" becomes "data.ini.tmp", unless that file
		// already exists.
		File tmpFile = new File(path, name+".tmp");
		if(tmpFile.exists() == false && file.renameTo(tmpFile)){
			return tmpFile;
		}
		int pos = name.indexOf('.');
		// Next replaces everything from the first dot, so "data.ini" becomes "data.tmp". A name
		// starting with a dot skips this step.
		if(pos > 0){
			name = name.substring(0, pos);			
			tmpFile = new File(path, name+".tmp");
			if(tmpFile.exists()){
				// Only prints a notice to standard output; the existence check below still
				// decides.
				System.out.println(tmpFile+" exists");
			}
			if(tmpFile.exists() == false && file.renameTo(tmpFile)){
				return tmpFile;
			}
		}
		// Last try uses ".000" on the possibly shortened name, for example "data.000". Here only
		// renameTo decides, with no existence check first.
		tmpFile = new File(path, name+".000");
		if(file.renameTo(tmpFile)){
			return tmpFile;
		}
		return null;
	}

}
