/*
 * A queued request for one font's character map, keyed by font id. Starting it asks the server for
 * that font, and finishing it clears the driver's glyph queue.
 */
package com.pelvaro.client.module.vd.zlfont;

class FontLoadRequest extends RequestBase
{
    ZLFontVirtualDriver driver;
    int fontId;

    FontLoadRequest(ZLFontVirtualDriver driver, int fontId)
    {
        this.driver = driver;
        this.fontId = fontId;
    }

    public void onFinished(RequestBase pending)
    {
        driver.flushFontRequests();
    }

    public boolean equals(Object object)
    {
        if(object == null || !(object instanceof FontLoadRequest))
        {
            return false;
        }
        
        FontLoadRequest request = (FontLoadRequest)object;
        return fontId == request.fontId;
    }

    /**
     * Never ready, so complete in RequestQueue always sends a queued font request instead of
     * skipping it.
     */
    public boolean isReady() { return false; }
    public void start() { driver.sendFontRequest(this); }
}
