package com.pelvaro.client.widgets;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Component;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * DialogWidget which is a descendant of Frame, showing a ProgressPanel.
 */

public 
final 
class ManagedFrame
extends Frame 
implements DialogWidget 
{
	private Component owner = null;

	private final ProgressPanel panel;

	public ManagedFrame(ActionListener cancelListener, String windowTitle) 
	{
		super(windowTitle);

		// The frame is centered on the screen between two pack() calls, then its size is fixed.
		setIconImage(StringUtils.getBigIcon());

		setBackground(SystemColor.control);
		panel = new ProgressPanel(cancelListener);
		add(panel);
		pack();
		ScreenBounds.centerOnComponent(this, null);
		pack();
		setResizable(false);
	}

	public ManagedFrame(Component owner, ActionListener cancelListener, String windowTitle) 
	{
		this(cancelListener, windowTitle);
		this.owner = owner;
	}

	//- DialogWidget implementation ---------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------------- Dialogwidget

	/* Documentation can be found on the interface. */
	public void showMessage(int state, String message) 
	{
		panel.setProgress(state, message);
	}

	/* Documentation can be found on the interface. */
	public void setText(String message) 
	{
		panel.setMessage(message);
	}

	/* Documentation can be found on the interface. */
	public void resetProgress() 
	{
		panel.reset();
	}

	/* Documentation can be found on the interface. */
	public void dismiss() 
	{
		setVisible(false);
		// Hiding also resets the panel, which detaches every cancel listener, so the next use must
		// call addCancelListener again.
		resetProgress();
	}

	/* De-iconifies the frame and centers it on the owner, if showing. */
	public void show()
	{
		// Restores the frame from iconified first, so showing it brings it up at normal size.
		setIconified(false);
		if (owner != null && owner.isShowing()) 
		{
			// Centering runs before and after super.show(), because the bounds can change once the
			// peer is created.
			ScreenBounds.centerOnComponent(this, owner);
		}
		super.show();
		if (owner != null && owner.isShowing()) 
		{
			ScreenBounds.centerOnComponent(this, owner);
		}
	}

	//--------------------------------------------------------------------------------------------------- DialogWidget

	/* Documentation can be found on the interface. */
	public void addCancelListener(ActionListener listener) 
	{
		panel.addCancelListener(listener);
	}

	/* Documentation can be found on the interface. */
	public void display() 
	{
		show();
	}

	//---------------------------------------------------------------------------------------------------------- helpers

	static Class frameClass;

	private void setIconified(boolean iconify) 
	{
		try 
		{
			// setState is called through reflection and the Frame class is cached in a static
			// field; any failure leaves the state as it was.
			Class cls = (frameClass != null ? frameClass : (frameClass = loadClass("java.awt.Frame")));
			Method mi = cls.getMethod("setState", new Class [] {Integer.TYPE});
			Field fi = cls.getField((iconify ? "ICONIFIED" : "NORMAL"));
			mi.invoke(this, new Object [] {new Integer(fi.getInt(null))});
		} 
		catch (Exception e) 
		{
			// Ignore.
		}
	}

	/**
	 * Enables or disables the cancel button.
	 */
	public void setCancelEnabled(boolean b) 
	{
		panel.setCancelEnabled(b);
	}

	/**
	 * Load the class with the given name.
	 */
	private static Class loadClass(String className) 
	{
		try 
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e) 
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
