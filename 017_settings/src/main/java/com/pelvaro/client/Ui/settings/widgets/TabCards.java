package com.pelvaro.client.Ui.settings.widgets;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Hashtable;

/**
 * A Stack of "cards" of which only one can be displayed at a time.  Each card
 * has a name.
 * <p>
 * A {@link TabListener} may be attached to the object to receive change
 * events.  Listeners can veto a change by consuming the "changing" event.
 * <p>
 * At a glance, the public interface can be summarized thus:
 * <pre><code> {@link #TabCards()}
 * {@link #TabCards(int)}
 * {@link #addListener(TabListener)} <em>: <font color="#FF8000">Get notified of changes to selection.</font></em>
 * {@link #removeListener(TabListener)} <em>: <font color="#FF8000">Stop notifications.</font></em>
 * {@link #hasSelection()} <em>: <font color="#FF8000">Return true if listeners allow the current card to be selected</font></em>
 * {@link #getCount()}: <em><font color="#FF8000">Return the index of the first visible card, or -1 if none</font></em>
 * {@link #getSelectedIndex()} <em>: <font color="#FF8000">Return the number of cards</font></em>
 * {@link #getSelectedName()} <em>: <font color="#FF8000">Return the name of the selected card</font></em>
 * {@link #getSelectedComponent()} <em>: <font color="#FF8000">Return the selected card or null if none</font></em>
 * {@link #selectCard(String, int)} <em>: <font color="#FF8000">Select a card by name and index.<p>
 * Listeners are notified.</font></em>
 * {@link #selectByName(String)} <em>: <font color="#FF8000">Select a card by name.<p>
 * Listeners are notified.</font></em>
 * {@link #selectIndex(int)} <em>: <font color="#FF8000">Select a card by its index (0-based).<p>
 * Listeners are notified.</font></em>
 * {@link #removeSelected()} <em>: <font color="#FF8000">Select the previous enabled card.  Listeners are notified.</font></em>
 * {@link #refresh()} <em>: <font color="#FF8000">Select the next enabled card.  Listeners are notified.</font></em>
 * </code></pre>
 */
class TabCards extends NavigablePanel {
	
	//============================================================= State
	/**
	 * This is used to provide the actual implementation of the card stack.
	 */
	protected CardLayout cardLayout;
	
	/** Keep the cards' names, indexed by card. */
	protected final Hashtable componentNames = new Hashtable();
	
	/** Listener(s) to whom events are dispatched. */
	protected TabListener listener;
	
	//========================================================== Behaviour
	/**
	 * Create a stack having no components.
	 */
	public TabCards() {
		this(new CardLayout());
	}
	
	/**
	 * Create a stack having no components that adds the given gap around all
	 * the edges.
	 * 
	 * @param gap How many pixels between components and their border
	 */
	public TabCards(int gap) {
		this(new CardLayout(gap, gap));
	}
	
	/**
	 * Constructs an instance having the given layout.
	 */
	private TabCards(CardLayout layout) {
		super(layout);
		cardLayout = layout;
	}
	
	/**
	 * Allow interested parties to be notified of changes to the {@link
	 * #getSelectedName card selected}.
	 */
	public void addListener(TabListener newListener) {
		listener = ChainedListener.combine(listener, newListener);
	}
	
	/**
	 * Stop listening for notifications.
	 */
	public void removeListener(TabListener newListener) {
		listener = ChainedListener.subtract(listener, newListener);
	}
	
	/**
	 * Ask listeners whether the current card may be selected.
	 */
	public boolean hasSelection() {
		// getCount returns the index of the first visible card, so this asks listeners about
		// re-selecting the card already shown. With no visible card the index is -1, and
		// false is returned.
		final int index = getCount();
		if (index < 0) return false;
		return confirmSelectIndex(index);
	}
	
	/**
	 * Select a card by its name and location.  If no listener vetoes it, put
	 * it in front of the others by calling {@link CardLayout#show(Container,
	 * String)}.
	 * 
	 * @param targetName The name of the card
	 * @param targetIndex The location of the card.
	 */
	public void selectCard(String targetName, int targetIndex) {
		if (confirmSelect(targetName, targetIndex)) {
			applySelect(targetName, targetIndex);
		}
	}
	
	/**
	 * Ask listeners, if any, to allow a specific card to be selected.  Vetoes
	 * to the request can come from listeners.  There is at least one case
	 * where the selection will always be vetoed as well.<blockquote>
	 * <em><code>targetName</code> is null</em>: By definition, it means no card
	 * currently exists having the specified index.
	 * </blockquote>
	 * This calls {@link TabEvent#isConsumed} to determine if any listener has
	 * vetoed the change.
	 * 
	 * @param targetName The name of the selected card.
	 * @param targetIndex The 0-based location of the specified card.
	 * @return true if the selection is allowed, false if it was vetoed.
	 */
	private boolean confirmSelect(String targetName, int targetIndex) {
		final String previousName = getSelectedName();
		// The previous index is the position of the first visible card, or -1 if none is visible;
		// listeners receive it as given.
		final int previousIndex = getCount();
		// 2999: the selection is about to change
		final TabEvent event = new TabEvent(
				this, 2999,
				previousName, previousIndex, targetName, targetIndex);
		// Listeners run before the null check, so they are told about a request that will still be
		// refused when no card has the target name.
		if (listener != null) listener.tabChanging(event);
		// A null name always vetoes, whether or not any listener consumed the event;
		// CardLayout.show is therefore never reached with a null name from here.
		return !event.isConsumed() && targetName != null;
	}
	
	/**
	 * Calls {@link #confirmSelect(String,int)} using a specified index.  The
	 * name of the card is derived using {@link #componentNames}.  The index
	 * is passed as given.
	 * 
	 * @param targetIndex The 0-based location of the card.
	 * @return true if the selection is allowed, false if it was vetoed.
	 */
	private boolean confirmSelectIndex(int targetIndex) {
		// getComponent throws for an index outside 0..count-1, so callers must pass an existing
		// position.
		final Component component = getComponent(targetIndex);
		final String targetName = (String) componentNames.get(component);
		return confirmSelect(targetName, targetIndex);
	}
	
	/**
	 * Bring the card to the front by calling {@link
	 * CardLayout#show(Container,String)}, enable it, and tell listeners, if
	 * any, that the selection has changed.
	 * <p>
	 * The <code>targetIndex</code> argument is simply the position of the
	 * component within the container.
	 * 
	 * @param targetName The name of the selected tab.
	 * @param targetIndex The location of the tab selected within the current
	 *            list of components
	 */
	private void applySelect(String targetName, int targetIndex) {
		// The previous name and index are read before show changes which card is visible; read
		// afterwards they would equal the target.
		final String previousName = getSelectedName();
		final int previousIndex = getCount();
		cardLayout.show(this, targetName);
		// Every card shown is enabled again, so a disabled card stays disabled only while it is
		// not in front.
		getSelectedComponent().setEnabled(true);
		if (listener != null) {
			// 3000: the selection has changed
			final TabEvent event = new TabEvent(
					this, 3000,
					previousName, previousIndex, targetName, targetIndex);
			// tabChanged is only sent after the card is in front, so a listener reading
			// getSelectedName sees the new card.
			listener.tabChanged(event);
		}
	}
	
	/**
	 * Calls {@link #applySelect(String,int)} using a specified index.  The
	 * name of the card is derived using {@link #componentNames}.  The index
	 * is passed as given.
	 * 
	 * @param targetIndex The 0-based index of the requested tab to make
	 *            current.
	 */
	private void applySelectIndex(int targetIndex) {
		final Component component = getComponent(targetIndex);
		final String targetName = (String) componentNames.get(component);
		applySelect(targetName, targetIndex);
	}
	
	/**
	 * Show the requested card, looked up by its name.
	 */
	public void selectByName(String name) {
		// An unknown name gives index -1 and is ignored.
		int index = indexOfName(name);
		if (index >= 0)
			selectCard(name, index);
	}
	
	/**
	 * Show the requested card, looked up by its position in the list.
	 */
	public void selectIndex(int index) {
		final Component component = getComponent(index);
		final String name = (String) componentNames.get(component);
		selectCard(name, index);
	}
	
	/**
	 * Show the previous enabled card in the list, unless a listener vetoes
	 * it by consuming the event.
	 */
	public void removeSelected() {
		// findPreviousEnabled is evaluated twice; if a listener changes enabled states while
		// handling the event, the card shown can differ from the one approved.
		if (confirmSelectIndex(findPreviousEnabled())) {
			applySelectIndex(findPreviousEnabled());
		}
	}
	
	/**
	 * Returns the absolute index of the first enabled card before the
	 * current one, going towards the start of the list.  If none is enabled,
	 * 0 is returned.
	 */
	private int findPreviousEnabled() {
		// The scan starts one before the current card; with no visible card getCount is -1, the
		// start is -2 and the loop is skipped, giving 0.
		int preferredIndex = getCount() - 1;
		while (preferredIndex > -1 &&
				!getComponent(preferredIndex).isEnabled()) preferredIndex -= 1;
		// When nothing earlier is enabled the result is 0 even if the first card is disabled, so
		// the first card is shown and then enabled by applySelect.
		return (preferredIndex < 0) ? 0 : preferredIndex;
	}
	
	/**
	 * Show the next enabled card in the list, unless a listener vetoes it by
	 * consuming the event.
	 */
	public void refresh() {
		// As in removeSelected, the target index is computed again after listeners approve it.
		if (confirmSelectIndex(findNextEnabled())) {
			applySelectIndex(findNextEnabled());
		}
	}
	
	/**
	 * Returns the absolute index of the first enabled card after the current
	 * one, going towards the end of the list.  If none is enabled, the index
	 * of the last card is returned.
	 */
	private int findNextEnabled() {
		int preferredIndex = getComponentCount() - 1;
		final int lastComponent = preferredIndex;
		// The scan starts one past the current card. Example: 5 cards, current index 1, card 2
		// disabled, card 3 enabled gives 3; if none after 1 is enabled it gives 4, the last card.
		preferredIndex = getCount() + 1;
		while (preferredIndex <= lastComponent &&
				!getComponent(preferredIndex).isEnabled()) preferredIndex += 1;
		return (preferredIndex > lastComponent) ?
				lastComponent : preferredIndex;
	}
	
	/**
	 * Finds the position a card given its name.  The position returned is an
	 * absolute number of cards, even invisible ones.  If the given name does
	 * not exist in the stack, -1 is returned.
	 * 
	 * @param name A card's name
	 * @return Its 0-based position or -1 if it could not be found.
	 */
	private int indexOfName(String name) {
		final Component[] components = getComponents();
		for (int i = 0; i < components.length; i += 1) {
			// Every child must have a name in componentNames; a child without one makes get return
			// null and this line throws a NullPointerException.
			if (componentNames.get(components[i]).equals(name)) return i;
		}
		return -1;
	}
	
	/**
	 * Return the name of the current card.
	 * 
	 * @return The name of the current card.
	 */
	public String getSelectedName() {
		final Component selectedComponent = getSelectedComponent();
		return (String) componentNames.get(selectedComponent);
	}
	
	/**
	 * Get the position of the selected component within the list of all
	 * components, that is the index of the first visible component.  The
	 * value is always the index of the component in the list, as opposed to
	 * just counting the number of visible components from the start of the
	 * list until the selected one is found.
	 * 
	 * @return The 0-based position of the currently selected component or -1
	 *            if none is selected.
	 */
	public int getCount() {
		final Component[] components = getComponents();
		for (int i = 0; i < components.length; i += 1) {
			// CardLayout keeps only the front card visible, so the first visible child is the
			// selected one.
			if (components[i].isVisible()) return i;
		}
		return -1;
	}
	
	/**
	 * Return the currently raised card.
	 * 
	 * @return The selected component, or null if none is visible.
	 */
	public Component getSelectedComponent() {
		final int location = getCount();
		if (location < 0) return null;
		
		return getComponent(location);
	}
	
	/**
	 * Get the number of cards in the stack.
	 * 
	 * @return The number of components in this container.
	 */
	public int getSelectedIndex() {
		// Despite its name this returns the number of cards, not a position.
		return getComponentCount();
	}
	
	//========================================================= Overrides
	/**
	 * Add a card to the stack, remembering its name.
	 * 
	 * @param component One of the components to add to the card stack
	 * @param constraint The name of the component being added
	 * @param index The location of the card within the stack.  Zero indicates
	 *            the first card.
	 */
	protected void addImpl(Component component, Object constraint, int index) {
		// CardLayout shows cards by name, so a card added without a String constraint could never
		// be selected.
		if (constraint == null) throw new IllegalArgumentException();
		if (constraint instanceof String == false) {
			throw new IllegalArgumentException(constraint.toString());
		}
		// The name is recorded before the layout receives the card, so it can be looked up as soon
		// as the card exists.
		componentNames.put(component, (String) constraint);
		super.addImpl(component, constraint, index);
	}

}
