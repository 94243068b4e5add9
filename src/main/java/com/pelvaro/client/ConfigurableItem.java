/*
 * Gathers the client's shared configuration vocabulary as constants: INI file and section names,
 * scope names, key names, accepted option values, key and hotkey name tables, and a few numeric
 * defaults. Code that uses these fields shares one spelling per setting instead of repeating
 * literals. Each String, int and boolean field has a compile-time constant initializer, which Java
 * copies into every class that uses it, so after changing a value those classes must be recompiled
 * too or they keep the old text. The four array fields are not constants and are read at run time.
 */
package com.pelvaro.client;

/**
 * Holds fields only. Every field of an interface is implicitly public, static and final, so
 * implementing it adds no behavior, only unqualified access to these names.
 */
public interface ConfigurableItem {

	// YES/NO
	public static final String yesText = "yes";
	/**
	 * yesText and noText are lowercase, while onText and offText below are capitalized.
	 * String.equals is case-sensitive, so a value compared against one of these must match its
	 * case exactly.
	 */
	public static final String noText = "no";

	// ON/OFF
	public static final String onText = "On";
	public static final String offText = "Off";

	// (No Printers)
	public static final String noPrintersText = "(No Printers)";

	// INI file names
	public static final String appServersIniFile = "appsrv.ini";
	/**
	 * Each file name is bare, with no directory part, so a folder has to be supplied by whatever
	 * code opens the file.
	 */
	public static final String wfClientIniFile = "wfclient.ini";
	public static final String moduleIniFile = "module.ini";
	public static final String wfcNameIniFile = "wfcname.ini";
	public static final String uiStateIniFile = "uistate.ini";

	// INI file scopes
	public static final String userScope = "user";
	public static final String systemScope = "system";
	public static final String globalScope = "global";
	public static final String clientScope = "client";
	public static final String uiScope = "ui";
	/**
	 * thinwireVersion sits among the scopes but holds the same text as thinwireChannel below. Java
	 * interns string literals, so both fields refer to one String object, and nothing at run time
	 * can tell which of the two was meant.
	 */
	public static final String thinwireVersion = "Thinwire3.0";

	// INI file section names
	public static final String appServersSection = "iniappsrv";
	/**
	 * Each section name is the prefix ini followed by a word. For appsrv, wfclient and module the
	 * word matches a file name's stem, and for client and ui it matches a scope name.
	 */
	public static final String wfClientSection = "iniwfclient";
	public static final String moduleSection = "inimodule";
	public static final String clientSection = "iniclient";
	public static final String uiSection = "iniui";

	// INI section key names
	public static final String wfClientName = "WFClient";
	public static final String localClientPrintersKey = "LocalClientPrinters";
	public static final String applicationServersKey = "ApplicationServers";
	/**
	 * Holds the same text as applicationServersKey, but as a separate literal: neither field
	 * refers to the other, so either can be changed alone.
	 */
	public static final String applicationServersSectionName = "ApplicationServers";
	public static final String allValue = "All";
	public static final String comRegion = "Com";
	public static final String govRegion = "Gov";
	public static final String wildcard = "*";
	/**
	 * zeroValue, zeroFlagValue, zeroCountA and zeroCountB are all 0 but are separate fields, so
	 * changing one leaves the others as they are.
	 */
	public static final int zeroValue = 0;
	public static final int oneValue = 1;
	public static final int twoValue = 2;
	/**
	 * encryptionNone, proxyNone and printerNone all equal None, so a value read back as None does
	 * not show which of them it matched.
	 */
	public static final String encryptionNone = "None";
	public static final String encryptionBasic = "Basic";
	/**
	 * There are six encryption names: None, Basic and four EncRC5 levels. All are plain strings,
	 * so ordering them by level needs code outside this interface, which has no methods.
	 */
	public static final String encRc5Level0 = "EncRC5-0";
	public static final String encRc5Level40 = "EncRC5-40";
	public static final String encRc5Level56 = "EncRC5-56";
	public static final String encRc5Level128 = "EncRC5-128";
	public static final String transportTcpIp = "TCP/IP";
	/**
	 * Repeats the text of transportTcpIp as its own literal rather than by reference, so editing
	 * transportTcpIp does not move this default.
	 */
	public static final String transportTcpIpDefault = "TCP/IP";
	public static final String icaProtocolVersion = "ICA 3.0";
	public static final String encryptChannel = "Encrypt";
	public static final String rFrameChannel = "RFrame";
	public static final String thinwireChannel = "Thinwire3.0";
	/**
	 * Channel names keep mixed case, for example TWI, CTL and Audio, and are plain case-sensitive
	 * text.
	 */
	public static final String clientPrinterChannel = "ClientPrinter";
	public static final String clipboardChannel = "Clipboard";
	public static final String zlcChannel = "ZLC";
	public static final String zlFontChannel = "ZLFont";
	public static final String twiChannel = "TWI";
	public static final String comPortChannel = "COM";
	public static final String cdmChannel = "CDM";
	public static final String audioChannel = "Audio";
	public static final String licenseChannel = "License";
	public static final String ctlChannel = "CTL";
	public static final String speedBrowseChannel = "SpeedBrowse";
	public static final String altKeyName = "Alt";
	public static final String ctrlKeyName = "Ctrl";
	public static final String shiftKeyName = "Shift";
	public static final String noneKeyName = "(none)";
	/**
	 * Indexes 0 to 3 give Alt, Ctrl, Shift and (none), so the none entry comes last here but first
	 * in keyNames; code indexing both arrays must not assume the same position. final fixes only
	 * the array reference, not its elements, and the one array object is shared by every reader.
	 */
	public static final String modifierKeyNames[] = { altKeyName, ctrlKeyName, shiftKeyName, noneKeyName };
	public static final String f1Key = "F1";
	public static final String f2Key = "F2";
	public static final String f3Key = "F3";
	public static final String f4Key = "F4";
	public static final String f5Key = "F5";
	public static final String f6Key = "F6";
	public static final String f7Key = "F7";
	public static final String f8Key = "F8";
	public static final String f9Key = "F9";
	public static final String f10Key = "F10";
	public static final String f11Key = "F11";
	public static final String f12Key = "F12";
	public static final String plusKey = "plus";
	public static final String minusKey = "minus";
	public static final String starKey = "star";
	public static final String escKey = "esc";
	public static final String tabKey = "tab";
	/**
	 * 18 entries: (none) at index 0, then tab, star, plus, minus and esc at 1 to 5, then the
	 * function keys in falling order. For n from 6 to 17, keyNames[n] is F(18 - n), so keyNames[6]
	 * is F12 and keyNames[17] is F1.
	 */
	public static final String keyNames[] = { noneKeyName, tabKey, starKey, plusKey, minusKey, escKey, 
			f12Key, f11Key, f10Key, f9Key, f8Key, f7Key, f6Key, f5Key, f4Key, f3Key, f2Key, f1Key };
	public static final String userProfileLabel = "(User Profile)";
	public static final String httpOnTcpProtocol = "HTTPonTCP";
	public static final String bangMark = "!";
	/**
	 * These booleans are compile-time constants, so an if statement that tests one of them can be
	 * folded away by the compiler in each class that reads it.
	 */
	public static final boolean defaultFlagOff = false;
	public static final String emptyString = "";
	public static final boolean optionFlagOn = true;
	public static final boolean secondOptionFlagOn = true;
	public static final int timeoutSeconds = 30;
	public static final int retryCount = 5;
	public static final int maxAttempts = 3;
	public static final String serverDefaultLabel = "(Server Default)";
	public static final String defaultLabel = "(Default)";
	/**
	 * Evaluated at compile time to 10,485,760, well below Integer.MAX_VALUE, so the int product
	 * does not overflow.
	 */
	public static final int maxFileSize = 10*1024*1024;
	public static final int securityFlagsA = 0x2009;
	public static final int securityFlagsB = 0x0809;
	// Proxy types
	public static final String proxyNone = "None";
	/**
	 * proxyAuto has the same text as autoMode below, so comparing a value with either field gives
	 * the same answer.
	 */
	public static final String proxyAuto = "Auto";
	public static final String proxySocks = "Socks";
	public static final String proxySocksV4 = "SocksV4";
	public static final String proxySocksV5 = "SocksV5";
	public static final String proxySecure = "Secure";
	public static final String proxyScript = "Script";
	/**
	 * proxyTypeNone and proxyTypeTwo are int codes kept beside the string proxy names. No field
	 * here maps one form to the other.
	 */
	public static final int proxyTypeNone = 0;
	public static final int proxyTypeTwo = 2;
	public static final int browserDelayMs = 150;
	public static final int browserTimeoutMs = 250;
	public static final int browserRetries = 20;
	// Socks proxy
	public static final int socksPort = 1080;
	/**
	 * socksPort and httpPort are the well-known default ports for SOCKS and HTTP.
	 */
	public static final int httpPort = 80;
	public static final int socksVersionDefault = 2;
	/**
	 * 0x0800 is 2048, so bufferSizeA and bufferSizeB hold equal values, though they are still
	 * separate fields.
	 */
	public static final int bufferSizeA = 0x0800;
	public static final int bufferSizeB = 2048;
	public static final String autoMode = "Auto";
	public static final String manualMode = "Manual";
	public static final String terminateMode = "Terminate";
	/**
	 * manualReconnectMode and manualLogonMode name manualMode, itself a constant, so both take its
	 * value at compile time. Changing manualMode's text changes all three, unlike
	 * transportTcpIpDefault, which repeats its text.
	 */
	public static final String manualReconnectMode = manualMode;
	public static final String manualLogonMode = manualMode;
	public static final int zeroCountA = 0;
	public static final int zeroCountB = 0;
	public static final int delayMs = 150;
	public static final int thirteenValue = 13;
	public static final int fiveValue = 5;
	public static final int twoCountValue = 2;
	/**
	 * Each Key field holds only the name of a setting, spelled as it must appear, and never a
	 * value for it.
	 */
	public static final String addressKey = "Address";
	public static final String icaPortNumberKey = "ICAPortNumber";
	public static final String initialProgramKey = "InitialProgram";
	public static final String titleKey = "Title";
	public static final String useAlternateAddressKey = "UseAlternateAddress";
	public static final String tcpBrowserAddressKey = "TcpBrowserAddress";
	public static final String httpBrowserAddressKey = "HttpBrowserAddress";
	public static final String browserProtocolKey = "BrowserProtocol";
	public static final String icaBrowsingEnabledKey = "ICABrowsingEnabled";
	public static final String transportReconnectEnabledKey = "TransportReconnectEnabled";
	public static final String transportReconnectDelayKey = "TransportReconnectDelay";
	public static final String transportReconnectRetriesKey = "TransportReconnectRetries";
	public static final String transportDriverKey = "TransportDriver";
	public static final String winStationDriverKey = "WinStationDriver";
	public static final String autoLogonAllowedKey = "AutoLogonAllowed";
	public static final String sslEnableKey = "SSLEnable";
	public static final String sslProxyHostKey = "SSLProxyHost";
	public static final String sslProxyPortKey = "SSLProxyPortNumber";
	public static final String sslCiphersKey = "SSLCiphers";
	public static final String sslNoCaCertsKey = "SSLNoCACerts";
	public static final String sslCaCertKey = "SSLCACert";
	public static final String sslCommonNameKey = "SSLCommonName";
	public static final String secureChannelProtocolKey = "SecureChannelProtocol";
	/**
	 * The three secure-channel mode values are lowercase, unlike most other option values in this
	 * interface.
	 */
	public static final String detectMode = "detect";
	public static final String tlsMode = "tls";
	public static final String sslMode = "ssl";
	/**
	 * Refers to detectMode, so it always carries the same text as detectMode.
	 */
	public static final String detectModeAlt = detectMode;
	public static final String icaSocksProxyHostKey = "ICASOCKSProxyHost";
	public static final String icaSocksProxyPortKey = "ICASOCKSProxyPortNumber";
	public static final String icaSocksProtocolVersionKey = "ICASOCKSProtocolVersion";
	public static final String icaSocksUserNameKey = "ICASOCKSrfc1929UserName";
	/**
	 * Despite the trailing note, the field holds only the key name for a password entry, not a
	 * password.
	 */
	public static final String icaSocksPasswordKey = "ICASOCKSrfc1929Password"; // password
	public static final String proxyTypeKey = "ProxyType";
	public static final String getProxyKey = "getPROXY";
	public static final String proxyHostKey = "ProxyHost";
	public static final String proxyPortKey = "ProxyPort";
	public static final String proxyExcludeListKey = "ProxyExcludeList";
	public static final String proxyAutoConfigUrlKey = "ProxyAutoConfigURL";
	public static final String proxyUsernameKey = "ProxyUsername";
	public static final String proxyPasswordKey = "ProxyPassword"; // password
	public static final String proxyAutoDetectFallbackKey = "ProxyAutoDetectFallback";
	public static final String icaFileKey = "ICAFile";
	public static final String icaFileDebugKey = "ICAFileDebug";
	public static final String useDefaultEncryptionKey = "UseDefaultEncryption";
	public static final String encryptionLevelKey = "EncryptionLevel";
	public static final String encryptionLevelSessionKey = "EncryptionLevelSession";
	public static final String maximumCompressionKey = "MaximumCompression";
	public static final String compressKey = "Compress";
	public static final String v3ProtocolKey = "V3Protocol";
	public static final String clientNameKey = "ClientName";
	public static final String useHostnameKey = "UseHostname";
	public static final String outBufLengthKey = "OutBufLength";
	public static final String protocolSupportKey = "ProtocolSupport";
	public static final String virtualDriverKey = "VirtualDriver";
	public static final String sdkVirtualDriversKey = "SDKVirtualDrivers";
	public static final String inputDriverKey = "InputDriver";
	/**
	 * workdirectory, username, domain, password, param and launcher are all lowercase, as are
	 * width and height below. Under case-sensitive comparison, Username would be a different key.
	 */
	public static final String workDirectoryKey = "workdirectory";
	public static final String userNameKey = "username";
	public static final String domainKey = "domain";
	public static final String passwordKey = "password"; // password
	public static final String paramKey = "param";
	public static final String launcherKey = "launcher";
	public static final String supportTsEquivalencyOnWinXpKey = "SupportTSEquivalencyOnWinXP";
	public static final String desiredWinTypeKey = "DesiredWinType";
	public static final String desiredColorKey = "DesiredColor";
	/**
	 * width sits beside DesiredHRes, and height beside DesiredVRes; each spelling is a separate
	 * key.
	 */
	public static final String widthKey = "width";
	public static final String desiredHResKey = "DesiredHRes";
	public static final String heightKey = "height";
	public static final String desiredVResKey = "DesiredVRes";
	public static final String windowXPosKey = "WindowXPos";
	public static final String windowYPosKey = "WindowYPos";
	public static final String screenPercentKey = "ScreenPercent";
	public static final String clientAudioKey = "ClientAudio";
	public static final String cpmAllowedKey = "CPMAllowed";
	public static final String keyboardDebugKey = "KeyboardDebug";
	public static final String proxyDebugKey = "ProxyDebug";
	public static final String shiftCancelsCapsKey = "ShiftCancelsCaps";
	public static final String zlKeyboardModeKey = "ZLKeyboardMode";
	public static final String zlMouseModeKey = "ZLMouseMode";
	public static final String zlMouseLowLimitKey = "ZLMouseLowLimit";
	public static final String zlMouseHiLimitKey = "ZLMouseHiLimit";
	public static final String channelMonitorDelayKey = "ChannelMonitorDelay";
	public static final String twiModeKey = "TWIMode";
	/**
	 * twiFlagOff and twiFlagOffAlt are both false and stand next to the TWI keys. The interface
	 * itself does not pair any flag with a key.
	 */
	public static final boolean twiFlagOff = false;
	public static final String twiDisableSessionSharingKey = "TWIDisableSessionSharing";
	public static final boolean twiFlagOffAlt = false;
	public static final String twiWsrTimeoutKey = "TWIWSRTimeout";
	public static final int twiWsrTimeoutDefault = 500;
	public static final String twiDragBoxTypeKey = "TWIDragBoxType";
	/**
	 * There are four drag box values, all lowercase. dragBoxNone is none in lowercase, not the
	 * None of encryptionNone and proxyNone, so the two do not compare equal with equals.
	 */
	public static final String dragBoxNone = "none";
	public static final String dragBoxOutline = "outline";
	public static final String dragBoxSolid = "solid";
	public static final String dragBoxEggy = "eggy";
	public static final String ccAutoCloseKey = "CCAutoClose";
	public static final boolean ccAutoCloseFlag = true;
	public static final String drivePathKey = "DrivePath";
	public static final String driveEnabledKey = "DriveEnabled";
	public static final String driveReadAccessKey = "DriveReadAccess";
	public static final String driveWriteAccessKey = "DriveWriteAccess";
	public static final String driveRemovableKey = "DriveRemovable";
	public static final String driveMappingHomeDriveKey = "DriveMappingHomeDrive";
	/**
	 * A single letter with no colon or path separator.
	 */
	public static final String homeDriveLetter = "H";
	public static final String driveMappingAutoDetectHomeKey = "DriveMappingAutoDetectHome";
	public static final boolean driveMappingFlagOn = true;
	public static final String mouseTimerKey = "MouseTimer";
	public static final String persistentCacheEnabledKey = "PersistentCacheEnabled";
	public static final String persistentCacheSizeKey = "PersistentCacheSize";
	public static final String persistentCacheMinBitmapKey = "PersistentCacheMinBitmap";
	public static final String persistentCachePathKey = "PersistentCachePath";
	public static final String keyboardLayoutKey = "KeyboardLayout";
	public static final String keyboardTypeKey = "KeyboardType";
	// Section: Hotkeys
	public static final String hotkeyKey = "Hotkey";
	/**
	 * hotkeyKey, charKey and shiftKey are the parts of the Hotkey…Char and Hotkey…Shift names
	 * below: hotkeyKey + "MuHenkan" + charKey gives HotkeyMuHenkanChar. shiftKey has the same text
	 * as shiftKeyName.
	 */
	public static final String charKey = "Char";
	public static final String shiftKey = "Shift";
	/**
	 * Eleven entries with null at index 0, read together with hotkeyShiftTable at the same index.
	 * For example, index 1 pairs Shift with F3, index 5 pairs Alt with F2, and index 10 pairs Alt
	 * with star. F2 and F3 repeat, but each index from 1 to 10 gives a different modifier and key
	 * pair. Code indexing either table must handle the null at 0, and both tables must stay the
	 * same length.
	 */
	public static final String hotkeyCharTable[] = {
			null,
			f3Key, f2Key, f1Key, f2Key,
			f2Key, plusKey, minusKey,
			f3Key, f4Key, starKey
	};
	/**
	 * Uses string literals rather than shiftKeyName, ctrlKeyName and altKeyName. The texts match
	 * today, but editing one of those fields does not change this table.
	 */
	public static final String hotkeyShiftTable[] = {
			null,
			"Shift", "Shift", "Ctrl", "Ctrl",
			"Alt", "Alt", "Alt",
			"Ctrl", "Ctrl", "Alt"
	};
	/**
	 * Same text as noneKeyName, the entry at index 0 of keyNames.
	 */
	public static final String noneHotkey = "(none)";
	/**
	 * Eleven Char and Shift key pairs follow, each named Hotkey plus a word plus Char or Shift.
	 */
	public static final String hotkeyMuHenkanCharKey = "HotkeyMuHenkanChar";
	public static final String hotkeyMuHenkanShiftKey = "HotkeyMuHenkanShift";
	public static final String hotkeyPrevKouhoCharKey = "HotkeyPrevKouhoChar";
	public static final String hotkeyPrevKouhoShiftKey = "HotkeyPrevKouhoShift";
	public static final String hotkeyKatakanaCharKey = "HotkeyKatakanaChar";
	public static final String hotkeyKatakanaShiftKey = "HotkeyKatakanaShift";
	public static final String hotkeyHankakuCharKey = "HotkeyHankakuChar";
	public static final String hotkeyHankakuShiftKey = "HotkeyHankakuShift";
	public static final String hotkeyKanjiBangoCharKey = "HotkeyKanjiBangoChar";
	public static final String hotkeyKanjiBangoShiftKey = "HotkeyKanjiBangoShift";
	public static final String hotkeyKanjiCharKey = "HotkeyKanjiChar";
	public static final String hotkeyKanjiShiftKey = "HotkeyKanjiShift";
	public static final String hotkeyNextKouhoCharKey = "HotkeyNextKouhoChar";
	public static final String hotkeyNextKouhoShiftKey = "HotkeyNextKouhoShift";
	public static final String hotkeyAllKouhoCharKey = "HotkeyAllKouhoChar";
	public static final String hotkeyAllKouhoShiftKey = "HotkeyAllKouhoShift";
	public static final String hotkeyHiraganaCharKey = "HotkeyHiraganaChar";
	public static final String hotkeyHiraganaShiftKey = "HotkeyHiraganaShift";
	public static final String hotkeyRomajiCharKey = "HotkeyRomajiChar";
	public static final String hotkeyRomajiShiftKey = "HotkeyRomajiShift";
	public static final String hotkeyEisuCharKey = "HotkeyEisuChar";
	public static final String hotkeyEisuShiftKey = "HotkeyEisuShift";
	public static final String showStatusBarKey = "ShowStatusBar";
	public static final String showSettingsButtonKey = "ShowSettingsButton";
	public static final String virtualChannelSdkSupportKey = "VirtualChannelSDKSupport";
	public static final String portKey = "Port";
	public static final String driverKey = "Driver";
	public static final String updDriverKey = "UpdDriver";
	/**
	 * Printer types are PS, PCL4 and PCL5c, with printerNone for none; the lowercase c in PCL5c is
	 * part of the value.
	 */
	public static final String psPrinterType = "PS";
	public static final String pcl4PrinterType = "PCL4";
	public static final String pcl5cPrinterType = "PCL5c";
	public static final String printerNone = "None";
	public static final String commentKey = "Comment";
	public static final String enabledKey = "Enabled";
	public static final String descriptionKey = "Description";
	public static final String optionsKey = "Options";
	public static final String fieldsKey = "Fields";
	public static final String endKey = "End";
	public static final String startKey = "Start";
	public static final String cdmPromptAlwaysKey = "CDMPromptAlways";
	public static final String refreshRateKey = "RefreshRate";
	public static final String httpCookieKey = "HttpCookie";
	public static final String reconnectDelayKey = "ReconnectDelay";
	public static final String crEnabledKey = "CREnabled";
	public static final boolean crEnabledFlag = true;
	public static final int zeroFlagValue = 0;
	public static final int oneFlagValue = 1;
	public static final String longCommandLineKey = "LongCommandLine";
	public static final String sessionSharingKeyKey = "SessionSharingKey";
	public static final String neighborhoodNameKey = "NeighborhoodName";
	public static final String localImeEnabledKey = "LocalIMEEnabled";
	public static final String euksEnabledKey = "EUKSEnabled";
	public static final String numLockCorrectionKey = "NumLockCorrection";
	public static final String speedScreenBaKey = "SpeedScreenBA";
	public static final String speedScreenIaKey = "SpeedScreenIA";
	public static final boolean speedScreenIaFlag = true;
	public static final String speedScreenIaThresholdKey = "SpeedScreenIAThreshold";
	public static final int speedScreenIaThresholdDefault = 128;
	public static final String gridpainterTwoKey = "GridpainterTwo";

	/**
	 * stopWatchHackKey and stopWatchHackFlag close the interface. Fields added after them change
	 * no existing value, since interface fields are read by name, not by position.
	 */
	public static final String stopWatchHackKey = "StopWatchHack";
	public static final boolean stopWatchHackFlag = true;
}
