package com.pelvaro.client.help;

/**
 * A string with a position within a document.
 */
class PositionedText {

    private String text;
    private int position;

    public PositionedText(String s, int p) {
        text = s;
        position = p;
    }

    int getPosition() {
        return position;
    }

    String getText() {
        return text;
    }

    void setPosition(int p) {
        position = p;
    }

}
