package com.pelvaro.client.module.wd.ica30;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The host tag that the stored key is encoded with.
 */
public class HostKeyStoreTest {

    @Test
    public void fullyQualifiedHostNameKeepsTheHostPart() throws Exception {
        Method strip = HostKeyStore.class.getDeclaredMethod("stripDomain", String.class);
        strip.setAccessible(true);
        assertEquals("desk7", strip.invoke(null, "desk7.example.org"));
        assertEquals("desk7", strip.invoke(null, "desk7"));
    }
}
