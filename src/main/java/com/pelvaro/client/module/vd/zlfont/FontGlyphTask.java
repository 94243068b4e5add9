/*
 * Font-queue task tied to one CachedFont: execute registers it as the font's visitor, then either
 * requests the font's missing ranges or one known glyph range. The visitor callback finishes it in
 * fontQueue; onDone clears the font's loading state and runs the next task.
 */
package com.pelvaro.client.module.vd.zlfont;

class FontGlyphTask extends GlyphLoadTask implements TextRunVisitor {
    CachedFont font;
    boolean byId;

    FontGlyphTask(ZLFontVirtualDriver driver, CachedFont font, char ch, boolean byId) {
        super(driver, ch);
        this.font = font;
        this.byId = byId;
    }

    public void onDone(FontTask next) {
        font.endLoading();
        if (next != null)
            next.execute();
    }

    public boolean equals(Object o) {
        if (!super.equals(o) || !(o instanceof FontGlyphTask))
            return false;
        FontGlyphTask gtask = (FontGlyphTask) o;
        return font.isSameFont((TextRun) gtask.font);
    }

    public void execute() {
        font.addVisitor(this);
        if (byId) driver.onDone(this);
        else driver.loadCachedGlyph(this);
    }

    public boolean isLoaded() {
        return font.isReady((TextRunVisitor) null);
    }

    public void recompute(TextRun font) {
        driver.fontQueue.finish(this);
    }
}
