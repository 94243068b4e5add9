package com.pelvaro.client.Ui.settings.widgets;

import java.awt.Choice;
import java.awt.Component;
import java.awt.event.KeyListener;

/**
 * Choice that implements ComboBox, so all menu-choice widgets can
 * take key listeners and be used as components.
 */
public class ChoiceField extends Choice implements ComboBox
{
 /**
  * Lets Choice and MenuButtonChoice be handled alike through ComboBox.
  */
 public void attachKeyListener(KeyListener ctp)
 {
  addKeyListener(ctp);
 }
 public Component asComponent()
 {
  return (Component)this;
 }
}
