// Stand-in for the crypto library class com.rsa.b.e (one of its checked exceptions);
// only what this project calls.
package com.rsa.b;

public class e extends a {
    public e(String message) {
        super(message);
    }
}
