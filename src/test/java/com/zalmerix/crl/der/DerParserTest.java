package com.zalmerix.crl.der;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvaro.zalmerix.certificate.CertificateDecodeException;

import java.math.BigInteger;

import org.junit.Test;

public class DerParserTest {

    @Test
    public void headersWithLongLengthsAreReadAndIndefiniteOnesRefused() throws Exception {
        DerHeader header = DerParser.readHeader(new byte[] { 0x30, (byte) 0x82, 0x01, 0x02 }, 0);
        assertEquals(0x30, header.getTag());
        assertEquals(4, header.getOffset());
        assertEquals(258, header.getLength());
        try {
            DerParser.readHeader(new byte[] { 0x30, (byte) 0x80, 0 }, 0);
            fail();
        } catch (CertificateDecodeException expected) {
        }
    }

    @Test
    public void identifiersWithLongArcsRoundTrip() {
        assertEquals(13, ObjectIdentifier.lookup(ObjectIdentifier.encode(13)));
        assertEquals("2.16.840.1.113730.1.1", ObjectIdentifier.toDottedString(ObjectIdentifier.encode(23)));
    }

    @Test
    public void utcTimesAreReadInUtcToTheSecond() throws Exception {
        // UTCTime "700102000001Z"
        byte[] time = new BigInteger("170d3730303130323030303030315a", 16).toByteArray();
        assertEquals(86401000L, new DerValue(time).readDate().getTime());
    }

    @Test
    public void revokedEntryReasonIsFoundAfterAnotherExtension() throws Exception {
        // serial 1001, revoked 261212205246Z, extensions: invalidity date, then reason keyCompromise
        byte[] entry = new BigInteger("303b02021001170d3236313231323230353234365a302630180603551d18041118"
            + "0f32303236313231323230353234365a300a0603551d1504030a0101", 16).toByteArray();
        assertEquals(1, new X509CrlEntryImpl(entry).getReasonCode());
    }
}
