// Stand-in for the crypto library class com.rsa.b.d (one of its checked exceptions);
// only what this project calls.
package com.rsa.b;

public class d extends a {
    public d(String message) {
        super(message);
    }
}
