/*
 * Runnable that redraws a BalloonWindow by passing its current graphics context to its update
 * method.
 */
package com.pelvaro.client.widgets;

class RepaintTask
    implements Runnable
{
    /** Active BalloonWindow painting target. */
    private final BalloonWindow canvas;

    RepaintTask(BalloonWindow canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        canvas.update(canvas.getGraphics());
    }
}
