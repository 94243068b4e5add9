/*
 * Callbacks through which region updates, moves with their order value, and removals are reported
 * by handle.
 */
package com.pelvaro.client.module.vd.twi;

public interface TWIUpdateListener {

    public void onRectUpdate(int index, int left, int top, int width, int height);

    public void onRectMove(int index, int order, int left, int top, int width, int height);

    public void onRectRemove(int index);

}
