/*
 * Keeps the main windows opened over one configuration tree and closes the farm listener once the
 * last of them is removed. A single splash screen, shared by all instances through a static field,
 * is tracked separately, and setting a new one disposes the old one. showFindFrame opens another
 * window on the root node, titled with the selected farm's name.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.SplashScreen;
import com.pelvaro.client.pn.UI.AWT.ProgramNeighborhoodFrame;
import com.pelvaro.client.pn.UI.MainWindowHost;

import java.util.Vector;

public class TreeView
{
	public static final String FRAME_CONTROLLER_PREFIX = "FrameController    >";
	ConfigNode rootNode;
	FarmListener manager;
	Vector frames = new Vector();
	private static SplashScreen activeFrame = null;

	public TreeView(ConfigNode rn, FarmListener fl)
	{
		rootNode = rn;
		manager = fl;
	}

	public void removeFrame(MainWindowHost main)
	{
		frames.removeElement(main);
		ThreadTracker.unregister(main, 0);

		// Closing the listener persists and resets every farm, so this happens only after the last
		// window is removed.
		if(frames.isEmpty())
		{
			manager.close();
		}
	}

	/**
	 * Sets the specified ActiveFrame as the active frame.  Any previously active frame will
	 * be disposed.
	 * @param AF an ActiveFrame
	 */
	public synchronized static void setActiveFrame(SplashScreen AF)
	{
		// Both static methods lock the class, so replacing and closing the splash screen cannot
		// interleave.
		if (activeFrame != null)
			closeActiveFrame();
		activeFrame = AF;
	}

	/**
	 * Closes the active frame.
	 */
	public synchronized static void closeActiveFrame()
	{
		if (activeFrame != null)
		{
			activeFrame.setVisible(false);
			activeFrame.dispose();
			activeFrame = null;
		}
	}

	/*
	 * @return the active frame
	 */
	public SplashScreen getActiveFrame()
	{
		return activeFrame;
	}

	public void addFrame(MainWindowHost main)
	{
		frames.addElement(main);
		ThreadTracker.register(main);
	}

	public FarmListener getManager()
	{
		return manager;
	}

	public void showFindFrame()
	{
		MainWindowHost b = new ProgramNeighborhoodFrame();

		b.setView(this);

		((ProgramNeighborhoodFrame)b).setTitleSuffix((manager.getSelectedNode()!=null)?manager.getSelectedNode().getName():null);

		if(b!=null) {
			addFrame(b);
			b.setSelectedNode(rootNode);
		}
	}
}
