package com.pelvaro.client.Ui.settings.widgets;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Hashtable;

/**
 * Panel switches its display among its children: a "card deck".
 */
public class CardSwitcher extends AbstractCardPanel
{
    protected CardLayout cardLayout;
	protected final Hashtable componentNames = new Hashtable();
	/**
	 * A null value means no listeners; changes go through ChangeMulticaster.
	 */
	protected ChangeListener listeners;

	public CardSwitcher()
	{
	    this(new CardLayout());
	}

	public CardSwitcher(int gap)
	{
	    this(new CardLayout(gap, gap));
	}

    private CardSwitcher(CardLayout layout)
	{
		super(layout);
		cardLayout = layout;
	}

	public void addChangeListener(ChangeListener cl)
	{
		listeners = ChangeMulticaster.combine(listeners, cl);
	}

	public void removeChangeListener(ChangeListener cl)
	{
		listeners = ChangeMulticaster.remove(listeners, cl);
	}

	public boolean canLeaveCurrent()
	{
		// Fires a CHANGING event aimed at the current card itself; a listener that consumes it
		// blocks leaving.
		return fireChangingAt(getCurrentIndex());
	}

	public void tryShowCard(String name, int index)
	{
	    if (fireChanging(name, index))
	        displayCard(name, index);
	}

    private boolean fireChanging(String name, int index)
	{
		String oldLabel = getCurrentName();
		int oldIndex = getCurrentIndex();

		ValueChangeEvent event = new ValueChangeEvent
	        (this, ValueChangeEvent.CHANGING, oldLabel, oldIndex, name, index);

	    if (listeners != null)
	        listeners.changing(event);

	    // Also fails when the target has no registered name, so an unknown name never reaches
	    // CardLayout.show.
	    return !event.isConsumed() && name != null;
	}

    private boolean fireChangingAt(int index)
	{
		Component c = getComponent(index);
		return fireChanging((String)componentNames.get(c), index);
	}

    private void displayCard(String name, int index)
	{
		String oldLabel = getCurrentName();
		int oldIndex = getCurrentIndex();

        // After show, the new card is the first visible child, which is what getCurrentIndex
        // reports.
        cardLayout.show(this, name);
        // The shown card is enabled, since disabled cards are skipped by previous and next
        // navigation.
        getCurrentComponent().setEnabled(true);

        if (listeners != null)
        {
	        ValueChangeEvent event = new ValueChangeEvent
		        (this, ValueChangeEvent.CHANGED, oldLabel, oldIndex, name, index);
		    listeners.changed(event);
		}
	}

    private void displayCardAt(int index)
	{
		Component c = getComponent(index);
		displayCard((String)componentNames.get(c), index);
	}

	public void showCard(String name)
	{
	    int index = indexOfName(name);
	    if (index >= 0)
	        tryShowCard(name, index);
	}

	public void showCard(int index)
	{
	    Component c = getComponent(index);
	    tryShowCard((String)componentNames.get(c), index);
	}

	public void showPrevious()
	{
	    // The index is computed twice; it depends only on the current card, which does not change
	    // in between unless a listener switches it.
	    if (fireChangingAt(findPreviousIndex()))
	        displayCardAt(findPreviousIndex());
	}

	/**
	 * Returns the index of the nearest enabled card before the current one,
	 * or 0 if there is none.
	 */
	private int findPreviousIndex()
	{
		int index = getCurrentIndex() - 1;

	    // Disabled cards are skipped. With none enabled before the current card, index 0 is used
	    // even if card 0 is disabled.
	    while (index > -1)
	    {
	        // prune the list for disabled components
	        if (getComponent(index).isEnabled()) break;
	        index--;
	    }

	    // proposed index value can't be negative
	    // check for a sane value
	    if (index < 0)
	        index = 0;

        return index;
	}

	public void showNext()
	{
		if (fireChangingAt(findNextIndex()))
	        displayCardAt(findNextIndex());
	}

	/**
	 * Returns the index of the nearest enabled card after the current one,
	 * or the last index if there is none.
	 */
	private int findNextIndex()
	{
		int compCount = getComponentCount() - 1;
		int index = getCurrentIndex() + 1;

	    // Disabled cards are skipped. With none enabled after the current card, the last index is
	    // used even if it is disabled.
	    while (index <= compCount)
	    {
			if (getComponent(index).isEnabled()) break;
		    index++;
		}

	    // proposed index is greater than # of components
	    // check to insure a sane result...
	    if (index > compCount)
	        index = compCount;

        return index;
	}

	/**
	 * Returns the index of the card with the given name.
	 */
	private int indexOfName(String name)
	{
	    // If name is not found, -1 is returned.
		Component[] components = getComponents();

        // Every child has a name because addImpl requires one.
        for (int i = 0; i < components.length; i++)
            if (componentNames.get(components[i]).equals(name))
                return i;

        return -1;
	}

    public String getCurrentName()
    {
        return ( String ) componentNames.get( getCurrentComponent() );
    }

	/**
	 * Returns the index of the first visible component, or -1 if none is visible.
	 */
    public int getCurrentIndex()
    {
        // CardLayout keeps only one child visible, so the first visible child is the current card.
        Component[] components = getComponents();
        for( int i = 0; i < components.length; i++ )
        	if (components[i].isVisible())
        		return i;
        return -1;
    }

	public Component getCurrentComponent()
	{
		int index = getCurrentIndex();
		if (index < 0) return null;
	    return getComponent(index);
	}

    public int getCardCount()
    {
        return getComponentCount();
    }

    //////////////////////////////////////////////////////////////////////////
    //	Container methods
    //////////////////////////////////////////////////////////////////////////
	protected void addImpl(Component comp, Object constraints, int index)
	{
		// Each card needs a String constraint, which serves as its CardLayout name and its
		// change-event label.
		if (constraints == null)
			throw new IllegalArgumentException();

		if (!(constraints instanceof String))
			throw new IllegalArgumentException(constraints.toString());

		componentNames.put(comp, (String)constraints);
		super.addImpl(comp, constraints, index);
	}

}
