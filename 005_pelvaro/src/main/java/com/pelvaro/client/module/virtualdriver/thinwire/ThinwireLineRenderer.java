/*
 * Rasterizes lines given in 28.4 fixed point. Each line is normalized into a left-to-right,
 * downward, x-major form, its first and last pixels are chosen by subpixel rules, it is clipped,
 * and it is sliced into runs that go to the driver's horizontal, vertical and diagonal line
 * primitives. drawLine walks either a polyline or one line repeated over several step ranges,
 * fills lineBuffer with run lengths and flushes it through drawSegment, which picks one of six run
 * drawers. For dashed lines, drawLine places the pattern at the first drawn pixel, and the two run
 * drawers advance it and store it back, so later flushes and lines continue the dash.
 * patternPeriod, halfPattern, patternCount, the two pattern arrays, startLevel and dashOrigin are
 * only read here, so they must describe the dash before a dashed line is drawn.
 */
package com.pelvaro.client.module.virtualdriver.thinwire;

import java.awt.Point;
import java.awt.Rectangle;

final class ThinwireLineRenderer {
   static final int FLAG_128 = 128;
   static final int FLAG_32768 = 32768;
   static final int SHIFT_5 = 5;
   static final int SHIFT_8 = 8;
   static final int SHIFT_16 = 16;
   static final int CODE_2 = 2;
   static final int FLAG_512 = 512;
   static final int LIMIT_28 = 28;
   static final int CODE_2_ALT = 2;
   static final int LIMIT_12 = 12;
   static final int CODE_2_ALT2 = 2;
   static final int CODE_3 = 3;
   static final int CODE_0 = 0;
   static final int FLAG_32 = 32;
   static final int FLAG_64 = 64;
   static final int FLAG_96 = 96;
   static final int FLAG_1024 = 1024;
   static final int FLAG_2048 = 2048;
   static final int FLAG_4096 = 4096;
   static final int MASK_3072 = 3072;
   static final int MASK_3072_ALT = 3072;
   static final int SHIFT_10 = 10;
   static final int FLAG_8192 = 8192;
   static final int FLAG_16384 = 16384;
   static final int LIMIT_100 = 100;
   static final int SIZE_16 = 16;
   static final int SIZE_16_ALT = 16;
   static final int SIZE_4 = 4;
   /**
    * Indexed by flag bits 4, 8 and 16 (axis swap, vertical flip, exact diagonal); the chosen entry
    * is ORed into the line flags, whose bits 128 and 32768 are later tested to break half-pixel
    * ties.
    */
   static final int[] OCTANT_CODES = new int[]{32896, 32896, 128, 32768, 32768, -1163005939, 128, -1163005939};
   /**
    * Indexed by the dash block offset plus the low two flag bits: block 0 gives types 0 to 3 for
    * solid lines, and in each dashed block x-major lines get type 4 and y-major lines type 5.
    */
   static final int[] SEGMENT_TABLE = new int[]{0, 1, 2, 3, 4, 5, 5, 5, 4, 5, 5, 5, 4, 5, 5, 5};
   /**
    * Run lengths of the line being drawn; drawLine flushes it once 100 entries are filled.
    */
   int[] lineBuffer = new int[102];
   /**
    * Length of one pass over the pattern array; phases at or beyond it are folded back by
    * subtracting it.
    */
   int halfPattern;
   /**
    * Entries used in the pattern arrays; when odd, the second half of the period has inverted
    * levels.
    */
   int patternCount;
   /**
    * Pattern read for forward lines; oddPattern takes its place for lines whose ends were swapped.
    */
   int[] evenPattern = new int[16];
   int[] oddPattern = new int[16];
   /**
    * Level at phase 0: 0 means the pen draws, a non-zero value (~0) means a gap; levels are
    * flipped with ~.
    */
   int startLevel;
   int currentLevel;
   int spareValue;
   int spareCount;
   /**
    * Full dash period in pixels; dashPhase is kept between 0 and patternPeriod - 1.
    */
   int patternPeriod;
   int pendingRuns;
   /**
    * Pattern phase where the next line starts; repeated lines reset it to dashOrigin on each pass.
    */
   int dashPhase;
   int dashOrigin;
   /**
    * Pixels left in the current pattern entry, handed from drawLine to the run drawers and back.
    */
   int remainingInRun;
   int[] activePattern;
   /**
    * patternStart and patternLast bound the indexes the run drawers cycle through in
    * currentPattern.
    */
   int patternStart;
   int[] patternBase;
   int patternLast;
   int[] currentPattern;
   int patternIndex;
   ThinwireVirtualDriver driver;
   /**
    * First drawn pixel of the current line in screen coordinates.
    */
   Point position = new Point(0, 0);
   /**
    * drawLine points this at the same Point as position, which the run drawers move forward.
    */
   Point pixelCursor = new Point(0, 0);

   ThinwireLineRenderer(ThinwireVirtualDriver driver) {
      this.driver = driver;
   }

   /**
    * Sends a slice of runs to the drawer for its type; any other type draws nothing. Each drawer
    * writes its end pixel back into point, so the next flush resumes there.
    */
   void drawSegment(int type, int count, Point point, int flags, int[] runs, int offset) {
      switch(type) {
      case 0:
         this.drawHorizontalSteps(count, point, flags, runs, offset);
         break;
      case 1:
         this.drawVerticalSteps(count, point, flags, runs, offset);
         break;
      case 2:
         this.drawDiagonalSteps(count, point, flags, runs, offset);
         break;
      case 3:
         this.drawSteepDiagonalSteps(count, point, flags, runs, offset);
         break;
      case 4:
         this.drawHorizontalRuns(count, point, flags, runs, offset);
         break;
      case 5:
         this.drawVerticalRuns(count, point, flags, runs, offset);
      }

   }

   /**
    * Rounds a 4-bit subpixel fraction to 0 or 1, with half-pixel ties going up unless bias is
    * non-zero: fraction 8 gives (8+8)>>4 = 1 without bias and (8+8-1)>>4 = 0 with it; fraction 9
    * gives 1 either way.
    */
   int roundStep(int fraction, int bias) {
      return fraction + 8 - (bias != 0 ? 1 : 0) >> 4;
   }

   /**
    * Draws repeatCount lines from points[index] on, each starting where the previous one ended.
    * When flag 64 is set, it instead draws the line from start to points[index] repeatCount times,
    * each over the step range in the next offsets entry. Flag 32 clips to a clipRects entry and
    * flags 1024 and 2048 select dashing.
    */
   void drawLine(Point start, Point[] points, int index, Point[] offsets, int offsetIndex, int repeatCount, Rectangle[] clipRects, int flags) {
      int endIndex = index + repeatCount;
      int resume = 0;
      // dx and dy first hold the end point in 28.4 fixed point, then the deltas
      int dx = 0;
      int dy = 0;
      int lineFlags = 0;
      int originX = 0;
      int originY = 0;
      int error = 0;
      int errorComplement = 0;
      int lastStep = 0;
      int firstStep = 0;
      int firstMinor = 0;
      int stepCount = 0;
      int baseStep = 0;
      int savedDy = 0;
      int bufferStart = 0;
      // the dash mode selects a block of four entries in the segment table
      int tableOffset = 4 * ((flags & 3072) >> 10);
      int[] segmentTable = SEGMENT_TABLE;

      while(true) {
         lineDone: {
            // resume is set only between repetitions of one line, so the geometry computed on the
            // first pass is reused.
            if(resume != 0) {
               resume = 0;
            } else {
               int x = start.x;
               dx = points[index].x;
               int y = start.y;
               dy = points[index].y;
               lineFlags = flags;
               // Bits 32, 64, 1024 and 2048 rule out the shortcut; with whole-pixel ends a
               // vertical or horizontal line goes straight to the driver.
               if((lineFlags & 3168) == 0 && ((x | dx | y | dy) & 15) == 0) {
                  int pixelX = x >> 4;
                  int endPixelX = dx >> 4;
                  if(pixelX == endPixelX) {
                     this.driver.drawVLine(pixelX, y >> 4, dy >> 4);
                     break lineDone;
                  }

                  if(y == dy) {
                     this.driver.drawHLine(pixelX, y >> 4, endPixelX);
                     break lineDone;
                  }
               }

               // Put the ends in increasing x; bit 512 records the swap so pixel inclusion and
               // dash direction can be mirrored later.
               if(x > dx) {
                  int swapX = x;
                  x = dx;
                  dx = swapX;
                  int swapY = y;
                  y = dy;
                  dy = swapY;
                  lineFlags |= 512;
               }

               dx -= x;
               // Negating both y values makes the line run downward; bit 8 records this, and the
               // drawers then step y by -1.
               if(dy < y) {
                  y = -y;
                  dy = -dy;
                  lineFlags |= 8;
               }

               dy -= y;
               // Lines steeper than 45 degrees swap axes (bits 1 and 4) so x is always the major
               // axis; an exact 45 degree line keeps its axes and sets bit 16.
               if(dy >= dx) {
                  if(dy == dx) {
                     lineFlags |= 16;
                  } else {
                     int swapDelta = dx;
                     dx = dy;
                     dy = swapDelta;
                     int swapCoord = x;
                     x = y;
                     y = swapCoord;
                     lineFlags |= 5;
                  }
               }

               lineFlags |= OCTANT_CODES[(lineFlags & 28) >>> 2];
               originX = x >> 4;
               originY = y >> 4;
               int fracX = x & 15;
               int fracY = y & 15;
               // error is chosen so that (s*dy + error)/dx is the minor pixel of major step s,
               // measured from originY; the +8 adds half a pixel so that division rounds instead
               // of truncating.
               int numerator = dx * (fracY + 8) - fracX * dy;
               // Bit 32768 from the octant entry moves an exact tie one unit the other way.
               if((lineFlags & 32768) != 0) {
                  --numerator;
               }

               error = numerator >> 4;
               // ~error equals -error-1, which the inverse formulas below use to find the last
               // step before a given minor row.
               errorComplement = ~error;
               int endFracY = fracY + dy & 15;
               int endFracX = fracX + dx & 15;
               // Major pixel holding the end point; the tests below decide from the subpixel
               // positions whether the end and first pixels are drawn.
               lastStep = fracX + dx >> 4;
               // Swapped lines use the mirrored rule: the last step starts at the end pixel and
               // may move one further, the first step starts at 1 and may move to 2, and minorBias
               // adds that extra step's dy to the error.
               if((lineFlags & 512) != 0) {
                  if(endFracY == 0) {
                     if(this.roundStep(endFracX, lineFlags & 128) != 0) {
                        ++lastStep;
                     }
                  } else if(Math.abs(endFracY - 8) + endFracX > 16) {
                     ++lastStep;
                  }

                  int minorBias;
                  firstPixel: {
                     // An exact diagonal without bit 128 whose end lies where fracX equals fracY +
                     // 8 takes the extra step directly.
                     if((lineFlags & 144) == 16) {
                        if(endFracY > 0 && endFracX == endFracY + 8) {
                           ++lastStep;
                        }

                        if(fracY > 0 && fracX == fracY + 8) {
                           firstStep = 2;
                           minorBias = dy;
                           break firstPixel;
                        }
                     }

                     firstStep = 1;
                     minorBias = 0;
                     if(fracY == 0) {
                        if(this.roundStep(fracX, lineFlags & 128) != 0) {
                           firstStep = 2;
                           minorBias = dy;
                        }
                     } else if(Math.abs(fracY - 8) + fracX > 16) {
                        firstStep = 2;
                        minorBias = dy;
                     }
                  }

                  firstMinor = 0;
                  int biased = error + minorBias;
                  // Makes firstMinor equal (firstStep*dy + error)/dx: biased already holds the dy
                  // of step 2 if taken, and the thresholds dx - dy and 2dx - dy add the remaining
                  // dy.
                  if(biased >= 2 * dx - dy) {
                     firstMinor = 2;
                  } else if(biased >= dx - dy) {
                     firstMinor = 1;
                  }
               } else {
                  // Forward lines start one step short of the end pixel and take it only when the
                  // end lies past the tests below.
                  --lastStep;
                  if(endFracX > 0) {
                     if(endFracY == 0) {
                        if(this.roundStep(endFracX, lineFlags & 128) != 0) {
                           ++lastStep;
                        }
                     } else if(Math.abs(endFracY - 8) <= endFracX) {
                        ++lastStep;
                     }
                  }

                  firstPixel: {
                     if((lineFlags & 144) == 144) {
                        if(endFracX > 0 && endFracY == endFracX + 8) {
                           --lastStep;
                        }

                        if(fracX > 0 && fracY == fracX + 8) {
                           firstStep = 0;
                           break firstPixel;
                        }
                     }

                     firstStep = 0;
                     if(fracX > 0) {
                        if(fracY == 0) {
                           if(this.roundStep(fracX, lineFlags & 128) != 0) {
                              firstStep = 1;
                           }
                        } else if(Math.abs(fracY - 8) <= fracX) {
                           firstStep = 1;
                        }
                     }
                  }

                  firstMinor = 0;
                  // dy & -firstStep is dy when firstStep is 1 and 0 when it is 0, so this tests
                  // (firstStep*dy + error)/dx >= 1.
                  if(error >= dx - (dy & -firstStep)) {
                     firstMinor = 1;
                  }
               }

               stepCount = lastStep - firstStep + 1;
               // No pixels remain, e.g. firstStep 1 and lastStep 0; the polyline still moves its
               // start to this end.
               if(stepCount <= 0) {
                  break lineDone;
               }

               baseStep = firstStep;
               // dy is rewritten below for diagonal runs, so repeated lines keep the original to
               // restore on each pass.
               if((lineFlags & 64) != 0) {
                  savedDy = dy;
               }
            }

            // repeated lines take their start and end step from the offsets
            if((lineFlags & 64) != 0) {
               if((lineFlags & 512) != 0) {
                  // A swapped line counts its range from the other end: with baseStep 0, stepCount
                  // 10 and offsets (2, 5) it draws steps 4 to 7.
                  firstStep = baseStep + stepCount - offsets[offsetIndex].y - 1;
                  lastStep = baseStep + stepCount - offsets[offsetIndex].x - 1;
               } else {
                  firstStep = baseStep + offsets[offsetIndex].x;
                  lastStep = baseStep + offsets[offsetIndex].y;
               }

               ++offsetIndex;
               dy = savedDy;
               errorComplement = ~error;
               this.dashPhase = this.dashOrigin;
               // Each repetition restarts the dash at dashOrigin and recomputes the minor row of
               // its new first step.
               firstMinor = (firstStep * dy + error) / dx;
            }

            visible: {
               if((lineFlags & 32) != 0) {
                  // Bits 4 and 8 pick one of four rectangles, one per orientation, because the
                  // limits are compared with the transformed origin and steps.
                  Rectangle clip = clipRects[(lineFlags & 12) >>> 2];
                  int clipRight = clip.x + clip.width;
                  int clipLeft = clip.x;
                  int clipBottom = clip.y + clip.height;
                  int clipTop = clip.y;
                  int rightLimit = clipRight - originX;
                  clipped: {
                     if(firstStep < rightLimit) {
                        int leftLimit = clipLeft - originX;
                        if(lastStep >= leftLimit) {
                           int bottomLimit = clipBottom - originY;
                           if(firstMinor < bottomLimit) {
                              int topLimit = clipTop - originY;
                              // Clamp the end to the last column left of the right edge.
                              if(lastStep >= rightLimit) {
                                 lastStep = rightLimit;
                                 --lastStep;
                              }

                              int lastMinor = (lastStep * dy + error) / dx;
                              if(topLimit <= lastMinor) {
                                 if(bottomLimit <= lastMinor) {
                                    // Largest step s with (s*dy + error)/dx still below
                                    // bottomLimit, since errorComplement is -error-1.
                                    lastStep = (bottomLimit * dx + errorComplement) / dy;
                                 }

                                 if(leftLimit > firstStep) {
                                    firstStep = leftLimit;
                                    firstMinor = (leftLimit * dy + error) / dx;
                                    if(bottomLimit <= firstMinor) {
                                       break clipped;
                                    }
                                 }

                                 if(topLimit <= firstMinor) {
                                    break visible;
                                 }

                                 firstMinor = topLimit;
                                 // First step whose row reaches topLimit: one past the last step
                                 // above it, using the same inverse formula.
                                 firstStep = (topLimit * dx + errorComplement) / dy + 1;
                                 if(rightLimit > firstStep) {
                                    break visible;
                                 }
                              }
                           }
                        }
                     }
                  }

                  // fully clipped: only advance the dash phase
                  if((lineFlags & 3072) != 0) {
                     this.dashPhase += stepCount;
                     if(this.dashPhase >= this.patternPeriod) {
                        this.dashPhase %= this.patternPeriod;
                     }
                  }

                  break lineDone;
               }
            }

            // Turn the first pixel back into screen coordinates by undoing the axis swap, then the
            // y negation.
            this.position.x = originX + firstStep;
            this.position.y = originY + firstMinor;
            if((lineFlags & 5) != 0) {
               int swap = this.position.x;
               this.position.x = this.position.y;
               this.position.y = swap;
            }

            if((lineFlags & 8) != 0) {
               this.position.y = -this.position.y;
            }

            int pixelCount = lastStep - firstStep + 1;
            if((lineFlags & 3072) != 0) {
               // dashPhase moves by the whole line even when the ends are clipped, so the next
               // line continues the pattern; the first drawn pixel's phase adds the steps clipped
               // off the front.
               int previousPhase = this.dashPhase;
               this.dashPhase += stepCount;
               if(this.dashPhase >= this.patternPeriod) {
                  this.dashPhase %= this.patternPeriod;
               }

               int phase;
               // A swapped line is drawn from its far end, so its phase counts back from the phase
               // after the line.
               if((lineFlags & 512) != 0) {
                  phase = this.dashPhase - firstStep + baseStep;
               } else {
                  phase = previousPhase + firstStep - baseStep;
               }

               // Example: phase -3 with period 10 gives -3 % 10 = -3, then 7.
               if(phase < 0 || phase >= this.patternPeriod) {
                  phase %= this.patternPeriod;
                  if(phase < 0) {
                     phase += this.patternPeriod;
                  }
               }

               if((lineFlags & 512) != 0) {
                  // Swapped lines read oddPattern from the inverted start level, with the phase
                  // mirrored back into range.
                  phase = -phase;
                  if(phase < 0) {
                     phase += this.patternPeriod;
                  }

                  this.currentLevel = ~this.startLevel;
                  this.activePattern = this.oddPattern;
                  this.patternStart = 0;
                  this.patternBase = this.oddPattern;
                  this.patternLast = this.patternCount - 1;
               } else {
                  this.currentLevel = this.startLevel;
                  this.activePattern = this.evenPattern;
                  this.patternStart = 0;
                  this.patternBase = this.evenPattern;
                  this.patternLast = this.patternCount - 1;
               }

               // A phase in the second half is folded into the array's range, flipping the level
               // when the entry count is odd.
               if(phase >= this.halfPattern) {
                  phase -= this.halfPattern;
                  if((this.patternCount & 1) != 0) {
                     this.currentLevel = ~this.currentLevel;
                  }
               }

               this.currentPattern = this.activePattern;
               this.patternIndex = this.patternStart;

               // Finds the entry holding the phase; this stops inside the array only if the phase
               // is below the sum of the entries. Example: pattern {3, 2} and phase 4 stop at
               // index 1 with phase 1, leaving 1 pixel and a flipped level.
               while(phase >= this.currentPattern[this.patternIndex]) {
                  phase -= this.currentPattern[this.patternIndex++];
               }

               this.remainingInRun = this.currentPattern[this.patternIndex] - phase;
               if((this.patternIndex - this.patternStart & 1) != 0) {
                  this.currentLevel = ~this.currentLevel;
               }
            }

            int[] buffer = this.lineBuffer;
            int runCount = 0;
            int bufferLimit = 100;
            // The drawers advance this Point, which is also position, so each flush continues from
            // the last one.
            this.pixelCursor = this.position;
            // A solid line steeper than one half, with bit 8192 clear, is drawn as diagonal runs
            // joined by straight steps: its minor offset becomes the distance from the diagonal,
            // so dy becomes dx - dy and firstMinor becomes firstStep - firstMinor.
            if(2 * dy > dx && (lineFlags & 3072) == 0 && (lineFlags & 8192) == 0) {
               lineFlags |= 2;
               errorComplement = error - dx;
               dy = dx - dy;
               firstMinor = firstStep - firstMinor;
            }

            int segmentFlags = lineFlags;
            // The low two flag bits are the axis swap and the diagonal-run flag.
            int segmentType = segmentTable[tableOffset + (lineFlags & 3)];
            int quotient = 0;
            int remainder = 0;
            int accumulator = 0;
            int runLength;
            // A flat line is one run: pixelCount - MAX_VALUE is negative at once, and the final
            // run pixelCount + runLength gives back the pixel count.
            if(dy == 0) {
               runLength = Integer.MAX_VALUE;
            } else {
               // The first run ends at the last step before the row after firstMinor; later runs
               // are dx/dy steps plus one whenever the summed remainders reach dy. Example: dx 10
               // and dy 3 give quotient 3 and remainder 1, so every third run has 4 steps.
               int runNumerator = (firstMinor + 1) * dx + errorComplement;
               runLength = runNumerator / dy - firstStep + 1;
               accumulator = runNumerator % dy;
               quotient = dx / dy;
               remainder = dx % dy;
            }

            // split the line into runs and flush them whenever the buffer fills
            while(true) {
               // The run that would pass the last pixel is cut to what is left: pixelCount +
               // runLength.
               pixelCount -= runLength;
               if(pixelCount <= 0) {
                  break;
               }

               buffer[runCount++] = runLength;
               // Flush a full buffer and reuse it from bufferStart; the drawers keep pixelCursor
               // and the dash state so the line continues.
               if(runCount == bufferLimit) {
                  this.drawSegment(segmentType, runCount - bufferStart, this.pixelCursor, segmentFlags, this.lineBuffer, bufferStart);
                  runCount = bufferStart;
               }

               runLength = quotient;
               accumulator += remainder;
               if(accumulator >= dy) {
                  accumulator -= dy;
                  ++runLength;
               }
            }

            buffer[runCount++] = pixelCount + runLength;
            this.drawSegment(segmentType, runCount - bufferStart, this.pixelCursor, segmentFlags, this.lineBuffer, bufferStart);
         }

         // Repeated lines redraw the same geometry with the next offsets entry until repeatCount
         // runs out.
         if((lineFlags & 64) != 0) {
            if(--repeatCount != 0) {
               resume = 1;
               continue;
            }
         } else {
            // The next polyline segment starts at the end just drawn.
            start = points[index];
            if(++index < endIndex) {
               continue;
            }
         }

         return;
      }
   }

   /**
    * Draws each run as a span on one row from x to x plus the run, then moves one row down, or up
    * with bit 8; each span starts where the last ended.
    */
   void drawHorizontalSteps(int count, Point point, int flags, int[] runs, int offset) {
      int x = point.x;
      int y = point.y;
      int step;
      if((flags & 8) != 0) {
         step = -1;
      } else {
         step = 1;
      }

      for(int i = 0; i < count; ++i) {
         int endX = x + runs[offset++];
         this.driver.drawHLine(x, y, endX);
         x = endX;
         y += step;
      }

      point.x = x;
      point.y = y;
   }

   /**
    * Y-major form: each run is a span in one column, going down or up per bit 8, after which x
    * moves right by one.
    */
   void drawVerticalSteps(int count, Point point, int flags, int[] runs, int offset) {
      int x = point.x;
      int y = point.y;
      int i;
      int endY;
      if((flags & 8) == 0) {
         for(i = 0; i < count; ++i) {
            endY = y + runs[offset++];
            this.driver.drawVLine(x++, y, endY);
            y = endY;
         }
      } else {
         for(i = 0; i < count; ++i) {
            endY = y - runs[offset++];
            this.driver.drawVLine(x++, y, endY);
            y = endY;
         }
      }

      point.x = x;
      point.y = y;
   }

   /**
    * Draws each run as a 45 degree line of that length, then moves y back one row so diagonals are
    * joined by a horizontal step; bit 8 makes them rise. Example: run 3 from (0, 0) draws to (3,
    * 3) and the next starts at (3, 2).
    */
   void drawDiagonalSteps(int count, Point point, int flags, int[] runs, int offset) {
      int x = point.x;
      int y = point.y;
      int i;
      int endX;
      int endY;
      if((flags & 8) == 0) {
         for(i = 0; i < count; ++i) {
            endX = x + runs[offset];
            endY = y + runs[offset++];
            this.driver.drawDLine(x, y, endX, endY);
            x = endX;
            y = endY - 1;
         }
      } else {
         for(i = 0; i < count; ++i) {
            endX = x + runs[offset];
            endY = y - runs[offset++];
            this.driver.drawDLine(x, y, endX, endY);
            x = endX;
            y = endY + 1;
         }
      }

      point.x = x;
      point.y = y;
   }

   /**
    * Steep form: after each diagonal x moves back one, so diagonals are joined by vertical steps.
    */
   void drawSteepDiagonalSteps(int count, Point point, int flags, int[] runs, int offset) {
      int x = point.x;
      int y = point.y;
      int i;
      int endX;
      int endY;
      if((flags & 8) == 0) {
         for(i = 0; i < count; ++i) {
            endX = x + runs[offset];
            endY = y + runs[offset++];
            this.driver.drawDLine(x, y, endX, endY);
            x = endX - 1;
            y = endY;
         }
      } else {
         for(i = 0; i < count; ++i) {
            endX = x + runs[offset];
            endY = y - runs[offset++];
            this.driver.drawDLine(x, y, endX, endY);
            x = endX - 1;
            y = endY;
         }
      }

      point.x = x;
      point.y = y;
   }

   /**
    * Draws dashed x-major runs: it walks the run rows and the pattern entries together, skipping
    * gap pixels and drawing dash pixels as horizontal spans, then stores the pattern state back
    * for the next call.
    */
   void drawHorizontalRuns(int count, Point point, int flags, int[] runs, int offset) {
      boolean resumeGap = false;
      boolean resumeDash = false;
      int step;
      if((flags & 8) != 0) {
         step = -1;
      } else {
         step = 1;
      }

      int remaining = count;
      int runIndex = offset;
      int x = point.x;
      int y = point.y;
      int dashStartX = x;
      int runLeft = runs[runIndex];
      int remainingInRun = this.remainingInRun;
      int currentLevel = this.currentLevel;
      // a non-zero level starts inside a gap
      if(currentLevel != 0) {
         resumeGap = true;
      } else {
         resumeDash = true;
      }

      runLoop:
      while(true) {
         // resumeDash and resumeGap let the loop start inside a dash or gap carried over from the
         // last call or row.
         if(!resumeDash) {
            if(!resumeGap) {
               currentLevel = ~currentLevel;
               ++this.patternIndex;
               if(this.patternIndex > this.patternLast) {
                  this.patternIndex = this.patternStart;
               }

               remainingInRun = this.currentPattern[this.patternIndex];
               // Pixels left on this row belong to the new gap, so the row is not advanced first.
               if(runLeft != 0) {
                  resumeGap = true;
               }
            }

            // skip over the gap without drawing
            do {
               if(!resumeGap) {
                  y += step;
                  ++runIndex;
                  if(--remaining == 0) {
                     break runLoop;
                  }

                  runLeft = runs[runIndex];
               }

               resumeGap = false;
               // Each pass takes the smaller of what is left in the row and in the gap, so a gap
               // can span several rows.
               int advance = Math.min(runLeft, remainingInRun);
               remainingInRun -= advance;
               runLeft -= advance;
               x += advance;
            } while(remainingInRun != 0);

            currentLevel = ~currentLevel;
            ++this.patternIndex;
            if(this.patternIndex > this.patternLast) {
               this.patternIndex = this.patternStart;
            }

            remainingInRun = this.currentPattern[this.patternIndex];
            // The dash starts where the gap ended; if the row still has pixels, drawing goes on in
            // this row.
            dashStartX = x;
            if(runLeft != 0) {
               resumeDash = true;
            }
         }

         while(true) {
            if(!resumeDash) {
               y += step;
               ++runIndex;
               if(--remaining == 0) {
                  break;
               }

               runLeft = runs[runIndex];
            }

            resumeDash = false;
            // A dash crossing rows is drawn as one span per row, each ending where the run or the
            // dash ends.
            int advance = Math.min(runLeft, remainingInRun);
            remainingInRun -= advance;
            runLeft -= advance;
            x += advance;
            this.driver.drawHLine(dashStartX, y, x);
            dashStartX = x;
            if(remainingInRun == 0) {
               continue runLoop;
            }
         }

         break;
      }

      // Stored back so the next flush of the same line continues mid-dash.
      this.remainingInRun = remainingInRun;
      this.currentLevel = currentLevel;
      point.x = x;
      point.y = y;
   }

   /**
    * Y-major form of drawHorizontalRuns: x moves right by one per run and y moves by the pixels
    * taken, down or up per bit 8, with dash pieces drawn as vertical spans.
    */
   void drawVerticalRuns(int count, Point point, int flags, int[] runs, int offset) {
      boolean resumeGap = false;
      boolean resumeDash = false;
      int step;
      if((flags & 8) != 0) {
         step = -1;
      } else {
         step = 1;
      }

      int remaining = count;
      int runIndex = offset;
      int x = point.x;
      int y = point.y;
      int dashStartY = y;
      int runLeft = runs[runIndex];
      int remainingInRun = this.remainingInRun;
      int currentLevel = this.currentLevel;
      // a non-zero level starts inside a gap
      if(currentLevel != 0) {
         resumeGap = true;
      } else {
         resumeDash = true;
      }

      runLoop:
      while(true) {
         if(!resumeDash) {
            if(!resumeGap) {
               currentLevel = ~currentLevel;
               ++this.patternIndex;
               if(this.patternIndex > this.patternLast) {
                  this.patternIndex = this.patternStart;
               }

               remainingInRun = this.currentPattern[this.patternIndex];
               if(runLeft != 0) {
                  resumeGap = true;
               }
            }

            // skip over the gap without drawing
            do {
               if(!resumeGap) {
                  ++x;
                  ++runIndex;
                  if(--remaining == 0) {
                     break runLoop;
                  }

                  runLeft = runs[runIndex];
               }

               resumeGap = false;
               int advance = Math.min(runLeft, remainingInRun);
               remainingInRun -= advance;
               runLeft -= advance;
               // y moves toward the line's end, so negative steps subtract the pixels taken.
               y += step > 0 ? advance : -advance;
            } while(remainingInRun != 0);

            currentLevel = ~currentLevel;
            ++this.patternIndex;
            if(this.patternIndex > this.patternLast) {
               this.patternIndex = this.patternStart;
            }

            remainingInRun = this.currentPattern[this.patternIndex];
            dashStartY = y;
            if(runLeft != 0) {
               resumeDash = true;
            }
         }

         while(true) {
            if(!resumeDash) {
               ++x;
               ++runIndex;
               if(--remaining == 0) {
                  break;
               }

               runLeft = runs[runIndex];
            }

            resumeDash = false;
            int advance = Math.min(runLeft, remainingInRun);
            remainingInRun -= advance;
            runLeft -= advance;
            y += step > 0 ? advance : -advance;
            // Each piece of a dash in one column is a separate vertical span.
            this.driver.drawVLine(x, dashStartY, y);
            dashStartY = y;
            if(remainingInRun == 0) {
               continue runLoop;
            }
         }

         break;
      }

      // Kept for the next flush, as in the horizontal form.
      this.remainingInRun = remainingInRun;
      this.currentLevel = currentLevel;
      point.x = x;
      point.y = y;
   }
}
