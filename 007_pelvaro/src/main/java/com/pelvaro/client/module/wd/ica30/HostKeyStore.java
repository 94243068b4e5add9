package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.module.transport.TransportDriver;
import com.pelvaro.client.util.PlatformInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.util.Vector;

import netscape.security.PrivilegeManager;

/**
 * Stores an encoded key in CTX.DAT files on the local file system.
 */
class HostKeyStore {

    /**
     * Private constructor.
     */
    private HostKeyStore() {
    }


    private static final String STORE_FILE_NAME = "CTX.DAT";


    /**
     * Looks for a stored key in a file called STORE_FILE_NAME in the search
     * directories and returns it decoded with the local host name. If none
     * can be read and writing is allowed, the key from the driver is stored.
     *
     * @param driver The transport driver that supplies the server key bytes.
     * @return The stored key, or the key extracted from the driver.
     */
    public static final int resolveKey(TransportDriver driver) {
        // extract the 4-byte key from the server supplied info.
        int key = extractKey(driver);
        // The same host string is used both to decode a stored key and to encode a new one.
        String hostName = getHostSeed();
        File[] dirs = null;

        // keys in file are stored in encoded form, and must be decoded with the local hostname.
        // search for the key in the files offered by getSearchDirectories()

        checkServer:
        {
            // Single-pass loop: break moves on to storing the key, while break checkServer skips
            // storing and returns the driver key.
            do {
                // If file reads are blocked, neither reading nor storing is tried.
                if (PrivilegeState.isFileReadBlocked())
                    break checkServer;

                PrivilegeManager.enablePrivilege("UniversalFileRead");
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                ObjectInputStream ois = null;
                dirs = getSearchDirectories();
                for (int ix = 0; ix < dirs.length; ix++) {
                    File f = new File(dirs[ix], STORE_FILE_NAME);
                    if (!f.exists() || !f.canRead())
                        continue;
                    else {
                        try {
                            fis = new FileInputStream(f);
                            bis = new BufferedInputStream(fis);
                            ois = new ObjectInputStream(bis) {
                                // Only Integer and its superclass Number may be deserialized; any
                                // other class makes the read fail.
                                protected Class resolveClass(ObjectStreamClass desc)
                                        throws IOException, ClassNotFoundException {
                                    String name = desc.getName();
                                    if (!name.equals(Integer.class.getName())
                                            && !name.equals(Number.class.getName()))
                                        throw new InvalidClassException(name, "Unexpected class in key file");
                                    return super.resolveClass(desc);
                                }
                            };
                            // The first file that reads and decodes without error wins; any
                            // failure moves on to the next directory.
                            Integer encodedKey = (Integer)ois.readObject();

                            // decode and return.
                            return decodeKey(hostName, encodedKey.intValue());
                        } catch (Exception e) {
                        } finally {
                            try {
                                // The streams may still be null if opening failed; the resulting
                                // exception is caught and ignored.
                                ois.close();
                            } catch (Exception e) {
                            }
                            try {
                                bis.close();
                            } catch (Exception e) {
                            }
                            try {
                                fis.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // never found a key, store this key
                if (!PrivilegeState.isFileAccessLimited())
                    break;
                else
                    break checkServer;

            } while (false);

            PrivilegeManager.enablePrivilege("UniversalFileAccess");
                // The value stored is the encoded driver key.
                Integer dummyKey = new Integer(encodeKey(key));
            // Writes to the first directory that succeeds and stops there; the same value goes
            // back through decodeKey before return.
            for (int ix = 0; ix < dirs.length; ix++) {
                File f = new File(dirs[ix], STORE_FILE_NAME);
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    ObjectOutputStream oos = null;
                    try{
                        fos = new FileOutputStream(f);
                        bos = new BufferedOutputStream(fos);
                        oos = new ObjectOutputStream(bos);

                        // store the key
                        oos.writeObject(dummyKey);
                        oos.flush();
                        // return the decoded stored key.
                        return decodeKey(hostName, dummyKey.intValue());
                    }catch(Exception e){
                    }finally{
                        try{
                            oos.close();
                        }catch(Exception e){
                        }
                        try{
                            bos.close();
                        }catch(Exception e){
                        }
                        try{
                            fos.close();
                        }catch(Exception e){
                        }
                    }
            }
        }
        // Reached when reading is blocked, writing is limited, or every write failed.
        return key;
    }


    private static String cachedHostName = null;
    private static String getHostName2() {
        if (cachedHostName == null) {
            try {
                // The result is cached for the life of the class; a failed lookup caches a fixed
                // fallback name.
                cachedHostName = stripDomain(InetAddress.getLocalHost().getHostName());
            }
            catch(Exception e) {
                cachedHostName = "unknownHostName";
            }
        }
        return cachedHostName;
    }


    /**
     * Returns the part of the name before the first dot, or the whole
     * name if it has no dot.
     */
    private static String stripDomain(String fqdn ) {

        // Drops the domain: "host.example.com" gives "host".
        int i = fqdn.indexOf(".");

        if ( i >= 0 ) {
            fqdn = fqdn.substring(0, i);
        }
        return fqdn;
    }


    private static File[] getSearchDirectories() {
        Vector vec = new Vector();

        if (PlatformInfo.isGenericPlatform()) {
            File f = new File("/usr/local");
            if (f.exists() && f.canRead() && f.isDirectory())
                vec.addElement(f);
        } else if (PlatformInfo.isMacOs()) {
            File f = new File("/");
            if (f.exists() && f.canRead() && f.isDirectory())
                vec.addElement(f);
        } else {
            // Check the roots of drives C: to Z:.
            for (char c = 'C'; c <= 'Z'; c++) {
                // Forms roots such as "C:\" for each drive letter.
                String romRoot = "" + c + ":\\";
                if (PlatformInfo.isNetscape4Windows())
                    romRoot = romRoot + ".\\";

                File f = new File(romRoot);

                if (f.exists() && f.canRead() && f.isDirectory())
                    vec.addElement(f);
            }
        }

        // System properties add more directories; a directory may be listed twice.
        if (!PrivilegeState.isPropertyReadDenied()) {
            // Also extend the search to some known installation directories.
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            String[] propertyNames = {"java.home", "install.root", "user.home"};
            for (int ix = 0; ix < propertyNames.length; ix++) {
                String propertyValue = System.getProperty(propertyNames[ix]);
                if ((propertyValue != null) && (propertyValue.length() > 0)) {
                    File f = new File(propertyValue);
                    if (f.exists() && f.canRead() && f.isDirectory())
                        vec.addElement(f);
                }
            }
        }
        File[] dirs = new File[vec.size()];
        vec.copyInto(dirs);
        return dirs;
    }


    private static int encodeKey(int key) {
        String hostName = getHostSeed();

        // create an array of characters from the hostname.
        char[] chars = hostName.toCharArray();
        int len = chars.length;
        // start the encoding with the key XORed with the constant.
        int val = key ^ 0x13d73a65;
        // use each unicode char as a seed in the algorithm.
        for (int ix = len - 1; ix >= 0; ix--)
            val = chars[ix] ^ ((val<<27)|(val>>>5));
        // return the encoded value.
        return val;
    }

    private static final int extractKey(TransportDriver driver) {
        int returnVal = 0;
        byte[] keyBytes = driver.getKeyBytes();
        // we extract the bytes and assemble them into a big-endian int.
        int key1 = (0xff & keyBytes[5]) << (8 * 3);
        int key2 = (0xff & keyBytes[2]) << (8 * 2);
        int key3 = (0xff & keyBytes[4]) << (8 * 1);
        int key4 = (0xff & keyBytes[3]) << (8 * 0);
        returnVal = key1 | key2 | key3 | key4;
        // Exclusive or key value with a constant.
        returnVal = returnVal ^ 0x13d73a65;
        return returnVal;
    }


    private static String getHostSeed() {
        if (PlatformInfo.isGenericPlatform())
            return getHostName2();
        else
            return getHostName2();
    }


    /**
     * Decodes an encoded key using the given the host name.
     */
    private static int decodeKey(String hostName, int encodedKey) {
        int val = encodedKey;
        char[] chars = hostName.toCharArray();
        // Mirror of encodeKey: XOR the char, then rotate left by 5, going first char to last.
        for (int ix=0; ix<chars.length; ix++) {
            val = chars[ix] ^ val;
            val = ((val<<5)|(val>>>27));
        }
        // Exclusive or key value with a constant.
        val = val ^ 0x13d73a65;
        return val;
    }
}
