// Stand-in for the crypto library class com.rsa.b.i (one of its checked exceptions);
// only what this project calls.
package com.rsa.b;

public class i extends a {
    public i(String message) {
        super(message);
    }
}
