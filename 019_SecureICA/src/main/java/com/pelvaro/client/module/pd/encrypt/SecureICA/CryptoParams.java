/*
 * Holds the SecureICA crypto limits: a level, a version, a flag byte, a prime size, and the key
 * lengths and round counts for the auth and data directions. One constructor builds them from the
 * ICA profile. It maps the profile level to 10 or 40 and caps each configured value at that
 * level's maximum from LevelTable. The other constructor parses them from a server message as
 * eleven 2-byte fields. isExceededBy compares two instances field by field, and writeTo serialises
 * the local values into a 22-byte block.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.pd.encrypt.EncryptionSettings;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.OutputBuffer;

import java.io.ByteArrayOutputStream;

class CryptoParams {

    /**
     * Set only by the profile constructor, to 10 or 40; an instance parsed from the wire keeps 0
     * here.
     */
    byte encryptionLevel;
    /**
     * version and dhUniqueParams keep these defaults in profile-built objects; only readFields
     * overwrites them.
     */
    byte version = 1;
    byte dhUniqueParams = 0x00;
    short primeSize;
    short authEncryptKeyLen;
    short authDecryptKeyLen;
    short authEncryptRounds;
    short authDecryptRounds;
    short dataEncryptKeyLen;
    short dataDecryptKeyLen;
    short dataEncryptRounds;
    short dataDecryptRounds;

    short getPrimeSize() {
        return primeSize;
    }

    short getAuthEncryptKeyLen() {
        return authEncryptKeyLen;
    }

    short getAuthDecryptKeyLen() {
        return authDecryptKeyLen;
    }

    short getAuthEncryptRounds() {
        return authEncryptRounds;
    }

    short getAuthDecryptRounds() {
        return authDecryptRounds;
    }

    short getDataEncryptKeyLen() {
        return dataEncryptKeyLen;
    }

    short getDataDecryptKeyLen() {
        return dataDecryptKeyLen;
    }

    short getDataEncryptRounds() {
        return dataEncryptRounds;
    }

    short getDataDecryptRounds() {
        return dataDecryptRounds;
    }

    public String toString() {
        return "\n\tEncryptionLevel: " +
                encryptionLevel +
                "\n\tVersion: " +
                version +
                "\n\tDHUniqueDHParameters: " +
                dhUniqueParams +
                "\n\tPrimeSize: " +
                primeSize +
                "\n\tAuthEncryptKeyLen: " +
                authEncryptKeyLen +
                "\n\tAuthDecryptKeyLen: " +
                authDecryptKeyLen +
                "\n\tAuthEncryptRounds: " +
                authEncryptRounds +
                "\n\tAuthDecryptRounds: " +
                authDecryptRounds +
                "\n\tDataEncryptKeyLen: " +
                dataEncryptKeyLen +
                "\n\tDataDecryptKeyLen: " +
                dataDecryptKeyLen +
                "\n\tDataEncryptRounds: " +
                dataEncryptRounds +
                "\n\tDataDecryptRounds: " +
                dataDecryptRounds;
    }

    // Construct based on a block of bytes that can be parsed from the
    // wire.
    CryptoParams(byte[] buffer, int offset, int length) {

        // readFields reads eleven 2-byte fields, 22 bytes starting at offset, so the caller must
        // supply at least that many bytes.
        readFields(buffer, offset, length);
    }

    // Construct based on the ICA profile.
    CryptoParams(IcaProfile profile) throws CryptoException {
        int length;

        // encryptionLevel must be set first, because lookupLevel and getDataKeyLen both depend on
        // it. An unsupported profile level fails inside translateLevel with an unchecked
        // IllegalArgumentException.
        encryptionLevel = translateLevel(EncryptionSettings.getLevel(profile));

        LevelParams maxValue = lookupLevel(encryptionLevel);

        // Only the prime size limits take the level as an argument; the other defaults and maxima
        // come from the LevelParams entry alone.
        primeSize = readParam(profile,
                              "C2_DiffieHellmanPrimeSize",
                              maxValue.getDefaultPrimeSize(encryptionLevel),
                              maxValue.getMaxPrimeSize(encryptionLevel));

        authEncryptKeyLen = readParam(profile,
                                      "C2_AuthenticationHostEncryptKeyLength",
                                      maxValue.getDefaultAuthEncryptKeyLen(),
                                      maxValue.getMaxAuthEncryptKeyLen());

        authDecryptKeyLen = readParam(profile,
                                      "C2_AuthenicationHostDecryptKeyLength",
                                      maxValue.getDefaultAuthDecryptKeyLen(),
                                      maxValue.getMaxAuthDecryptKeyLen());

        authEncryptRounds = readParam(profile,
                                      "C2_AuthenticationHostEncryptRounds",
                                      maxValue.getDefaultAuthEncryptRounds(),
                                      maxValue.getMaxAuthEncryptRounds());

        authDecryptRounds = readParam(profile,
                                      "C2_AuthenicationHostDecryptRounds",
                                      maxValue.getDefaultAuthDecryptRounds(),
                                      maxValue.getMaxAuthDecryptRounds());

        // The data key lengths default to getDataKeyLen's value rather than to a LevelParams
        // default: 0 at level 10 and 16 at level 40. Both are still capped by the level's maxima.
        length = getDataKeyLen();

        dataEncryptKeyLen = readParam(profile,
                                      "C2_DataHostEncryptKeyLength",
                                      length, maxValue.getMaxDataEncryptKeyLen());

        dataDecryptKeyLen = readParam(profile,
                                      "C2_DataHostDecryptKeyLength",
                                      length, maxValue.getMaxDataDecryptKeyLen());

        dataEncryptRounds = readParam(profile,
                                      "C2_DataHostEncryptRounds",
                                      maxValue.getDefaultDataEncryptRounds(),
                                      maxValue.getMaxDataEncryptRounds());

        dataDecryptRounds = readParam(profile,
                                      "C2_DataHostDecryptRounds",
                                      maxValue.getDefaultDataDecryptRounds(),
                                      maxValue.getMaxDataDecryptRounds());
    }

    // Returns true if any parameter of the argument is larger than the
    // corresponding parameter of this object.
    boolean isExceededBy(CryptoParams test) {

        if (test.primeSize > primeSize) {
            return true;
        }

        if (test.authEncryptKeyLen > authEncryptKeyLen) {
            return true;
        }

        if (test.authDecryptKeyLen > authDecryptKeyLen) {
            return true;
        }

        if (test.authEncryptRounds > authEncryptRounds) {
            return true;
        }

        if (test.authDecryptRounds > authDecryptRounds) {
            return true;
        }

        if (test.dataEncryptKeyLen > dataEncryptKeyLen) {
            return true;
        }

        if (test.dataDecryptKeyLen > dataDecryptKeyLen) {
            return true;
        }

        if (test.dataEncryptRounds > dataEncryptRounds) {
            return true;
        }

        if (test.dataDecryptRounds > dataDecryptRounds) {
            return true;
        }

        return false;
    }

    byte getEncryptionLevel() {
        return encryptionLevel;
    }

    /**
     * Example: a configured 2048 with maxValue 1024 yields 1024. There is no lower bound, so small
     * or negative values pass through. The cast keeps only the low 16 bits of the result.
     */
    private short readParam(IcaProfile profile, String key,
                            int defaultValue, int maxValue) {
        // the configured value is capped at the maximum for the level
        int result = profile.getInt(key, 10, defaultValue);

        if (result > maxValue) {
            result = maxValue;
        }

        return (short) result;
    }

    private LevelParams lookupLevel(byte value) throws CryptoException {

        return new LevelTable().forLevel(value);
    }

    /**
     * Reached only after encryptionLevel is set. translateLevel produces only 10 or 40, so the
     * default branch fires only if the field holds some other value.
     */
    private int getDataKeyLen() {

        switch (encryptionLevel) {

        case 10:
            return 0;
        case 40:
            return 16;
        default:
            throw new IllegalArgumentException(
                    "Bad encryption level in getDataKeyLen:" +
                    encryptionLevel);
        }
    }

    /**
     * Example: profile level 2 maps to 10, while 3, 4 and 5 all map to 40. Anything else, such as
     * 1 or 6, throws IllegalArgumentException rather than the declared CryptoException.
     */
    private byte translateLevel(int letter) throws CryptoException {

        switch (letter) {
        case 2:
            return 10;
        case 3:
        case 4:
        case 5:
            return 40;
        default:
            throw new IllegalArgumentException(
                    "Bad encryption level in translate:" + letter);
        }
    }

    /**
     * The wire order puts the four key lengths before the four round counts, unlike writeTo.
     * version and dhUniqueParams each take a full 2-byte slot, but only the low byte is kept; for
     * example, 0x0102 gives 0x02.
     */
    private void readFields(byte[] buffer, int offset, int length) {
        int position = offset;

        version = (byte) (ByteUtil.getShort(buffer, position) & 0xFF);
        position += 2;

        dhUniqueParams = (byte) (ByteUtil.getShort(buffer, position) & 0xFF);
        position += 2;

        primeSize = ByteUtil.getShort(buffer, position);
        position += 2;

        authEncryptKeyLen = ByteUtil.getShort(buffer, position);
        position += 2;

        authDecryptKeyLen = ByteUtil.getShort(buffer, position);
        position += 2;

        dataEncryptKeyLen = ByteUtil.getShort(buffer, position);
        position += 2;

        dataDecryptKeyLen = ByteUtil.getShort(buffer, position);
        position += 2;

        authEncryptRounds = ByteUtil.getShort(buffer, position);
        position += 2;

        authDecryptRounds = ByteUtil.getShort(buffer, position);
        position += 2;

        dataEncryptRounds = ByteUtil.getShort(buffer, position);
        position += 2;

        dataDecryptRounds = ByteUtil.getShort(buffer, position);
    }

    /**
     * Writes 22 bytes. First come level, version, a zero byte and dhUniqueParams as single bytes.
     * Then come nine shorts: the prime size, followed by each decrypt key length and its rounds
     * ahead of the matching encrypt pair. The casts require buffer to actually be a
     * ByteArrayOutputStream, or a ClassCastException is thrown.
     */
    void writeTo(OutputBuffer buffer) {

        ((ByteArrayOutputStream)buffer).write(encryptionLevel);
        ((ByteArrayOutputStream)buffer).write(version);
        ((ByteArrayOutputStream)buffer).write(0);
        ((ByteArrayOutputStream)buffer).write(dhUniqueParams);
        ByteUtil.writeShort(buffer, primeSize);
        ByteUtil.writeShort(buffer, authDecryptKeyLen);
        ByteUtil.writeShort(buffer, authDecryptRounds);
        ByteUtil.writeShort(buffer, authEncryptKeyLen);
        ByteUtil.writeShort(buffer, authEncryptRounds);
        ByteUtil.writeShort(buffer, dataDecryptKeyLen);
        ByteUtil.writeShort(buffer, dataDecryptRounds);
        ByteUtil.writeShort(buffer, dataEncryptKeyLen);
        ByteUtil.writeShort(buffer, dataEncryptRounds);
    }
}
