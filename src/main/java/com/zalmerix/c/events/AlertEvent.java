/*
 * An alert tied to a Connection, carried as a standard EventObject, holding its level, its numeric
 * code and an ignored flag that handlers can change after construction. Warnings start out ignored
 * and fatal alerts do not. toString renders the level, the ignored state and a fixed description
 * chosen by code, and codes without their own description are reported as unknown.
 */
package com.zalmerix.c.events;

import com.zalmerix.keystore.Connection;

import java.util.EventObject;

public class AlertEvent extends EventObject
{

    /**
     * Numeric alert codes for the constructor's descr argument; toString has a description for
     * each of these except 46, which gets the unknown text like any other unlisted value.
     */
    public static final int closeNotify = 0;
    public static final int unexpectedMessage = 10;
    public static final int badRecordMac = 20;
    public static final int decryptionFailed = 21;
    public static final int recordOverflow = 22;
    public static final int decompressionFailure = 30;
    public static final int handshakeFailure = 40;
    public static final int noCertificate = 41;
    public static final int badCertificate = 42;
    public static final int unsupportedCertificate = 43;
    public static final int certificateRevoked = 44;
    public static final int certificateExpired = 45;
    public static final int reservedAlert = 46;
    public static final int illegalParameter = 47;
    public static final int unknownCa = 48;
    public static final int accessDenied = 49;
    public static final int decodeError = 50;
    public static final int decryptError = 51;
    public static final int exportRestriction = 60;
    public static final int protocolVersion = 70;
    public static final int insufficientSecurity = 71;
    public static final int internalError = 80;
    public static final int userCancelled = 90;
    public static final int noRenegotiation = 100;
    private boolean fatal;
    private int alertCode;
    /**
     * Starts as the inverse of fatal and can be changed later through setIgnored; toString reports
     * it.
     */
    private boolean ignored;

    /**
     * level true marks a fatal alert; descr is stored as given, with no check against the
     * constants above.
     */
    public AlertEvent(Connection sslcon, boolean level, int descr)
    {
        // EventObject throws IllegalArgumentException for a null source, so a null connection
        // fails here.
        super(sslcon);
        ignored = false;
        fatal = level;
        alertCode = descr;
        // The default follows the level: a warning starts ignored, a fatal alert starts not
        // ignored.
        ignored = !fatal;
    }

    public boolean isFatal()
    {
        return fatal;
    }

    public int getCode()
    {
        return alertCode;
    }

    public boolean isIgnored()
    {
        return ignored;
    }

    public void setIgnored(boolean ignore)
    {
        ignored = ignore;
    }

    /**
     * Returns the source set by the constructor, cast back to Connection.
     */
    public Connection getConnection()
    {
        return (Connection)source;
    }

    /**
     * Example: a fatal, non-ignored alert with code 40 yields "FATAL Alert :HANDSHAKE_FAILURE - "
     * and its sentence, and a warning with code 0 yields "WARNING Alert (ignored) :CLOSE_NOTIFY -
     * " and its sentence; there is no space after the colon.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        if(fatal)
            buff.append("FATAL Alert");
        else
            buff.append("WARNING Alert");
        if(ignored)
            buff.append(" (ignored) :");
        else
            buff.append(" :");
        // Each case ends in break, so the default label sitting between cases changes nothing; it
        // catches every code without its own case, such as 46 or a negative value.
        switch(alertCode)
        {
	case 0:
            buff.append("CLOSE_NOTIFY - The peer has requested this connection to be closed.");
	break;
	case 10:
            buff.append("UNEXPECTED_MESSAGE - A message out of sequence was received.");
	break;
	case 20:
            buff.append("BAD_RECORD_MAC - A record was received with an incorrect MAC.");
	break;
	case 21:
            buff.append("DECRYPTION_FAILED - Encrypted data failed to decrypt.");
	break;
	case 22:
            buff.append("RECORD_OVERFLOW - A message was larger than is allowed.");
	break;
	case 30:
            buff.append("DECOMPRESSION_FAILURE - The decompression function received improper input.");
	break;
	case 40:
            buff.append("HANDSHAKE_FAILURE - The handshake handler was unable to negotiate an acceptable set of security parameters.");
	break;
	case 41:
            buff.append("NO_CERTIFICATE - Client has no certificate with which to authenticate itself.");
	break;
	case 42:
            buff.append("BAD_CERTIFICATE - A corrupt or unuseable certificate was received.");
	break;
	case 43:
            buff.append("UNSUPPORTED_CERTIFICATE - An unsupported certificate type was received.");
	break;
	case 44:
            buff.append("CERTIFICATE_REVOKED - A revoked certificate was received.");
	break;
	case 45:
            buff.append("CERTIFICATE_EXPIRED - An expired certificate was received.");
	break;
        default:
            buff.append("UNKNOWN - This is an unknown alert.");
	break;
	case 47:
            buff.append("ILLEGAL_PARAMETER - A field in the handshake was out of range or inconsistent.");
	break;
	case 48:
            buff.append("UNKNOWN_CA - A valid certificate was received, but cannot be verified with installed root certificates.");
	break;
	case 49:
            buff.append("ACCESS_DENIED - A valid certificate was received, but is unacceptable for some other reason.");
	break;
	case 50:
            buff.append("DECODE_ERROR- A message was received with incorrect length or a field out of range.");
	break;
	case 51:
            buff.append("DECRYPT_ERROR - A cryptographic operation failed.");
	break;
	case 60:
            buff.append("EXPORT_RESTRICTION - A negotiation not in compliance with export restrictions was dectected.");
	break;
	case 70:
            buff.append("PROTOCOL_VERSION - The protocol version requested is recognized but not supported.");
	break;
	case 71:
            buff.append("INSUFFICIENT_SECURITY - The peer requires a more secure cipher than can is enabled.");
	break;
	case 80:
            buff.append("INTERNAL_ERROR - An internal error unrelated to protocol correctness or peer issues was detected.");
	break;
	case 90:
            buff.append("USER_CANCELLED - The peer's application has closed the connection before a handshake could complete.");
	break;
	case 100:
            buff.append("NO_RENEGOTIATION - The peer refuses to renegotiate security parameters after the first handshake.");
	break;
        }
        return buff.toString();
    }

}
