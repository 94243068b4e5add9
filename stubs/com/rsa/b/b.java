// Stand-in for the crypto library class com.rsa.b.b (one of its checked exceptions);
// only what this project calls.
package com.rsa.b;

public class b extends a {
    public b(String message) {
        super(message);
    }
}
