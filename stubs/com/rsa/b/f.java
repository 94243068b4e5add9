// Stand-in for the crypto library class com.rsa.b.f (one of its checked exceptions);
// only what this project calls.
package com.rsa.b;

public class f extends a {
    public f(String message) {
        super(message);
    }
}
