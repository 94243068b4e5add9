/*
 * During a drag over the content, it scrolls the pane so the pointer stays inside the visible
 * area, moving one scroll step past the edge it crossed.
 */
package com.pelvaro.client.Ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ScrollDragListener extends MouseMotionAdapter {

  private final ScrollPane owner;

  ScrollDragListener(ScrollPane owner) {
    this.owner = owner;
  }

  public void mouseDragged(MouseEvent e) {
    Point at = e.getPoint();
    Point location = owner.getContentOffset();
    Point newLocation = new Point(location);
    Dimension visible = owner.viewport.getSize();
    Dimension contentSize = owner.content.getSize();
    //we use the step value because of the unit-increment use by scollbars
    if (at.x < location.x) newLocation.x = at.x - ScrollPane.scrollStep;
    if (at.x >= location.x + visible.width) newLocation.x = at.x + ScrollPane.scrollStep - visible.width;
    if (at.y < location.y) newLocation.y = at.y - ScrollPane.scrollStep;
    if (at.y >= location.y + visible.height) newLocation.y = at.y + ScrollPane.scrollStep - visible.height;
    // Scrolls only if some axis changed.
    if (!newLocation.equals(location)) owner.scrollToPoint(newLocation);
  }
}
