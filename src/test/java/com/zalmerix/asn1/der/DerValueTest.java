package com.zalmerix.asn1.der;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class DerValueTest {

    @Test
    public void streamEndingBeforeItsDeclaredLengthIsRefused() throws Exception {
        // octet string declaring 0x7FFFFFFF content bytes, of which three arrive
        byte[] der = { 0x04, (byte) 0x84, 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 1, 2, 3 };
        try {
            new DerValue(new BufferedInputStream(new ByteArrayInputStream(der)));
            fail();
        } catch (IOException expected) {
            assertEquals("Unexpected end of DER data", expected.getMessage());
        }
    }
}
