/*
 * Builds PostScript print documents: the incoming stream is passed on with any PJL header
 * stripped. A standard paper size matching the page is recorded in the request attributes.
 */
package com.pelvaro.client.module.vd.printer;

import java.awt.print.PageFormat;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

class PostScriptDocFormat extends DocFormat
{
	private PrintRequestAttributeSet requestAttributes;

	
	PostScriptDocFormat()
	{
		super("PS");
	}
	
	
	Doc createDoc(InputStream is, PageFormat page, PrintService ps)
	{
		requestAttributes = new HashPrintRequestAttributeSet();
        // PageFormat measures in 1/72 inch, and 25400 is the MediaSize.INCH unit. A 612 by 792
        // page is searched as 8.5 by 11 inches.
        MediaSizeName m = MediaSize.findMedia((float)page.getWidth() / 72.0F, (float)page.getHeight() / 72.0F, 25400);
        // If no standard size is found, the request attributes stay empty.
        if (m != null)
            requestAttributes.add(m);
        return new SimpleDoc(new PjlStrippingInputStream(is), javax.print.DocFlavor.INPUT_STREAM.POSTSCRIPT, null);
	}
	
	
	/**
	 * Holds the set from the most recent createDoc and is null before the first one.
	 */
	PrintRequestAttributeSet getRequestAttributes()
	{
		return requestAttributes;
	}
	
	
}
