/*
 * Wraps a PCL byte stream as a Printable so a Java print service can render it page by page. The
 * constructor runs the setup commands that come before the first VerticalPosition against the
 * GraphicsState from GraphicsState.getInstance. Each print call either reads from the reader up to
 * the next PageBreak, drawing and recording as it goes, or replays the recorded list when that
 * page index was already read. createAttributes reads orientation and copies from the same state,
 * so it reflects whatever the setup commands set.
 */
package com.pelvaro.client.upd;

import com.pelvaro.client.upd.datatypes.Drawable;
import com.pelvaro.client.upd.datatypes.GraphicsState;
import com.pelvaro.client.upd.datatypes.ListByteData;
import com.pelvaro.client.upd.datatypes.PageBreak;
import com.pelvaro.client.upd.datatypes.PclCommand;
import com.pelvaro.client.upd.datatypes.PrinterCommand;
import com.pelvaro.client.upd.datatypes.RasterPage;
import com.pelvaro.client.upd.datatypes.VerticalPosition;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.EOFException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.OrientationRequested;

/**
 * A PCL print job that is able to render itself onto any java graphics device.
 */

public class PclPrinter implements Printable {
    /**
     * Highest page index read from the stream so far; -1 until the first print call.
     */
    private int page = -1;
    /**
     * PclReader.open returns the reader already registered for the current thread while it is
     * still reachable, so printers built on one thread share a reader.
     */
    private PclReader reader;
    private GraphicsState state;
    /**
     * Commands of the most recently read page in stream order, kept for replay; only that one page
     * is held.
     */
    private LinkedList pageCommands = new LinkedList();
    private InputStream stream;

    /**
     * Constructs a PCL print job around the given print data stream.
     * @param stream the print stream.
     */
    public PclPrinter (InputStream stream) throws PrinterException {
    	PclCommand command;
	reader = PclReader.open(stream);
    	state = GraphicsState.getInstance();

        // Execute the leading commands up to the first vertical position command
        try {
	    // At least one element is read; text and other non-command elements before the first
	    // VerticalPosition are dropped.
	    do {
		command = reader.readElement();
		if (command instanceof PrinterCommand)
		    ((PrinterCommand)command).execute(state);
	    } while (!(command instanceof VerticalPosition));
	    
        } catch (EOFException end) {
            // Running out of data before any VerticalPosition means the setup commands never
            // finished.
            throw new PclDataException("***PCL Initialization not complete");
        } catch (PclExecutionException execution) {
	    throw new PrinterException("***PCL Execution error: " + execution);
        } catch (PclCharacterException character) {
	    throw new PrinterException("***Invalid Character in PCL Stream: " + character);
        }

        this.stream = stream;
    }

    public HashPrintRequestAttributeSet createAttributes () {
    	HashPrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
    	OrientationRequested orientation;
    	// Orientation codes 0 to 3 map in order to portrait, landscape, reverse portrait and
    	// reverse landscape; code 1, for example, gives LANDSCAPE.
    	switch (((Integer)state.getValue("pagecontrol::orientation")).intValue()) {
    	case 0:
	    orientation = OrientationRequested.PORTRAIT;
	    break;

    	case 1:
	    orientation = OrientationRequested.LANDSCAPE;
	    break;

	case 2:
	    orientation = OrientationRequested.REVERSE_PORTRAIT;
	    break;

	case 3:
	    orientation = OrientationRequested.REVERSE_LANDSCAPE;
	    break;

	default:
	    orientation = null;
	    break;
    	}
    	attrs.add(orientation);
    	attrs.add(new Copies(((Integer)state.getValue("jobcontrol::copies")).intValue()));
    	// Fidelity true asks the print service to reject the job rather than alter these
    	// attributes.
    	attrs.add(Fidelity.FIDELITY_TRUE);
    	return attrs;
    }

    //
    // Inherited from Printable
    //
    /* 
     * Write out the contents
     */
    public int print (Graphics graphics, PageFormat pageFormat, int pageIndex)
    throws PrinterException {
        if (!(graphics instanceof Graphics2D))
	    throw new PrinterException("***Not given a Graphics2D object!");
        
        Graphics2D g = (Graphics2D)graphics;
        // A null clip lets drawing reach the whole device surface.
        g.setClip(null);
        RenderingHints hints = g.getRenderingHints();
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHints(hints);

    	ListIterator iterator = null;
    	// A request for an index no higher than the last one read, such as pageIndex 2 after page
    	// 2, replays the stored list instead of reading further.
    	boolean present = page >= pageIndex;
    	if (present) {
	    iterator = pageCommands.listIterator();
    	} else {
	    page = pageIndex;
	    pageCommands = new LinkedList();

	    // A new page gets a tile grid sized from the page format and an emptied raster buffer, so
	    // rasters from the earlier page are not reused.
	    state.tileIndex = new RasterPage(pageFormat.getWidth(), pageFormat.getHeight());
	    state.resetRasterBuffer();
     	}

    	// Offset by 0.2 inch for odd (landscape) orientations
    	if (0 != (((Integer)state.getValue("pagecontrol::orientation")).intValue() & 1))
			g.translate(72*0.2, 72*0.2);
    	
        // The scale is derived once from the cursor resolution and maps device dots to points; at
        // 300 dots per inch it is 72 / 300 = 0.24.
        if (0.0 == state.scale)
	    state.scale = 72.0 / state.cursor.resolution;
    	g.scale(state.scale, state.scale);

    	PclCommand command;
    	try {
	    command = present ? (PclCommand)iterator.next() : reader.readElement();
	    // Fresh reads stop at the PageBreak; a replay stops before its last stored element, which
	    // is that PageBreak, so either way the break is executed after the loop.
	    while ((present && iterator.hasNext()) || !present && !(command instanceof PageBreak)) {

		if (command instanceof Drawable) {
		    ((Drawable)command).draw(state, g);
		    if (!present)
			pageCommands.add(command);
		} else if (command instanceof PrinterCommand) {
		    PrinterCommand printerCommand = (PrinterCommand)command;
		    printerCommand.execute(state);
		    // Only commands that report themselves active are kept for replay; raster start and
		    // transfer commands return false.
		    if (!present && printerCommand.isActive())
			pageCommands.add(printerCommand);
		} else if (command instanceof ListByteData) {
		    state.fontState.draw((ListByteData)command, g, state);
		    if (!present)
			pageCommands.add(command);
		} else {
		    throw new PrinterException("***Printer on fire!!");
		}
		command = present ? (PclCommand)iterator.next() : reader.readElement();
	    }

	    ((PrinterCommand)command).execute(state);
	    // Storing the PageBreak gives a later replay its final element.
	    if (!present)
		pageCommands.add(command);
	    return PAGE_EXISTS;
    	
        // Oops ... we ran out of data
        } catch (EOFException end) {
	    // End of data, even partway through a page, reports that no such page exists, which ends
	    // the job.
	    return NO_SUCH_PAGE;
        } catch (PclExecutionException execution) {
	    throw new PrinterException("***PCL Execution error: " + execution);
        } catch (PclCharacterException character) {
	    throw new PrinterException("***Invalid Character in PCL Stream: " + character);
    	}
    }
}
