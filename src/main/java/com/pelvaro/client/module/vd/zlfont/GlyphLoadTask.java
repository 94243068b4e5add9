/*
 * Asks the server which range holds one character. Tasks are equal by character. A task counts as
 * loaded once the driver's default map covers its character, so TaskQueue.finish skips it. onDone
 * cancels the font queue.
 */
package com.pelvaro.client.module.vd.zlfont;

class GlyphLoadTask extends FontTask {
    ZLFontVirtualDriver driver;
    char ch;

    GlyphLoadTask(ZLFontVirtualDriver driver, char ch) {
        this.driver = driver;
        this.ch = ch;
    }

    public void onDone(FontTask next) {
        driver.flushGlyphQueue();
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof GlyphLoadTask)) return false;
        GlyphLoadTask gtask = (GlyphLoadTask) o;
        return ch == gtask.ch;
    }

    public boolean isLoaded() {
        return driver.lookupRange(ch) != null;
    }

    public void execute() {
        driver.sendCharRequest(this);
    }

}
