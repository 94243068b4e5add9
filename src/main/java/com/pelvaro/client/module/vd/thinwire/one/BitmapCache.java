/*
 * Keeps bitmap bytes in a pixel array addressed by tag, with one 5-byte header group per 2048-byte
 * slot describing what the slot holds, plus a separate index table of 32-byte entries. encodeRun
 * picks the byte position for a tag and kind and records the entry type and a provisional length;
 * the caller writes the bytes and then calls endRun to store the final length. lookupRun maps a
 * tag and kind back to the position and stored length, following slot links for chained 2048-byte
 * entries. The state, offset and key fields carry the open entry from encodeRun to endRun, so the
 * two must be called in that order.
 */
package com.pelvaro.client.module.vd.thinwire.one;

public final class BitmapCache {

	private static final String logPrefix = "RamCache>         ";
	
	private int slotCount;
	private int indexCount;
	
	private byte[] indexTable;
	private byte[] pixelData;
	private byte[] headers;
	
    private static final int TYPE_NONE = 0;
    private static final int TYPE_SHORT = 1;
    private static final int TYPE_LONG = 2;
    private static final int TYPE_RUN = 3;
    private static final int TYPE_FILL = 4;
    private static final int TYPE_COPY = 5;
    private static final int TYPE_RAW = 6;
    
    static final int KIND_NONE = 0;
    static final int KIND_SHORT = 1;
    static final int KIND_LONG = 2;
    static final int KIND_RUN = 3;
    static final int KIND_FILL = 4;
    
    private int state;
    private int offset;
    private int key;
    private int lastKey;
    private int cursor;
    private int lastIndex; 
    
	/**
	 * Sizes are given in bytes and divided into whole entries, dropping any remainder; for
	 * example, 5000 slot bytes give 2 slots.
	 */
	public BitmapCache(int indexBytes, int slotBytes) {

		allocateIndex(indexBytes / 32);
		allocateSlots(slotBytes / 2048);
	}

	public byte[] getIndexTable() {
		
		return indexTable;
	}
	
	public byte[] getPixelData() {
	   
	    return pixelData;	
	}
	
	private void allocateSlots(int slots) {

		if (this.slotCount == slots) return;
		
		this.slotCount = slots;
		state = TYPE_NONE;
		// With zero slots the header and pixel arrays are left unallocated.
		if (slotCount == 0) return;
		headers = new byte[5 * slotCount];
		
		pixelData = new byte[2048 * slotCount];
	}
	
	private void allocateIndex(int index) {

		if (this.indexCount == index) return;
		
		indexTable = new byte[32 * index];
	}
	
    /**
     * Returns the pixel-data position for tag of the given kind, or -1 for KIND_RUN and unknown
     * kinds, and marks the header for it. lastKey is cleared because the headers that lookupRun's
     * cursor relies on may change.
     */
    public final int encodeRun(int tag, int type, int length, int data) {

    	int point = -1;

    	lastKey = 0;
    	
    	switch (type) {
    		
		case KIND_NONE:

			switch (state) {
			
				case TYPE_SHORT:
				case TYPE_LONG:
				case TYPE_RAW:
					
					state = TYPE_NONE;
					// fall through and start a new chain at the tag slot

				case TYPE_NONE: {

					// A new chain starts in slot tag with a run header whose bytes 1-2 hold length
					// - 1, low byte first; for example, length 300 stores 0x2B, 0x01.
					offset = tag*5;
					key = tag;
					state = TYPE_RUN;
					headers[offset] = TYPE_RUN;
					
					int stored;
					if (length != 0) {
						stored = length - 1;
					} else {
						stored = 0;
					}
					
					headers[offset+1] = (byte) stored;
					headers[offset+2] = (byte) (stored>>8);
					break;
				}
				
				case TYPE_RUN:
				case TYPE_COPY:

					// Continuing a chain: a run head becomes a fill, bytes 1-2 of the current slot
					// become a link to slot data, and that slot becomes the new tail, marked raw
					// with its length, or copy when the length is 0.
					if (state == TYPE_RUN) {

						// Change the last run into a fill
						
						headers[offset] = TYPE_FILL;
					}
					
					// Link the current slot to the next one
					
					headers[offset+1] = (byte) data;
					headers[offset+2] = (byte) (data>>8);
					
					offset = data*5;

					if (length == 0) {
					
						headers[offset] = TYPE_COPY;
						state = TYPE_COPY;
	                	headers[offset + 1] = (byte) 0;
    					headers[offset + 2] = (byte) 0;
	                	
					} else {
					
						headers[offset] = TYPE_RAW;
						state = TYPE_RAW;
	                	headers[offset+1] = (byte) (length-1);
	                	headers[offset+2] = (byte) ((length-1)>>8);
					}
					break;
					
				default:
					break;
			}
			
			// Slots are 2048 bytes, so the position is data * 2048.
			point = data << 11;
			break;
    		
    		case KIND_SHORT:
    			
    			state = TYPE_LONG;
            	// Four 512-byte entries share one header group: byte 1 + (tag & 3) holds the low 8
            	// bits of length - 1, and bit 4 + (tag & 3) of byte 0 marks lengths over 256.
            	// Example: tag 6 with length 300 uses the group at 5, stores 43 in byte 8 and sets
            	// bit 6; lookupRun then gives 256 + 43 + 1 = 300.
            	offset = (tag>>2)*5;
            	key = tag;
            	
            	headers[offset] &= 0xf0;
            	headers[offset] |= TYPE_LONG;
            	headers[offset+1+(tag&3)] = (byte) (length-1);
            	
                // Upper bit of the length is kept in the high nibble of the header
            	
            	byte mask = (byte) (1<<(4+(tag & 3)));
            	
            	if (length > 256) {
            		headers[offset] |= mask;
            	} else {
            		headers[offset] &= ~mask;	
            	}
            	
            	point = tag<<9;
            	break;
            	
		case KIND_LONG:

			state = TYPE_SHORT;
			// Sixteen 128-byte entries share a group here, and no length is recorded.
			offset = (tag>>4)*5;
			key = tag;
			headers[offset] = TYPE_SHORT;
        	point = tag<<7;
			break;

		case KIND_RUN:
			
			point = -1;
			break;
			
		case KIND_FILL:
			
			state = TYPE_SHORT;
			// Eight 256-byte entries share a group here.
			offset = (tag>>3)*5;
			key = tag;
			headers[offset] = TYPE_SHORT;
			point = (tag<<8);
			break;
		
		default:
			
			point = -1;
			break;
	    }

    	return point;
    }
    
    /**
     * Writes runLength as the final length of the entry that encodeRun opened, leaves the stored
     * length alone when runLength is 0, and resets state. Returns false for the fill and none
     * states.
     */
    public boolean endRun(int runLength) {
    	
    	switch (state) {
    		
	    	case TYPE_SHORT:
	    		
	        	break;
	        	
	    	case TYPE_LONG:
	    		
	    		if (runLength > 0) {
		        	headers[offset+1+(key&3)] = (byte) (runLength-1);
		        	byte mask = (byte) (1<<(4+(key & 3)));
		        	if (runLength > 256) {
		        		headers[offset] |= mask;
		        	} else {
		        		headers[offset] &= ~mask;	
		        	}
	    		}
				break;
	    	
	    	case TYPE_RAW:
	    	case TYPE_RUN:

	    		if (runLength > 0) {
		    		
	    			headers[offset+1] = (byte) (runLength - 1);
		    		headers[offset+2] = (byte) ((runLength - 1)>>8);
	    		}
	    		break;
	    		
	    	case TYPE_FILL:
	    		
	    		state = TYPE_NONE;
	    		return false;
	    		
			// A copy tail becomes raw once its length is known.
			case TYPE_COPY:

				headers[offset] = TYPE_RAW;
				
	    		if (runLength > 0) {
		    		
	    			headers[offset+1] = (byte) (runLength - 1);
		    		headers[offset+2] = (byte) ((runLength - 1)>>8);
	    		}
	    		
	    		break;
    			
	    	default: 
	    		
	        	state = TYPE_NONE;
	        	return false;
    	}

    	state = TYPE_NONE;        	
    	
    	return true;
    }
    
    /**
     * Returns the byte position for tag and kind and writes the stored length into length[0]. For
     * KIND_NONE, index selects the entry that many links along the chain that starts at slot tag.
     */
    public int lookupRun(int tag, int type, int[] length, int index) {

    	int point = -1;
    	
    	switch (type) {
    		
    		case KIND_NONE: {
    			
    			int slot = 0;
    			
    			// Reuse the last position when the same chain is read again or advanced by one
    			
    			if (lastKey == tag) {
    				
    				if (index == lastIndex) {
    					
    	                // Only run and raw headers hold a length in bytes 1-2; in fill and copy
    	                // headers those bytes are a link or zero, so the length is reported as 0.
    	                if (headers[cursor] != TYPE_RUN && headers[cursor] != TYPE_RAW) {
    	                	length[0] = 0;
    	                } else {
    	                	length[0] = ((headers[cursor+1] & 0xff) + ((headers[cursor+2] & 0xff)<<8) + 1);
    	                }
    	                slot = cursor / 5;
    	                
    				} else if (index == lastIndex + 1) {
    					
    					// For the next index, one link is followed from the cached cursor instead
    					// of walking the chain again.
    					lastIndex++;
    					slot = (headers[cursor+1] & 0xff) + ((headers[cursor+2] & 0xff)<<8);
    					cursor = slot*5;
    					
    					if (headers[cursor] == TYPE_RAW) {
    						length[0] = ((headers[cursor+1] & 0xff) + ((headers[cursor+2] & 0xff)<<8) + 1);
    					} else {
    						length[0] = 0;
    					}
    				}
    			}
    			
    			// Otherwise walk the chain from its first slot
    			
    			if (slot == 0) {
    				
    				// Slot 0 also means "not resolved", so a result in slot 0 is recomputed by the
    				// full walk.
    				lastKey = tag;
    				lastIndex = index;
    				
    				int step = 0;
    				slot = tag;
    				cursor = slot*5;
    				
    				// Follows index links from the head; for example, index 2 reads the link in
    				// slot tag, then the link in the slot it names.
    				for (; step != index; step++) {
    					slot = (headers[cursor+1] & 0xff) + ((headers[cursor+2] & 0xff)<<8);
    					cursor = slot*5;
    				}
    				
    				if (headers[cursor] != TYPE_RUN && headers[cursor] != TYPE_RAW) {
    					length[0] = 0;
    				} else {
    					length[0] = ((headers[cursor+1] & 0xff) + ((headers[cursor+2] & 0xff)<<8) + 1);
    				}
    			}
    			
    			point = slot << 11;
    			break;
    		}
    		
    		case KIND_SHORT: {
    			
            	lastKey = 0;
            	
            	int entry = ((tag>>2)*5);
            	
            	if ((headers[entry] & (byte) (1<<(4+(tag & 3)))) != 0) {
            		length[0] = 256;
            	} else {
            		length[0] = 0;
            	}
            	
            	length[0] += (headers[entry+1+(tag&3)] & 0xff) + 1;

            	point = tag << 9;
            	break;
    		}
            	
    		case KIND_LONG: {

            	lastKey = 0;
            	
            	// No length is stored for this kind, so length[0] keeps whatever value the caller
            	// put there.
            	int entry = (tag>>4)*5;
                
            	point = tag << 7;
            	break;
    		}
    		
    		case KIND_RUN:
    			
            	lastKey = 0;
            	
            	point = -1;
            	break;
				
    		case KIND_FILL:
    			
            	lastKey = 0;

            	point = tag<<8;
            	break;
    			
    		default:
    			
            	point = -1;
            	break;
    	}

    	return point;
	}
}
