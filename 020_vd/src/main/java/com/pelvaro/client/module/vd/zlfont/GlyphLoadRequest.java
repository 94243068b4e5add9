/*
 * A glyph request held in the driver's glyph queue. Starting it registers the request as a
 * listener on its font. If urgent, it then sends every glyph the font lacks under the current
 * character map; otherwise it sends the one requested glyph, if that glyph's index is already
 * known. Finishing it pins the font and starts any request the queue handed back.
 */
package com.pelvaro.client.module.vd.zlfont;

class GlyphLoadRequest extends CharLoadRequest implements Cancellable
{
    /** Font requesting the glyph */
    ZLGlyphFont font;

    /** True to load all missing glyphs of the font rather than a single glyph */
    boolean urgent;
    
    GlyphLoadRequest(ZLFontVirtualDriver driver, ZLGlyphFont font, char ch, boolean urgent)
    {
        super(driver, ch);
        this.font = font;
        this.urgent = urgent;
    }

    public void onFinished(RequestBase pending)
    {
        font.pin();

        if (pending != null)
            pending.start();
    }

    /**
     * Adds a same-font test to the parent's character test, so requests for the same character in
     * different fonts stay separate.
     */
    public boolean equals(Object object)
    {
        return super.equals(object) &&
               (object instanceof GlyphLoadRequest) &&
               font.isSameFont(((GlyphLoadRequest)object).font);
    }

    public void start()
    {
        font.addListener(this);
       
        if(urgent)
            driver.processGlyphRequest(this);
        else
            driver.handleGlyphRequest(this);
    }

    public boolean isReady()
    {
        // Readiness is asked of the font itself, with no listener, not looked up in the character
        // map as in the parent.
        return font.isReady((Cancellable)null);
    }

    /**
     * Completing this request moves the glyph queue on to the next queued request that is not
     * already ready.
     */
    public void onTimeout(ZLFont font)
    {
        driver.fontQueue.complete(this);
    }
}
