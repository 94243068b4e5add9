package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.UiResources;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;

/**
 * The curve helpers below pass state through the scratch fields, so two flattening calls must
 * never interleave.
 */
public final class ThinwireVirtualDriver implements VirtualDriver, Paintable,
        MouseListener, MouseMotionListener, Runnable,
        ImageProducer, TimerUser, UiResources, ModeChangeListener,
        KeyListener {

    /**
     * Receives every flattened point of one expandPoints call. emitSegments writes without a
     * bounds check, so more than 512 points in one call throws ArrayIndexOutOfBoundsException;
     * entries must already hold Point objects, since only x and y are assigned.
     */
    Point[] outputPoints = new Point[512];
    /**
     * The four control points of the current curve, moved so the bounding box corner is 0,0.
     * Entries must be non-null Points before setupQuad runs.
     */
    Point[] pointPool4   = new Point[4];

    /**
     * Count of steps left on the current curve, minus one after setupQuad. It doubles whenever the
     * step is halved and halves whenever the step is doubled, so the count stays in units of the
     * current step.
     */
    private int rowStride;    
    /**
     * Fixed-point x coefficients of the current curve, filled by setupQuad and advanced in place
     * by emitSegments.
     */
    private int[] colorRun   = new int[4];
    /**
     * Fixed-point y coefficients, handled the same way as the x ones.
     */
    private int[] alphaRun   = new int[4];
    /**
     * Bounding box of the current curve; emitSegments adds its x and y back to each point because
     * the coefficients are relative to its corner.
     */
    private Rectangle bounds2   = new Rectangle();

    // Ternary raster operation rasterOp on source a, pattern b and destination c
    private int blendPixel(int p, int q, int r, int rasterOp) {
      int a = p;
      int b = q;
      int c = r;
      // The case value is the operation's truth table over the three inputs: 0xCC gives a, 0xF0
      // gives b, 0xAA leaves c, 0x66 is a ^ c. Every bit of the 32-bit words is combined on its
      // own, so colour channels are not treated separately. Values outside 0x00..0xFF reach
      // default and give 0.
      switch (rasterOp) {
        case 0x00: 
            c = 0x00000000; 
            break;
        case 0x01: 
            c = ~(a | b | c); 
            break;
        case 0x02: 
            c = ~(a | b) & c; 
            break;
        case 0x03: 
            c = ~(a | b); 
            break;
        case 0x04: 
            c = ~(b | c) & a; 
            break;
        case 0x05: 
            c = ~(c | b); 
            break;
        case 0x06: 
            c = ~(~(a ^ c) | b); 
            break;
        case 0x07: 
            c = ~(c & a | b); 
            break;
        case 0x08: 
            c = c & ~b & a; 
            break;
        case 0x09: 
            c = ~(a ^ c | b); 
            break;
        case 0x0A: 
            c = ~b & c; 
            break;
        case 0x0B: 
            c = ~(~c & a | b); 
            break;
        case 0x0C: 
            c = a & ~b; 
            break;
        case 0x0D: 
            c = ~(~(~a | c) | b); 
            break;
        case 0x0E: 
            c = ~(~(a | c) | b); 
            break;
        case 0x0F: 
            c = ~b; 
            break;
        case 0x10: 
            c = ~(a | c) & b; 
            break;
        case 0x11: 
            c = ~(c | a); 
            break;
        case 0x12: 
            c = ~(~(b ^ c) | a); 
            break;
        case 0x13: 
            c = ~(c & b | a); 
            break;
        case 0x14: 
            c = ~(~(b ^ a) | c); 
            break;
        case 0x15: 
            c = ~(a & b | c); 
            break;
        case 0x16: 
            c = ~(a & b) & c ^ a ^ b; 
            break;
        case 0x17: 
            c = ~((a ^ b) & (a ^ c) ^ a); 
            break;
        case 0x18: 
            c = (a ^ b) & (b ^ c); 
            break;
        case 0x19: 
            c = ~(~(b & a) & c ^ a); 
            break;
        case 0x1A: 
            c = (b & a | c) ^ b; 
            break;
        case 0x1B: 
            c = ~((a ^ b) & c ^ a); 
            break;
        case 0x1C: 
            c = (b & c | a) ^ b; 
            break;
        case 0x1D: 
            c = ~((c ^ b) & a ^ c); 
            break;
        case 0x1E: 
            c = (a | c) ^ b; 
            break;
        case 0x1F: 
            c = ~((a | c) & b); 
            break;
        case 0x20: 
            c = ~a & b & c; 
            break;
        case 0x21: 
            c = ~(b ^ c | a); 
            break;
        case 0x22: 
            c = ~a & c; 
            break;
        case 0x23: 
            c = ~(~c & b | a); 
            break;
        case 0x24: 
            c = (a ^ b) & (c ^ a); 
            break;
        case 0x25: 
            c = ~(~(b & a) & c ^ b); 
            break;
        case 0x26: 
            c = (b & a | c) ^ a; 
            break;
        case 0x27: 
            c = (~(a ^ b) | c) ^ a; 
            break;
        case 0x28: 
            c = (b ^ a) & c; 
            break;
        case 0x29: 
            c = ~((a & b | c) ^ a ^ b); 
            break;
        case 0x2A: 
            c = ~(a & b) & c; 
            break;
        case 0x2B: 
            c = ~((a ^ b) & (b ^ c) ^ a); 
            break;
        case 0x2C: 
            c = (a | c) & b ^ a; 
            break;
        case 0x2D: 
            c = (~c | a) ^ b; 
            break;
        case 0x2E: 
            c = (b ^ c | a) ^ b; 
            break;
        case 0x2F: 
            c = ~((~c | a) & b); 
            break;
        case 0x30: 
            c = ~a & b; 
            break;
        case 0x31: 
            c = ~(~b & c | a); 
            break;
        case 0x32: 
            c = (a | b | c) ^ a; 
            break;
        case 0x33: 
            c = ~a; 
            break;
        case 0x34: 
            c = (a & c | b) ^ a; 
            break;
        case 0x35: 
            c = (~(a ^ c) | b) ^ a; 
            break;
        case 0x36: 
            c = (b | c) ^ a; 
            break;
        case 0x37: 
            c = ~((b | c) & a); 
            break;
        case 0x38: 
            c = (b | c) & a ^ b; 
            break;
        case 0x39: 
            c = (~c | b) ^ a; 
            break;
        case 0x3A: 
            c = (c ^ a | b) ^ a; 
            break;
        case 0x3B: 
            c = ~((~c | b) & a); 
            break;
        case 0x3C: 
            c = b ^ a; 
            break;
        case 0x3D: 
            c = (~(a | c) | b) ^ a; 
            break;
        case 0x3E: 
            c = (~a & c | b) ^ a; 
            break;
        case 0x3F: 
            c = ~(b & a); 
            break;
        case 0x40: 
            c = ~c & a & b; 
            break;
        case 0x41: 
            c = ~(a ^ b | c); 
            break;
        case 0x42: 
            c = (a ^ c) & (b ^ c); 
            break;
        case 0x43: 
            c = ~(a & c) & b ^ a; 
            break;
        case 0x44: 
            c = a & ~c; 
            break;
        case 0x45: 
            c = ~(b & ~a | c); 
            break;
        case 0x46: 
            c = (c & b | a) ^ c; 
            break;
        case 0x47: 
            c = ~((b ^ c) & a ^ b); 
            break;
        case 0x48: 
            c = (b ^ c) & a; 
            break;
        case 0x49: 
            c = ~((c & b | a) ^ c ^ b); 
            break;
        case 0x4A: 
            c = (c | a) & b ^ c; 
            break;
        case 0x4B: 
            c = (~a | c) ^ b; 
            break;
        case 0x4C: 
            c = ~(b & c) & a; 
            break;
        case 0x4D: 
            c = ~((a ^ b | c ^ a) ^ a); 
            break;
        case 0x4E: 
            c = (b ^ a | c) ^ b; 
            break;
        case 0x4F: 
            c = ~((~a | c) & b); 
            break;
        case 0x50: 
            c = b & ~c; 
            break;
        case 0x51: 
            c = ~(~b & a | c); 
            break;
        case 0x52: 
            c = (c & a | b) ^ c; 
            break;
        case 0x53: 
            c = ~((a ^ c) & b ^ a); 
            break;
        case 0x54: 
            c = ~(~(a | b) | c); 
            break;
        case 0x55: 
            c = ~c; 
            break;
        case 0x56: 
            c = (a | b) ^ c; 
            break;
        case 0x57: 
            c = ~((a | b) & c); 
            break;
        case 0x58: 
            c = (b | a) & c ^ b; 
            break;
        case 0x59: 
            c = (~a | b) ^ c; 
            break;
        case 0x5A: 
            c = c ^ b; 
            break;
        case 0x5B: 
            c = (~(c | a) | b) ^ c; 
            break;
        case 0x5C: 
            c = (c ^ a | b) ^ c; 
            break;
        case 0x5D: 
            c = ~((~a | b) & c); 
            break;
        case 0x5E: 
            c = (~c & a | b) ^ c; 
            break;
        case 0x5F: 
            c = ~(c & b); 
            break;
        case 0x60: 
            c = (c ^ a) & b; 
            break;
        case 0x61: 
            c = ~((a & c | b) ^ a ^ c); 
            break;
        case 0x62: 
            c = (c | b) & a ^ c; 
            break;
        case 0x63: 
            c = (~b | c) ^ a; 
            break;
        case 0x64: 
            c = (a | b) & c ^ a; 
            break;
        case 0x65: 
            c = (~b | a) ^ c; 
            break;
        case 0x66: 
            c = c ^ a; 
            break;
        case 0x67: 
            c = (~(a | b) | c) ^ a; 
            break;
        case 0x68: 
            c = ~((~(a | c) | b) ^ a ^ c); 
            break;
        case 0x69: 
            c = ~(a ^ c ^ b); 
            break;
        case 0x6A: 
            c = a & b ^ c; 
            break;
        case 0x6B: 
            c = ~((a | b) & c ^ a ^ b); 
            break;
        case 0x6C: 
            c = b & c ^ a; 
            break;
        case 0x6D: 
            c = ~((c | b) & a ^ c ^ b); 
            break;
        case 0x6E: 
            c = (~a | b) & c ^ a; 
            break;
        case 0x6F: 
            c = ~(~(a ^ c) & b); 
            break;
        case 0x70: 
            c = ~(a & c) & b; 
            break;
        case 0x71: 
            c = ~((a ^ c) & (c ^ b) ^ a); 
            break;
        case 0x72: 
            c = (a ^ b | c) ^ a; 
            break;
        case 0x73: 
            c = ~((~b | c) & a); 
            break;
        case 0x74: 
            c = (c ^ b | a) ^ c; 
            break;
        case 0x75: 
            c = ~((~b | a) & c); 
            break;
        case 0x76: 
            c = (~a & b | c) ^ a; 
            break;
        case 0x77: 
            c = ~(c & a); 
            break;
        case 0x78: 
            c = a & c ^ b; 
            break;
        case 0x79: 
            c = ~((a | c) & b ^ a ^ c); 
            break;
        case 0x7A: 
            c = (~c | a) & b ^ c; 
            break;
        case 0x7B: 
            c = ~(~(b ^ c) & a); 
            break;
        case 0x7C: 
            c = (~a | c) & b ^ a; 
            break;
        case 0x7D: 
            c = ~(~(a ^ b) & c); 
            break;
        case 0x7E: 
            c = b ^ a | a ^ c; 
            break;
        case 0x7F: 
            c = ~(a & b & c); 
            break;
        case 0x80: 
            c = a & b & c; 
            break;
        case 0x81: 
            c = ~(a ^ b | a ^ c); 
            break;
        case 0x82: 
            c = ~(a ^ b) & c; 
            break;
        case 0x83: 
            c = ~((~a | c) & b ^ a); 
            break;
        case 0x84: 
            c = ~(b ^ c) & a; 
            break;
        case 0x85: 
            c = ~((~b | a) & c ^ b); 
            break;
        case 0x86: 
            c = (a | c) & b ^ a ^ c; 
            break;
        case 0x87: 
            c = ~(a & c ^ b); 
            break;
        case 0x88: 
            c = c & a; 
            break;
        case 0x89: 
            c = ~((~a & b | c) ^ a); 
            break;
        case 0x8A: 
            c = (~b | a) & c; 
            break;
        case 0x8B: 
            c = ~((c ^ b | a) ^ c); 
            break;
        case 0x8C: 
            c = (~b | c) & a; 
            break;
        case 0x8D: 
            c = ~((a ^ b | c) ^ a); 
            break;
        case 0x8E: 
            c = (b ^ c) & (a ^ c) ^ a; 
            break;
        case 0x8F: 
            c = ~(~(a & c) & b); 
            break;
        case 0x90: 
            c = ~(a ^ c) & b; 
            break;
        case 0x91: 
            c = ~((~a | b) & c ^ a); 
            break;
        case 0x92: 
            c = (b | c) & a ^ b ^ c; 
            break;
        case 0x93: 
            c = ~(c & b ^ a); 
            break;
        case 0x94: 
            c = (a | b) & c ^ a ^ b; 
            break;
        case 0x95: 
            c = ~(a & b ^ c); 
            break;
        case 0x96: 
            c = a ^ b ^ c; 
            break;
        case 0x97: 
            c = (~(a | b) | c) ^ a ^ b; 
            break;
        case 0x98: 
            c = ~((~(a | b) | c) ^ a); 
            break;
        case 0x99: 
            c = ~(c ^ a); 
            break;
        case 0x9A: 
            c = ~a & b ^ c; 
            break;
        case 0x9B: 
            c = ~((a | b) & c ^ a); 
            break;
        case 0x9C: 
            c = ~c & b ^ a; 
            break;
        case 0x9D: 
            c = ~((c | b) & a ^ c); 
            break;
        case 0x9E: 
            c = (a & c | b) ^ a ^ c; 
            break;
        case 0x9F: 
            c = ~((a ^ c) & b); 
            break;
        case 0xA0: 
            c = c & b; 
            break;
        case 0xA1: 
            c = ~((~b & a | c) ^ b); 
            break;
        case 0xA2: 
            c = (~a | b) & c; 
            break;
        case 0xA3: 
            c = ~((c ^ a | b) ^ c); 
            break;
        case 0xA4: 
            c = ~((~(b | a) | c) ^ b); 
            break;
        case 0xA5: 
            c = ~(b ^ c); 
            break;
        case 0xA6: 
            c = ~b & a ^ c; 
            break;
        case 0xA7: 
            c = ~((b | a) & c ^ b); 
            break;
        case 0xA8: 
            c = (a | b) & c; 
            break;
        case 0xA9: 
            c = ~((a | b) ^ c); 
            break;
        case 0xAA: 
            c = c; 
            break;
        case 0xAB: 
            c = ~(a | b) | c; 
            break;
        case 0xAC: 
            c = (a ^ c) & b ^ a; 
            break;
        case 0xAD: 
            c = ~((c & a | b) ^ c); 
            break;
        case 0xAE: 
            c = ~b & a | c; 
            break;
        case 0xAF: 
            c = ~b | c; 
            break;
        case 0xB0: 
            c = (~a | c) & b; 
            break;
        case 0xB1: 
            c = (b ^ a | c) ^ b; 
            break;
        case 0xB2: 
            c = (c ^ a | b ^ a) ^ a; 
            break;
        case 0xB3: 
            c = ~(~(b & c) & a); 
            break;
        case 0xB4: 
            c = ~c & a ^ b; 
            break;
        case 0xB5: 
            c = ~((c | a) & b ^ c); 
            break;
        case 0xB6: 
            c = (b & c | a) ^ b ^ c; 
            break;
        case 0xB7: 
            c = ~((b ^ c) & a); 
            break;
        case 0xB8: 
            c = (b ^ c) & a ^ b; 
            break;
        case 0xB9: 
            c = ~((c & b | a) ^ c); 
            break;
        case 0xBA: 
            c = ~a & b | c; 
            break;
        case 0xBB: 
            c = ~a | c; 
            break;
        case 0xBC: 
            c = ~(a & c) & b ^ a; 
            break;
        case 0xBD: 
            c = ~((a ^ c) & (b ^ c)); 
            break;
        case 0xBE: 
            c = a ^ b | c; 
            break;
        case 0xBF: 
            c = ~(a & b) | c; 
            break;
        case 0xC0: 
            c = a & b; 
            break;
        case 0xC1: 
            c = ~((~a & c | b) ^ a); 
            break;
        case 0xC2: 
            c = (~(a | c) | b) ^ a; 
            break;
        case 0xC3: 
            c = ~(b ^ a); 
            break;
        case 0xC4: 
            c = (~c | b) & a; 
            break;
        case 0xC5: 
            c = ~((a ^ c | b) ^ a); 
            break;
        case 0xC6: 
            c = ~b & c ^ a; 
            break;
        case 0xC7: 
            c = ~((b | c) & a ^ b); 
            break;
        case 0xC8: 
            c = (b | c) & a; 
            break;
        case 0xC9: 
            c = ~((c | b) ^ a); 
            break;
        case 0xCA: 
            c = (c ^ a) & b ^ c; 
            break;
        case 0xCB: 
            c = ~((a & c | b) ^ a); 
            break;
        case 0xCC: 
            c = a; 
            break;
        case 0xCD: 
            c = ~(b | c) | a; 
            break;
        case 0xCE: 
            c = ~b & c | a; 
            break;
        case 0xCF: 
            c = ~b | a; 
            break;
        case 0xD0: 
            c = (~c | a) & b; 
            break;
        case 0xD1: 
            c = ~((b ^ c | a) ^ b); 
            break;
        case 0xD2: 
            c = ~a & c ^ b; 
            break;
        case 0xD3: 
            c = ~((a | c) & b ^ a); 
            break;
        case 0xD4: 
            c = (b ^ a) & (b ^ c) ^ a; 
            break;
        case 0xD5: 
            c = ~(~(a & b) & c); 
            break;
        case 0xD6: 
            c = (a & b | c) ^ a ^ b; 
            break;
        case 0xD7: 
            c = ~((a ^ b) & c); 
            break;
        case 0xD8: 
            c = (b ^ a) & c ^ b; 
            break;
        case 0xD9: 
            c = ~((a & b | c) ^ a); 
            break;
        case 0xDA: 
            c = ~(c & a) & b ^ c; 
            break;
        case 0xDB: 
            c = ~((a ^ c) & (a ^ b)); 
            break;
        case 0xDC: 
            c = ~c & b | a; 
            break;
        case 0xDD: 
            c = ~c | a; 
            break;
        case 0xDE: 
            c = b ^ c | a; 
            break;
        case 0xDF: 
            c = ~(b & c) | a; 
            break;
        case 0xE0: 
            c = (a | c) & b; 
            break;
        case 0xE1: 
            c = ~((a | c) ^ b); 
            break;
        case 0xE2: 
            c = (c ^ b) & a ^ c; 
            break;
        case 0xE3: 
            c = ~((b & c | a) ^ b); 
            break;
        case 0xE4: 
            c = (a ^ b) & c ^ a; 
            break;
        case 0xE5: 
            c = ~((b & a | c) ^ b); 
            break;
        case 0xE6: 
            c = ~(a & b) & c ^ a; 
            break;
        case 0xE7: 
            c = ~((a ^ b) & (b ^ c)); 
            break;
        case 0xE8: 
            c = (a ^ b) & (c ^ a) ^ a; 
            break;
        case 0xE9: 
            c = ~(~(a & c) & b ^ a ^ c); 
            break;
        case 0xEA: 
            c = a & b | c; 
            break;
        case 0xEB: 
            c = ~(a ^ b) | c; 
            break;
        case 0xEC: 
            c = b & c | a; 
            break;
        case 0xED: 
            c = ~(b ^ c) | a; 
            break;
        case 0xEE: 
            c = a | c; 
            break;
        case 0xEF: 
            c = ~b | c | a; 
            break;
        case 0xF0: 
            c = b; 
            break;
        case 0xF1: 
            c = ~(a | c) | b; 
            break;
        case 0xF2: 
            c = ~a & c | b; 
            break;
        case 0xF3: 
            c = ~a | b; 
            break;
        case 0xF4: 
            c = ~c & a | b; 
            break;
        case 0xF5: 
            c = ~c | b; 
            break;
        case 0xF6: 
            c = a ^ c | b; 
            break;
        case 0xF7: 
            c = ~(a & c) | b; 
            break;
        case 0xF8: 
            c = a & c | b; 
            break;
        case 0xF9: 
            c = ~(a ^ c) | b; 
            break;
        case 0xFA: 
            c = b | c; 
            break;
        case 0xFB: 
            c = ~a | b | c; 
            break;
        case 0xFC: 
            c = a | b; 
            break;
        case 0xFD: 
            c = ~c | a | b; 
            break;
        case 0xFE: 
            c = a | b | c; 
            break;
        case 0xFF:
            c = 0x000000FF; 
            break;
        default:
            c = 0;
            break;
      }
      return c;
    }
    
    private int expandPoints(Object[] list, int n, boolean init) {
      int i, j, k;

      // list[0] must be a Point[] with at least i + n entries, or 16 when init is set. On return
      // it refers to outputPoints instead, and the return value says how many of its entries are
      // valid.
      Point[] pl = (Point[])list[0];
      i = 0;
      Point[] ol = outputPoints;
      j = 0;

      // With init, the three points in pl[0..2] define a closed figure: four curves are built in
      // pl[3..15] and the passed n is ignored.
      if (init) {
        expandControlPoints(pl);
        i = 3;
        n = 4*3+1;
      }

      // Curves run from pl[i] to pl[i+3], so n must be 3m+1 for m curves. Worked: n = 7 gives k =
      // 6 and curves starting at 0 and 3; the init case gives i = 3, 6, 9, 12. An n of 1 or less
      // yields no points and returns 0.
      k = i + n-1;

      // One curve per four control points, consecutive curves sharing an end point
      for (; i < k; i += 3) {
        // setupQuad leaves the coefficients in colorRun, alphaRun and bounds2 and the step count
        // in rowStride; emitSegments consumes them, so the two calls must stay paired in this
        // order.
        setupQuad(pl, i);

        // Each curve writes its own start point, so a join point is emitted again right after the
        // previous curve's last point.
        ol[j].x = pl[i].x;
        ol[j++].y = pl[i].y;
        j = emitSegments(ol, j);
      }

      list[0] = ol;
      return j;
    }
    
    private void setupQuad(Point[] pl, int i) {
      int xmin, xmax, ymin, ymax, level;
      int a;

      int[] aCoeff = colorRun;
      int[] bCoeff = alphaRun;
      Rectangle bounds = bounds2;
      Point[] op = pointPool4;

      // One step covers the whole curve unless the loop below subdivides.
      rowStride = 1;

      // Copy the four control points p0, p1, p2, p3

      op[0].x = pl[i].x;
      op[0].y = pl[i++].y;
      op[1].x = pl[i].x;
      op[1].y = pl[i++].y;
      op[2].x = pl[i].x;
      op[2].y = pl[i++].y;
      op[3].x = pl[i].x;
      op[3].y = pl[i++].y;

      // Calculate bounding rectangle

      // Calculate xmin
      if (op[0].x < op[1].x) {
        if (op[2].x <= op[3].x) {
          xmin = min(op[0].x, op[2].x);
          xmax = max(op[1].x, op[3].x);
        } else {
          xmin = min(op[0].x, op[3].x);
          xmax = max(op[1].x, op[2].x);
        }
      } else {
        if (op[2].x < op[3].x) {
          xmin = min(op[1].x, op[2].x);
          xmax = max(op[0].x, op[3].x);
        } else {
          xmin = min(op[1].x, op[3].x);
          xmax = max(op[0].x, op[2].x);
        }
      }
      bounds.x = xmin;
      // Width and height count pixels inclusively: 2..9 gives width 8.
      bounds.width = xmax - xmin + 1;

      // Calculate ymin
      if (op[0].y < op[1].y) {
        if (op[2].y <= op[3].y) {
          ymin = min(op[0].y, op[2].y);
          ymax = max(op[1].y, op[3].y);
        } else {
          ymin = min(op[0].y, op[3].y);
          ymax = max(op[1].y, op[2].y);
        }
      } else {
        if (op[2].y < op[3].y) {
          ymin = min(op[1].y, op[2].y);
          ymax = max(op[0].y, op[3].y);
        } else {
          ymin = min(op[1].y, op[3].y);
          ymax = max(op[0].y, op[2].y);
        }
      }
      bounds.y = ymin;
      bounds.height = ymax - ymin + 1;

      // Coordinates are made relative to the box corner before the coefficients are built, so the
      // fixed-point values start small and non-negative; emitSegments adds the corner back.
      op[0].translate(-xmin, -ymin);
      op[1].translate(-xmin, -ymin);
      op[2].translate(-xmin, -ymin);
      op[3].translate(-xmin, -ymin);

      initCoefficients(aCoeff, op[0].x, op[1].x, op[2].x, op[3].x);
      initCoefficients(bCoeff, op[0].y, op[1].y, op[2].y, op[3].y);

      // Each pass splits the curve in half, doubling the step count, until the second-difference
      // terms of both axes fit under the threshold. The threshold quadruples per pass because
      // level rises by 2: 0xFFC0, then 0x3FF00, then 0xFFC00.
      for (level = 0; ; level += 2) {
        a = 0xFFC0 << level;

        if (max(abs(aCoeff[2]), abs(aCoeff[3])) <= a &&
                max(abs(bCoeff[2]), abs(bCoeff[3])) <= a) {
              break;
        }

        subdivideCoefficients(aCoeff, level + 2);
        subdivideCoefficients(bCoeff, level + 2);
        rowStride <<= 1;
      }

      scaleCoefficients(aCoeff, level);
      scaleCoefficients(bCoeff, level);

      butterfly(aCoeff);
      butterfly(bCoeff);

      // Leaves the count one below the number of steps. Worked: two passes give 1 << 2 = 4, stored
      // as 3, and emitSegments then writes four points after the start point.
      rowStride--;
    }
    
    /**
     * Requires setupQuad to have just run for this curve. Writes the curve's points from ol[j]
     * onward and returns the index after the last one.
     */
    private int emitSegments(Point[] ol, int j) {
      int a, b, x;
      int[] p;
      int[] q;
      Rectangle bounds = bounds2;

      p = colorRun;
      q = alphaRun;

      // Step along the curve, emitting one point per step
      while (rowStride >= 0) {
        x = toPixel(p[0]) + bounds.x;
        ol[j].x = x;

        x = toPixel(q[0]) + bounds.y;
        ol[j].y = x;

        // The final point is written before leaving, so no step is taken past the curve end.
        if (rowStride == 0) {
          break;
        }

        // Subdivide
        
        a = max(max(abs(p[2]), abs(p[3])), max(abs(q[2]), abs(q[3]))); 
        // When a difference term passes 0x7FE00, the step is halved before moving on, and the
        // count doubles to stay in the same units.
        if (a > 0x7FE00) {
          inverseLiftStage(p);
          inverseLiftStage(q);
          rowStride <<= 1;
        }

        // The step may be doubled only while the count is even, so a step still ends exactly on
        // the last point, and only while the doubled terms stay within 0x7FE00. Worked: a count of
        // 6 becomes 3 after one pass, and the odd value then stops the loop.
        for (;;) {
          a = max(abs(p[3] << 2), abs((p[2] << 3) - (p[3] << 2)));
          b = max(abs(q[3] << 2), abs((q[2] << 3) - (q[3] << 2)));

          if ((rowStride & 1) != 0 || a > 0x7FE00 || b > 0x7FE00) {
            break;
          }

          forwardLiftStage(p);
          forwardLiftStage(q);
          rowStride >>= 1;
        }

        butterfly(p);
        butterfly(q);

        j++;
        rowStride--;
      }

      // Counts the final point written just before the break.
      j++;

      return j;
    }

  // Builds in l[3..15] the control points of four joined curves from the points in l[0..2]
  private void expandControlPoints(Point[] l) {
    int x0, y0, x1, y1, x2, y2, h1, h2, d1, d2;

    x0 = l[0].x;
    y0 = l[0].y;
    x1 = l[1].x;
    y1 = l[1].y;
    x2 = l[2].x;
    y2 = l[2].y;

    // h1 and h2 are half the spans between the first two points, rounded toward negative infinity
    // by the shift. Worked: (0,10), (20,0) gives h1 = 10, h2 = 5, and curve ends (20,5), (10,10),
    // (0,5), (10,0) and back to (20,5), the midpoints of the box sides. l needs at least 16
    // non-null Points. d1 and d2 place the inner control points relative to the third point.
    h1 = (x1 - x0)>>1;
    h2 = (y0 - y1)>>1;

    d1 = x1 - x2;
    d2 = y0 - y2;
    
    l[3].x = x1; l[3].y = y1 + h2;
    
    l[3].x = x1; l[3].y = y1 + h2;
    l[4].x = x1; l[4].y = y2;
    l[5].x = x2; l[5].y = y0;
    l[6].x = x1-h1; l[6].y = y0;
    l[7].x = x0+d1; l[7].y = y0;
    l[8].x = x0; l[8].y = y0-d2;
    l[9].x = x0; l[9].y = y0-h2;
    l[10].x = x0; l[10].y = y1+d2;
    l[11].x = x0+d1; l[11].y = y1;
    l[12].x = x0+h1; l[12].y = y1;
    l[13].x = x1-d1; l[13].y = y1;
    l[14].x = x1; l[14].y = y1+d2;
    l[15].x = x1; l[15].y = y1+h2;
  }

  private static final int abs(int a) {
    // Integer.MIN_VALUE stays negative, since its negation overflows.
    return a < 0 ? -a : a;
  }

  private static final int min(int a, int b) {
    return a < b ? a : b;
  }

  private static final int max(int a, int b) {
    return a > b ? a : b;
  }

  /**
   * a[0] is the start value and a[1] the end-minus-start change, both shifted left 10; a[2] and
   * a[3] are three times the second differences at each end, shifted left 11. Worked: 0, 10, 10, 0
   * gives a[1] = 0 and a[2] = a[3] = -30 << 11 = -61440, whose size 0xF000 is under the first
   * threshold, so setupQuad does not subdivide. Evenly spaced points such as 0, 3, 6, 9 give zero
   * second differences.
   */
  private static final void initCoefficients(int[] a, int p0, int p1, int p2, int p3) {
    int b;

    b = p0;
    a[0] = b << 10;
    b = p3 - p0;
    a[1] = b << 10;
    b = 3*(p1 - p2 - p2 + p3);
    a[2] = b << 11;
    b = 3*(p0 - p1 - p1 + p2);
    a[3] = b << 11;
  }

  private static final void subdivideCoefficients(int[] a, int s) {
    int b;

    // a[2] becomes the mean of the two second-difference terms and must be updated first, since
    // the new a[1] subtracts it shifted right by s before halving. a[0] and a[3] are left alone.
    // Worked: a[1] = 9216, a[2] = a[3] = 0, s = 2 gives a[1] = 4608.
    b = a[2] + a[3];
    b >>= 1;
    a[2] = b;
    b = a[1] - (a[2] >> s);
    b >>= 1;
    a[1] = b;
  }

}
