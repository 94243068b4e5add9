/*
 * Holds the SSL settings of a connection: an on/off flag, proxy host and port, cipher family,
 * server common name and a list of CA certificate resource names. The settings are read from a
 * profile, written back to a Hashtable by storeTo, and turned into a connection model object by
 * createConnectionModel. The connection model classes and their methods are looked up by
 * reflection once, when the class loads. If any lookup fails, isReflectionFailed reports true,
 * every handle is null and explicitly listed CA names are all dropped. A name is kept only when
 * its resource is found, so caCerts holds caCertCount valid entries at its front.
 */
package com.pelvaro.client;

import com.pelvaro.client.icaprofile.IcaProfile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class SSLConfig implements Cloneable, ConfigurableItem {
   private boolean enabled = false;
   private String proxyHost;
   private String commonName;
   private int proxyPort;

   /**
    * Cipher family codes held in ciphers; createConnectionModel picks a model class from this code
    * and treats any value outside the three as CIPHER_ALL.
    */
   public static final int CIPHER_ALL = 0;
   public static final int CIPHER_COM = 1;
   public static final int CIPHER_GOV = 2;

   private int ciphers;

   /**
    * Number of leading entries of caCerts in use; the array can be longer when some listed
    * certificates were not found, and caCerts stays null when the count setting is negative.
    */
   private int caCertCount;

   /**
    * Resource names used when the count setting is 0; useDefaultCaCerts copies them without
    * checking that the resources exist.
    */
   private static String[] defaultCaCerts = {
      "Class4PCA_G2_v2.crt",
      "Class3PCA_G2_v2.crt",
      "BTCTRoot.crt",
      "GTECTGlobalRoot.crt",
      "GTECTRoot.crt",
      "Pcs3ss_v4.crt",
      "SecureServer.crt"
   };
   private String[] caCerts;

   /**
    * Reflection handles filled once by initReflection and shared by all instances; all are null
    * after a failed lookup.
    */
   private static Class connectionModelClass; // com.pelvaro.sdk.security.ssl.ConnectionModel
   private static Class govModelClass; // com.pelvaro.sdk.security.ssl.GOVConnectionModel
   private static Class comModelClass; // com.pelvaro.sdk.security.ssl.COMConnectionModel
   private static Class allModelClass; // com.pelvaro.sdk.security.ssl.ALLConnectionModel

   private static Method setCommonNameMethod; // void com.pelvaro.sdk.security.ssl.ConnectionModel.setCommonName(String)
   private static Method addCaStreamMethod; // void com.pelvaro.sdk.security.ssl.ConnectionModel.addCACertificate(InputStream)
   private static Method addCaFileMethod; // void com.pelvaro.sdk.security.ssl.ConnectionModel.addCACertificate(File)

   /**
    * Static initializers run in textual order, so this one runs before the static block below,
    * which may then set it to true; placed after the block, it would reset the flag.
    */
   private static boolean reflectionFailed = false;

   static {
      initReflection();
   }

   /**
    * Installs a default authenticator on the socket factory with the application frame, then looks
    * up the four model classes and three ConnectionModel methods. Any of the four caught
    * exceptions sets the flag and nulls every handle, so none is left set from before the failure.
    * Because the authenticator call comes first, a failure there also disables the model classes.
    */
   private static void initReflection() {
      try {
         Class klass = Class.forName("com.pelvaro.sdk.security.SocketFactory");
         // The parameter-type Class objects are cached in static fields declared at the end of the
         // class; those have no initializers, so values stored here are not overwritten later in
         // class initialization.
         Method aMethod = klass.getMethod("setDefaultAuthenticator",
                                          (frameClass != null) ? frameClass :
                                          (frameClass = loadClass("java.awt.Frame")));
         aMethod.invoke(null, new Object[]{ AppUtil.getDefaultFrame() });

         connectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");
         govModelClass = Class.forName("com.pelvaro.sdk.security.ssl.GOVConnectionModel");
         comModelClass = Class.forName("com.pelvaro.sdk.security.ssl.COMConnectionModel");
         allModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ALLConnectionModel");
         setCommonNameMethod = connectionModelClass.getMethod("setCommonName",
                                                              (stringClass != null) ?
                                                              stringClass :
                                                              (stringClass = loadClass("java.lang.String")));
         addCaStreamMethod = connectionModelClass.getMethod("addCACertificate",
                                                            (inputStreamClass != null) ? inputStreamClass :
                                                            (inputStreamClass = loadClass("java.io.InputStream")));
         addCaFileMethod = connectionModelClass.getMethod("addCACertificate",
                                                          (fileClass != null) ?
                                                          fileClass :
                                                          (fileClass = loadClass("java.io.File")));
      } catch (ClassNotFoundException e) {
         reflectionFailed = true;
         allModelClass = connectionModelClass = comModelClass = govModelClass = null;
         addCaFileMethod = addCaStreamMethod = setCommonNameMethod = null;
      } catch (IllegalAccessException e) {
         reflectionFailed = true;
         allModelClass = connectionModelClass = comModelClass = govModelClass = null;
         addCaFileMethod = addCaStreamMethod = setCommonNameMethod = null;
      } catch (NoSuchMethodException e) {
         reflectionFailed = true;
         allModelClass = connectionModelClass = comModelClass = govModelClass = null;
         addCaFileMethod = addCaStreamMethod = setCommonNameMethod = null;
      } catch (InvocationTargetException e) {
         reflectionFailed = true;
         allModelClass = connectionModelClass = comModelClass = govModelClass = null;
         addCaFileMethod = addCaStreamMethod = setCommonNameMethod = null;
      }
   }

   public static final boolean isReflectionFailed() {
      return reflectionFailed;
   }

   public SSLConfig() {
   }

   SSLConfig(IcaProfile profile) {
      // SSLEnable : "On" -> true, otherwise false
      enabled = profile.getBooleanValue("SSLEnable", false);

      // SSLProxyHost : [address]:[port], or [address] with the port taken from SSLProxyPortNumber
      proxyHost = profile.getStringValue("SSLProxyHost", "*");
      // An empty SSLProxyHost means any host, the same as an absent one.
      if ("".equals(proxyHost)) {
         proxyHost = "*";
      }
      // The last colon splits host and port, e.g. host:8080 gives host and 8080; the text after
      // the colon must parse as an int or NumberFormatException leaves the constructor.
      int portPos = proxyHost.lastIndexOf(':');
      if (portPos != -1) {
         // Extract port number from SSLProxyHost
         proxyPort = Integer.parseInt(proxyHost.substring(portPos + 1));
         proxyHost = proxyHost.substring(0, portPos);
      } else {
         // SSLProxyPort defaults to 443
         proxyPort = profile.getIntValue("SSLProxyPortNumber", 10, 443);
      }

      // SSLCiphers : "Com" -> CIPHER_COM, "Gov" -> CIPHER_GOV, otherwise CIPHER_ALL
      String cipherName = profile.getStringValue("SSLCiphers", "");
      ciphers = "Com".equalsIgnoreCase(cipherName) ? CIPHER_COM : "Gov".equalsIgnoreCase(cipherName) ? CIPHER_GOV : CIPHER_ALL;

      // SSLNoCACerts=n, SSLCACert%d={cert_file}
      // defaults to 7 cacerts (SSLCACert0=Class4PCA_G2_v2.crt,SSLCACert1=Class3PCA_G2_v2.crt,
      //                        SSLCACert2=BTCTRoot.crt,SSLCACert3=GTECTGlobalRoot.crt,
      //                        SSLCACert4=GTECTRoot.crt,SSLCACert5=Pcs3ss_v4.crt,
      //                        SSLCACert6=SecureServer.crt)
      int cmdCaCerts = profile.getIntValue("SSLNoCACerts", 10, 0);
      // Reset before loading; a negative count leaves it at 0 with caCerts null.
      caCertCount = 0;

      loadCaCerts(profile, cmdCaCerts);
   }

   /**
    * Same parsing as the profile-only constructor, but every key is looked up with instance and
    * servername.
    */
   SSLConfig(IcaProfile profile, String instance, String servername) {
      // SSLEnable : "On" -> true, otherwise false
      enabled = profile.getBooleanValue(instance, servername, "SSLEnable", false);

      // SSLProxyHost : [address]:[port], or [address] with the port taken from SSLProxyPortNumber
      proxyHost = profile.getStringValue(instance, servername, "SSLProxyHost", "*");
      int portPos = proxyHost.lastIndexOf(':');
      if (portPos != -1) {
         // Extract port number from SSLProxyHost
         proxyPort = Integer.parseInt(proxyHost.substring(portPos + 1));
         proxyHost = proxyHost.substring(0, portPos);
      } else {
         // SSLProxyPort defaults to 443
         proxyPort = profile.getIntValue(instance, servername, "SSLProxyPortNumber", 10, 443);
      }

      // SSLCiphers : "Com" -> CIPHER_COM, "Gov" -> CIPHER_GOV, otherwise CIPHER_ALL
      String cipherName = profile.getStringValue(instance, servername, "SSLCiphers", "");
      ciphers = "Com".equalsIgnoreCase(cipherName) ? CIPHER_COM : "Gov".equalsIgnoreCase(cipherName) ? CIPHER_GOV : CIPHER_ALL;

      // SSLNoCACerts=n, SSLCACert%d={cert_file}
      // defaults to 7 cacerts (SSLCACert0=Class4PCA_G2_v2.crt,SSLCACert1=Class3PCA_G2_v2.crt,
      //                        SSLCACert2=BTCTRoot.crt,SSLCACert3=GTECTGlobalRoot.crt,
      //                        SSLCACert4=GTECTRoot.crt,SSLCACert5=Pcs3ss_v4.crt,
      //                        SSLCACert6=SecureServer.crt)
      int cmdCaCerts = profile.getIntValue(instance, servername, "SSLNoCACerts", 10, 0);
      caCertCount = 0;

      loadCaCertsFromSection(profile, instance, servername, cmdCaCerts);
   }

   /**
    * A negative count keeps no certificates, zero copies the defaults, and n reads SSLCACert0 to
    * SSLCACert(n-1) from the given section. Example: n=3 with SSLCACert1 missing gives an array of
    * length 3 whose first two slots hold entries 0 and 2, and caCertCount 2.
    */
   private void loadCaCertsFromSection(IcaProfile profile, String section, String id, int cmdCaCerts) {
      if (cmdCaCerts < 0) {
         return;
      } else if (cmdCaCerts == 0) {
         useDefaultCaCerts();
      } else {
         caCerts = new String[cmdCaCerts];
         caCertCount = 0;
         for (int i = 0; i < cmdCaCerts; i++) {
            String cacert = profile.getStringValue(section, id, "SSLCACert" + i, null);
            caCertCount = addCaCert(caCertCount, cacert);
         }
      }
   }

   /**
    * Same count rules as loadCaCertsFromSection, reading the keys without a section.
    */
   private void loadCaCerts(IcaProfile profile, int cmdCaCerts) {
      if (cmdCaCerts < 0) {
         return;
      } else if (cmdCaCerts == 0) {
         useDefaultCaCerts();
      } else {
         caCerts = new String[cmdCaCerts];
         caCertCount = 0;
         for (int i = 0; i < cmdCaCerts; i++) {
            String cacert = profile.getStringValue("SSLCACert" + i, null);
            caCertCount = addCaCert(caCertCount, cacert);
         }
      }
   }

   /**
    * A fresh copy keeps the shared static list from being changed through this instance's array.
    */
   private void useDefaultCaCerts() {
      caCertCount = defaultCaCerts.length;
      caCerts = new String[caCertCount];
      System.arraycopy(defaultCaCerts, 0, caCerts, 0, caCertCount);
   }

   /**
    * Stores cacert at index count and returns count+1 only when reflection worked, the name is
    * non-null and /name resolves as a resource through the connection model class; otherwise it
    * returns count unchanged, so found names stay packed at the front. Testing the flag first
    * keeps the null class handle from being used.
    */
   private int addCaCert(int count, String cacert) {
      InputStream in = null; // only certs found as resources are stored
      if (reflectionFailed || cacert == null || (in = connectionModelClass.getResourceAsStream("/" + cacert)) == null) {
         return count;
      } else {
         caCerts[count] = cacert;
         return count+1;
      }
   }

   public boolean getEnabled() {
      return enabled;
   }

   void setEnabled(boolean newEnabled) {
      enabled = newEnabled;
   }

   /**
    * Returns a new array of only the used entries; the zero check also covers caCerts being null.
    */
   public String[] getCaCerts() {
      int len = caCertCount < 0 ? 0 : caCertCount;
      String[] newAr = new String[len];
      if (len > 0) {
         System.arraycopy(caCerts, 0, newAr, 0, len);
      }
      return newAr;
   }

   /**
    * Writes the settings under the keys the constructors read. Certificates are written from index
    * 0 up to caCertCount, so any skipped on load are renumbered, e.g. kept entries 0 and 2 come
    * out as SSLCACert0 and SSLCACert1. Port and count go in as Integer objects, the rest as
    * strings.
    */
   void storeTo(Hashtable htable) {
      if (enabled) {
         htable.put("SSLEnable", "On");
         // BrowserProtocol is written only when SSL is on; the disabled branch leaves any value
         // already in the table.
         htable.put("BrowserProtocol", "HTTPonTCP");
      } else {
         htable.put("SSLEnable", "Off");
      }
      htable.put("SSLProxyHost", proxyHost);
      htable.put("SSLProxyPortNumber", new Integer(proxyPort));

      htable.put("SSLCiphers", cipherName());
      htable.put("SSLNoCACerts", new Integer(caCertCount));
      for (int i = 0; i < caCertCount; i++) {
         htable.put("SSLCACert" + i, caCerts[i]);
      }
   }

   public int getCiphers() {
      return ciphers;
   }

   /**
    * The default branch makes out-of-range codes read as All, matching how createConnectionModel
    * treats them.
    */
   public String cipherName() {
      switch (ciphers) {
      case CIPHER_COM:
         return "Com";
      case CIPHER_GOV:
         return "Gov";
      case CIPHER_ALL:
         return "All";
      default:
         return "All";
      }
   }

   /**
    * Needs reflection to have succeeded, since the class and method handles are null otherwise. It
    * builds the model for the cipher family, passes commonName (null unless setDefaultCommonName
    * ran first) and then feeds each stored certificate in as a fresh resource stream.
    */
   public Object createConnectionModel() throws IOException {
      try {
         Object connectionModel;
         switch (ciphers) {
         case CIPHER_COM:
            connectionModel = comModelClass.newInstance();
            break;
         case CIPHER_GOV:
            connectionModel = govModelClass.newInstance();
            break;
         // default sits with CIPHER_ALL so that unknown codes fall through to the all-ciphers
         // model.
         default:
         case CIPHER_ALL:
            connectionModel = allModelClass.newInstance();
            break;
         }
         setCommonNameMethod.invoke(connectionModel, new Object[]{ commonName });
         for (int i = 0; i < caCertCount; i++) {
            InputStream in = connectionModelClass.getResourceAsStream("/" + caCerts[i]);
            addCaStreamMethod.invoke(connectionModel, new Object[]{ in });
         }

         return connectionModel;

      } catch (IllegalAccessException e) {
         throw new IllegalArgumentException(e.getMessage());
      } catch (InstantiationException e) {
         throw new IllegalArgumentException(e.getMessage());
      } catch (InvocationTargetException e) {
         // An IOException thrown inside a reflected call is rethrown unchanged, as the method
         // declares it; any other target failure, like the reflection errors above, becomes an
         // IllegalArgumentException carrying only the message.
         Throwable ex = e.getTargetException();
         if (ex instanceof IOException) {
            throw (IOException)ex;
         } else {
            throw new IllegalArgumentException(ex.getMessage());
         }
      }
   }

   /**
    * * marks no fixed proxy host; it is the constructors' default and what setProxyHost(null)
    * stores.
    */
   public boolean isAnyProxyHost() {
      return "*".equals(proxyHost);
   }

   public String getProxyHost() {
      return proxyHost;
   }

   public int getProxyPort() {
      return proxyPort;
   }

   public void setProxyHost(String proxyHost) {
      if (proxyHost != null) {
         this.proxyHost = proxyHost;
      } else {
         this.proxyHost = "*";
      }
   }

   public void setProxyPort(int proxyPort) {
      this.proxyPort = proxyPort;
   }

   public String getCommonName() {
      return commonName;
   }

   /**
    * Sets commonName only while it is null, so later calls keep the first value. With host * it
    * takes codeBase, otherwise the proxy host, e.g. host gw gives gw whatever codeBase is.
    */
   public void setDefaultCommonName(String codeBase) {
      if (commonName == null) {
         commonName = isAnyProxyHost() ? codeBase : proxyHost;
      }
   }


   /**
    * Object.clone makes a shallow copy, so the copy shares the caCerts array with this one;
    * Cloneable is implemented, so the catch is not expected to run.
    */
   public SSLConfig copy() {
      try {
         return (SSLConfig)clone();
      } catch (CloneNotSupportedException ex) {
         throw new InternalError("SSLConfig.copy() failed!");
      }
   }

   /**
    * E.g. enabled, host gw, common name cn, port 443 gives SSLConfig gw(cn)/443; with no common
    * name it gives SSLConfig gw/443.
    */
   public String toString() {
      return "SSLConfig " + (enabled ?
                             (commonName == null ? proxyHost : proxyHost + "(" + commonName + ")") + "/" + proxyPort :
                             "disabled");
   }

   static Class frameClass;
   static Class stringClass;
   static Class inputStreamClass;
   static Class fileClass;
   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError, which is not one of the
    * exceptions initReflection catches.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
