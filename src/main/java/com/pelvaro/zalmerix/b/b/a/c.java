package com.pelvaro.zalmerix.b.b.a;

public class c
    extends com.pelvaro.zalmerix.b.b.a.a
{
    /**
     * Create a new exception
     */
    public c() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public c(String msg) {
        super(msg);
    }
}
