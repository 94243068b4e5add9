/*
 * Gathers the client's settings vocabulary as constants on one interface: key strings ending in
 * Key, value strings ending in Value, int and boolean defaults, and a few label arrays whose
 * positions line up with other constants. Classes reach the names by qualifying them or by
 * implementing the interface. ServerParams does both: it implements it and writes
 * ConfigurableItem.icaSocks* keys into a Hashtable. The String, int and boolean fields are
 * compile-time constants, so javac copies their values into each class that uses them, and a
 * changed value reaches such a class only when that class is recompiled. The arrays are ordinary
 * objects read at run time.
 */
package com.pelvaro.client;

/**
 * Every field here is implicitly public, static and final, so the modifiers written on each line
 * change nothing; an implementing class gains the names without qualification and inherits no
 * methods.
 */
public interface ConfigurableItem
{

    /**
     * yesValue and noValue are lower case, while onValue and offValue start with a capital;
     * String.equals is case-sensitive, so "On" and "on" do not match, and callers should use the
     * constant rather than retype the word.
     */
    public static final String yesValue = "yes";
    public static final String noValue = "no";
    public static final String onValue = "On";
    public static final String offValue = "Off";

    public static final String versionKey = "Version";
    public static final String domainKey = "Domain";
    public static final String usernameKey = "Username";
    public static final String passwordKey = "Password";
    public static final String addressKey = "Address";
    public static final String noAddressKey = "NoAddress";
    public static final String initialProgramKey = "InitialProgram";
    public static final String workDirectoryKey = "WorkDirectory";

    public static final String icaPortNumberKey = "ICAPortNumber";
    public static final String titleKey = "Title";
    public static final String transportDriverKey = "TransportDriver";
    public static final String protocolMaskKey = "ProtocolMask";
    public static final String dialUpNetworkNameKey = "DialUpNetworkName";
    public static final String noAutoDetectProtocolKey = "NoAutoDetectProtocol";
    public static final String connectTypeKey = "ConnectType";
    public static final String useAlternateAddressKey = "UseAlternateAddress";
    public static final String serverGroupNameKey = "ServerGroupName";
    public static final String serverGroupNameHttpKey = "ServerGroupNameHttp";

    public static final String defaultSoundTypeKey = "DefaultSoundType";
    public static final String useDefaultSoundKey = "UseDefaultSound";
    public static final String defaultVideoTypeKey = "DefaultVideoType";
    public static final String clientAudioKey = "ClientAudio";
    public static final String audioBandwidthLimitKey = "AudioBandwidthLimit";

    public static final String encryptionLevelSessionKey = "EncryptionLevelSession";
    public static final String useDefaultEncryptionKey = "UseDefaultEncryption";
    public static final String encryptionLevelKey = "EncryptionLevel";

    public static final String maximumCompressionKey = "MaximumCompression";
    public static final String useDataCompressionKey = "UseDataCompression";
    public static final String compressKey = "Compress";

    /**
     * The three sound types are the consecutive ints 0, 1 and 2, so any other int matches none of
     * these constants.
     */
    public static final int soundTypeZero = 0;
    public static final int soundTypeOne = 1;
    public static final int soundTypeTwo = 2;

    public static final String zlKeyboardModeKey = "ZLKeyboardMode";
    public static final int zlKeyboardModeOff = 0;

    public static final String zlMouseModeKey = "ZLMouseMode";
    /**
     * zlMouseModeAuto is 2, the position of "AUTO" in zlMouseModeLabels just below, so keeping
     * that array in the order OFF, ON, AUTO keeps the constant and its label together.
     */
    public static final int zlMouseModeAuto = 2;
    public static final String zlMouseModeLabels[] =
    { "OFF", "ON", "AUTO" };

    public static final String zlMouseLowLimitKey = "ZLMouseLowLimit";
    /**
     * The low-limit default of 150 lies below the high-limit default of 250, so the two defaults
     * already satisfy low < high.
     */
    public static final int zlMouseLowLimitDefault = 150;
    public static final String zlMouseHiLimitKey = "ZLMouseHiLimit";
    public static final int zlMouseHiLimitDefault = 250;
    public static final String channelMonitorDelayKey = "ChannelMonitorDelay";
    public static final int channelMonitorDelayDefault = 20;

    public static final String drivePathKey = "DrivePath";
    public static final String driveEnabledKey = "DriveEnabled";
    public static final String driveReadAccessKey = "DriveReadAccess";
    public static final String driveWriteAccessKey = "DriveWriteAccess";
    public static final String driveRemovableKey = "DriveRemovable";

    /**
     * noneValue is "None", unlike noneLabel "(none)" further down; serverDefaultValue,
     * userProfileValue and defaultLabelValue also use parentheses, and equals treats each of these
     * as a different string.
     */
    public static final String noneValue = "None";
    public static final String basicValue = "Basic";
    /**
     * The four RC5 strings share the prefix "EncRC5-" and differ only after the dash, for example
     * "EncRC5-40" against "EncRC5-56", so startsWith("EncRC5-") is true for all four but false for
     * "None" and "Basic".
     */
    public static final String encRc5ZeroValue = "EncRC5-0";
    public static final String encRc540Value = "EncRC5-40";
    public static final String encRc556Value = "EncRC5-56";
    public static final String encRc5128Value = "EncRC5-128";

    public static final String sslEnableKey = "SSLEnable";
    public static final String sslProxyHostKey = "SSLProxyHost";
    public static final String wildcardValue = "*";
    public static final String sslProxyPortNumberKey = "SSLProxyPortNumber";
    public static final String sslCiphersKey = "SSLCiphers";
    public static final String allValue = "All";
    public static final String comValue = "Com";
    public static final String govValue = "Gov";
    public static final String sslNoCaCertsKey = "SSLNoCACerts";
    public static final String sslCaCertKey = "SSLCACert";
    public static final String sslCommonNameKey = "SSLCommonName";

    public static final String mouseTimerKey = "MouseTimer";
    public static final String keyboardTimerKey = "KeyboardTimer";

    public static final String clientSetupTitle = "Client Setup";
    public static final String clientNameKey = "ClientName";
    /**
     * emptyValue and blankValue both hold the empty string; as compile-time constants they are
     * interned to the same String object. ServerParams.putSettings writes emptyValue in place of a
     * null proxy host, user name or password.
     */
    public static final String emptyValue = "";
    public static final String useHostnameKey = "UseHostname";
    public static final boolean enabledFlag = true;
    public static final String clientSerialKey = "ClientSN";
    public static final String blankValue = "";
    /**
     * defaultValue20 and channelMonitorDelayDefault are separate constants that both hold 20, so
     * changing one leaves the other as it is.
     */
    public static final int defaultValue20 = 20;
    public static final String protocolDriverKey = "ProtocolDriver";
    public static final String winStationDriverKey = "WinStationDriver";
    /**
     * thinwire30ModeValue below holds the same text "Thinwire3.0", so equals between the two
     * constants is true.
     */
    public static final String thinwire30Value = "Thinwire3.0";
    public static final String maxMemoryCacheKey = "MaxMemoryCache";
    public static final String minMemoryCacheKey = "MinMemoryCache";
    public static final String maxDiskCacheKey = "MaxDiskCache";
    public static final String minDiskLeftKey = "MinDiskLeft";
    public static final String diskCacheDirectoryKey = "DiskCacheDirectory";
    public static final String autoValue = "Auto";
    public static final String windowsCacheKey = "WindowsCache";
    public static final String cacheSize3072Value = "3072";
    public static final String outBufLengthKey = "OutBufLength";
    public static final String tcpIpValue = "TCP/IP";
    public static final String ica30Value = "ICA 3.0";
    public static final String encryptKey = "Encrypt";
    public static final String rFrameKey = "RFrame";
    public static final String thinwire30ModeValue = "Thinwire3.0";
    public static final String clientPrinterKey = "ClientPrinter";
    public static final String clipboardKey = "Clipboard";
    public static final String programNeighborhoodValue = "ProgramNeighborhood";
    public static final String zlcValue = "ZLC";
    public static final String zlFontKey = "ZLFont";
    public static final String twiValue = "TWI";
    public static final String comPortValue = "COM";
    public static final String cdmValue = "CDM";
    public static final String audioValue = "Audio";
    public static final String protocolSupportKey = "ProtocolSupport";
    public static final String virtualDriverKey = "VirtualDriver";
    public static final String desiredWinTypeKey = "DesiredWinType";
    public static final String desiredColorKey = "DesiredColor";
    public static final String desiredHResKey = "DesiredHRes";
    public static final String desiredVResKey = "DesiredVRes";
    public static final String windowXPosKey = "WindowXPos";
    public static final String windowYPosKey = "WindowYPos";
    public static final String screenPercentKey = "ScreenPercent";
    public static final String savePnPasswordKey = "SavePNPassword";
    public static final String noSavePwordOptionKey = "NoSavePWordOption";
    public static final String useDefaultWinSizeKey = "UseDefaultWinSize";
    public static final String useDefaultWinColorKey = "UseDefaultWinColor";
    /**
     * The resolution defaults beside this int are Strings ("640" and "480"), while
     * defaultWidth2048 and defaultVResLimit are ints. Comparing one with the other needs a
     * conversion first: Integer.parseInt("640") gives 640, which is below 2048.
     */
    public static final int defaultColorDepth = 2;
    public static final String defaultHResValue = "640";
    public static final int defaultWidth2048 = 2048;
    public static final String defaultVResValue = "480";
    public static final int defaultVResLimit = 2048;

    /**
     * ServerParams.putSettings stores these five keys in a Hashtable: host, user name and password
     * as Strings, and port and protocol version as Integer objects. Its loaders read the port with
     * default 1080. They read the version with default 0 only when the host is not "", and
     * otherwise set it to -1.
     */
    public static final String icaSocksProxyHostKey = "ICASOCKSProxyHost";
    public static final String icaSocksProxyPortNumberKey = "ICASOCKSProxyPortNumber";
    public static final String icaSocksProtocolVersionKey = "ICASOCKSProtocolVersion";
    public static final String icaSocksUserNameKey = "ICASOCKSrfc1929UserName";
    public static final String icaSocksPasswordKey = "ICASOCKSrfc1929Password";

    public static final String persistentCacheEnabledKey = "PersistentCacheEnabled";
    /**
     * Same text as offValue, "Off", so equals between the two is true.
     */
    public static final String persistentCacheOffValue = "Off";
    public static final String persistentCacheSizeKey = "PersistentCacheSize";
    /**
     * The parentheses enclose one constant expression: 10 * 1024 * 1024 = 10485760, well within
     * the int maximum of 2147483647.
     */
    public static final int persistentCacheSizeDefault = (10 * 1024 * 1024);
    public static final String persistentCachePercentKey = "PersistentCachePercent";

    public static final String persistentCacheMinBitmapKey = "PersistentCacheMinBitmap";
    public static final int persistentCacheMinBitmapDefault = 2057;
    public static final String value1024 = "1024";
    /**
     * value2Str and value2Copy both hold "2" and are interned to the same String object.
     */
    public static final String value2Str = "2";
    public static final String value64 = "64";
    public static final String value2Copy = "2";
    public static final String value8 = "8";
    public static final String persistentCachePathKey = "PersistentCachePath";
    public static final String cacheValue = "Cache";

    public static final String keyboardLayoutKey = "KeyboardLayout";

    public static final String serverDefaultValue = "(Server Default)";
    public static final String userProfileValue = "(User Profile)";

    public static final String keyboardTypeKey = "KeyboardType";
    public static final String defaultLabelValue = "(Default)";

    // hotkeys
    public static final String altValue = "Alt";
    public static final String ctrlValue = "Ctrl";
    public static final String shiftValue = "Shift";
    public static final String noneLabel = "(none)";
    /**
     * The modifier names are Alt, Ctrl and Shift, followed by noneLabel at index 3. Every
     * ...ShiftValue default in this interface is one of these four entries.
     */
    public static final String modifierNames[] =
    { altValue, ctrlValue, shiftValue, noneLabel };

    /**
     * The F-key strings are capitalised, while plus, minus, star, esc and tab are lower case, so a
     * case-sensitive match must use exactly these spellings.
     */
    public static final String f1Value = "F1";
    public static final String f2Value = "F2";
    public static final String f3Value = "F3";
    public static final String f4Value = "F4";
    public static final String f5Value = "F5";
    public static final String f6Value = "F6";
    public static final String f7Value = "F7";
    public static final String f8Value = "F8";
    public static final String f9Value = "F9";
    public static final String f10Value = "F10";
    public static final String f11Value = "F11";
    public static final String f12Value = "F12";
    public static final String plusValue = "plus";
    public static final String minusValue = "minus";
    public static final String starValue = "star";
    public static final String escValue = "esc";
    public static final String tabValue = "tab";

    /**
     * The list holds 17 names: tab, star, plus, minus and esc, then F12 down to F1 in descending
     * order, so "F1" is last at index 16.
     */
    public static final String hotkeyKeyNames[] =
    { tabValue, starValue, plusValue, minusValue, escValue, f12Value, f11Value, f10Value, f9Value, f8Value, f7Value, f6Value, f5Value, f4Value, f3Value, f2Value, f1Value };

    /**
     * The same 17 names, shifted by one because noneLabel sits at index 0, for 18 entries in all.
     * A name at index i in hotkeyKeyNames sits at i + 1 here: "tab" moves from 0 to 1 and "F1"
     * from 16 to 17.
     */
    public static final String hotkeyKeyNamesWithNone[] =
    { noneLabel, tabValue, starValue, plusValue, minusValue, escValue, f12Value, f11Value, f10Value, f9Value, f8Value, f7Value, f6Value, f5Value, f4Value, f3Value, f2Value, f1Value };

    /**
     * Each default char and shift value is one of the constants above, so every default is a
     * member of hotkeyKeyNames and modifierNames. For example, hotkey2 defaults to Shift with F3
     * and hotkey7 to Alt with plus. Changing f3Value would change both hotkey2CharValue and
     * hotkey9CharValue.
     */
    public static final String hotkey2CharKey = "Hotkey2Char";
    public static final String hotkey2CharValue = f3Value;
    public static final String hotkey2ShiftKey = "Hotkey2Shift";
    public static final String hotkey2ShiftValue = shiftValue;
    public static final String hotkey4CharKey = "Hotkey4Char";
    public static final String hotkey4CharValue = f1Value;
    public static final String hotkey4ShiftKey = "Hotkey4Shift";
    public static final String hotkey4ShiftValue = ctrlValue;
    public static final String hotkey5CharKey = "Hotkey5Char";
    public static final String hotkey5CharValue = f2Value;
    public static final String hotkey5ShiftKey = "Hotkey5Shift";
    public static final String hotkey5ShiftValue = ctrlValue;
    public static final String hotkey6CharKey = "Hotkey6Char";
    public static final String hotkey6CharValue = f2Value;
    public static final String hotkey6ShiftKey = "Hotkey6Shift";
    public static final String hotkey6ShiftValue = altValue;
    public static final String hotkey7CharKey = "Hotkey7Char";
    public static final String hotkey7CharValue = plusValue;
    public static final String hotkey7ShiftKey = "Hotkey7Shift";
    public static final String hotkey7ShiftValue = altValue;
    public static final String hotkey8CharKey = "Hotkey8Char";
    public static final String hotkey8CharValue = minusValue;
    public static final String hotkey8ShiftKey = "Hotkey8Shift";
    public static final String hotkey8ShiftValue = altValue;
    public static final String hotkey9CharKey = "Hotkey9Char";
    public static final String hotkey9CharValue = f3Value;
    public static final String hotkey9ShiftKey = "Hotkey9Shift";
    public static final String hotkey9ShiftValue = ctrlValue;
    public static final String hotkey10CharKey = "Hotkey10Char";
    public static final String hotkey10CharValue = f4Value;
    public static final String hotkey10ShiftKey = "Hotkey10Shift";
    public static final String hotkey10ShiftValue = ctrlValue;

    /**
     * These are the only ...Key constants here that contain spaces, so they must be matched as
     * whole strings, spaces included.
     */
    public static final String hotkeyShiftStatesKey = "Hotkey Shift States";
    public static final String hotkeyKeysKey = "Hotkey Keys";

    /**
     * All eleven hotkey pairs from here to the end of the block default both their char and shift
     * values to noneLabel "(none)". That string appears in modifierNames and
     * hotkeyKeyNamesWithNone but not in hotkeyKeyNames, so these defaults are found only in the
     * arrays that include the none entry.
     */
    public static final String hotkeyMuHenkanCharKey = "HotkeyMuHenkanChar";
    public static final String muHenkanCharValue = noneLabel;
    public static final String hotkeyMuHenkanShiftKey = "HotkeyMuHenkanShift";
    public static final String muHenkanShiftValue = noneLabel;
    public static final String hotkeyPrevKouhoCharKey = "HotkeyPrevKouhoChar";
    public static final String prevKouhoCharValue = noneLabel;
    public static final String hotkeyPrevKouhoShiftKey = "HotkeyPrevKouhoShift";
    public static final String prevKouhoShiftValue = noneLabel;
    public static final String hotkeyKatakanaCharKey = "HotkeyKatakanaChar";
    public static final String katakanaCharValue = noneLabel;
    public static final String hotkeyKatakanaShiftKey = "HotkeyKatakanaShift";
    public static final String katakanaShiftValue = noneLabel;
    public static final String hotkeyHankakuCharKey = "HotkeyHankakuChar";
    public static final String hankakuCharValue = noneLabel;
    public static final String hotkeyHankakuShiftKey = "HotkeyHankakuShift";
    public static final String hankakuShiftValue = noneLabel;
    public static final String hotkeyKanjiBangoCharKey = "HotkeyKanjiBangoChar";
    public static final String kanjiBangoCharValue = noneLabel;
    public static final String hotkeyKanjiBangoShiftKey = "HotkeyKanjiBangoShift";
    public static final String kanjiBangoShiftValue = noneLabel;
    public static final String hotkeyKanjiCharKey = "HotkeyKanjiChar";
    public static final String kanjiCharValue = noneLabel;
    public static final String hotkeyKanjiShiftKey = "HotkeyKanjiShift";
    public static final String kanjiShiftValue = noneLabel;
    public static final String hotkeyNextKouhoCharKey = "HotkeyNextKouhoChar";
    public static final String nextKouhoCharValue = noneLabel;
    public static final String hotkeyNextKouhoShiftKey = "HotkeyNextKouhoShift";
    public static final String nextKouhoShiftValue = noneLabel;
    public static final String hotkeyAllKouhoCharKey = "HotkeyAllKouhoChar";
    public static final String allKouhoCharValue = noneLabel;
    public static final String hotkeyAllKouhoShiftKey = "HotkeyAllKouhoShift";
    public static final String allKouhoShiftValue = noneLabel;
    public static final String hotkeyHiraganaCharKey = "HotkeyHiraganaChar";
    public static final String hiraganaCharValue = noneLabel;
    public static final String hotkeyHiraganaShiftKey = "HotkeyHiraganaShift";
    public static final String hiraganaShiftValue = noneLabel;
    public static final String hotkeyRomajiCharKey = "HotkeyRomajiChar";
    public static final String romajiCharValue = noneLabel;
    public static final String hotkeyRomajiShiftKey = "HotkeyRomajiShift";
    public static final String romajiShiftValue = noneLabel;
    public static final String hotkeyEisuCharKey = "HotkeyEisuChar";
    public static final String eisuCharValue = noneLabel;
    public static final String hotkeyEisuShiftKey = "HotkeyEisuShift";
    public static final String eisuShiftValue = noneLabel;

    /**
     * Each log key is followed by its default: the file name "wfclient.log", true for LogConnect
     * and LogErrors, and false for LogAppend, LogTransmit, LogReceive and LogKeyboard.
     */
    public static final String logFileKey = "LogFile";
    public static final String logFileDefault = "wfclient.log";
    public static final String logAppendKey = "LogAppend";
    public static final boolean logAppendDefault = false;
    public static final String logConnectKey = "LogConnect";
    public static final boolean logConnectDefault = true;
    public static final String logErrorsKey = "LogErrors";
    public static final boolean logErrorsDefault = true;
    public static final String logTransmitKey = "LogTransmit";
    public static final boolean logTransmitDefault = false;
    public static final String logReceiveKey = "LogReceive";
    public static final boolean logReceiveDefault = false;
    public static final String logKeyboardKey = "LogKeyboard";
    public static final boolean logKeyboardDefault = false;

    public static final String portKey = "Port";
    public static final String driverKey = "Driver";
    public static final String descriptionKey = "Description";
    public static final String optionsKey = "Options";
    public static final String fieldsKey = "Fields";
    public static final String commentKey = "Comment";
    public static final String noPrintersValue = "(No Printers)";
    public static final String localClientPrintersKey = "LocalClientPrinters";
    public static final String applicationServersKey = "ApplicationServers";
    /**
     * Same text as applicationServersKey just above; the two constants are interchangeable under
     * equals.
     */
    public static final String applicationServersSection = "ApplicationServers";

    public static final int defaultBufferSize1024 = 1024;

    public static final String profileKey = "Profile";
    public static final String confirmationKey = "Confirmation";

    /**
     * Same text as onValue, "On", and interned to the same String object.
     */
    public static final String onSetting = "On";

    public static final String tcpBrowserAddressKey = "TcpBrowserAddress";
    public static final String httpBrowserAddressKey = "HttpBrowserAddress";
    public static final String browserProtocolKey = "BrowserProtocol";
    public static final String icaBrowsingEnabledKey = "ICABrowsingEnabled";
    public static final String udpValue = "UDP";
    public static final String httpOnTcpValue = "HTTPonTCP";

    public static final String globalFontsKey = "GlobalFonts";
    public static final String fontKey = "Font";

    public static final String pnUiHPosKey = "PNUIHPos";
    public static final String pnUiVPosKey = "PNUIVPos";
    public static final String pnUiWidthKey = "PNUIWidth";
    public static final String pnUiHeightKey = "PNUIHeight";

    /**
     * colonChar is a char; because the left operand is a String, "/iniappsrv" + colonChar appends
     * the character and gives "/iniappsrv:". If both operands were chars, + would add their
     * numeric codes instead. Each switch remains a constant expression and is inlined like the
     * plain strings.
     */
    public static final char colonChar = ':';
    public static final String iniAppsrvSwitch = "/iniappsrv" + colonChar;
    public static final String iniWfclientSwitch = "/iniwfclient" + colonChar;
    public static final String iniModuleSwitch = "/inimodule" + colonChar;
    public static final String iniPrinterSwitch = "/iniprinter" + colonChar;
    public static final String iniWfcnameSwitch = "/iniwfcname" + colonChar;
    public static final String installSwitch = "/install" + colonChar;

    /**
     * Five of these file names share a stem with a switch above: appsrv, wfclient, module, wfcname
     * and printer. pnIniFile and uistateIniFile have no switch of that name.
     */
    public static final String appsrvIniFile = "appsrv.ini";
    public static final String wfclientIniFile = "wfclient.ini";
    public static final String moduleIniFile = "module.ini";
    public static final String wfcnameIniFile = "wfcname.ini";
    public static final String printerIniFile = "printer.ini";
    public static final String pnIniFile = "pn.ini";
    public static final String uistateIniFile = "uistate.ini";

    public static final String userSection = "user";
    public static final String systemSection = "system";

    public static final String globalSection = "global";
    public static final String clientSection = "client";
    public static final String printerSection = "printer";
    public static final String pnSection = "pn";
    public static final String uiSection = "ui";

    /**
     * These section names are the switch texts without the leading slash and trailing colon; for
     * example, iniAppsrvSwitch "/iniappsrv:" pairs with iniAppsrvSection "iniappsrv". iniclient,
     * inipn and iniui have no switch, and "/iniwfcname:" has no section constant.
     */
    public static final String iniAppsrvSection = "iniappsrv";
    public static final String iniWfclientSection = "iniwfclient";
    public static final String iniModuleSection = "inimodule";
    public static final String iniClientSection = "iniclient";
    public static final String iniPrinterSection = "iniprinter";
    public static final String iniPnSection = "inipn";
    public static final String iniUiSection = "iniui";

    /**
     * appIcaFile ends with icaExtension, so "app.ica".endsWith(".ica") is true.
     */
    public static final String icaExtension = ".ica";
    public static final String appIcaFile = "app.ica";

    public static final boolean boolFalseFlag = false;
    public static final boolean boolTrueFlag = true;

    public static final String wfClientValue = "WFClient";

}
