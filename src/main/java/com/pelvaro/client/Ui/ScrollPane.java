package com.pelvaro.client.Ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseMotionAdapter;

/**
 * Holds one content component in a null-layout viewport. A scrollbar appears only when the content
 * exceeds the pane on that axis; otherwise the content is centred on that axis.
 */
final class ScrollPane extends Container {

  static final int scrollStep = 5;
  private final Scrollbar horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
  private final Scrollbar verticalBar = new Scrollbar(Scrollbar.VERTICAL);
  final Container viewport = new Panel(null); //we handle positioning ourselves
  Component content;
  private final MouseMotionAdapter dragListener = new ScrollDragListener(this);
  private final AdjustmentListener scrollListener = new ScrollListener(this);

  ScrollPane() {
    super.add(horizontalBar);
    super.add(verticalBar);
    super.add(viewport);

    horizontalBar.setUnitIncrement(scrollStep);
    verticalBar.setUnitIncrement(scrollStep);

    horizontalBar.addAdjustmentListener(scrollListener);
    verticalBar.addAdjustmentListener(scrollListener);
  }

  public Component add(Component c) {
    // Only one child is kept: adding replaces the previous content and moves the drag listener to
    // the new one.
    if (content != null) remove(content);
    content = c;
    content.addMouseMotionListener(dragListener);
    return viewport.add(c);
  }

  public void remove(Component c) {
    // A component other than the content is only removed from the viewport.
    if (content == c) {
      content.removeMouseMotionListener(dragListener);
      content = null;
    }
    viewport.remove(c);
  }

  public Dimension getPreferredSize() {
    if (content == null) return super.getPreferredSize();
    Dimension size = content.getPreferredSize();
    Insets insets = getInsets();
    size.width += insets.left + insets.right;
    size.height += insets.top + insets.bottom;
    return size;
  }

  /**
   * Returns the preferred size limited to the given maximum, leaving room
   * for a scrollbar when one is needed.
   */
  public Dimension clampSize(Dimension max) {
    // Example: preferred 800x600, max 640x480, bar height 16 gives 640 x (600+16), clamped to
    // 640x480.
    Dimension size = getPreferredSize();
    if (size.width > max.width) {
      size.width = max.width;
      size.height += horizontalBar.getPreferredSize().height;
      if (size.height > max.height) size.height = max.height;
    } else if (size.height > max.height) {
      size.height = max.height;
      size.width += verticalBar.getPreferredSize().width;
      if (size.width > max.width) size.width = max.width;
    }
    return size;
  }

  public Dimension getMaximumSize() {
    if (content == null) return super.getMaximumSize();
    Dimension size = content.getMaximumSize();
    Insets insets = getInsets();
    size.width += insets.left + insets.right;
    size.height += insets.top + insets.bottom;
    return size;
  }

  public void doLayout() {
    Dimension size = getSize();
    // Requires content to be set; the content keeps its preferred size whatever the pane size.
    Dimension contentSize = content.getPreferredSize();
    Dimension hsize = horizontalBar.getPreferredSize();
    Dimension vsize = verticalBar.getPreferredSize();
    // The presence and size of both scrollbars are decided up front and
    // then used to calculate the content position.
    boolean hscroll;
    boolean vscroll;
    if (contentSize.width > size.width) { //need horizontal scrollbar
      hscroll = true;
      // Columns won't fit in window. Do scrollbars accomodate remaining rows?
      vscroll = contentSize.height + hsize.height > size.height;
    } else if (contentSize.height > size.height) { // Need vertical scrollbar
      vscroll = true;
      // Rows won't fit in window. Do scrollbars accomodate remaining columns?
      hscroll = contentSize.width + vsize.width > size.width;
    } else { // No scrollbars required
      hscroll = false;
      vscroll = false;
    }
    // The visible area is the pane minus any shown bars. The bars sit along the right and bottom
    // edges of that area.
    Dimension available = new Dimension(size);
    if (hscroll) available.height -= hsize.height;
    if (vscroll) available.width -= vsize.width;
    viewport.setSize(available);
    content.setSize(contentSize);
    // Starts from the current content position, so the scroll offset survives relayout. setValues
    // keeps the value within 0..content minus visible.
    Point location = getContentOffset();
    horizontalBar.setVisible(hscroll);
    horizontalBar.setBounds(0, available.height, available.width, hsize.height);
    horizontalBar.setValues(location.x, available.width, 0, contentSize.width);
    horizontalBar.setBlockIncrement(available.width);
    verticalBar.setVisible(vscroll);
    verticalBar.setBounds(available.width, 0, vsize.width, available.height);
    verticalBar.setValues(location.y, available.height, 0, contentSize.height);
    verticalBar.setBlockIncrement(available.height);
    // Bar visibility must be set first, because positioning reads isVisible.
    updateContentLocation();
  }

  Point getContentOffset() {
    if (content == null) return new Point();
    Point loc = content.getLocation();
    // The offset is the negated content location, so scrolling right gives positive x.
    loc.x = -loc.x;
    loc.y = -loc.y;
    return loc;
  }

  void scrollToPoint(Point p) {
    scrollTo(p.x, p.y);
  }

  void scrollTo(int x, int y) {
    // setValue keeps targets inside the scrollbar range, and the content location is then taken
    // from the bars. Drag targets past the end therefore stop at the edge.
    horizontalBar.setValue(x);
    verticalBar.setValue(y);
    updateContentLocation();
  }

  void updateContentLocation() {
    if (content == null) return;
    Dimension size = getSize();
    Dimension contentSize = content.getSize();

    // Adjust content x location for horizontal scrolling (if present) or
    // centered horizontal location
    int scrolledX;
    if (horizontalBar.isVisible()) {
      scrolledX = -horizontalBar.getValue();
    } else { // No horizontal scrollbar
      if (verticalBar.isVisible()) size.width -= verticalBar.getSize().width;
      // Centred on the axis without a bar. Example: width 400 minus bar 16, content 300 gives x =
      // 42.
      scrolledX = (size.width - contentSize.width) / 2;
    }
    // Adjust content y location for vertical scrolling (if present) or
    // centered vertical location
    int scrolledY;
    if (verticalBar.isVisible()) {
      scrolledY = -verticalBar.getValue();
    } else { // No vertical scrollbar
      if (horizontalBar.isVisible()) size.height -= horizontalBar.getSize().height;
      scrolledY = (size.height - contentSize.height) / 2;
    }
    // Now update the component's location
    content.setLocation(scrolledX, scrolledY);
  }
}
