/*
 * Contract TaskQueue relies on: start, dedupe, skip when loaded, and the timeout or cancel
 * callback.
 */
package com.pelvaro.client.module.vd.zlfont;

abstract class FontTask {
    public abstract void onDone(FontTask next);

    public abstract boolean equals(Object o);

    public abstract boolean isLoaded();

    public abstract void execute();
}
