package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.module.pd.encrypt.EncryptionProvider;

/**
 * Produces the SecureICA settings for an encryption level.
 */
public class SecureIcaFactory implements EncryptionProvider {
    
    private static final int[ ] encryptionLevels = {
            0,
            1,
            2,
            5
                                                        };

    /**
     * Produce the settings object corresponding to a particular encryption key
     * strength
     * 
     * @param level
     *            Byte identifying the requested security level
     * @return The SecureIcaSettings for the requested level
     */
    SecureIcaSettings createSettings(byte level) throws SecureIcaException {
        return new SecureIcaSettings2();
    }
}
