/*
 * Keeps a Back button and a Next/Finish button in step with the card shown by the CardSwitcher
 * superclass. Every navigation, add and remove override calls the superclass first and then
 * updateButtons, which reads the new index and card count. The labels are read from
 * LocaleManager.pnStrings by the first instance and kept in static fields for the rest.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.settings.widgets.CardSwitcher;

import java.awt.Button;
import java.awt.Component;
import java.util.ResourceBundle;

/**
 * A WizardButtonPanel is a navigable panel with Back and Next/Finish buttons.
 * 
 */
public final class WizardButtonPanel extends CardSwitcher {
    /**
     * This is set as the next button's action command on the last card, so listeners can tell
     * Finish from Next.
     */
    public static final String OK_COMMAND = "OK";
    public static final String BACK_COMMAND = "BACK";
    public static final String NEXT_COMMAND = "NEXT";

    /**
     * This stays null until the first instance loads the labels, and the null test in initButtons
     * relies on that.
     */
    protected static ResourceBundle resourceBundle;
    private static String backLabel;
    private static String nextLabel;
    private static String finishLabel;

    private Button nextButton;
    private Button backButton;

    /**
     * The labels are read once from LocaleManager.pnStrings on first use and are then shared by all
     * instances.
     */
    private void initButtons(Button nextButton, Button backButton) {
        this.nextButton = nextButton;
        this.backButton = backButton;
        if (resourceBundle == null) {
            resourceBundle = LocaleManager.pnStrings;
            backLabel = new StringBuffer("< ").append(resourceBundle.getString(BACK_COMMAND))
                    .toString();
            nextLabel = new StringBuffer(resourceBundle.getString(NEXT_COMMAND)).append(" >")
                    .toString();
            finishLabel = resourceBundle.getString("FINISH");
        }
        // Only the back label is fixed here, because updateButtons sets the next label for the
        // current card.
        backButton.setLabel(backLabel);
        updateButtons();
    }

    /**
     * Creates the buttonviewer.
     */
    public WizardButtonPanel(Button okButton, Button backButton) {
        initButtons(okButton, backButton);
    }

    /**
     * Creates the buttonviewer.
     */
    public WizardButtonPanel(Button okButton, Button backButton, int separationGap) {
        super(separationGap);
        initButtons(okButton, backButton);
    }

    private void updateButtons() {
        int index = getCurrentIndex();
        // On the first card, back is disabled and focus is passed on, so a disabled button does
        // not keep the keyboard focus.
        if (index > 0) {
            backButton.setEnabled(true);
        } else {
            backButton.setEnabled(false);
            backButton.transferFocus();
        }
        // With 3 cards, index 2 gives Finish/OK and index 1 gives Next. With no cards, the count
        // minus one is -1, so the button shows Finish.
        if (index >= getComponentCount() - 1) {
            nextButton.setLabel(finishLabel);
            nextButton.setActionCommand(OK_COMMAND);
        } else {
            nextButton.setLabel(nextLabel);
            nextButton.setActionCommand(NEXT_COMMAND);
        }
    }

    /**
     * Each navigation override lets the superclass change the card first, so updateButtons sees
     * the new index.
     */
    public void showCard(String name) {
        super.showCard(name);
        updateButtons();
    }

    public void showCard(int index) {
        super.showCard(index);
        updateButtons();
    }

    public void showFirst() {
        super.showFirst();
        updateButtons();
    }

    public void showLast() {
        super.showLast();
        updateButtons();
    }

    public void showPrevious() {
        super.showPrevious();
        updateButtons();
    }

    public void showNext() {
        super.showNext();
        updateButtons();
    }

    /**
     * Adding or removing cards changes which card is last, so the button labels are refreshed
     * after each such change.
     */
    protected void addImpl(Component component, Object constraints, int index) {
        super.addImpl(component, constraints, index);
        updateButtons();
    }

    public void remove(int index) {
        super.remove(index);
        updateButtons();
    }

    public void remove(Component component) {
        super.remove(component);
        updateButtons();
    }

}
