/*
 * Holds rendering state for one thread: an attribute map plus the cursor, font state, raster state
 * and tile grid that commands in this package share. current() finds the calling thread's context
 * through a weak reference in a static table, creating one when none exists or the old one has
 * been collected. Attribute reads fall back to a static defaults table and copy the default into
 * the instance map.
 */
package com.pelvaro.client.upd.datatypes;

import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import com.pelvaro.client.upd.PclConstants;

/**
 * Instances of this class contain state information that is used
 * to render the various PCL operations.
 */
public class RenderContext implements PclConstants {
  
  
  /**
   * This collection is used to track the various attributes that
   * may be modified using various operations. By default it is
   * empty, except for items listed in defaultAttributes table.
   */
  private Hashtable attributes = new Hashtable(50);


  /**
   * Maps each thread to a weak reference to its context; a context with no other strong reference
   * may be collected, and current() then builds a new one.
   */
  private static Hashtable defaultAttributes = new Hashtable(5);    
  /**
   * Defaults shared by every context; the shown code fills it only during static initialization.
   */
  private static Hashtable defaultAttributesTable = new Hashtable();
  static {
    defaultAttributesTable.put("pagecontrol::linetermination", new Integer(0));

    defaultAttributesTable.put("graphics::patternid", new Integer(0));
    defaultAttributesTable.put("graphics::patterntransparency", new Boolean(true));
    defaultAttributesTable.put("graphics::sourcetransparency", new Boolean(true));

    // default compression to zero (none)
    defaultAttributesTable.put("graphics::rastercompression", new Integer(0));

    // default raster resolution to 75 dpi
    defaultAttributesTable.put("graphics::rasterresolution", new Integer(75));
    
    defaultAttributesTable.put("pagecontrol::hmi", new Integer(12));
    defaultAttributesTable.put("pagecontrol::vmi", new Integer(8));

    defaultAttributesTable.put("pagecontrol::pagesize", new Integer(0));
    defaultAttributesTable.put("pagecontrol::orientation", new Integer(0));
    defaultAttributesTable.put("jobcontrol::copies", new Integer(1));

  }
  
  /**
   * These initializers run before the constructor body and pass this, so the cursor, font state
   * and raster state all read attributes from this context.
   */
  public CursorPosition cursor = new CursorPosition(this);
  public FontState fontState = new FontState(this);
  public RasterState rasterState = new RasterState(this);
  public double scale = 0d;  // scaling factor for coordinate system
  public AffineTransform transform;
  public final static Toolkit toolkit = Toolkit.getDefaultToolkit();
  public TileGrid tileGrid = new TileGrid();

  public static RenderContext current() {
    WeakReference wr = (WeakReference)defaultAttributes.get(Thread.currentThread()); 
    if(null != wr) {
      Object o = wr.get();
      if(null != o) return (RenderContext)o;
    }
    RenderContext rc = new RenderContext();
    defaultAttributes.put(Thread.currentThread(), new WeakReference(rc));
    return rc;
  }
  
  /**
   * The next current() call on this thread creates a fresh context.
   */
  public static void clearCurrent() 
    { defaultAttributes.remove(Thread.currentThread()); }

  private RenderContext() { }
  
  public void put(String key, int value) 
    { attributes.put(key, new Integer(value)); }
  
  public void put(String key, double value) 
    { attributes.put(key, new Double(value)); }

  public void put(String key, boolean value) 
    { attributes.put(key, new Boolean(value)); }
  
  public void put(String key, Object value) 
    { attributes.put(key, value); }

  public Object get(String key) {
    Object o = attributes.get(key);
    if(null == o) {
      o = defaultAttributesTable.get(key);
      // Because the default is copied in, remove() on that key restores the default at the next
      // get; a key with no default returns null.
      if(null != o) attributes.put(key, o);
    }
    return o;
  }

  public void remove(String key) 
    { attributes.remove(key); }

  /**
   * Replaces the attributes and per-document state but keeps scale, transform and tileGrid.
   */
  public void reset() {
    this.attributes = new Hashtable(50);
    this.fontState = new FontState(this);
    this.rasterState = new RasterState(this);
    this.cursor = new CursorPosition(this);
  }

  public void resetRasterState() 
    { this.rasterState = new RasterState(this); }  

}
