/*
 * Declares the one hook that links a stage to the InboundSink that receives its output.
 */
package com.pelvaro.client.module;

public interface Chainable
{
    public void setNext(InboundSink sink);
}
