package com.pelvaro.client.module.vd.zlfont;

/**
 * Told when a font it waits for has all its glyphs (TextRun.addVisitor, TextRun.isReady).
 */
public interface TextRunVisitor {
    public void recompute(TextRun font);
}
