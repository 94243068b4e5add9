package com.pelvaro.client.Ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

/**
 * The farm browser's splash: a frame without borders, centred on the screen, that shows one panel
 * until the browser's first window or dialog closes it (TreeView's active frame).
 */
public class SplashScreen extends Frame
{
	public SplashScreen(Component panel)
	{
		setUndecorated(true);
		add("Center", panel);
		pack();
		Dimension screen = getToolkit().getScreenSize();
		Dimension size = getSize();
		setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
	}
}
