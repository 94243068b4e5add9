package com.pelvaro.client.pn.UI.AWT;

/**
 * Interface that must be implemented by any object that must respond to
 * the confirmation button of an input dialog.
 *
 * @see com.pelvaro.client.connections.UI.AWT.InputDialog
 */
public interface InputListener {
	/**
	 * target is the object given to the dialog, or the dialog itself when that was null.
	 */
	public void onConfirm(String value, Object target);
}
