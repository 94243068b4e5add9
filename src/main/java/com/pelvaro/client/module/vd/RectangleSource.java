package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.vd.twi.TWIUpdateListener;

import java.awt.Rectangle;

/**
 * A driver that keeps the last rectangle of each server window and reports their changes.
 */
public interface RectangleSource {

	public void setListener(TWIUpdateListener listener);

	public Rectangle getRectangle(int id);
}
