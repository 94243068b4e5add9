/*
 * Routes font downloads and drawing to the font registered under the currently selected id, which
 * starts at 0. Callers set the font id before addFont and the character code before download. A
 * RasterHeader datum must arrive before any ByteArrayDatum continuation, which is appended to that
 * header's data. Both draw and download throw when no font is registered under the current id.
 */
package com.pelvaro.client.upd.datatypes;

import java.awt.Graphics2D;
import java.util.Hashtable;

import com.pelvaro.client.upd.PclExecutionException;

public class FontState {
  private Integer fontId;
  private int charCode;
  private Hashtable fonts;
  
  private final RenderContext context;

  public FontState(RenderContext context) {
    this.context = context;
    this.fontId = new Integer(0);  // the default font
    this.fonts = new Hashtable(10);
  }

  public void setFontId(int fontId) 
    { this.fontId = new Integer(fontId); }

  public void setCharCode(int charCode) 
    { this.charCode = charCode; }
    
  /**
   * Replaces any font already stored under the current id.
   */
  public void addFont(FontBase font) 
    { this.fonts.put(this.fontId, font); }
  
  public void download(Datum data) 
    throws PclExecutionException 
  {
    FontBase font = (FontBase)this.fonts.get(this.fontId);
    if(null == font) throw new PclExecutionException("***Font header not uploaded yet");
    if(data instanceof RasterHeader) {
      if(font.characters.size() <= this.charCode) {
        // Grows past the code with 32 spare slots so that not every new code resizes the vector:
        // code 65 on an empty vector gives size 97.
        font.characters.setSize(this.charCode + 32);
      }
      font.characters.set(this.charCode, data);
    }
    else if(data instanceof ByteArrayDatum) {
      ByteArrayDatum fdata = (ByteArrayDatum)data;
      RasterHeader header = (RasterHeader)font.characters.get(this.charCode);
      if(null == header) {
        throw new PclExecutionException("***Continuation with no character to add to");
      }
      // Joins the stored bytes followed by the continuation, then swaps the new array into the
      // header.
      byte[] nbytes = new byte[fdata.data.length + header.data.length];
      System.arraycopy(header.data, 0, nbytes, 0, header.data.length);
      System.arraycopy(fdata.data, 0, nbytes, header.data.length, fdata.data.length);
      header.data = nbytes;
    }
  }

  public void draw(RasterBytes bytes, Graphics2D g, RenderContext context) 
    throws PclExecutionException 
  {
    FontBase font = (FontBase)this.fonts.get(this.fontId);
    if(null == font) throw new PclExecutionException("***Font header not uploaded yet");
    font.draw(bytes, g, context);
  }
  
}
