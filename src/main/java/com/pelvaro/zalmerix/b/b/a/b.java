package com.pelvaro.zalmerix.b.b.a;

public class b
    extends com.pelvaro.zalmerix.b.b.a.a
{
    /**
     * Create a new exception
     */
    public b() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public b(String msg) {
        super(msg);
    }
}
