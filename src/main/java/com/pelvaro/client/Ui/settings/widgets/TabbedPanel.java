package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

/**
 * <code>TabbedPanel</code> is a panel leaf view that contains a tab bar and
 * content panel.
 */
public final class TabbedPanel extends AbstractCardPanel implements ActionListener, KeyListener, ChangeListener
{
    /**
     * Pixel width of the bevel around the content and tabs. TabStrip's padding and BorderStyle's
     * gap also use it, so changing it moves both the layout and the painted edges.
     */
    final static int BORDER_WIDTH = 2;
    TabStrip tabStrip;
    AbstractCardPanel content;
    ClickableLabelPanel selectedTab = null;
    private Hashtable tabsByName = new Hashtable();

    /**
     * Construct an empty tabbed panel.
     */
    public TabbedPanel()
    {
        // The default card switcher takes no column count.
        this(new CardSwitcher());
    }

    /**
     * Construct a tabbed panel.
     * 
     * @param columns
     *            The value passed to the underlying card switcher.
     */
    public TabbedPanel(int columns)
    {
        this(new CardSwitcher(columns));
    }

    
    /**
     * Shared constructor. The content must be assigned before the TabStrip is built, because the
     * strip's layout reads owner.content to decide how wide a tab row may be.
     */
    private TabbedPanel(AbstractCardPanel n)
    {
        this.content = n;
        this.tabStrip = new TabStrip(this);

        GridBagLayout bag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(bag);

        // The tab bar
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // super.addImpl is used because this class's addImpl treats every added child as a new tab
        // and requires a String name.
        super.addImpl(this.tabStrip, null, -1);
        bag.setConstraints(this.tabStrip, c);

        // The content
        c.weighty = 1.0;
        // The insets leave a BORDER_WIDTH margin around the content, where paint draws the bevel.
        c.insets = new Insets(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH);
        super.addImpl(this.content, null, -1);
        bag.setConstraints(this.content, c);
        
        // Pass changes through
        this.content.addChangeListener(this);
    }


    /**
     * Paints panel including tab strip.
     */
    public void paint(Graphics g) 
    {
        super.paint(g);
    
        Color lite = getBackground().brighter();
        Color dark = getBackground().darker();
        Rectangle r = this.content.getBounds();
        int left = r.x;
        int right = r.x + r.width - 1;
        int top = r.y;
        int bottom = r.y + r.height - 1;
        
        // Draw the selected tab edges of the tab strip.
        Point tsO = this.tabStrip.getLocation();
        // Tab bounds are relative to the strip, so they are shifted into this panel's coordinates.
        // Nothing more is drawn until a tab is selected, which happens once any child has been added.
        ClickableLabelPanel selTab = getSelectedTab();
        if (selTab == null)
            return;
        Rectangle sel = selTab.getBounds();
        sel.translate(tsO.x, tsO.y);
        // The selected tab's span is widened by BORDER_WIDTH on each side, matching the wider
        // outline TabStrip paints for it.
        int stabLeft = sel.x - BORDER_WIDTH;
        int stabRight = sel.x + sel.width - 1 + BORDER_WIDTH;
    
        // Paint dark on right and bottom.
        g.setColor(dark);
        
        // With BORDER_WIDTH 2, each edge is two 1-pixel lines at offsets 1 and 2 outside the
        // content rectangle.
        for (int i = 1; i <= BORDER_WIDTH; i++)
        {
            // Right
            g.drawLine(right + i, top - BORDER_WIDTH, right + i, bottom + i);
    
            // Depressed tab
            g.drawLine(stabRight + i, top - (BORDER_WIDTH * 2), stabRight + i, top - i);
    
            // Bottom
            g.drawLine(left - i, bottom + i, right + i, bottom + i);
        }
    
        // Paint lite on left and above tabs.
        g.setColor(lite);
        
        // The light top edge is drawn only outside the selected tab's span, so that tab looks
        // joined to the content.
        for (int i = 1; i <= BORDER_WIDTH; i++)
        {
            // left
            g.drawLine(left - i, top - BORDER_WIDTH, left - i, bottom + i);
    
            // over tabs before selected tab
            if (left < stabLeft)
                g.drawLine(left, top - i, stabLeft - i, top - i);
    
            // over tabs after selected tab
            if (stabRight < right)
                g.drawLine(stabRight + i, top - i, right + i, top - i);
    
            // Depressed tab
            g.drawLine(stabLeft - i, top - (BORDER_WIDTH * 2), stabLeft - i, top - i);
        }
    }


    /**
     * Forward key events, re-dispatching only F1, Escape and Enter.
     */
    public void keyTyped(KeyEvent e)
    {
        dispatchKeyEvent(e);
    }

    
    /**
     * Forward key events, re-dispatching only F1, Escape and Enter.
     */
    public void keyReleased(KeyEvent e)
    {
        dispatchKeyEvent(e);
    }

    
    /**
     * Forward key events, re-dispatching only F1, Escape and Enter.
     */
    public void keyPressed(KeyEvent e)
    {
        dispatchKeyEvent(e);
    }

    
    /**
     * Only KEY_PRESSED and KEY_RELEASED events for F1, Escape and Enter are re-dispatched to this
     * panel. Typed events and every other key stop here.
     */
    private void dispatchKeyEvent(KeyEvent e)
    {
        int id = e.getID();
        boolean forward = true;
        if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED)
        {
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_F1:        // F1
                case KeyEvent.VK_ESCAPE:    // Escape
                case KeyEvent.VK_ENTER:     // Enter to invoke default action
                    break;

                default:
                    forward = false;
                    break;
            }
            if (forward)
                this.dispatchEvent(e);
        }
    }


    /**
     * Activates the specified tab and displays the associated content.
     * 
     * @param tab
     *            The tab.
     */
    void activateTab(ClickableLabelPanel tab)
    {
        // Only the selected tab is traversable, so focus traversal lands on a single tab.
        if (this.selectedTab != null)
            this.selectedTab.setTraversable(false);
        this.selectedTab = tab;
        this.selectedTab.setTraversable(true);
        // The strip is laid out again because BorderStyle moves the selected tab's row to the
        // bottom and raises that tab.
        this.tabStrip.doLayout();
        this.tabStrip.repaint();
        tab.requestFocus();
        repaint();
    }
    
    
    /**
     * Returns the currently selected tab.
     */
    ClickableLabelPanel getSelectedTab()
    {
        return this.selectedTab;
    }
    

    /**
     * Returns the name of the currently selected tab, or <code>null</code>
     * if none selected.
     */
    public String getSelectedTabName()
    {
        ClickableLabelPanel tab = getSelectedTab();
        return tab == null ? null : tab.getText();
    }


    /**
     * Handle selection events.
     */
    public void actionPerformed(ActionEvent evt)
    {
        // A tab click only changes the card. The tab itself is selected later, when content
        // reports the change through changed.
        showCard(evt.getActionCommand());
    }


    /**
     * Displays the named tab and its associated content panel.
     * 
     * @param name
     *            The name of the tab to display.
     */
    public void selectTab(String name)
    {
        // Tabs are keyed by the name given when the child was added. Adding a duplicate name
        // replaces the earlier map entry.
        ClickableLabelPanel tab = (ClickableLabelPanel) this.tabsByName.get(name);
        if (tab == null)
            throw new IllegalArgumentException("Tab not found: " + name);
        activateTab(tab);
    }


    public Insets getInsets()
    {
        return new Insets(5, 5, 5, 5);
    }


    /**
     * Each added child becomes a card in content plus a tab. The constraint must be a String tab
     * name; null or any other type is rejected. The same index goes to both, so tab order matches
     * card order.
     */
    protected void addImpl(Component c, Object constraints, int index)
    {
        if (constraints == null)
            throw new IllegalArgumentException();
        else if (!(constraints instanceof String))        
            throw new IllegalArgumentException(constraints.toString());
        
        String name = (String)constraints;
        
        ClickableLabelPanel tab;
        
        // The card and its tab are added under the tree lock, so layout never sees one without the
        // other.
        synchronized (getTreeLock())
        {
            this.content.add(c, name, index);
            tab = this.tabStrip.createTab(name, index);
        }
        
        this.tabsByName.put(name, tab);
        
        // The first tab added becomes the selected one.
        if (this.selectedTab == null)
            activateTab(tab);
    }
    
    
    // Delegated methods
    
    public void addChangeListener(ChangeListener cl)
    {
        // Listeners are registered directly on content, so they receive the same card-change
        // events this panel does.
        this.content.addChangeListener(cl);
    }


    public void removeChangeListener(ChangeListener cl)
    {
        this.content.removeChangeListener(cl);
    }


    public boolean canLeaveCurrent()
    {
        return this.content.canLeaveCurrent();
    }

    
    public void showCard(String name)
    {
        this.content.showCard(name);
    }
    

    public void showCard(int index)
    {
        this.content.showCard(index);
    }
    
    public void showPrevious()
    {
        this.content.showPrevious();
    }
    

    public void showNext()
    {
        this.content.showNext();
    }
    

    public Component getCurrentComponent()
    {
        return this.content.getCurrentComponent();
    }
    

    public String getCurrentName()
    {
        return this.content.getCurrentName();
    }
    
    public int getCurrentIndex()
    {
        return this.content.getCurrentIndex();
    }
    
    public int getCardCount()
    {
        return this.content.getCardCount();
    }
    
    
    public void changing(ValueChangeEvent evt)
    {
    }
    

    public void changed(ValueChangeEvent evt)
    {
        // This keeps the tab strip in step with the displayed card. It throws
        // IllegalArgumentException if the new card name has no tab.
        selectTab(evt.getNewLabel());
    }
}
