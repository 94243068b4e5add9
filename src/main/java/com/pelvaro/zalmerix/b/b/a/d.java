package com.pelvaro.zalmerix.b.b.a;

public class d
    extends com.pelvaro.zalmerix.b.b.a.a
{
    /**
     * Create a new exception
     */
    public d() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public d(String msg) {
        super(msg);
    }
}
