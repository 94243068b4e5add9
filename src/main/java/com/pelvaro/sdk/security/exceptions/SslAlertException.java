package com.pelvaro.sdk.security.exceptions;

/**
 * This exception is thrown when an alert is recieved from the remote host, or
 * to signal that an alert needs to be sent to the remote host. The type of
 * alert is indicated by the value returned by the {@link SslAlertException#getAlertName}
 * method.
 * @see SslProtocolException
 */
public class SslAlertException extends SslProtocolException {

    private int alertNumber;
    private String alertName;
    private boolean wasReceived;
    private boolean fatal;

    /**
     * Constructor for this exception.
     * @param wasReceived indicates whether this alert was received, as opposed
     * to something that needs to be sent.
     * @param alertNumber the number of the SSL3 alert the exception represents
     * @param alertName the name of the SSL3 alert the exception represents
     * @param fatal indicates whether this alert is fatal or not
     */
    public SslAlertException(boolean wasReceived, int alertNumber, String alertName, boolean fatal) {
        // Every alert, whether received or sent, is filed under CORRUPT_PACKET. Callers tell
        // alerts apart through getAlertNumber and getAlertName.
        super(SslException.CORRUPT_PACKET);
        this.alertNumber = alertNumber;
        this.alertName = alertName;
        this.wasReceived = wasReceived;
        this.fatal = fatal;
    }

    /**
     * Get the number of the SSL3 alert the exception represents
     */
    public int getAlertNumber() {
        return alertNumber;
    }

    /**
     * Get the name of the SSL3 alert the exception represents
     */
    public String getAlertName() {
        return alertName;
    }

    /**
     * Find out whether the alert was received
     * @return true if the alert was recieved from the remote host
     */
    public boolean wasReceived() {
        return wasReceived;
    }

    /**
     * Find out whether the alert is fatal or not
     * @return true if the alert is fatal
     */
    public boolean isFatal() {
        return fatal;
    }

    /**
     * The key is built from parts. For example, a received fatal alert gives
     * "sslProtocolException.alertReceivedFatal", and a sent non-fatal one gives
     * "sslProtocolException.alertSent". The bundle must define all four variants.
     */
    public String getErrorMessageCode() {
        // Alert 20 is the bad record MAC alert
        String messageCode =
                alertNumber == 20?
                    "sslProtocolException.badMac" :
                        "sslProtocolException.alert"
                            + (wasReceived?"Received": "Sent")
                      + (fatal?"Fatal" : "");

        return messageCode;
    }

    public Object[] getErrorMessageInserts() {
        // The bad-MAC message takes no inserts. Every other alert passes its name as {0} and its
        // number as {1}.
        return  alertNumber == 20?
                    new Object[0] :
                        new Object[] { this.alertName, new Integer(alertNumber)
            };
    }

}
