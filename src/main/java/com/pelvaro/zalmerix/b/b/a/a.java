package com.pelvaro.zalmerix.b.b.a;

public class a extends java.lang.Exception {
    /**
     * Create a new exception
     */
    public a() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public a(String msg) {
        super(msg);
    }
}
