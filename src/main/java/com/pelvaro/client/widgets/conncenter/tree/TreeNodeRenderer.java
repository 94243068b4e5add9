package com.pelvaro.client.widgets.conncenter.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;

/**
 * Widget-specific renderer that renders a TreeNode.
 */
public class TreeNodeRenderer
extends Component
implements NodeRenderer
{
    /** Tree Node being rendered. */
    private TreeNode node;

    /** True if node is selected. */
    private boolean selected;

    /** True if node is focused. */
    private boolean focused;

    /** True if the rendering paints the background with the background color. */
    private boolean paintBackground;

    /** Background color of focused selection. */
    private Color focusedSelectionBackground = SystemColor.textHighlight;

    /** Foreground color of selection. */
    private Color selectionForeground = SystemColor.textHighlightText;

    /** Background color of unfocused selection. */
    private Color unfocusedSelectionBackground = SystemColor.control;
    
    /** Width of the image icon. */
    private int imageWidth = 0;

    /** Height of the image icon. */
    private int imageHeight = 0;

    /** Width of the text. */
    private int textWidth = 0;

    /** Height of the text/ */
    private int textHeight = 0;

    /** Text string used for this render. */
    private String text = null;

    /** Pixels between the icon and the text. */
    private static int iconGap = 3;

    /** Total left margin. */
    private static int leftMargin = 6;
    /**
     * Observer for the icon images; also supplies the fallback font.
     */
    Component imageObserver;


    /**
     * Constructor for a local TreeNode rendering unit.
     * @param imageObserver Component used as image observer and for the
     * default font (typically the tree instance).
     */
    public TreeNodeRenderer(Component imageObserver) {
        this.imageObserver = imageObserver;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.widgets.conncenter.tree.NodeRenderer#render(java.lang.Object, boolean, boolean, boolean)
     */
    public void render(
        Object object,
        boolean selected,
        boolean paintBackground,
        boolean focused)
    {
        // The object must be a TreeNode, or this cast throws ClassCastException.
        this.node = (TreeNode)object;
        this.selected = selected;
        this.focused = focused;
        this.paintBackground = paintBackground;
        measureContent();
    }

    /**
     * Caches the icon and text sizes that paint and getSize use. An image that is still loading
     * can report -1, which paint later re-measures.
     */
    private synchronized void measureContent() {
        Image image = node.getCurrentIcon();
        if (image != null) {
            imageWidth = image.getWidth(imageObserver);
            imageHeight = image.getHeight(imageObserver);
        } else {
            imageHeight = 0;
            imageWidth = 0;
        }
        // Without text or a font, both text sizes are zero and the stored text string is cleared.
        if (node.getText() != null && getFont() != null) {
            FontMetrics fontMetrics =
                Toolkit.getDefaultToolkit().getFontMetrics(getFont());
            text = node.getText();
            textWidth = fontMetrics.stringWidth(text);
            textHeight = fontMetrics.getHeight();
        } else {
            text = null;
            textHeight = 0;
            textWidth = 0;
        }
    }

    /**
     * Return a reference to itself, as this component is reused to paint
     * every node.
     */
    public Component getComponent(){
        return this;
    }

    /**
     * Paints the tree node including the icon and its text, filling the text
     * background when selected or when background painting is requested.
     * @param graphics Graphics object that the component will paint itself onto.
     */
    public void paint(Graphics graphics) {

        Image image = node.getCurrentIcon();
        int left = getLocation().x;
        int top = getLocation().y;
        // Text starts after the margin, then after the gap and icon when an icon is present. For
        // example, a 16-pixel icon at left 0 gives 6 + 3 + 16 = 25.
        int textLeft = left + leftMargin;

        if (image != null) {
            if (imageWidth <= 0 || imageHeight <= 0) {
                measureContent();
            }
            graphics.drawImage(image, left + iconGap, top, imageObserver);
            textLeft += iconGap + imageWidth;
        }
        else {
            imageHeight = 0;
            imageWidth = 0;
        }

        if (text != null) {
            if (textWidth == 0 || textHeight == 0) {
                measureContent();
            }

            Color textColor;
            Color background;
            
            if (selected) {
                // An unfocused selection keeps the current graphics color for its text.
                textColor = focused ? selectionForeground : graphics.getColor();
                background = focused ? focusedSelectionBackground : unfocusedSelectionBackground;
            } else {
                textColor = graphics.getColor();
                background = getBackground();
            }      

            if (paintBackground || selected) { 
                graphics.setColor(background);
                // The fill starts one pixel left of the text and is 3 pixels wider than it.
                graphics.fillRect(textLeft - 1, top, textWidth + 3, textHeight);
            }

            graphics.setColor(textColor);

            graphics.setFont(getFont());
            graphics.drawString(
                text, textLeft, top + graphics.getFontMetrics().getAscent());
        }
    }

    /**
     * Returns the fixed size dimension of the rendering unit.
     */
     public Dimension getSize(){
         // Width adds the icon, text, gap, margin and 4 pixels of padding. For example, 16 + 50 +
         // 3 + 6 + 4 = 79.
         return new Dimension(
            imageWidth + textWidth + iconGap + leftMargin + 4,
            Math.max(textHeight,imageHeight));
    }

    /**
     * Returns the font of the current element, or the default tree font if none
     * is set.
     * @return font
     */
    public Font getFont(){
        // The node's font overrides the component font. If both are null, the observer's font is
        // used.
        Font font = super.getFont();
        if (node != null) {
            font = node.getFont();
        }
        return font == null ? imageObserver.getFont() : font;
    }
}
