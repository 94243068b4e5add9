// Stand-in for the crypto library class com.rsa.b.h (one of its checked exceptions);
// only what this project calls.
package com.rsa.b;

public class h extends a {
    public h(String message) {
        super(message);
    }
}
