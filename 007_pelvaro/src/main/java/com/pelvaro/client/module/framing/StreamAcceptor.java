/*
 * Declares a single callback that receives a ModuleBase driver instance.
 */
package com.pelvaro.client.module.framing;

public interface StreamAcceptor {
    void accept(ModuleBase driver);
}
