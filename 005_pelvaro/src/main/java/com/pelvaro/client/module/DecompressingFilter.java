package com.pelvaro.client.module;

/**
 * Passes incoming data through a <code>DecoderBase</code> and hands the
 * decoded data to a <code>DataConsumer</code>. The filter is both a
 * <code>StreamSource</code> and a <code>DataConsumerSettable</code>.
 * 
 */
public class DecompressingFilter implements
    StreamSource, //
    DataConsumerSettable, //
    DataConsumer {
  /**
   * <code>decoder</code> may be a PassThroughDecoder for no decompression or an
   * appropriate decompression algorithm, in which case it is not a
   * PassThroughDecoder.
   */
  private DecoderBase decoder;
  /**
   * Stays null until setDataConsumer is called, so it must be set before consumeData is used.
   */
  private DataConsumer consumer;

  public static final int TYPE_EXPANDER = 1;
  public static final int TYPE_SECOND_EXPANDER = 2;
  public static final int TYPE_NONE = 0;

  /**
   * Starts with a decoder that passes data on unchanged.
   */
  public DecompressingFilter() {
    decoder = new PassThroughDecoder();
  }

  /**
   * Configure the decoder. Will not re-create the decoder if one of the same
   * type is already in use. Use the constants to specify a type.
   * 
   */
  public void configure(int level, int bufferSize, int type) {
    // A level of zero or less leaves the current decoder and its settings unchanged. An unknown
    // type keeps the current decoder but still calls init on it.
    if (level > 0) {
      switch (type) {
        case TYPE_EXPANDER:
          if (!(decoder instanceof LzExpander)) {
            decoder = new LzExpander();
          }
          break;
        case TYPE_SECOND_EXPANDER:
          if (!(decoder instanceof SlidingWindowDecoder)) {
            decoder = new SlidingWindowDecoder();
          }
          break;
        case TYPE_NONE:
          if (!(decoder instanceof PassThroughDecoder)) {
            decoder = new PassThroughDecoder();
          }
          break;
      }
      // Runs even when the decoder is kept, so a reused decoder still gets the new level and
      // buffer size.
      decoder.init(level, bufferSize);
    }
  }

  /**
   * Reset back to unconfigured state
   */
  public void reset() {
    // Drops any configured decoder together with its state.
    decoder = new PassThroughDecoder();
  }

  /**
   * Passes data to the decoder.
   */
  public void consumeData(final byte[] data, int offset, int length) {
    // Reading the field once means decode and the three getters all use the same decoder, even if
    // configure or reset replaces it meanwhile.
    final DecoderBase dec = decoder;
    int numBuffers = dec.decode(data, offset, length);
    byte[][] outBuffers = dec.getOutBuffers();
    int[] outOffsets = dec.getOutOffsets();
    int[] outLengths = dec.getOutLengths();
    // A single buffer is passed on without copying.
    if (numBuffers < 2) {
      consumer.consumeData(outBuffers[0], outOffsets[0], outLengths[0]);
    } else {
      // Join the segments into one buffer
      int blen = 0;
      for (int i = 0; i < numBuffers; i++) {
        blen += outLengths[i];
      }
      byte[] b = new byte[blen];
      int o = 0;
      for (int i = 0; i < numBuffers; i++) {
        System.arraycopy(outBuffers[i], outOffsets[i], b, o, outLengths[i]);
        o += outLengths[i];
      }
      consumer.consumeData(b, 0, o);
    }
  }

  /**
   * This method always returns <i>null </i>, it is required by StreamSource
   * interface. This implementation does not provide a stream for external use.
   */
  public InputChannel getInputStream() {
    return null;
  }

  /**
   * Set up the dataTarget we send out buffers to.
   */
  public void setDataConsumer(DataConsumer dc) {
    consumer = dc;
  }

  /**
   * Keeps one-slot arrays that each decode overwrites. The output points at the caller's array
   * rather than a copy.
   */
  private final class PassThroughDecoder extends DecoderBase {
    private byte[][] outBuffers;
    private int[] outOffsets;
    private int[] outLengths;

    public final int decode(byte[] data, int offset, int length) {
      outBuffers[0] = data;
      outOffsets[0] = offset;
      outLengths[0] = length;
      return 1;
    }

    public final byte[][] getOutBuffers() {
      return outBuffers;
    }

    public final int[] getOutOffsets() {
      return outOffsets;
    }

    public final int[] getOutLengths() {
      return outLengths;
    }

    public final void init(int storedBits, int bufferSize) {
      // Do nothing
    }

    PassThroughDecoder() {
      outBuffers = new byte[1][];
      outOffsets = new int[1];
      outLengths = new int[1];
    }
  }
}
