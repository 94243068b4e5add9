/*
 * Component that eases a red bar toward the latest percentage on a daemon thread. setPercent snaps
 * the drawn value to the previous target, sets the new target and then wakes or starts the
 * animator. addNotify starts the animator and removeNotify stops it, and the run loop ends once
 * the component is no longer showing.
 */
package com.pelvaro.client.Ui.application;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Animated progress bar component.
 */
final class ProgressBar extends Component implements Runnable {

    private float displayedValue;

    private float targetValue;

    private Thread animator;

    private static final int WIDTH = 250;

    private static final int HEIGHT = 30;

    private static final int BORDER = 8;

    /**
     * 234 pixels at 100 percent.
     */
    private static final int BAR_MAX_WIDTH = WIDTH - 2 * BORDER;

    public ProgressBar() {
	return;
    }

    public void setPercent(int percent) {
	if (percent < 0 || 100 < percent) {
	    throw new IllegalArgumentException("Progress percentage out of range: " + percent);
	}

	// Any unfinished animation jumps to its old target before the new one is set.
	this.displayedValue = this.targetValue;
	repaint();
	    
	this.targetValue = percent;
	// A running animator is interrupted out of its sleep so it sees the new target at once.
	if (this.animator != null && this.animator.isAlive()) {
	    this.animator.interrupt();
	} else {
	    startAnimator();
	}
    }

    private synchronized void startAnimator() {
	if (this.animator != null && this.animator.isAlive()) {
	    return;
	}
	    
	this.animator = new Thread(this, "Progress Bar");
	this.animator.setDaemon(true);
	this.animator.start();
    }

    private synchronized void stopAnimator() {
	if (this.animator == null) {
	    return;
	}
	if (this.animator.isAlive()) {
	    this.animator.interrupt();
	}
	this.animator = null;
    }

    public void run() {
	while (isShowing()) {
	    if (this.displayedValue < this.targetValue) {
		// Each tick closes a tenth of the gap, but at least one point: from 0 toward 50 the steps
		// are 5, 4.5, 4.05 and so on, then 1 per tick near the end.
		float step = (this.targetValue - this.displayedValue) / 10.f;
		if (step <= 1.f) {
		    step = 1.f;
		}
		this.displayedValue += step;
		if (this.displayedValue > this.targetValue) {
		    this.displayedValue = this.targetValue;
		}
		repaint();
		    
		try { 
		    Thread.sleep(100); 
		} catch (InterruptedException ex) {
		    continue;
		}
	    } else {
		try { 
		    // Idle poll once per second until a new target or an interrupt arrives.
		    Thread.sleep(1000); 
		} catch (InterruptedException ex) {}
	    }
	}
    }

    public void addNotify() {
	super.addNotify();
	startAnimator();
    }

    public void removeNotify() {
	super.removeNotify();
	stopAnimator();
    }

    public Dimension getPreferredSize() {
	return new Dimension(WIDTH, HEIGHT);
    }

    /*
     * Paint without clearing the background first.
     */
    public void update(Graphics g) { 
	paint(g); 
    }

    public void paint(Graphics g) {
	g.drawRect(BORDER - 4, BORDER - 4, WIDTH - 2 * (BORDER - 4), HEIGHT - 2 * (BORDER - 4));
	g.setColor(java.awt.Color.red);
	// Width scales the drawn value onto 234 pixels, so 50 percent draws 117 pixels.
	g.fillRect(BORDER, BORDER, (int)(BAR_MAX_WIDTH * this.displayedValue / 100), HEIGHT - 2 * BORDER);
    }

}
