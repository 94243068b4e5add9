/*
 * Builds an MD5Random generator from the RSA classes and returns it through getRandom. Under
 * Netscape, it first enables any missing thread privileges. It then draws and discards 2000 bytes
 * before handing the generator out. A NoSuchAlgorithmException is rethrown as CryptoException.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.Platform;
import com.pelvaro.client.Privileges;
import com.rsa.b.hk;

import java.security.NoSuchAlgorithmException;

import netscape.security.PrivilegeManager;

final class RandomSource {

    hk random;

    RandomSource() throws CryptoException {

        try {
            // The cast requires getInstance to return an hk instance.
            random = (hk) hk.getInstance("MD5Random", "Java");


            if (!Privileges.hasThreadGroupAccess() &&
                    Platform.isNetscape()) {
                PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
            }

            if (!Privileges.hasThreadAccess() &&
                    Platform.isNetscape()) {
                PrivilegeManager.enablePrivilege("UniversalThreadAccess");
            }

            random.h();

            // Draw 2000 bytes from the generator in chunks, then clear the
            // buffer.
            int interval = 100;
            int timePerSampleInMs = 2000;

            byte[] buffer = new byte[interval];
            // samples = 2000 / 100 = 20 draws of 100 bytes each. The buffer is then zeroed so the
            // drawn bytes do not stay in memory.
            int samples = timePerSampleInMs / interval;

            for (int i = 0; i < samples; i++) {
                random.nextBytes(buffer);
            }

            for (int j = 0; j < interval; j++) {
                buffer[j] = 0;
            }

        } catch (NoSuchAlgorithmException nsae) {

            throw new CryptoException(
                    "Failed to create JSAFE_SecureRandom",
                    nsae);
        }
    }

    hk getRandom() {
        return random;

    }
}
