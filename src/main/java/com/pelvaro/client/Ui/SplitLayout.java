package com.pelvaro.client.Ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * Layout manager that places a content panel above an optional bottom component.
 */
class SplitLayout implements LayoutManager {

  /**
   * addLayoutComponent compares names by reference, so callers must pass these constants
   * themselves, not equal strings built elsewhere.
   */
  static final String INTERIOR_KEY = "I";
  static final String BOTTOM_KEY = "B";

  // Smallest we want to get in either direction.
  private static final int MIN_SIZE = 10;


  /**
   * At most one component per role; adding a different component to a role that is already filled
   * throws IllegalComponentStateException.
   */
  private Component bottomComponent;
  private ScrollPane contentComponent;

  /**
   * Size of margin around content.
   */
  private int margin = 0;

  /**
   * Bounds computed by the last layout.
   */
  private final Rectangle contentBounds = new Rectangle();
  /**
   * These rectangles are reused on every layout and handed to setBounds, so each layout overwrites
   * the previous values.
   */
  private final Rectangle bottomBounds = new Rectangle();

  void setMargin(int margin) {
    this.margin = margin;
  }

  /**
   * Return the available size the content panel would get in the window. Takes into account the
   * ScrollPane's insets, the margin and the full space of the BottomPanel.
   */
  Dimension getContentSize(Container container) {
    Dimension size = container.getSize();
    size.width -= 2 * margin;
    size.height -= 2 * margin;

    Insets iz = contentComponent.getInsets();
    size.width -= iz.left + iz.right;
    size.height -= iz.top + iz.bottom;

    if (bottomComponent != null) {
      // The bottom is charged 5/4 of its preferred height, matching the extra gap
      // preferredLayoutSize adds; for example a 40 pixel bottom takes 50 pixels.
      size.height -= bottomComponent.getPreferredSize().height * 5 / 4;
    }

    // Never returns less than MIN_SIZE in either direction, even when the margins and insets
    // exceed the container size.
    return clampMinimum(size);
  }

  /**
   * Unlike getContentSize, this ignores the margin and charges only the bottom's minimum height.
   */
  Dimension getMinimumContentSize(Container container) {
    Dimension size = container.getSize();

    Insets iz = contentComponent.getInsets();
    size.width -= iz.left + iz.right;
    size.height -= iz.top + iz.bottom;

    if (bottomComponent != null) {
      size.height -= bottomComponent.getMinimumSize().height;
    }

    return clampMinimum(size);
  }

  /**
   * Make sure a returned size is at least MIN_SIZE in both directions.
   */
  private Dimension clampMinimum(Dimension size) {
    if (size.width < MIN_SIZE) {
      size.width = MIN_SIZE;
    }
    if (size.height < MIN_SIZE) {
      size.height = MIN_SIZE;
    }
    return size;
  }

  public void addLayoutComponent(String name, Component comp) {
    // Reference comparison, so only the INTERIOR_KEY and BOTTOM_KEY constants match; any other
    // name, including null, throws IllegalArgumentException.
    if (name == INTERIOR_KEY) {
      if (contentComponent != null && contentComponent != comp) {
        throw new IllegalComponentStateException();
      }
      // The interior component must be a ScrollPane, otherwise this cast throws
      // ClassCastException.
      contentComponent = (ScrollPane) comp;
    } else if (name == BOTTOM_KEY) {
      if (bottomComponent != null && bottomComponent != comp) {
        throw new IllegalComponentStateException();
      }
      bottomComponent = comp;
    } else {
      throw new IllegalArgumentException(name);
    }
  }

  /**
   * Allocate available size to the interior (content) and bottom components.
   *
   * <pre>
   * Here are the general cases:
   * if there is no bottom component:
   *   the content component will be resized to fill all available space (size - margin frame).
   * if there is no content component:
   *   the bottom component gets 5/4 of its preferred height (or less if not enough room available).
   *   the bottom will come as close to the bottom as possible (size - margin).
   * if there is not enough space:
   *   the bottom gets what the content leaves over, but at least its minimum height
   *   the content takes the remaining space
   *   the bottom is attached just below the content
   * if there is plenty of space:
   *   the bottom gets its preferred height and is placed at the bottom
   *   the content fills the rest above it
   * otherwise:
   *   the content gets its preferred height at the top
   *   the bottom fills the space below it
   * </pre>
   */
  public void layoutContainer(Container target) {
    Dimension contentSize = new Dimension();
    Dimension bottomSize = new Dimension();
    Dimension targetSize = target.getSize();
    Dimension workingSize = new Dimension(targetSize);

    // Take off the margin first.
    workingSize.width -= 2 * margin;
    workingSize.height -= 2 * margin;

    if (bottomComponent != null) {
      bottomSize = bottomComponent.getPreferredSize();

      actualBottomDimensions: {
        // Both components span the full width inside the margin; only heights and y positions
        // differ between the cases below.
        bottomBounds.width = targetSize.width - 2 * margin;
        bottomBounds.x = margin;
      }

      // Set aside enough room for the bottom at least.
      workingSize.height -= bottomComponent.getMinimumSize().height;
    }

    if (contentComponent != null) {
      // The content's preferred size is asked for within the space left after reserving the
      // bottom's minimum height.
      contentSize.setSize(contentComponent.clampSize(workingSize));

      actualContentDimensions: {
        contentBounds.width = targetSize.width - 2 * margin;
        contentBounds.x = margin;
      }
    }

    // Special cases.
    if (bottomComponent == null) {
      // No bottom component, only the content.
      // Put the content as big as possible.
      if (contentComponent != null) {
        // leave a frame around the content component.
        contentBounds.height = targetSize.height - 2 * margin;
        contentBounds.y = margin;
      }
    } else if (contentComponent == null) {
      // no interior, only bottom component
      // put the bottom at the bottom of the panel.
      // Calculate its size based on its needs and available space.
      bottomBounds.height = Math.min(bottomSize.height * 5 / 4, targetSize.height - 2 * margin);

      // Place it at the bottom of the panel, leaving the margin.
      bottomBounds.y = targetSize.height - margin - bottomBounds.height;
    } else {
      // General case, need to allocate space between both parts.

      if (targetSize.height < contentSize.height + bottomSize.height + 2 * margin) {
        // Not much space available.
        // Make the bottom big enough to be usable, and the content as
        // big as possible.

        Dimension bottomMinimums = bottomComponent.getMinimumSize();

        // The bottom gets what the content's preferred height leaves over.
        bottomBounds.height =
            targetSize.height - 2 * margin - contentSize.height;

        if (bottomBounds.height < bottomMinimums.height) {
          bottomBounds.height = bottomMinimums.height;
        }
        // The bottom keeps at least its minimum height and the content takes whatever is left,
        // which can be zero or negative in a very small container.
        contentBounds.height = targetSize.height - bottomBounds.height - 2 * margin;

        // Center content above the bottom component.
        contentBounds.y =
            (targetSize.height - bottomBounds.height - contentBounds.height) / 2;

        // Attach bottom below content.
        bottomBounds.y = contentBounds.y + contentBounds.height;

      } else if (targetSize.height > contentSize.height + bottomSize.height * 6 / 4 + 2 * margin) {
        // Lots of space available.
        // Put the bottom at the bottom, and the content as big as possible.

        bottomBounds.height = bottomSize.height;
        bottomBounds.y = targetSize.height - margin - bottomBounds.height;

        // In this case the content fills every pixel above the bottom, even beyond its preferred
        // height.
        contentBounds.height = targetSize.height - bottomSize.height - 2 * margin;
        contentBounds.y = margin;

      } else {
        // Attach the bottom directly below the content.
        // The content gets its preferred height, the bottom takes the rest.

        contentBounds.y = margin;
        // Reached when the container fits both preferred heights but has no more than half the
        // bottom's preferred height to spare; for example content 100, bottom 40 and margin 0
        // gives a range of 140 to 160.
        contentBounds.height = contentSize.height;

        bottomBounds.y = contentBounds.y + contentBounds.height;
        // The bottom stretches from the content's lower edge down to the margin.
        bottomBounds.height = targetSize.height - margin - bottomBounds.y;
      }
    }

    // Finally commit the bounds to the components.
    if (contentComponent != null) {
      contentComponent.setBounds(contentBounds);
    }
    if (bottomComponent != null) {
      bottomComponent.setBounds(bottomBounds);
    }
  }

  /**
   * Make the content as skinny as the minimum size, and the bottom as short as it can be. Add
   * nothing for margins.
   */
  public Dimension minimumLayoutSize(Container target) {
    // The margin is not included here, although preferredLayoutSize does include it.
    Dimension size = contentComponent != null ? contentComponent.getMinimumSize() : new Dimension();

    if (bottomComponent != null) {
      Dimension minimum = bottomComponent.getMinimumSize();
      size.width = Math.max(size.width, minimum.width);
      size.height += minimum.height;
    }
    return size;
  }

  /**
   * Return the preferred size of the ScrollPane and the bottom is always visible.
   */
  public Dimension preferredLayoutSize(Container target) {
    Dimension size =
        contentComponent != null ? contentComponent.getPreferredSize() : new Dimension();

    if (bottomComponent != null) {
      Dimension minimum = bottomComponent.getPreferredSize();
      size.width = Math.max(size.width, minimum.width);
      // leave a bit of space between the panels.
      size.height += minimum.height * 5 / 4;
    }

    // Add a mininimum margin between the parent edge and the content/bottom component edge.
    size.width += 2 * margin;
    size.height += 2 * margin;
    return size;
  }

  /**
   * Clearing a role lets a different component be added to it later without an exception.
   */
  public void removeLayoutComponent(Component c) {
    if (contentComponent == c) {
      contentComponent = null;
    }
    if (bottomComponent == c) {
      bottomComponent = null;
    }
  }
}
