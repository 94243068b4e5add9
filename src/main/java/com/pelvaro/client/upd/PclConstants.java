package com.pelvaro.client.upd;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * A set of constants shared throughout the package. 
 */
public interface PclConstants {
	/**
	 * <i> esc </i>
	 * Escape
	 */
	public static final char ESC_CHAR = 27;

	/**
	 * <i> ff </i>
	 * Form Feed
	 */
	public static final char FORM_FEED_CHAR = 12;

	/**
	 * <i> lf </i>
	 * Line Feed
	 */
	public static final char LINE_FEED_CHAR = 10;

	/**
	 * <i> cr </i>
	 * Carriage Return
	 */
	public static final char CARRIAGE_RETURN_CHAR = 13;
	
	/**
	 * Numeric value 1, typed as a byte
	 */
	public static final byte VALUE_ONE = 1;
	
	/**
	 * Numeric value 2, typed as a byte
	 */
	public static final byte VALUE_TWO = 2;
	
	/**
	 * Numeric value 3, typed as a byte
	 */
	public static final byte VALUE_THREE = 3;
	
	/**
	 * Two-entry color model: white and black.
	 */
	public static final ColorModel DEFAULT_COLOR_MODEL = 
		new IndexColorModel(8,2,new byte[]{-1,0},new byte[]{-1,0},new byte[]{-1,0},-1);
	
	/**
	 * Flag value 1.
	 */
	public static final byte FLAG_ONE = 1;
	
	/**
	 * Constant for a default value.
	 */
	public static final byte DEFAULT_FLAG = 0;
	
	/**
	 * Constant for a reset value.
	 */
	public static final byte RESET_FLAG = 0;
	
	/**
	 * Constant for a set value.
	 */
	public static final byte SET_FLAG = 1;

	/**
	 * Paper widths in inches.
	 */
	public static final double PAPER_WIDTHS_INCHES[] = { 8.267716527, 8.5 }; 
}
