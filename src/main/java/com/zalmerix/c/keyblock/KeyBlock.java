/*
 * Derives and holds the record-layer secrets of one connection from a master secret and the client
 * and server randoms, for the SSL3 and TLS1 protocol versions. The full constructor stores the
 * master secret, SecurityParameters and version, then deriveKeys expands the master secret with
 * ssl3Prf or tlsPrf into one key block, cuts it into MAC secrets, cipher keys and IVs, reworks
 * keys and IVs when the parameters are exportable, and assigns each to read or write by role.
 * createReadCipher, createWriteCipher, getReadMac and getWriteMac then build initialized
 * primitives from those fields, so deriveKeys must have run first.
 */
package com.zalmerix.c.keyblock;

import com.zalmerix.crypto.Cipher;
import com.zalmerix.crypto.PadConstants;
import com.zalmerix.crypto.MacAlgorithm;
import com.zalmerix.crypto.Digest;
import com.zalmerix.c.d.keys.RawKey;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;
import com.pelvaro.zalmerix.debug.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;


/**
 * Key Block class.
 */
public class KeyBlock implements Serializable,
                                 PadConstants,
                                 KeyMaterialSource,
                                 ProtocolVersions {

    /* client and server  */
    private transient byte []       readMacSecret;
    /**
     * The six derived secrets are transient, so a deserialized KeyBlock keeps only masterSecret,
     * sp and cipherSuite and has null secrets until deriveKeys runs again with the randoms.
     */
    private transient byte []       writeMacSecret;
    private transient byte []       readCipherSecret;
    private transient byte []       writeCipherSecret;
    private transient byte []       readIv;
    private transient byte []       writeIv;
    /**
     * The secret all other keys expand from; getMasterSecret returns this array itself, not a
     * copy.
     */
    private byte []       masterSecret;
    private SecurityParameters sp;
    /**
     * Holds the ProtocolVersion; createMac, deriveKeyBlock and deriveExportKeys branch on whether
     * it equals TLS1 or SSL3, and the latter two throw NoSuchAlgorithmException for any other
     * value.
     */
    private ProtocolVersion cipherSuite;

    public ProtocolVersion getProtocolVersion() {
        return cipherSuite;
    }

    public byte[] getMasterSecret(){
        return masterSecret;
    }

    public SecurityParameters getParams() {
        return sp;
    }

    public void setParams(SecurityParameters params) {
        this.sp = params;
    }

    /**
     * Creates empty SecurityParameters only; masterSecret, the version and every derived secret
     * stay null.
     */
    public KeyBlock() {
       this.sp = new SecurityParameters();
    }

    public KeyBlock(SecurityParameters sp, byte[] masterSecret, byte[]clientRandom,byte[] serverRandom, ProtocolVersion version, boolean isServer) throws NoSuchAlgorithmException {
        this.masterSecret = masterSecret;
        this.sp = sp;
        this.cipherSuite = version;
        // Must come last because deriveKeys reads masterSecret, sp and cipherSuite set just above;
        // isServer picks which half of the key block becomes the read side.
        deriveKeys(clientRandom, serverRandom, isServer);
    }

    /**
     * Builds a decrypting cipher named by sp from the read key and read IV; each call returns a
     * new instance, and the fields must already have been filled by deriveKeys.
     */
    public Cipher createReadCipher()
      throws InvalidKeyException, NoSuchAlgorithmException {
        String cipherName = sp.getCipherName();
        Cipher cipher = Cipher.getInstance(cipherName);
        cipher.init(Cipher.decryptMode, new RawKey(readCipherSecret,cipherName), readIv);
        return cipher;
    }

    /**
     * Mirror of createReadCipher, using the write key and write IV in encrypt mode.
     */
    public Cipher createWriteCipher()
      throws InvalidKeyException, NoSuchAlgorithmException {
        String cipherName = sp.getCipherName();
        Cipher cipher = Cipher.getInstance(cipherName);
        cipher.init(Cipher.encryptMode, new RawKey(writeCipherSecret,cipherName), writeIv);
        return cipher;
    }

    public MacAlgorithm getReadMac() throws NoSuchAlgorithmException {
        MacAlgorithm mac = null;
        try {
            mac = createMac();
            // The secret is cloned so the MAC key does not share the array held here; a key the
            // MAC rejects yields null instead of an exception.
            mac.init(new RawKey(readMacSecret.clone()));
        } catch (InvalidKeyException e) {
           return null;
        }
        return mac;
    }

    /**
     * Same as getReadMac, keyed with the write MAC secret.
     */
    public MacAlgorithm getWriteMac() throws NoSuchAlgorithmException {
        MacAlgorithm mac = null;
        try {
            mac = createMac();
            mac.init(new RawKey(writeMacSecret.clone()));
        } catch (InvalidKeyException e) {
            return null;
        }
        return mac;
    }

    /**
     * Maps sp's MAC name to an algorithm by version: under TLS1, SHA becomes HMACSHA1 and MD5
     * becomes HMACMD5 while other names pass through unchanged; under SSL3 only SHA and MD5 map,
     * to the SSL3MAC variants. Any other name under SSL3, or any other version, returns null.
     */
    private MacAlgorithm createMac() throws NoSuchAlgorithmException{
        String macName=this.sp.getMacName();
        MacAlgorithm mac=null;
        if(cipherSuite.equals(TLS1)) {
            if(macName.equals("SHA"))
                 macName = "HMACSHA1";
            else if(macName.equals("MD5"))
                macName =  "HMACMD5";
            mac =  MacAlgorithm.getInstance(macName);
        } else if(cipherSuite.equals(SSL3)){
             if(macName.equals("SHA"))
                 mac = MacAlgorithm.getInstance("SSL3MAC_SHA");
             else if(macName.equals("MD5"))
                 mac = MacAlgorithm.getInstance("SSL3MAC_MD5");
        }
        return mac;
    }

    /**
     * Always false here; deriveKeys consults sp.isExportable() instead.
     */
    public boolean isExportable() {
        return false;
    }

    public void reset() {
        //not implemented
    }

    // One 16-byte SSL3 chunk: MD5(key + SHA('A'.., key, randoms)), the letter repeated pass+1 times.
    private static byte[] ssl3Block(byte[] key, byte[] label, byte[] nonces, int pass) throws NoSuchAlgorithmException {

        Digest md5 = Digest.getInstance("MD5");
        Digest sha1 = Digest.getInstance("SHA");
        int B0  = 0x41;
        // 0x41 is 'A', so pass 0 hashes "A", pass 1 "BB" and pass 2 "CCC".
        int letter = B0+pass;
        byte[] letters = new byte[pass+1];
        for(int i=0; i<=pass;i++) {
            letters[i] = (byte)letter;
        }
        sha1.update(letters);
        sha1.update(key);
        sha1.update(label);
        sha1.update(nonces);
        byte[] msg = sha1.digest();
        // MD5 covers the key followed by the SHA output, so md5 must receive the key before hash
        // finishes.
        md5.update(key);
        return md5.digest(msg);
    }

    /**
     * Concatenates 16-byte ssl3Block outputs for passes 0, 1, 2 and onward until at least bytes
     * are produced, then keeps the first bytes. Example: bytes 104 needs 7 passes, 112 bytes,
     * trimmed to 104; bytes 0 returns an empty array. The two randoms are hashed in the order
     * given, so the caller decides it.
     */
    public static byte[] ssl3Prf(byte[] masterSecret, byte[] clientRandom, byte[] serverRandom, int bytes) throws NoSuchAlgorithmException {

        byte []result = new byte[bytes];
        int pass = 0;
        int pos = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes+16);
        int len;
        try{
            while(pos < bytes) {
              out.write(ssl3Block(masterSecret, clientRandom, serverRandom, pass));
              len = 16;
              pos += len;
              pass++;
            }
            System.arraycopy(out.toByteArray(),0,result,0,bytes);
        }catch(IOException ioe) {
            //should not happen
        }
       return result;
    }

    /**
     * Joins randomL then randomR into one seed, so the argument order sets the seed order:
     * deriveKeyBlock passes the server random first, deriveExportKeys the client random first.
     */
    public static byte[] tlsPrf(byte[] secret,byte[] label,byte[] randomL,byte[] randomR, int bytes) throws NoSuchAlgorithmException {
        byte[] seed = new byte[randomL.length+randomR.length];
        System.arraycopy(randomL,0,seed,0,randomL.length);
        System.arraycopy(randomR,0,seed,randomL.length,randomR.length);
        return tlsPrfCore(secret,label,seed,bytes);
    }

    /**
     * Computes the TLS1 PRF: the secret is split into two halves, one keys HMAC-MD5 and the other
     * HMAC-SHA1, each expands label plus seed with pHash, and the two outputs are XORed byte by
     * byte.
     */
    public static byte[] tlsPrfCore(byte[] secret,byte[] label,byte[] seed, int bytes) throws NoSuchAlgorithmException {

        // For odd lengths the halves share the middle byte: a 5-byte secret gives S1_len 2 and
        // S2_len 3, so the MD5 key is bytes 0 to 2 and the SHA1 key bytes 2 to 4; a 48-byte secret
        // splits into 24 and 24.
        int S1_len = secret.length / 2;
        int S2_len;
        if (secret.length % 2 == 0)
        {
            S2_len = S1_len;
        }
        else
        {
            S2_len = S1_len + 1;
        }
        byte[] L_S1 = new byte[S2_len];
        byte[] L_S2 = new byte[S2_len];
        System.arraycopy(secret, 0, L_S1, 0, S2_len);
        System.arraycopy(secret, S1_len, L_S2, 0, S2_len);

        RawKey md5Key = new RawKey(L_S1);
        RawKey sha1Key = new RawKey(L_S2);

        MacAlgorithm hmacMD5 = MacAlgorithm.getInstance("HmacMD5");
        MacAlgorithm hmacSHA1 = MacAlgorithm.getInstance("HmacSHA1");

        try{
            hmacMD5.init(md5Key);
            hmacSHA1.init(sha1Key);
        }catch(InvalidKeyException ike) {
            // A key rejected by init is only logged, and the computation continues.
            DebugLog.logTerminalException(ike);
        }

        byte[] labelseed = new byte[label.length+seed.length];
        System.arraycopy(label,0,labelseed,0, label.length);
        System.arraycopy(seed, 0,labelseed,label.length,seed.length);
        byte[] md5Expansion = pHash(hmacMD5, labelseed, bytes);
        byte[] sha1Expansion = pHash(hmacSHA1, labelseed, bytes);
        byte[] resp = new byte[bytes];

        // pHash rounds up to whole MAC outputs, so both expansions are at least bytes long and
        // only their first bytes are used; bytes 104 gives 112 MD5 bytes and 120 SHA1 bytes.
        for(int i = 0; i < resp.length; i++)
        {
          resp[i] = (byte)(md5Expansion[i] ^ sha1Expansion[i]);
        }
       return resp;
    }

    // P_hash expansion of the TLS PRF, rounded up to whole MAC outputs.
    private static byte [] pHash(MacAlgorithm mac,
                                 byte [] labelseed,
                                 int bytes){
        int length = mac.getMacLength();
        // iterations is the ceiling of bytes over the MAC length: 104 bytes with a 20-byte MAC
        // gives 5 remainder 4, so 6 iterations and 120 bytes.
        int iterations = (bytes/length);

        if((bytes % length) != 0)
            ++iterations;
        ByteArrayOutputStream rStream = new ByteArrayOutputStream(iterations*length);
        // a starts as A(0), the label plus seed; each pass replaces it with its own MAC, A(i).
        byte [] a = labelseed.clone();
        for(int i = 0; i < iterations; i++){
             try{
                a = mac.computeMac(a);
                // Feeding A(i) before computeMac adds labelseed makes each output chunk the MAC of
                // A(i) followed by labelseed, the order P_hash uses.
                mac.update(a);
                byte tmp [] = mac.computeMac(labelseed);
                rStream.write(tmp);
            } catch (IOException io){
                DebugLog.logTerminalException(io);
            }
        }
      return rStream.toByteArray();
    }

    /**
     * Runs three steps in order: build and split the key block, rework keys and IVs if sp marks
     * the suite exportable, then assign. assignSecrets must come last because deriveExportKeys
     * replaces the key arrays in blocks with new ones, which the fields would otherwise miss.
     */
    public final void deriveKeys(byte [] crandom,
                                  byte [] srandom, boolean isServer)
            throws NoSuchAlgorithmException {
        byte [][] blocks = deriveKeyBlock(crandom, srandom);

        if(sp.isExportable()) {
            deriveExportKeys(blocks,crandom,srandom);
        }
        assignSecrets(blocks, isServer);
    }

    private final void deriveExportKeys(byte [][] blocks,
                                        byte [] client_random,
                                        byte [] server_random)
            throws NoSuchAlgorithmException {
        // The IV length is the cipher's block size, the same source deriveKeyBlock uses, so
        // blocks[4] and blocks[5] are large enough for the copies below; the key length comes from
        // sp.getIvSize().
        Cipher cE = Cipher.getInstance(sp.getCipherName());
        int iv_len = cE.getBlockSize();
        int ExportableKeyMaterialLength = sp.getIvSize();
        if(cipherSuite.equals(TLS1)) {
            // Each exportable key is the PRF of the preliminary key with its own label and the
            // client random before the server random.
            blocks[2] = tlsPrf(blocks[2], PadConstants.CLIENT_WRITE_KEY_LABEL,
                                client_random,server_random,
                                ExportableKeyMaterialLength);
            blocks[3] = tlsPrf(blocks[3], PadConstants.SERVER_WRITE_KEY_LABEL,
                                client_random,server_random,
                                ExportableKeyMaterialLength);
            // One PRF call yields both IVs: the first iv_len bytes overwrite the client IV in
            // place and the next iv_len the server IV, so an 8-byte block size gives 16 bytes
            // split 8 and 8.
            byte []iv = tlsPrf(new byte[0],  PadConstants.IV_BLOCK_LABEL,
                                client_random,server_random,
                                2*iv_len);


            System.arraycopy(iv,    0,
                             blocks[4], 0,
                             iv_len);
            System.arraycopy(iv,    iv_len,
                             blocks[5], 0,
                             iv_len);
        } else if(cipherSuite.equals(SSL3)) {
            // One MD5 object is reused, each digest() ending one value; the client key hashes
            // client then server random, the server key server then client, and the IVs hash the
            // randoms alone in the same two orders.
            Digest digest = Digest.getInstance("MD5");
            digest.update(blocks[2]);
            digest.update(client_random);
            digest.update(server_random);
            // Arrays.copyOf truncates the 16-byte MD5 output, or pads it with zero bytes if the
            // requested length is longer.
            blocks[2] = Arrays.copyOf(digest.digest(), ExportableKeyMaterialLength);
            digest.update(blocks[3]);
            digest.update(server_random);
            digest.update(client_random);
            blocks[3] = Arrays.copyOf(digest.digest(), ExportableKeyMaterialLength);
            digest.update(client_random);
            digest.update(server_random);
            System.arraycopy(digest.digest(), 0, blocks[4], 0, iv_len);
            digest.update(server_random);
            digest.update(client_random);
            System.arraycopy(digest.digest(), 0, blocks[5], 0, iv_len);
        } else  throw new NoSuchAlgorithmException();

    }
    //Generates the key block and splits it into MAC secrets, keys and IVs
    private final byte[][] deriveKeyBlock (byte [] crandom, byte [] srandom)
            throws NoSuchAlgorithmException {

        // Only the MAC length is taken from this instance; together with sp's key size and the
        // cipher's block size it sizes the key block.
        MacAlgorithm hmac = MacAlgorithm.getInstance(sp.getMacName());
        int MAC_LEN = hmac.getMacLength();
        int KEY_LEN = sp.getKeySize();
        Cipher cE = Cipher.getInstance(sp.getCipherName());
        int IV_LEN = cE.getBlockSize();
        byte[] key_block = null;
        // Two of each secret, one per side: with a 20-byte MAC, 16-byte key and 8-byte IV the
        // block is 40 + 32 + 16 = 88 bytes.
        int BLOCK_LEN = (MAC_LEN << 1) + (KEY_LEN << 1) + (IV_LEN << 1);
        // Both expansions take the server random before the client random.
        if(cipherSuite.equals(TLS1)) {
            key_block = tlsPrf(masterSecret, KEY_EXPANSION_LABEL,
                     srandom, crandom, BLOCK_LEN);
        } else if(cipherSuite.equals(SSL3)) {
            key_block = ssl3Prf(masterSecret, srandom, crandom ,BLOCK_LEN);
        }
        else
            throw new NoSuchAlgorithmException();
        byte[] clientMAC = new byte [MAC_LEN];
        byte[] serverMAC = new byte [MAC_LEN];
        byte[] clientKey = new byte [KEY_LEN];
        byte[] serverKey = new byte [KEY_LEN];
        byte[] clientIV = new byte[IV_LEN];
        byte[] serverIV = new byte[IV_LEN];


        // Slices follow the order client MAC, server MAC, client key, server key, client IV,
        // server IV; in the 88-byte example they start at 0, 20, 40, 56, 72 and 80.
        System.arraycopy(key_block,                     0,
                         clientMAC,                     0,
                         MAC_LEN);
        System.arraycopy(key_block,                     MAC_LEN,
                         serverMAC,                     0,
                         MAC_LEN);
        System.arraycopy(key_block,                     (MAC_LEN << 1),
                         clientKey,                     0,
                         KEY_LEN);
        System.arraycopy(key_block,                     (MAC_LEN << 1) + KEY_LEN,
                         serverKey,                     0,
                         KEY_LEN);
        System.arraycopy(key_block,                     (MAC_LEN << 1) + (KEY_LEN << 1),
                         clientIV,                      0,
                         IV_LEN);
        System.arraycopy(key_block,                     (MAC_LEN << 1) + (KEY_LEN << 1) + IV_LEN,
                         serverIV,                      0,
                         IV_LEN);


        // Index order 0 to 5 matches those slices; deriveExportKeys and assignSecrets rely on it.
        byte[][] blocks = new byte[][] {clientMAC, serverMAC, clientKey, serverKey, clientIV, serverIV};
        return blocks;

    }

    /**
     * The server takes the opposite slot of each client/server pair, so the read secrets of one
     * side are the write secrets of the other.
     */
    private final void assignSecrets(byte[][] ks, boolean isServer) {

        // Client: ReadMac: 0, WriteMac: 1, ReadCipher: 2, WriteCipher: 3
        // ReadIV: 4, WriteIV: 5;
        if(isServer) {
            readMacSecret    = ks[1];
            writeMacSecret   = ks[0];
            readCipherSecret = ks[3];
            writeCipherSecret= ks[2];
            readIv           = ks[5];
            writeIv          = ks[4];
        } else {
            readMacSecret    = ks[0];
            writeMacSecret   = ks[1];
            readCipherSecret = ks[2];
            writeCipherSecret= ks[3];
            readIv           = ks[4];
            writeIv          = ks[5];
        }

    }

    /**
     * Prints every derived secret in hexadecimal; BigInteger with signum 1 drops leading zero
     * bytes, so a value may show fewer than two digits per byte, and deriveKeys must have run
     * since a null array cannot be converted.
     */
    public String toString() {
        StringBuffer sb= new StringBuffer();
        String readMacTS   = new BigInteger(1, readMacSecret).toString(16);
        String writeMacTS  = new BigInteger(1, writeMacSecret).toString(16);
        String readCipherTS = new BigInteger(1, readCipherSecret).toString(16);
        String writeCipherTS = new BigInteger(1, writeCipherSecret).toString(16);
        String readIvTS     = new BigInteger(1, readIv).toString(16);
        String writeIvTS     = new BigInteger(1, writeIv).toString(16);
        sb.append("Read Mac Secret: ").append(readMacTS).append("\n");
        sb.append("Write Mac Secret: ").append(writeMacTS).append("\n");
        sb.append("Read Cipher Secret: ").append(readCipherTS).append("\n");
        sb.append("Write Cipher Secret: ").append(writeCipherTS).append("\n");
        sb.append("Read IV: ").append(readIvTS).append("\n");
        sb.append("Write IV: ").append(writeIvTS).append("\n");
        return sb.toString();
    }

}
