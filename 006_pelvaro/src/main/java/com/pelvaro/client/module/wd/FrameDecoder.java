/*
 * Splits a byte stream into frames with a state machine that carries over between write calls, so
 * a frame header or body may be spread over several packets. Each frame starts with an opcode
 * byte. OPCODE_LENGTHS gives a fixed body length, a tag saying length bytes follow, or
 * LENGTH_NONE, which discards the rest of the packet. Opcodes 47 to 49 then carry a channel byte,
 * and their body goes to the driver's sink for that channel. Other bodies go to the driver's
 * default sink, and the driver is told through frameDecoded once each is complete. Disconnect and
 * failure events are passed straight to the driver.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.SettingsWriter;
import com.pelvaro.client.module.TransportListener;

/*
 * take bits of a channel packet and generate whole frames before sending to
 * the receiver chosen for the frame
 */
public class FrameDecoder implements TransportListener, SettingsWriter {
  private byte opcode;
  private int length;
  private int state;
  /**
   * Body bytes already passed to sink for the current frame; the frame ends when this reaches
   * length.
   */
  private int consumed;
  private byte[] pendingBytes    = null;
  private TransportListener sink;
  private WinstationDriver driver;

  /**
   * State values 0 to 4 and -1 share the int field state; the two tag states are byte constants
   * but take part in the same switch.
   */
  private static final int STATE_OPCODE = 0;
  private static final byte TAG_SHORT = 1;
  private static final byte TAG_WIDE = 2;
  private static final int STATE_LENGTH = 3;
  private static final int STATE_BODY   = 4;
  private static final int STATE_STOP   = -1;

  private static final int OP_FRAME_A = 47;
  private static final int OP_FRAME_B = 48;
  private static final int OP_FRAME_C = 49;

  private static final int LENGTH_TWO   = -2;
  private static final int LENGTH_THREE = -3;
  private static final int LENGTH_NONE  = -1;

  private static final int MAX_OPCODE = 69;

  /**
   * One entry per opcode from 0 to 68, 69 in all, and each trailing comment gives the index of the
   * first entry on its row. A value of 0 or more is a fixed body length, so opcode 16 has a
   * one-byte body.
   */
  private static final int[] OPCODE_LENGTHS = {
    LENGTH_TWO,   LENGTH_NONE, LENGTH_TWO,  LENGTH_NONE, LENGTH_NONE,
    LENGTH_THREE, LENGTH_NONE, LENGTH_NONE, 0,           LENGTH_NONE,
    LENGTH_NONE,  LENGTH_NONE, LENGTH_NONE, LENGTH_NONE, LENGTH_NONE,
    LENGTH_NONE,  1,           LENGTH_NONE, 3,           LENGTH_NONE, // 15
    1,            LENGTH_THREE, LENGTH_TWO,  LENGTH_THREE, LENGTH_TWO,   // 20
    5,            6,           4,            4,            1,            // 25
    2,            1,           1,            1,            1,            // 30
    7,            7,           7,            7,            0,            // 35
    0,            0,           0,            1,            1,            // 40
    1,            1,           1,            LENGTH_THREE, LENGTH_TWO,   // 45
    LENGTH_NONE,  LENGTH_THREE, LENGTH_THREE, LENGTH_THREE, 3,           // 50
    1,            2,           LENGTH_NONE,  LENGTH_TWO,   LENGTH_TWO,   // 55
    LENGTH_NONE,  LENGTH_NONE, LENGTH_NONE,  LENGTH_THREE, LENGTH_NONE,  // 60
    LENGTH_TWO,   LENGTH_NONE, LENGTH_NONE,  LENGTH_TWO                  // 65
  };

  /*
   * Constructor
   */
  public FrameDecoder(WinstationDriver driver) {
    this.driver = driver;
    sink        = null;
    length      = 0;
    consumed    = 0;
    state       = STATE_OPCODE;
  }

  /*
   * pass bytes in
   */
  public void write(byte[] data, int off, int len) throws Exception {
    // Each pass either advances a header state or copies body bytes, so the loop ends once all len
    // bytes are consumed or discarded.
    int boundary = off+len;

    while(off < boundary) {
      switch(state) {
        case STATE_STOP:
          // discard the rest of the packet
          off   = boundary;
          state = STATE_OPCODE;
          continue;

        case STATE_OPCODE:
          opcode = data[off++];
          state  = TAG_SHORT;
          continue;

        case TAG_SHORT:
          // look up the frame length of the opcode
          if(opcode < MAX_OPCODE && opcode >= 0) {
            length = OPCODE_LENGTHS[opcode];

            if(length == LENGTH_NONE) {
              state = STATE_STOP;
              continue;
            }

            if(length == LENGTH_TWO) {
              // Low byte of a two-byte length: bytes 0x05 0x00 give length 5 once TAG_WIDE adds
              // the high byte.
              length = data[off++] & 0xFF;
              state  = TAG_WIDE;
              continue;
            }

            // This tag is followed by a single length byte, read here before moving on to
            // STATE_LENGTH.
            if(length == LENGTH_THREE)
              length = data[off++] & 0xFF;

            state = STATE_LENGTH;
            continue;
          }

          state = STATE_STOP;
          continue;

        case TAG_WIDE:
          // high byte of a two byte length
          length |= (data[off++] & 0xFF) << 8;
          state   = STATE_LENGTH;
          continue;

        case STATE_LENGTH:
          // choose the receiver of the frame body
          if(opcode != OP_FRAME_A && opcode != OP_FRAME_B && opcode != OP_FRAME_C)
            sink = driver.getDefaultSink();
          else {
            // The channel byte is taken from the frame. For opcodes 48 and 49 it counts toward
            // length, so one is taken off: a length of 5 leaves 4 body bytes for the channel.
            byte channelId = data[off++];
            sink = driver.getChannelSink(channelId);
            if(opcode == OP_FRAME_B || opcode == OP_FRAME_C)
              --length;

            if(length < 0) {
              // frame too short to hold its channel byte
              sink  = null;
              length = 0;
              state = STATE_STOP;
              continue;
            }
          }

          state = STATE_BODY;
          // break, unlike continue, drops through to the body copy below in the same pass.
          break;

        case STATE_BODY:
          break;

        default:
          continue;
      }

      // Copies no more than the packet holds and no more than the frame still needs; a body cut
      // off by the packet end resumes in STATE_BODY on the next call.
      int avail = Math.min(boundary-off, length - consumed);

      // Zero-length frames such as opcode 8 skip the sink call and finish at once.
      if(avail != 0)
        sink.write(data, off, avail);

      off      += avail;
      consumed += avail;

      if(consumed == length) {
        // Only non-channel frames are reported, and only after their whole body has reached the
        // default sink.
        if(opcode != OP_FRAME_A && opcode != OP_FRAME_B && opcode != OP_FRAME_C)
          driver.frameDecoded(opcode, length);

        // Clearing sink and the counters readies the next opcode; sink is chosen again for every
        // frame.
        sink     = null;
        length   = 0;
        consumed = 0;
        state    = STATE_OPCODE;
      }
    }
  }

  public void onDisconnect(int reason, Throwable error) {
    driver.handleDisconnect(reason, error);
  }

  public void onFailure(Throwable error) {
    driver.handleFailure(error);
  }

  /**
   * A sink set here is replaced when the next frame reaches STATE_LENGTH.
   */
  public void setSink(TransportListener sink) {
    this.sink = sink;
  }
}
