package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * Panel switches its display among its children: a "card deck".
 */
public abstract class AbstractCardPanel extends Panel
{
    public AbstractCardPanel()
    {
    	super();
    }

    public AbstractCardPanel(LayoutManager layout)
    {
    	super(layout);
    }

    public abstract void addChangeListener(ChangeListener cl);
	public abstract void removeChangeListener(ChangeListener cl);

	/**
	 * To be called before navigating away from this subdialog.
	 */
	public abstract boolean canLeaveCurrent();

	/**
	 * Invokes changing/changed event sequence, if not consumed by
	 * any listener. Otherwise does nothing.
	 */
	public abstract void showCard(String name);

	/**
	 * Invokes changing/changed event sequence, if not consumed by
	 * any listener. Otherwise does nothing.
	 */
	public abstract void showCard(int index);

	/**
	 * Invokes changing/changed event sequence, if not consumed by
	 * any listener. Otherwise does nothing.
	 */
	public abstract void showPrevious();

	/**
	 * Invokes changing/changed event sequence, if not consumed by
	 * any listener. Otherwise does nothing.
	 */
	public abstract void showNext();

	/**
	 * Invokes changing/changed event sequence, if not consumed by
	 * any listener. Otherwise does nothing.
	 */
	public void showFirst()
	{
	    // With no cards, getComponent fails for index 0 and for -1 in showLast.
	    showCard(0);
	}

	/**
	 * Invokes changing/changed event sequence, if not consumed by
	 * any listener. Otherwise does nothing.
	 */
	public void showLast()
	{
	    showCard(getComponentCount() - 1);
	}

    /**
     * Returns current component.
     */
	public abstract Component getCurrentComponent();

	/**
	 * Returns label of current component.
	 */
	public abstract String getCurrentName();

    /**
     * Returns index of current component.
     */
	public abstract int getCurrentIndex();

	/**
	 * Returns the number of cards.
	 */
    public abstract int getCardCount();
}
