/*
 * Holds a name and its value in public final fields set by the constructor.
 */
package com.pelvaro.client.io.net.ip;

public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value ) {
        this.name = name;
        this.value = value;
    }

}
