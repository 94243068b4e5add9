/*
 * Holds proxy choices as Properties entries. The string setters store host, port, version,
 * auto-config URL and exception list as text, and the int getters parse that text, falling back to
 * fixed defaults when it is missing or not a number. The auto-detect and direct flags are stored
 * as Boolean objects, so they are read back with get and a cast, since getProperty returns only
 * String values. useDirectConnection removes the host, auto-config and exception entries and sets
 * the direct flag, leaving ports and version in place.
 */
package com.pelvaro.client.Ui.applet;

import java.util.Properties;

public final class ProxySettings extends Properties {
    
   /**
    * The socks and https keys use the standard Java networking system property names.
    */
   private static final String KEY_SOCKS_PROXY_HOST   = "socksProxyHost";
   private static final String KEY_SOCKS_PROXY_PORT   = "socksProxyPort";
   private static final String KEY_HTTPS_PROXY_HOST   = "https.proxyHost";
   private static final String KEY_HTTPS_PROXY_PORT   = "https.proxyPort";
   private static final String KEY_SOCKS_VERSION	     = "SOCKSVersion";
   private static final String KEY_AUTO_CONFIG_URL    = "AutoConfigURL";
   private static final String KEY_AUTO_DETECT        = "autoDetect";   
   private static final String KEY_DIRECT             = "direct";
   private static final String KEY_EXCEPTIONS         = "exceptions";
   
   private static final int DEFAULT_HTTPS_PROXY_PORT  = 8080;
   private static final int DEFAULT_SOCKS_PROXY_PORT  = 1080;
   /**
    * Returned when no SOCKS version is stored or the stored text does not parse as an int.
    */
   private static final int DEFAULT_SOCKS_VERSION     = 0;
   
   void setSocksProxyHost( String host ){
      put( KEY_SOCKS_PROXY_HOST, host );
   }
   
   public String getSocksProxyHost(){
      return getProperty( KEY_SOCKS_PROXY_HOST );
   }
   
   void setSocksVersion( String version ){
      put( KEY_SOCKS_VERSION, version );
   }
   
   void setSocksProxyPort( String port ){
      put( KEY_SOCKS_PROXY_PORT, port );
   }

   public int getSocksVersion(){
      return getIntProperty( KEY_SOCKS_VERSION, DEFAULT_SOCKS_VERSION );
   }
   
   public int getSocksProxyPort(){
      return getIntProperty( KEY_SOCKS_PROXY_PORT, DEFAULT_SOCKS_PROXY_PORT );
   }

   void setHttpsProxyHost( String host ){
      put( KEY_HTTPS_PROXY_HOST, host );
   }
   
   public String getHttpsProxyHost(){
      return getProperty( KEY_HTTPS_PROXY_HOST );
   }
   
   void setHttpsProxyPort( String port ){
      put( KEY_HTTPS_PROXY_PORT, port );
   }
   
   public int getHttpsProxyPort(){
      return getIntProperty( KEY_HTTPS_PROXY_PORT, DEFAULT_HTTPS_PROXY_PORT );
   }
   
   void setAutoConfigUrl( String autoConfigUrl ){
      put( KEY_AUTO_CONFIG_URL, autoConfigUrl );
   }
   
   public String getAutoConfigUrl(){
      return getProperty( KEY_AUTO_CONFIG_URL );
   }
   
   void setAutoDetect( boolean autoDetect ){
      // isAutoDetect casts this entry back to Boolean, so putting a String under this key would
      // make that cast throw.
      put( KEY_AUTO_DETECT, new Boolean( autoDetect ) );
   }

   public boolean isAutoDetect(){
      Boolean autoDetect = (Boolean)get( KEY_AUTO_DETECT );
      return (autoDetect == null)?false:autoDetect.booleanValue();
   }
   
   void setExceptions( String exceptions ){
      put( KEY_EXCEPTIONS, exceptions );
   }
   
   public String  getExceptions(){
      return getProperty( KEY_EXCEPTIONS );
   }
   
   void useDirectConnection(){
      remove( KEY_SOCKS_PROXY_HOST );
      remove( KEY_HTTPS_PROXY_HOST );
      remove( KEY_AUTO_CONFIG_URL );
      remove( KEY_EXCEPTIONS );
      put( KEY_DIRECT, Boolean.TRUE );
   }

   public boolean isDirect(){
      Boolean direct = (Boolean)get( KEY_DIRECT );
      return (direct == null)?false:direct.booleanValue();
   }
    
   private int parseIntOrDefault(String portString, int defaultPort) {
      if( portString == null ){
         return defaultPort;
      }
      try{
         return Integer.parseInt( portString );
      }
      catch( NumberFormatException nfe ){
      }
      return defaultPort;
   }
   
   /**
    * A missing value, one stored as a non-String, or unparseable text such as "80a" gives
    * defaultValue; "3128" gives 3128.
    */
   private int getIntProperty( String key, int defaultValue ){
      String value = getProperty( key );
      if( value == null ){
         return defaultValue;
      }
      try{
         return Integer.parseInt( value );
      }
      catch( NumberFormatException nfe ){
         return defaultValue;
      }
   }
   
}
