/*
 * Supplies fixed defaults and caps for SecureIcaParams. Only the prime sizes depend on level:
 * level 40 gives 128 and 256, and any other level gives 64 for both. Each rounds value defaults to
 * 12, capped at 255.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

class DefaultSecureIcaSettings implements com.pelvaro.client.module.pd.encrypt.SecureICA.SecureIcaSettings {

    public int getEncryptBits(byte level) {
        return (level == 40) ? 128 : 64;
    }  

    /**
     * SecureIcaParams uses this value as the cap for the prime size, not as a default.
     */
    public int getDecryptBits(byte level) {
        return (level == 40) ? 256 : 64;
    }
    
    public int getAuthEncryptKeyLength() {
        return 16;
    }
    
    public int getAuthDecryptKeyLength() {
        return 64;
    }

    public int getAuthEncryptBlockSize() {
        return 16;
    }

    public int getAuthDecryptBlockSize() {
        return 64;
    }

    public int getAuthEncryptRounds() {
        return 12;
    }

    public int getAuthEncryptRoundsMax() {
        return 255;
    }

    public int getAuthDecryptRounds() {
        return 12;
    }

    public int getAuthDecryptRoundsMax() {
        return 255;
    }

    public int getDataEncryptKeyLength() {
        return 64;
    }

    public int getDataDecryptKeyLength() {
        return 64;
    }

    public int getDataEncryptRounds() {
        return 12;
    }

    public int getDataEncryptRoundsMax() {
        return 255;
    }

    public int getDataDecryptRounds() {
        return 12;
    }

    public int getDataDecryptRoundsMax() {
        return 255;
    }

}
