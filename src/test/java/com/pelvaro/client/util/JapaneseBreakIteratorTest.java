package com.pelvaro.client.util;

import static org.junit.Assert.assertEquals;

import java.text.BreakIterator;

import org.junit.Test;

/** The line breaks that wrapped texts (dialogs, wizard errors) are cut at. */
public class JapaneseBreakIteratorTest {
    @Test
    public void piecesJoinToTheWholeTextThatStartsWithABackslash() {
        String text = "\\/;:*?<>|[]{}= not allowed";
        BreakIterator breaks = new JapaneseBreakIterator(BreakIterator.getLineInstance());
        breaks.setText(text);
        StringBuilder joined = new StringBuilder();
        for (int start = breaks.first(), end = breaks.next(); end != BreakIterator.DONE; start = end, end = breaks.next())
            joined.append(text, start, end);
        assertEquals(text, joined.toString());
    }
}
