package com.pelvaro.client.upd;

import com.pelvaro.client.upd.datatypes.Operation;
import com.pelvaro.client.upd.datatypes.PageBreak;
import com.pelvaro.client.upd.datatypes.PclCommand;
import com.pelvaro.client.upd.datatypes.RasterBytes;
import com.pelvaro.client.upd.datatypes.Renderable;
import com.pelvaro.client.upd.datatypes.RenderContext;
import com.pelvaro.client.upd.datatypes.TileGrid;
import com.pelvaro.client.upd.datatypes.VerticalPosition;

import java.awt.Graphics;
import java.awt.Graphics2D;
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

/**
 * This takes an InputStream and returns a java.awt.print.Printable object,
 * which can be sent to the java printing subsystem.
 */
public class PclPrintable implements Printable, PclConstants {
	private PclParser parser;
	private RenderContext state;
	private int lastPage = -1;
	private LinkedList history;
	private boolean cached = false;
	private InputStream input;

	public PclPrintable(InputStream input) throws PrinterException {
		history = new LinkedList();
		// The parser is per thread, so a second PclPrintable built on the same thread reuses the
		// old parser and ignores this stream until reset().
		parser = PclParser.getInstance(input);
		state= RenderContext.current();

		// Load all the initializations of this PCL file.
		try {
			Operation op;
			// Runs commands until the first VerticalPosition, which ends the setup part of the
			// file. Ending the stream before that fails construction.
			do {
				op=parser.readOperation();
				if (op instanceof PclCommand) {
					((PclCommand)op).execute(state);
				}
			} while(!(op instanceof VerticalPosition));
		} catch (EOFException e){
			throw new PclPrintException("***PCL Initialization not complete");
		} catch (PclExecutionException e) {
			throw new PrinterException("***PCL Execution error: "+e);
		} catch (PclCharacterException e) {
			throw new PrinterException("***Invalid Character in PCL Stream: " + e);
		}
		this.input=input;
	}

	/**
	 * Releases the parser and render context cached for this thread.
	 */
	public void reset() {
		PclParser oldReader = parser;
		PclParser.release();
		RenderContext oldState = state;
		RenderContext.clearCurrent();
	}

	public HashPrintRequestAttributeSet getPrintAttributes(){
		HashPrintRequestAttributeSet javaprintattr = new HashPrintRequestAttributeSet();
		javax.print.attribute.standard.OrientationRequested orientation;
		// Portrait (0) unless the job sets it; values outside 0 to 3 map to null.
		switch((Integer)state.get("pagecontrol::orientation")){
			case 0: {
				orientation= javax.print.attribute.standard.OrientationRequested.PORTRAIT;
				break;
			}
			case 1: {
				orientation= javax.print.attribute.standard.OrientationRequested.LANDSCAPE;
				break;
			}
			case 2: {
				orientation= javax.print.attribute.standard.OrientationRequested.REVERSE_PORTRAIT;
				break;
			}
			case 3: {
				orientation= javax.print.attribute.standard.OrientationRequested.REVERSE_LANDSCAPE;
				break;
			}
			default: {
				orientation= null;
				break;
			}
		}
		javaprintattr.add(orientation);

		// One copy unless the job sets it.
		javaprintattr.add(new Copies((Integer)state.get("jobcontrol::copies")));
		javaprintattr.add(Fidelity.FIDELITY_TRUE);
		return javaprintattr;
	}
	
	/**
	 * PCL interface to render to a Printable object.
	 * 
	 * @param j_Graphics 
	 *            An instance of Graphics2D.
	 * @param j_PageFormat
	 *            The page format; its size sets up the tile grid of a new page.
	 * @param j_PageIndex
	 *            The index of the page to print.
	 * @throws PrinterException 
	 */
	public int print(Graphics j_Graphics, PageFormat j_PageFormat, int j_PageIndex) throws PrinterException {
		int pageIndex=j_PageIndex;
		if (! (j_Graphics instanceof Graphics2D )) {
				throw new PrinterException("***Not given a Graphics2D object!");
		}
		Graphics2D g2d = (Graphics2D) j_Graphics;
		boolean repeating=false;
		ListIterator historyIterator=null;
		g2d.setClip(null);
		java.awt.RenderingHints r=g2d.getRenderingHints();
		r.put(java.awt.RenderingHints.KEY_RENDERING,java.awt.RenderingHints.VALUE_RENDER_QUALITY);
		r.put(java.awt.RenderingHints.KEY_ALPHA_INTERPOLATION,java.awt.RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		r.put(java.awt.RenderingHints.KEY_INTERPOLATION,java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHints(r);
		// A page printed before is replayed from the cached operations.
		if(lastPage>=pageIndex){
			repeating=true;
			historyIterator=history.listIterator();
		} else {
			repeating=false;
			lastPage=pageIndex;
			history=new LinkedList();
			// The tile grid and raster state are reset only for a new page, so repeat calls draw
			// with the state the last page left.
			state.tileGrid=new TileGrid(j_PageFormat.getWidth(), j_PageFormat.getHeight());
			state.resetRasterState();
		}
		// Bit 0 is set for landscape orientations, 1 and 3.
		int orientation=((Integer)state.get("pagecontrol::orientation")).intValue() & 1;
		if(orientation!=0) {
			// 0.2 inches of margin
			g2d.translate(0.2 * 72, 0.2 * 72);
		}
		if(0.0 == state.scale) {
			// Computed once from the cursor resolution, then kept for later pages.
			state.scale = 72.0 / state.cursor.resolution;
		}
		// The page transform before scaling, restored by margin commands.
		state.transform = g2d.getTransform();
		g2d.scale(state.scale, state.scale);
		
		try {
			// Loop till we hit a form feed control character.
			Operation op = repeating ? (Operation)historyIterator.next() : parser.readOperation();
			// A replay runs through the cached operations and stops before the last one, which is
			// executed after the loop. Reading new data stops at the form feed.
			while(repeating&&historyIterator.hasNext() || !repeating&&!(op instanceof PageBreak)){
				// Strategy depends on the object in hand.
				if (op instanceof Renderable) {
					((Renderable)op).render(state,g2d);
					if(!repeating){
						history.add(op);
					}
				} 
				else {
					if (op instanceof PclCommand) {
						PclCommand command=(PclCommand)op;
						command.execute(state);
						// Only commands marked printable are cached for replay.
						if(!repeating && command.isPrintable()){
							history.add(command);
						}} 
					else {
						if (op instanceof RasterBytes) {
							state.fontState.draw((RasterBytes)op, g2d, state);
							if (! repeating ) {
								history.add(op);
							}
						}else{
							throw new PrinterException("***Printer on fire!!");
						}
					}
				}
				op = repeating ? (Operation)historyIterator.next() : parser.readOperation();
			}
			// Execute the terminating operation: the form feed, or the last cached operation when repeating.
			if (op instanceof PclCommand) {
				((PclCommand)op).execute(state);
			} else if (op instanceof Renderable) {
				((Renderable)op).render(state,g2d);
			} else {
				state.fontState.draw((RasterBytes)op, g2d, state);
			}
			if(!repeating){
				history.add(op);
			}
			return Printable.PAGE_EXISTS;
		} catch (EOFException e){
			// End of stream: the page in progress exists only if it drew anything.
			return !repeating && !state.tileGrid.isEmpty() ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
		} catch (PclExecutionException e) {
			throw new PrinterException("***PCL Execution error: "+e);
		} catch (PclCharacterException e) {
			throw new PrinterException("***Invalid Character in PCL Stream: " + e);
		}
	}
}
