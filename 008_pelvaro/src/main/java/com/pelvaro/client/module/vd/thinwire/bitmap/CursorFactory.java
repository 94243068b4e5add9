/*
 * Picks the cursor factory at run time. When the platform reports cursor support, create loads a
 * named implementation class by reflection and builds it with its no-argument constructor.
 * Otherwise, or when loading or instantiating fails, it falls back to MaskCursorFactory, which
 * maps cursor images onto predefined AWT cursors. Callers get a non-null factory from create and
 * then ask it to build, move or release cursors.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Platform;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * Cursor creator. If possible the class factory implementer can create
 * native cursors
 */
public abstract class CursorFactory
{
	/**
	 * Shared fallback that subclasses return when an image cannot be mapped to a cursor type.
	 */
	protected static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR); 
	
	private static final String implClassName = "com.pelvaro.client.module.vd.thinwire.bitmap.n";
		
	public static final CursorFactory create() {
		
		CursorFactory rvalue = null;
        if (Platform.hasCursorSupportFlag()) {
            try {
                Class<CursorFactory> cursorClass = (Class<CursorFactory>)Class.forName(implClassName);
                rvalue = (CursorFactory) cursorClass.newInstance();
            } catch (ClassNotFoundException x) {
                // Ignore, use default
            } catch (IllegalAccessException x) {
                
            } catch (InstantiationException x) {
   
            } catch (ClassFormatError x) {
            }
        }
        
		if (rvalue == null) {
			rvalue = new MaskCursorFactory();
		} 
		
		return rvalue;		
	}
	
	public abstract void release();
	
  public abstract Cursor createCursor(MaskImage im, MaskImage msk, ColorModel cm, Point hs);
  
  public abstract Cursor createCursor(byte[] data, byte[] bits, IndexColorModel cm, Point hs);
  
  public abstract Cursor createEmptyCursor(int w, int h, int bpp, Point hs);
  
  public abstract void moveCursor(int x, int y, int shape, Point hs, Cursor curs);


}
