/*
 * Asks the server for one font's character ranges through driver.onInput. Tasks with the same
 * fontId are equal, so TaskQueue drops duplicates. isLoaded is false, so finish never skips one,
 * and onDone cancels the font queue.
 */
package com.pelvaro.client.module.vd.zlfont;

class FontLoadTask extends FontTask {
    ZLFontVirtualDriver driver;
    int fontId;

    FontLoadTask(ZLFontVirtualDriver driver, int fontId) {
        this.driver = driver;
        this.fontId = fontId;
    }

    public void onDone(FontTask next) {
        driver.flushQueue();
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof FontLoadTask)) return false;
        FontLoadTask task = (FontLoadTask) o;
        return fontId == task.fontId;
    }

    public boolean isLoaded() {
        return false;
    }

    public void execute() {
        driver.onInput(this);
    }
}
