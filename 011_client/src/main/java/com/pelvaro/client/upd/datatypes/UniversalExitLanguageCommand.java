package com.pelvaro.client.upd.datatypes;

/**
 * Universal exit language command; executing it has no effect.
 */

class UniversalExitLanguageCommand extends PrinterCommand {

    public String toString () {
        return super.toString() + " - UniversalExitLanguage ()";
    }

    /**
     * Parsed so the stream stays in step. It changes no state.
     */
    public void execute (GraphicsState state) {
    	return;
    }
}
