/*
 * A queued request for one character's glyph index. Starting it asks the server for the character;
 * it counts as ready once the driver's shared character map holds that character. Finishing it
 * clears the driver's glyph queue.
 */
package com.pelvaro.client.module.vd.zlfont;

class CharLoadRequest extends RequestBase
{
    ZLFontVirtualDriver driver;
    char ch;

    CharLoadRequest(ZLFontVirtualDriver driver, char ch)
    {
        this.driver = driver;
        this.ch = ch;
    }

    public void onFinished(RequestBase pending)
    {
        driver.flushCharRequests();
    }

    /**
     * Only the character is compared, so the queue drops a second request for the same character
     * as a duplicate.
     */
    public boolean equals(Object object)
    {
        if(object == null || !(object instanceof CharLoadRequest))
            return false;

        CharLoadRequest request = (CharLoadRequest)object;
        return ch == request.ch;
    }

    public boolean isReady()
    {
        return driver.findGlyph(ch) != null;
    }

    public void start()
    {
        driver.sendCharRequest(this);
    }

}
