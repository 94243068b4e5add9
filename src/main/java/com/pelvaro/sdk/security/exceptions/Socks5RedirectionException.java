/*
 * Reports a SOCKS5 failure tied to a destination host and port, reusing the parent's
 * resource-bundle message lookup by overriding only the message key and its inserts. An error code
 * equal to RULESET_PROHIBITS selects the policy message key instead of the general redirection
 * one.
 */
package com.pelvaro.sdk.security.exceptions;

public class Socks5RedirectionException extends Socks5Exception {

    public boolean isPolicyViolation() {
        return getError() == RULESET_PROHIBITS;
    }

    public String getErrorMessageCode() {
        return isPolicyViolation()?
                        "socks5Exception.redirectionPolicy" :
                                "socks5Exception.redirection";
    }

    public Object[] getErrorMessageInserts() {
        // MessageFormat fills {0} with the destination and {1} with the port, for either message
        // key.
        return new Object[] {getDestinationUrl(), new Integer(getDestinationPort())};
    }

    public Socks5RedirectionException(String destinationUrl, int destinationPort, int error) {
        super(error);
        this.destinationUrl = destinationUrl;
        this.destinationPort = destinationPort;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    private String destinationUrl;
    private int destinationPort;
}
