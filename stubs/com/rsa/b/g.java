// Stand-in for the crypto library class com.rsa.b.g (one of its checked exceptions);
// only what this project calls.
package com.rsa.b;

public class g extends a {
    public g(String message) {
        super(message);
    }
}
