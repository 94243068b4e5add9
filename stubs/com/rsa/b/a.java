// Stand-in for the crypto library class com.rsa.b.a (the base of that library's checked exceptions); only what this project calls.
package com.rsa.b;

public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
