/*
 * Lets the user give a name either as free text or by picking from a list. Two radio checkboxes
 * choose the mode, and a CardLayout shows the matching text field or Choice. Switching modes
 * carries the current value across, and getValue reads from whichever side the choice checkbox
 * selects. addChoiceItem fills the list; removeAll empties it and falls back to text mode.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import com.pelvaro.client.widgets.Anchor;
import com.pelvaro.client.widgets.StackLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;

public class NameChooser extends Panel implements ItemListener {
	
    private final CheckboxGroup 
    	radioGroup = new CheckboxGroup();
    
    protected final Checkbox 
    	choiceCheckbox, textCheckbox;
    
    protected final Choice 
    	choiceBox = new NamedChoice();
    
    protected final TextField 
    	textField 	= new TextField();
    
    private final CardLayout 
    	cardLayout = new CardLayout();
    
    private final Container 
    	cardPanel = new Panel(cardLayout);

    public NameChooser(String text, String choice) {
		this.choiceCheckbox = new Checkbox(choice, this.radioGroup, false);
		this.textCheckbox 	= new Checkbox(text, this.radioGroup, true);
		setLayout(new BorderLayout());
		Container panel = new Panel(new StackLayout(Anchor.LEFT, Anchor.CENTER, 0));
		panel.add(this.textCheckbox);
		panel.add(this.choiceCheckbox);
		add("North", panel);
		this.cardPanel.add("text", this.textField);
		this.cardPanel.add("choice", this.choiceBox);
		add("Center", this.cardPanel);
		this.choiceCheckbox.addItemListener(this);
		this.textCheckbox.addItemListener(this);
		// This calls the overridden removeAll, not Container's. The child components stay in
		// place, and the panel starts with an empty list, a disabled choice checkbox and text
		// mode.
		removeAll();
	}

    //add key listeners to underling components
	public void addKeyListener(KeyListener listener) {
		this.choiceCheckbox.addKeyListener(listener);
		this.textCheckbox.addKeyListener(listener);
		this.choiceBox.addKeyListener(listener);
		this.textField.addKeyListener(listener);
	}
	//remove key listeners to underling components
	public void removeKeyListener(KeyListener listener) {
		this.choiceCheckbox.removeKeyListener(listener);
		this.textCheckbox.removeKeyListener(listener);
		this.choiceBox.removeKeyListener(listener);
		this.textField.removeKeyListener(listener);
	}

	public void addChoiceItemListener(ItemListener listener) {
		this.choiceBox.addItemListener(listener);
	}
	public void removeChoiceItemListener(ItemListener listener) {
		this.choiceBox.removeItemListener(listener);
	}
	public void addChoiceItem(String item) {
		this.choiceBox.add(item);
		this.choiceCheckbox.setEnabled(true);
		// once a second item exists, select it and then the first one again
		if(choiceBox.getItemCount() == 2){
			choiceBox.select(1);
			choiceBox.select(0);
		}
	}
	public void removeAll() {
		this.choiceCheckbox.setEnabled(false);
		setChoiceMode(false);
		this.choiceBox.removeAll();
	}
	public void setValue(String value) {
		// Null counts as empty text. Choice.select leaves the selection unchanged when no item
		// matches, so the equality test afterwards shows whether the value is in the list.
		if (value == null) {
			value = "";
		}
		this.choiceBox.select(value);
		if (value.equals(this.choiceBox.getSelectedItem())) {
			setChoiceMode(true);
			// Selected a second time because setChoiceMode(true) may have reselected using the
			// text field's text if the text card was showing.
			this.choiceBox.select(value);
		} else {
			setChoiceMode(false);
			this.textField.setText(value);
		}
	}
	public void selectChoiceIndex(int index){
		//force to choiceMode
		setChoiceMode(true);

		this.choiceBox.select(index);
	}
	public void setChoiceMode(boolean choiceMode) {
		// Visibility tells which card is showing now. Leaving the choice card copies its selection
		// into the text field; leaving the text card tries to select the typed text, so typing an
		// existing item and switching keeps that item selected.
		boolean needSelectChoice = !choiceMode && this.choiceBox.isVisible();
		boolean needSelectText = choiceMode && this.textField.isVisible();
		if (needSelectText) {
			this.choiceBox.select(this.textField.getText());
		}
		this.choiceCheckbox.setState(choiceMode);
		this.textCheckbox.setState(!choiceMode);
		this.cardLayout.show(this.cardPanel, choiceMode ? "choice" : "text");
		if (needSelectChoice) {
			String value = this.choiceBox.getSelectedItem();
			if (value != null) {
				this.textField.setText(value);
			}
		}
	}
	public String getValue() {
		if (this.choiceCheckbox.getState()) {
			return this.choiceBox.getSelectedItem();
		}
		return this.textField.getText();
	}
	public int getChoiceCount() {
		return this.choiceBox.getItemCount();
	}
	public void itemStateChanged(ItemEvent event) {
		// Both checkboxes share one group, so the choice checkbox's state alone decides the mode.
		setChoiceMode(this.choiceCheckbox.getState());
	}
}
