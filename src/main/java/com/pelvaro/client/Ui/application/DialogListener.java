package com.pelvaro.client.Ui.application;

/**
 * This interface is that for getting  notifications from a Dialog object
 */

public interface DialogListener {

	/**
	 *  The property value when the OK button was pressed
	 */
	public final static int BUTTON_OK 	=	0x01;
	/**
	 *  The property value when the Cancel button was pressed
	 */
	public final static int BUTTON_CANCEL  =  0x02;
	/**
	 *  The property value when the Yes button was pressed
	 */
	public final static int BUTTON_YES 		=  0x04;
	/**
	 *  The property value when the No button was pressed
	 */
	public final static int BUTTON_NO 		=  0x08;
	/**
	 *  The property value when the Close button was pressed
	 */
	public final static  int BUTTON_CLOSE 	=  0x10;
	
	/**
	Notifies the user of the dialog object's status change
	*
	* @param  dialogSource  the source of the dialog notifying of status change.
	* @param  value a property value that shows the status of the dialog has changed.
	*/
	public void dialogUpdate(Object dialogSource, int value);
}
