package com.pelvaro.client.connections;

/**
 * Settings common to a Program Neighborhood connection.
 */
public interface PNSource
{
	// Address of the server.
	String getServerAddress();
	void setServerAddress(String serverAddress);
	
	// User name to pass on the initial connection.
	String getPNUsername();
	void setPNUsername(String username);
	
	// Domain name to pass on the initial connection.
	String getDomainName();
	void setDomainName(String domain);
	
	// Specifies whether to use the default sound type.
	boolean isUseDefaultSound();
	void setUseDefaultSound(boolean usage);
	
	// Indicates whether the password is saved in the configuration file.
	boolean isSavePNPassword();
	void setSavePNPassword(boolean savepass);
	
	// Specifies whether to use the default window size.
	boolean isUseDefaultWinSize();
	void setUseDefaultWinSize(boolean usage);
	
	// Desired color depth.
	int getDesiredColorDepth();
	void setDesiredColorDepth(int value);
	
	// Desired window width.
	int getWinWidth();
	void setWinWidth(int value);
	
	// Desired window height.
	int getWinHeight();
	void setWinHeight(int value);
	
	// Desired client encryption level.
	int getEncryptionLevel();
	void setEncryptionLevel(int value);
	
	// The maximum bandwidth to use for audio.
	int getAudioBandWidthLimit();
	
	// Indicates whether the user requested not to save the password.
	boolean isNoSavePNPassword();
	void setNoSavePNPassword(boolean nopass);
	
	// Default sound type for the client.
	int getDefaultSoundType();
	void setDefaultSoundType(int value);
	
	// Sound quality.
	int getSoundQuality();
	void setSoundQuality(int value);
	
	// Indicates client audio or server audio.
	boolean isClientAudio();
	void setClientAudio(boolean clientaudio);
	
	/**
	 * Whether audio is enabled at all, separate from client or server audio.
	 */
	boolean isAudioEnabled();
	void setAudioEnabled(boolean audio);
	
	int getConnectionType();
	void setConnectionType(int value);
	
	// Data compression.
	boolean isCompression();
	void setCompression(boolean cmp);
	
	// Data encryption.
	boolean isEncryption();
	void setEncryption(boolean enc);
	
	// Method that will be used to determine the desired window size.
	int getDesiredWinType();
	void setDesiredWinType(int value);
	
	/**
	 * CustomIcaConnection copies the resolution, window type, screen percent and TWI mode as one
	 * group when the default window size is used.
	 */
	int getDesiredHRes();
	void setDesiredHRes(int value);
	
	int getDesiredVRes();
	void setDesiredVRes(int value);
	
	// Percentage of the screen used by the window.
	int getScreenPercent();
	void setScreenPercent(int value);
	
	boolean isTwiMode();
	void setTwiMode(boolean twi);
	
	// Desired color.
	int getDesiredColor();
	void setDesiredColor(int value);
	
	// Drive mapping.
	boolean isDriveMapping();
	void setDriveMapping(boolean drivemap);
	
	// Printer mapping.
	boolean isPrinterMapping();
	void setPrinterMapping(boolean printermap);
	
	// COM port mapping.
	boolean isComMapping();
	void setComMapping(boolean newcomdrv);
	
	// Clipboard support.
	boolean isClipboard();
	void setClipboard(boolean clip);

	// Smart card support.
	boolean isSmartCard();

	// Applications included in and excluded from this PN service.
	String[] getIncludedApps();
	void setIncludedApps(String[] list);
	String[] getExcludedApps();
	void setExcludedApps(String[] list);
}
