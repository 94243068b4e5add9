/*
 * Animates a horizontal bar toward a target percentage. setTargetPercent raises the target and
 * starts or wakes a daemon thread. Its run loop steps percent toward the target and queues a
 * repaint on the event thread after each step. The thread loops while the bar is showing and is
 * stopped when the bar is removed from its parent.
 */
package com.pelvaro.client.widgets;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

/**
 * progress bar indicator.
 *
 */
final class ProgressBar extends Component implements Runnable {

    private float percent = 0f;
    private float targetPercent = 0f;
    private Thread animator;

    private static final int PREFERRED_HEIGHT = 22;
    private static final int BORDER_INSET = 3;

    public ProgressBar() {
    }

    private void setPercent(float percent) {
	this.percent = percent;

	com.pelvaro.client.util.EventQueueInvoker.invokeLater(new PaintTask(this));

    }

    /**
     * Sets the target percentage for the progress bar.
     * The animator thread handles the transition.
     */
    public void setTargetPercent(int percent) {
	if (percent < 0 || percent > 100)
	    throw new IllegalArgumentException("Progress percentage out of range: "+percent);

	// Lower targets are ignored, so progress only moves forward until reset. The bar first jumps
	// to the old target, then animates on from there.
	if (percent < targetPercent)
	    return;

	setPercent(targetPercent);
	targetPercent = percent;

	if (animator == null || !animator.isAlive())
	    startAnimator();
	else
	    animator.interrupt();
    }

    /**
     * Resets the progress state.
     */
    public void reset() {	
	this.percent = 0;
	this.targetPercent = 0;
    }

    private synchronized void startAnimator() {
	if (animator != null && animator.isAlive())
	    return;
	animator = new Thread(this, "Progress Bar");
	animator.setDaemon(true);
	animator.start();
    }

    private synchronized void stopAnimator() {
	if (animator == null)
	    return;
	if (animator.isAlive()) {
	    animator.interrupt();
	}
	animator = null;
    }

    public void run() {
	float dpercent;
	float next;
	while (isShowing()) {
	    if (percent < targetPercent) {
		// Each step covers a tenth of the gap, at least 1 percent, and never passes the target.
		// From 0 toward 50 the steps go 5, 4.5, 4.05 and so on, then 1 per step once the gap is 10
		// or less.
		dpercent = (targetPercent - percent) / 10;
		if (dpercent <= 1)
		    dpercent = 1;
		next = percent + dpercent;
		if (next > targetPercent)
		    next = targetPercent;
		setPercent(next);
		try {
		    Thread.sleep(100);
		} catch (InterruptedException ex) {
		}
		continue;
	    }

	    // With nothing to animate the thread idles a second at a time; setTargetPercent interrupts
	    // the sleep so animation resumes at once.
	    try {
		Thread.sleep(1000);
	    } catch (InterruptedException ex) {
	    }
	}
    }

    public void removeNotify() {
	super.removeNotify();
	stopAnimator();
    }

    public Dimension getPreferredSize() {
	return new Dimension(1, PREFERRED_HEIGHT);
    }

    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics g) {
	Dimension dim = getSize();

	g.setColor(SystemColor.control);
	g.draw3DRect(1, 1, dim.width - BORDER_INSET, dim.height - BORDER_INSET, false);

	g.setColor(SystemColor.textHighlight);
	// The fill width is the inner width scaled by percent, so 50 percent in a 206-pixel bar fills
	// 100 pixels.
	g.fillRect(BORDER_INSET, BORDER_INSET,
	    (int)((float)(dim.width - 2 * BORDER_INSET) * percent / 100f),
	    dim.height - 2 * BORDER_INSET);
    }
}
