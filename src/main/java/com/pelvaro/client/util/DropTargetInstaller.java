/*
 * Attaches a drag-and-drop target to a component through reflection, so this class still loads
 * where java.awt.dnd is absent. The listener is a RejectingDropListener created by name, and any
 * failure leaves the component unchanged.
 */
package com.pelvaro.client.util;

import java.awt.Component;
import java.lang.reflect.Constructor;

/**
 * DropTargetInstaller is to assist association of a DropTarget with a Component
 * if the JDK supports this. Any failure is ignored.
 */
public class DropTargetInstaller {

	private DropTargetInstaller() {
	}
	
	public static void installDropTarget(Component component) {

		final String dropTargetName = "java.awt.dnd.DropTarget";
		final String dropTargetListenerName = "java.awt.dnd.DropTargetListener";
		final String rejectingListenerName = "com.pelvaro.client.util.RejectingDropListener";
		try {
			final Class dropTarget = Class.forName(dropTargetName);
			final Class dropTargetListener = Class.forName(dropTargetListenerName);
			final Class rejectingListenerClass = Class.forName(rejectingListenerName);
			final Class componentClass = Component.class;
			final Constructor constructor = dropTarget.getConstructor(new Class[] { componentClass, dropTargetListener });
			// newInstance needs a public no-argument constructor on the listener class.
			Object listener = rejectingListenerClass.newInstance();
			// Constructing a DropTarget for a component registers it on that component, so the
			// result need not be kept.
			constructor.newInstance(new Object[] { component, listener });

		} catch (ClassFormatError | Exception exception) {
		}
	}
}
