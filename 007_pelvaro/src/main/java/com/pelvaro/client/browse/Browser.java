package com.pelvaro.client.browse;

/**
 * This interface enables the client to query an ICA browser for server address.
 */
public interface Browser {
    public static int KIND_THIRTEEN = 0x0D;

    public static int KIND_NONE = 0x00;
    
    public static int KIND_TWO = 0x02;

    /** Protocol type that denotes UDP Over TCP/IP. */
    public static int UDP_KIND = 0x01;   // Default
	
    public static int FLAG_32 = 0x20;
    
    public static int KIND_ELEVEN = 0x0B;

    public static int KIND_TEN = 0x0A;
    
    
    
    
    /** Get available servers . */
    public String[] getServerAddresses(int kind, int flags);

    /** Refresh the browser's address properties. */
    public void refresh();

    /**
     * Resolves host and port from address name and alternate name.
     *
     * @param address Address name
     * @param alternateName Alternate address name
     * @return Resolved host and port
     */
    public BrowserAddress resolveAddress(String address, String alternateName);

    /**
     * Sets whether alternate address will be returned when matching browser entries are evaluated.
     * @param useAlternateAddress Whether to use alternate address
     */
    public void setUseAlternateAddress(boolean useAlternateAddress);

}
