package com.pelvaro.client.util;

import java.text.BreakIterator;
import java.text.CharacterIterator;

/**
 * A <code>BreakIterator</code> wrapper that moves the breaks of the wrapped
 * iterator past backslashes and Japanese full stops.
 */

public class JapaneseBreakIterator extends BreakIterator {
	private final BreakIterator delegate;

	private CharacterIterator text;

    public JapaneseBreakIterator(BreakIterator delegate) {
        this.delegate = delegate;
    }
    private int adjustForward(int offset) {
    	if (offset == DONE) {
    		return offset;
    	}

		if (offset < text.getBeginIndex()) {
			return text.getBeginIndex();
		} else if (offset >= text.getEndIndex()) {
			return text.getEndIndex();
		}

		switch (text.setIndex(offset)) {
			case 0x5c:
				// a backslash: skip to the next break
			    return next();
			case 0x3002:
				// ideographic full stop
			case 0xff61:
				// halfwidth ideographic full stop
				return offset + 1;
			default:
				// nothing to do otherwise
			    return offset;
		}
    }
    private int adjustBackward(int offset) {
    	if (offset == DONE) {
    		return offset;
    	}

		if (offset < text.getBeginIndex()) {
			return text.getBeginIndex();
		} else if (offset >= text.getEndIndex()) {
			return text.getEndIndex();
		}

		switch (text.setIndex(offset)) {
			case 0x5c:
				// a backslash: skip to the previous break
			    return previous();
			case 0x3002:
				// ideographic full stop
			case 0xff61:
				// halfwidth ideographic full stop
				return offset + 1;
			default:
				// nothing to do otherwise
			    return offset;
		}
    }
    public int current() {
    	int offset = delegate.current();
    	if (text != null && offset > text.getBeginIndex() && offset < text.getEndIndex()) {
    		switch (text.setIndex(offset)) {
    			case 0x3002:
    				// ideographic full stop
    			case 0xff61:
    				// halfwidth ideographic full stop
    				return offset + 1;
    		}
    	}
    	return offset;
    }

    public int first() {
        // the start of the text is no break between pieces: a leading backslash stays in the first
        return delegate.first();
    }

    public int last() {
        return adjustBackward(delegate.last());
    }

    public int next() {
        return adjustForward(delegate.next());
    }

    public int next(int n) {
        return adjustForward(delegate.next(n));
    }

    public int previous() {			
        return adjustBackward(delegate.previous());
    }
    
    public int following(int offset) {
        return adjustForward(delegate.following(offset));
    }

    public CharacterIterator getText() {
        return delegate.getText();
    }
    
    public void setText(CharacterIterator text) {
        delegate.setText(text);
        this.text = text;
    }
    
    public void setText(String string) {
    	delegate.setText(string);
    	text = getText();
    }
}
