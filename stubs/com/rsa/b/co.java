// Stand-in for the crypto library class com.rsa.b.co (the base of its cloneable engines);
// only what this project calls.
package com.rsa.b;

public abstract class co implements Cloneable {
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
