package com.pelvaro.client.module.winstation;

/**
 * Where PacketDecoder stands in the command it is reading: the stage, the opcode, the length of
 * the command's data and how much of it has been handed on, and the channel of a virtual write.
 */
class ParserState {

    int stage;
    byte opcode;
    int length;
    int progress;
    int channelId;

    void reset() {
        stage = 0;
        opcode = 0;
        length = 0;
        progress = 0;
        channelId = 0;
    }
}
