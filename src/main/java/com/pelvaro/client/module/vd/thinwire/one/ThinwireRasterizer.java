/*
 * Rasterizes polylines whose coordinates are in sixteenths of a cell onto a BitmapContext, with
 * optional clipping, sub-range selection and dash styling. drawClippedPolyline brings each segment
 * into a frame where it runs right and down with a slope of at most one. It then rounds the
 * fractional endpoints to first and last cells, clips against a rectangle and splits the cells
 * into runs that share a row. Run lengths collect in deltaBuffer and are flushed through
 * drawRunBatch to one of six drawers, which move the shared currentPoint as they go. Styled lines
 * also share the dash cursor fields (phase, runIndex, runRemaining, polarity) between the setup
 * code and the two run drawers, so the caller must fill the pattern fields first.
 */
package com.pelvaro.client.module.vd.thinwire.one;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;

import java.awt.Point;
import java.awt.Rectangle;

public final class ThinwireRasterizer {
    static final int FLAG_BIT_7 = 0x80;
    static final int FLAG_BIT_15 = 0x8000;
    static final int OP_STEP_SHIFT = 5;
    static final int CELL_SIZE_LOG2 = 8;
    static final int CELL_SIZE = 16;
    static final int MIN_RUN_LENGTH = 2;
    static final int FLAG_FLIP = 0x200;
    static final int SCREEN_ROW_LIMIT = 28;
    static final int OP_HORIZONTAL = 2;
    static final int OP_VERTICAL_MASK = 12;
    static final int OP_VERTICAL = 2;
    static final int OP_DIAGONAL = 3;
    static final int OP_NONE = 0;
    static final int PATTERN_PERIOD = 32;
    static final int FLAG_HALF_PERIOD = 64;
    static final int FLAG_THREE_QUARTERS = 96;
    static final int FLAG_BIT_10 = 1024;
    static final int FLAG_BIT_11 = 2048;
    static final int FLAG_BIT_12 = 4096;
    static final int MASK_HIGH_BITS = 3072;
    static final int MASK_HIGH_BITS_ALT = 3072;
    static final int MAX_RUNS_PER_BATCH = 10;
    static final int BATCH_SIZE = 100;
    /**
     * Indexed by bits 2 to 4 of the working flags, which record the axis swap, y negation and
     * exact 45° slope. The entry is ORed into the flags; some entries add bit 7, bit 15 or both,
     * which change how ties round.
     */
    private static final int[] OCTANT_FLAGS = {0x8080, 0x8080, 128, 32768, 32768, -1163005939, 128, -1163005939};
    /**
     * Four columns per row. lineFlags bits 10 and 11 choose the row, and working flag bits 0 (axes
     * swapped) and 1 (diagonal-run form) choose the column. Row 0 holds the solid opcodes 0 to 3;
     * the styled rows hold only 4 or 5.
     */
    private static final int[] OP_CODE_TABLE = {0, 1, 2, 3, 4, 5, 5, 5, 4, 5, 5, 5, 4, 5, 5, 5};
    /**
     * Holds run lengths for the current batch. It is flushed once it reaches BATCH_SIZE entries.
     */
    int[] deltaBuffer = new int[(BATCH_SIZE + 2)];
    /**
     * Pattern cells covered by the run list. Positions at or beyond it are reduced by it, and the
     * polarity is inverted when runCount is odd.
     */
    public int runBoundary;
    public int runCount;
    /**
     * Dash and gap lengths in drawing order. runsReverse replaces this array when the segment's
     * endpoints were swapped.
     */
    public int[] runsForward = new int[(MAX_RUNS_PER_BATCH + 6)];
    public int[] runsReverse = new int[(MAX_RUNS_PER_BATCH + 6)];
    /**
     * Starting polarity for the forward runs: zero means the first run is drawn, nonzero means it
     * is a gap. Its complement is used with runsReverse.
     */
    public int colorMask;
    int polarity;
    public int pendingX;
    public int pendingY;
    /**
     * Modulus for phase and pattern positions. It must be nonzero whenever lineFlags bits 10 to 11
     * are set, because % by zero throws.
     */
    public int patternPeriod;
    public int patternOffset;
    /**
     * Pattern cells consumed so far. It grows by each segment's full cell span, even when the
     * segment is clipped away, and is reset to phaseStart for each sub-range.
     */
    int phase;
    public int phaseStart;
    /**
     * Dash cursor shared by the setup code and the run drawers. The drawers write their final run
     * and pen back so the next batch continues mid-dash.
     */
    int runRemaining;
    int[] activeRuns;
    int runStart;
    int[] runsArray;
    int runLast;
    int[] runLengths;
    int runIndex;
    BitmapContext bitmap;
    /**
     * Device-space drawing position. lastPoint is set to this same object and handed to the
     * drawers, which move it to where each batch ended.
     */
    Point currentPoint = new Point(0, 0);
    Point lastPoint = new Point(0, 0);

    static final int FLAG_BIT_13 = 0x2000;
    static final int FLAG_BIT_14 = 0x4000;
    static final int SHIFT_LEVEL_A = 16;
    static final int SHIFT_LEVEL_B = 16;
    static final int SHIFT_LEVEL_C = 4;

    public ThinwireRasterizer(BitmapContext surface) {
        this.bitmap = surface;
    }

    /**
     * Sends opCount run lengths from dataBuf to a drawer. Opcodes 0 to 3 draw solid runs: flat,
     * swapped-axis, and the diagonal forms of each. Opcodes 4 and 5 draw styled horizontal and
     * vertical runs. Any other value draws nothing.
     */
    void drawRunBatch(int opType, int opCount, Point pt, int flags, int[] dataBuf, int startIndex) {
        switch (opType) {
            case OP_NONE:
                drawHorizontalSteps(opCount, pt, flags, dataBuf, startIndex);
                break;
            case 1:
                drawVerticalSteps(opCount, pt, flags, dataBuf, startIndex);
                break;
            case OP_HORIZONTAL:
                drawDiagonalSteps(opCount, pt, flags, dataBuf, startIndex);
                break;
            case OP_DIAGONAL:
                drawSteepSteps(opCount, pt, flags, dataBuf, startIndex);
                break;
            case 4:
                drawHorizontalRuns(opCount, pt, flags, dataBuf, startIndex);
                break;
            case 5:
                drawVerticalRuns(opCount, pt, flags, dataBuf, startIndex);
                break;
        }
    }

    /**
     * Rounds a position in sixteenths to the nearest cell. An exact half rounds up unless
     * halfCellFlag is nonzero: 8 gives 1 with the flag clear and 0 with it set, while 7 gives 0
     * either way.
     */
    int toCellIndex(int pixelPos, int halfCellFlag) {
        return (((pixelPos + (CELL_SIZE / MIN_RUN_LENGTH)) - (halfCellFlag != 0 ? 1 : 0)) >> 4);
    }

    /**
     * Without bit 6 of lineFlags, draws numLines connected segments starting at startPt. With bit
     * 6, draws numLines sub-ranges of the single segment from startPt to endpoints[endpointIdx],
     * one subrects entry each. Clipping uses clipRects only when bit 5 is set.
     */
    public void drawClippedPolyline(Point startPt, Point[] endpoints, int endpointIdx, Point[] subrects, int subrectIdx, int numLines, Rectangle[] clipRects, int lineFlags) {
        int endIdx = endpointIdx + numLines;
        boolean doResume = false;
        int deltaX = 0;
        int deltaY = 0;
        int flags = 0;
        int startCell_X = 0;
        int startCell_Y = 0;
        int residual_ptr = 0;
        int negEndX = 0;
        int endLastCell = 0;
        int startFirstCell = 0;
        int startRow = 0;
        int cellSpan = 0;
        int cellX0 = 0;
        int savedDeltaY = 0;
        int[] buf = deltaBuffer;
        int bufStart = 0;

        // Selects the OP_CODE_TABLE row from bits 10 and 11. For example, lineFlags 0x400 gives
        // offset 4, so the entries 4, 5, 5 and 5 apply.
        int tableRowOffset = 4 * ((lineFlags & MASK_HIGH_BITS_ALT) >> 10);
        int[] opCodeTbl = OP_CODE_TABLE;

        // Each pass handles one segment or one sub-range. Breaking out of segment jumps to the
        // advance step at the bottom.
        while (true) {
            segment:
            {
                if (doResume) {
                    // next sub-range of the same line: keep the line setup
                    doResume = false;
                } else {
                    // coordinates are in 1/16 of a cell
                    int x0 = startPt.x;
                    deltaX = endpoints[endpointIdx].x;
                    int y0 = startPt.y;
                    deltaY = endpoints[endpointIdx].y;

                    flags = lineFlags;

                    // axis-aligned lines on whole cells are drawn directly
                    if ((flags & 0xc60) == 0 && ((x0 | deltaX | y0 | deltaY) & 0xf) == 0) {
                        // Reached only when bits 5, 6, 10 and 11 are all clear. A zero-length
                        // segment also takes the vertical branch.
                        int x0Cell = x0 >> SHIFT_LEVEL_C;
                        int xEndCell = deltaX >> SHIFT_LEVEL_C;

                        if (x0Cell == xEndCell) {
                            bitmap.drawVerticalLine(x0Cell, y0 >> SHIFT_LEVEL_C, deltaY >> SHIFT_LEVEL_C);
                            break segment;
                        }

                        if (y0 == deltaY) {
                            bitmap.drawHorizontalLine(x0Cell, y0 >> SHIFT_LEVEL_C, xEndCell);
                            break segment;
                        }
                    }

                    // Makes x increase along the segment. FLAG_FLIP records the swap, which later
                    // mirrors end-cell rounding, sub-range offsets and the dash direction.
                    if (x0 > deltaX) {
                        int tmp = x0;
                        x0 = deltaX;
                        deltaX = tmp;
                        int tmpY = y0;
                        y0 = deltaY;
                        deltaY = tmpY;
                        flags |= FLAG_FLIP;
                    }

                    deltaX -= x0;
                    // Negates both y values for upward lines so that deltaY becomes non-negative.
                    // Bit 3 records this; it is undone on output, and the drawers use it to step y
                    // downward.
                    if (deltaY < y0) {
                        y0 = -y0;
                        deltaY = -deltaY;
                        flags |= 8;
                    }

                    deltaY -= y0;
                    // Afterwards 0 ≤ deltaY ≤ deltaX. Bit 4 marks equal extents, and bits 0 and 2
                    // mark the swapped axes that are undone on output.
                    if (deltaY >= deltaX) {
                        if (deltaY == deltaX) {
                            flags |= 0x10;
                        } else {
                            // steep line: swap the axes
                            int tmp = deltaX;
                            deltaX = deltaY;
                            deltaY = tmp;
                            int tmpX = x0;
                            x0 = y0;
                            y0 = tmpX;
                            flags |= 5;
                        }
                    }

                    flags |= OCTANT_FLAGS[((flags & 0x1c) >>> 2)];

                    // Whole-cell origin of the working frame. All cell and row numbers below are
                    // relative to it.
                    startCell_X = x0 >> SHIFT_LEVEL_C;
                    startCell_Y = y0 >> SHIFT_LEVEL_C;
                    int fracX = x0 & 15;
                    int fracY = y0 & 15;

                    // Scaled intercept: the row of relative cell i is (i·deltaY +
                    // residual_ptr)/deltaX. Example: from (0,0) to (64,16), residual_temp = 64·8 =
                    // 512 and residual_ptr = 32. Cell 1 gives 48/64 = row 0, and cell 2 gives
                    // 64/64 = row 1.
                    int residual_temp = deltaX * (fracY + (CELL_SIZE / 2)) - fracX * deltaY;

                    // Lowering the value before the shift changes residual_ptr only when
                    // residual_temp is a multiple of 16. Exact row ties then resolve to the
                    // smaller row.
                    if ((flags & FLAG_BIT_15) != 0) {
                        residual_temp--;
                    }

                    residual_ptr = residual_temp >> 4;
                    // ~r equals −r−1, so (row·deltaX + negEndX)/deltaY is the last cell whose row
                    // is still below row. In the example, row 1 gives (64−33)/16 = cell 1.
                    negEndX = ~residual_ptr;
                    int endFracY = (fracY + deltaY) & 15;
                    int endFracX = (fracX + deltaX) & 15;

                    // Cell that holds the end point. The branches below move it by testing the
                    // fractional end position.
                    endLastCell = (fracX + deltaX) >> SHIFT_LEVEL_C;

                    // Swapped endpoints: the right end starts included and cell 0 excluded. A cell
                    // is added when |fracY−8| + fracX exceeds 16, or, with fracY 0, when
                    // toCellIndex rounds fracX up.
                    if ((flags & FLAG_FLIP) != 0) {
                        if (endFracY == 0) {
                            if (toCellIndex(endFracX, (flags & FLAG_BIT_7)) != 0) {
                                endLastCell++;
                            }
                        } else if (Math.abs(endFracY - (CELL_SIZE / 2)) + endFracX > CELL_SIZE) {
                            endLastCell++;
                        }

                        int startBias;
                        // Bit 4 set with bit 7 clear means equal extents. Here a fraction whose X
                        // part equals its Y part plus 8 also moves the end or start by one cell.
                        if ((flags & ((1 << 7) | (1 << 4))) == (1 << 4)) {
                            if ((endFracY > 0) && (endFracX == (endFracY + (CELL_SIZE / 2)))) {
                                endLastCell++;
                            }

                            if ((fracY > 0) && (fracX == (fracY + (CELL_SIZE / 2)))) {
                                startFirstCell = 2;
                                startBias = deltaY;
                            } else {
                                startFirstCell = 1;
                                startBias = 0;
                                if (fracY == 0) {
                                    if (toCellIndex(fracX, (flags & FLAG_BIT_7)) != 0) {
                                        startFirstCell = 2;
                                        startBias = deltaY;
                                    }
                                } else if (Math.abs(fracY - (CELL_SIZE / 2)) + fracX > CELL_SIZE) {
                                    startFirstCell = 2;
                                    startBias = deltaY;
                                }
                            }
                        } else {
                            startFirstCell = 1;
                            startBias = 0;
                            if (fracY == 0) {
                                if (toCellIndex(fracX, (flags & FLAG_BIT_7)) != 0) {
                                    startFirstCell = 2;
                                    startBias = deltaY;
                                }
                            } else if (Math.abs(fracY - (CELL_SIZE / 2)) + fracX > CELL_SIZE) {
                                startFirstCell = 2;
                                startBias = deltaY;
                            }
                        }

                        // Takes the row of startFirstCell as 0, 1 or 2 by comparing against the
                        // residual values where (startFirstCell·deltaY + residual_ptr)/deltaX
                        // reaches 1 and 2. startBias adds the extra deltaY when the start is cell
                        // 2.
                        startRow = 0;
                        int biasedResidual = residual_ptr + startBias;
                        if (biasedResidual >= (deltaX << 1) - deltaY) {
                            startRow = 2;
                        } else if (biasedResidual >= deltaX - deltaY) {
                            startRow = 1;
                        }
                    } else {
                        // Unswapped endpoints: the end cell starts excluded and cell 0 included.
                        // Each moves when |fracY−8| ≤ fracX, or, with fracY 0, when toCellIndex
                        // rounds fracX up.
                        endLastCell--;

                        if (endFracX > 0) {
                            if (endFracY == 0) {
                                if (toCellIndex(endFracX, (flags & FLAG_BIT_7)) != 0) {
                                    endLastCell++;
                                }
                            } else if (Math.abs(endFracY - (CELL_SIZE / 2)) <= endFracX) {
                                endLastCell++;
                            }
                        }

                        // Bits 4 and 7 both set: a Y fraction equal to the X fraction plus 8 drops
                        // the end cell.
                        if ((flags & ((1 << 7) | (1 << 4))) == ((1 << 7) | (1 << 4))) {
                            if ((endFracX > 0) && (endFracY == (endFracX + (CELL_SIZE / 2)))) {
                                endLastCell--;
                            }

                            if ((fracX > 0) && (fracY == (fracX + (CELL_SIZE / 2)))) {
                                startFirstCell = 0;
                            } else {
                                startFirstCell = 0;
                                if (fracX > 0) {
                                    if (fracY == 0) {
                                        if (toCellIndex(fracX, (flags & FLAG_BIT_7)) != 0) {
                                            startFirstCell = 1;
                                        }
                                    } else if (Math.abs(fracY - (CELL_SIZE / 2)) <= fracX) {
                                        startFirstCell = 1;
                                    }
                                }
                            }
                        } else {
                            startFirstCell = 0;
                            if (fracX > 0) {
                                if (fracY == 0) {
                                    if (toCellIndex(fracX, (flags & (FLAG_BIT_7))) != 0) {
                                        startFirstCell = 1;
                                    }
                                } else if (Math.abs(fracY - (CELL_SIZE / 2)) <= fracX) {
                                    startFirstCell = 1;
                                }
                            }
                        }

                        startRow = 0;
                        // deltaY & −startFirstCell is 0 for cell 0 and deltaY for cell 1, so this
                        // tests whether row(startFirstCell) ≥ 1.
                        if (residual_ptr >= deltaX - (deltaY & -startFirstCell)) {
                            startRow = 1;
                        }
                    }

                    // A span of zero or less means both ends rounded away. The segment is then
                    // skipped without advancing the dash phase.
                    cellSpan = (endLastCell - startFirstCell) + 1;
                    if (cellSpan <= 0) {
                        break segment;
                    }

                    // Remembers the unclipped first cell, which is the reference for sub-range
                    // offsets and pattern positions.
                    cellX0 = startFirstCell;
                    if ((flags & FLAG_HALF_PERIOD) != 0) {
                        savedDeltaY = deltaY;
                    }
                }

                // only draw the given sub-range of the line
                if ((flags & FLAG_HALF_PERIOD) != 0) {
                    // subrects .x and .y are the first and last cell offsets along the original
                    // direction, mirrored when flipped. Example: cellX0 1, cellSpan 10 and offsets
                    // 2..4 give cells 6..8.
                    if ((flags & FLAG_FLIP) != 0) {
                        startFirstCell = (cellX0 + cellSpan - subrects[subrectIdx].y) - 1;
                        endLastCell = (cellX0 + cellSpan - subrects[subrectIdx].x) - 1;
                    } else {
                        startFirstCell = cellX0 + subrects[subrectIdx].x;
                        endLastCell = cellX0 + subrects[subrectIdx].y;
                    }

                    subrectIdx++;
                    // Restores deltaY and negEndX, which the diagonal-run rewrite below may have
                    // replaced during the previous sub-range. Then restarts the dash phase and
                    // recomputes the row.
                    deltaY = savedDeltaY;
                    negEndX = ~residual_ptr;
                    phase = phaseStart;
                    startRow = ((startFirstCell * deltaY) + residual_ptr) / deltaX;
                }

                clipped:
                {
                    if ((flags & 0x20) != 0) {
                        // Indexed by the axis-swap and negation bits. The chosen rectangle is
                        // compared directly with working-frame cells, so each entry must already
                        // be in that frame.
                        Rectangle crop = clipRects[(flags & OP_VERTICAL_MASK) >>> 2];
                        int clipRight = crop.x + crop.width;
                        int clipLeft = crop.x;
                        int clipBottom = crop.y + crop.height;
                        int clipTop = crop.y;

                        // Makes the clip edges relative to the working origin. Each edge is
                        // translated just before its first test.
                        clipRight -= startCell_X;
                        rejected:
                        {
                            if (startFirstCell < clipRight) {
                                clipLeft -= startCell_X;
                                if (endLastCell >= clipLeft) {
                                    clipBottom -= startCell_Y;
                                    if (startRow < clipBottom) {
                                        clipTop -= startCell_Y;
                                        if (endLastCell >= clipRight) {
                                            endLastCell = clipRight - 1;
                                        }

                                        // Row at the clamped end. If that row lies above clipTop,
                                        // the whole visible part is above the rectangle and the
                                        // segment is rejected.
                                        int endRow = ((endLastCell * deltaY) + residual_ptr) / deltaX;
                                        if (clipTop <= endRow) {
                                            if (clipBottom <= endRow) {
                                                // Trims the end to the last cell whose row is still
                                                // above clipBottom.
                                                endLastCell = ((clipBottom * deltaX) + negEndX) / deltaY;
                                            }
                                            if (clipLeft > startFirstCell) {
                                                startFirstCell = clipLeft;
                                                startRow = ((clipLeft * deltaY) + residual_ptr) / deltaX;
                                                if (clipBottom <= startRow) {
                                                    break rejected;
                                                }
                                            }
                                            // Start row inside the rectangle: accept.
                                            if (clipTop <= startRow) {
                                                break clipped;
                                            }
                                            startRow = clipTop;
                                            // Moves the start to the first cell whose row reaches
                                            // clipTop, then accepts the segment if that cell is
                                            // still left of clipRight.
                                            startFirstCell = ((clipTop * deltaX) + negEndX) / deltaY + 1;

                                            if (clipRight > startFirstCell) {
                                                break clipped;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // line lies outside the clip rectangle: only advance the style phase
                        if ((flags & MASK_HIGH_BITS) != 0) {
                            // Rejected segments still consume their whole span of the pattern.
                            phase += cellSpan;
                            if (phase >= patternPeriod) {
                                phase %= patternPeriod;
                            }
                        }
                        break segment;
                    }
                }

                // Maps the first drawn cell back to device space by undoing the axis swap, then
                // the negation. x needs no undoing because only the endpoints were exchanged.
                currentPoint.x = startCell_X + startFirstCell;
                currentPoint.y = startCell_Y + startRow;

                if ((flags & 5) != 0) {
                    int temp = currentPoint.x;
                    currentPoint.x = currentPoint.y;
                    currentPoint.y = temp;
                }

                if ((flags & 8) != 0) {
                    currentPoint.y = -currentPoint.y;
                }

                int pixelCount = endLastCell - startFirstCell + 1;

                // styled line: find the dash run at the first drawn pixel
                if ((flags & MASK_HIGH_BITS) != 0) {
                    // phase keeps the value for the next segment. prevPhase is the pattern
                    // position at the unclipped first cell.
                    int prevPhase = phase;
                    phase += cellSpan;
                    if (phase >= patternPeriod) {
                        phase %= patternPeriod;
                    }

                    int patternPos;
                    // Offset into the pattern at startFirstCell. Swapped segments count from the
                    // far end, so the offset is taken from the advanced phase.
                    if ((flags & FLAG_FLIP) != 0) {
                        patternPos = phase - startFirstCell + cellX0;
                    } else {
                        patternPos = prevPhase + startFirstCell - cellX0;
                    }

                    if (patternPos < 0 || patternPos >= patternPeriod) {
                        patternPos %= patternPeriod;
                        if (patternPos < 0) {
                            patternPos += patternPeriod;
                        }
                    }

                    // Swapped segments run the pattern backwards, using the negated position, the
                    // reverse run table and the complement polarity.
                    if ((flags & FLAG_FLIP) != 0) {
                        patternPos = -patternPos;
                        if (patternPos < 0) {
                            patternPos += patternPeriod;
                        }
                        polarity = ~colorMask;
                        activeRuns = runsReverse;
                        runStart = 0;
                        runsArray = runsReverse;
                        runLast = runCount - 1;
                    } else {
                        polarity = colorMask;
                        activeRuns = runsForward;
                        runStart = 0;
                        runsArray = runsForward;
                        runLast = runCount - 1;
                    }

                    if (patternPos >= runBoundary) {
                        patternPos -= runBoundary;
                        if ((runCount & 1) != 0) {
                            polarity ^= 0xffffffff;
                        }
                    }

                    runLengths = activeRuns;
                    runIndex = runStart;
                    // Walks the run list to the run containing patternPos. Example: runs {3, 2}
                    // with patternPos 4 skip 3, leaving runIndex 1, runRemaining 1, and the
                    // polarity inverted for the odd skip.
                    while (patternPos >= runLengths[runIndex]) {
                        patternPos -= runLengths[runIndex++];
                    }
                    runRemaining = runLengths[runIndex] - patternPos;
                    if (((runIndex - runStart) & 1) != 0) {
                        polarity ^= 0xffffffff;
                    }
                }

                int bufPos = 0;
                lastPoint = currentPoint;

                // For solid lines steeper than 1:2, rewrites the parameters in terms of cell minus
                // row, which grows only on flat steps. Each run then counts diagonal steps, runs
                // are longer, and fewer calls are made. Bit 1 selects the diagonal drawers.
                if (2 * deltaY > deltaX && (flags & MASK_HIGH_BITS) == 0 && (flags & FLAG_BIT_13) == 0) {
                    flags |= 2;
                    negEndX = residual_ptr - deltaX;
                    deltaY = deltaX - deltaY;
                    startRow = startFirstCell - startRow;
                }

                int drawFlags = flags;
                int opCode = opCodeTbl[tableRowOffset + (flags & 3)];
                int stepQuot = 0;
                int stepRem = 0;
                int errAcc = 0;
                int runLen;
                // With no rise, the whole span is one run. MAX_VALUE makes the first subtraction
                // end the loop.
                if (deltaY == 0) {
                    runLen = Integer.MAX_VALUE;
                } else {
                    // Length of the first run: cells from startFirstCell to the last cell in
                    // startRow. In the example, the numerator is 64−33 = 31, so runLen = 31/16 + 1
                    // = 2 and errAcc = 15.
                    int numerator = (startRow + 1) * deltaX + negEndX;
                    runLen = numerator / deltaY - startFirstCell + 1;
                    errAcc = numerator % deltaY;
                    stepQuot = deltaX / deltaY;
                    stepRem = deltaX % deltaY;
                }

                // split the line into runs and draw them in batches
                while (true) {
                    // The final run is cut to the pixels left: pixelCount + runLen restores that
                    // count.
                    pixelCount -= runLen;
                    if (pixelCount <= 0) {
                        buf[bufPos++] = pixelCount + runLen;
                        drawRunBatch(opCode, bufPos - bufStart, lastPoint, drawFlags, buf, bufStart);
                        break;
                    }
                    buf[bufPos++] = runLen;
                    // A full buffer is drawn and reused. The drawers have already moved lastPoint,
                    // so the next batch starts where this one ended.
                    if (bufPos == BATCH_SIZE) {
                        drawRunBatch(opCode, bufPos - bufStart, lastPoint, drawFlags, buf, bufStart);
                        bufPos = bufStart;
                    }
                    // Later runs are deltaX/deltaY cells, plus one whenever the accumulated
                    // remainder reaches deltaY. In the example they are 4, 4, 4 and so on.
                    runLen = stepQuot;
                    errAcc += stepRem;
                    if (errAcc >= deltaY) {
                        errAcc -= deltaY;
                        runLen++;
                    }
                }
            }

            // In sub-range mode numLines counts sub-ranges and the segment setup is kept.
            // Otherwise the endpoint just used becomes the next start.
            if ((flags & FLAG_HALF_PERIOD) != 0) {
                if (--numLines != 0) {
                    doResume = true;
                    continue;
                }
            } else {
                startPt = endpoints[endpointIdx];
                if (++endpointIdx < endIdx) {
                    continue;
                }
            }
            return;
        }
    }

    /**
     * Each run is a horizontal span from x to x+run at the current row; then the row steps by one,
     * downward when bit 3 is set.
     */
    void drawHorizontalSteps(int opCount, Point pt, int flags, int[] dataBuf, int startIndex) {
        int x = pt.x;
        int y = pt.y;
        int yStep;
        if ((flags & 8) != 0) {
            yStep = -1;
        } else {
            yStep = 1;
        }
        for (int n = 0; n < opCount; n++) {
            int xEnd = x + dataBuf[startIndex++];
            bitmap.drawHorizontalLine(x, y, xEnd);
            x = xEnd;
            y += yStep;
        }
        pt.x = x;
        pt.y = y;
    }

    /**
     * Swapped-axis form: each run is a vertical span in one column, going up when bit 3 is set,
     * followed by a step to the next column.
     */
    void drawVerticalSteps(int opCount, Point pt, int flags, int[] dataBuf, int startIndex) {
        int x = pt.x;
        int y = pt.y;
        if ((flags & 8) == 0) {
            for (int n = 0; n < opCount; n++) {
                int yEnd = y + dataBuf[startIndex++];
                bitmap.drawVerticalLine(x++, y, yEnd);
                y = yEnd;
            }
        } else {
            for (int n = 0; n < opCount; n++) {
                int yEnd = y - dataBuf[startIndex++];
                bitmap.drawVerticalLine(x++, y, yEnd);
                y = yEnd;
            }
        }
        pt.x = x;
        pt.y = y;
    }

    /**
     * Each run is drawn as a diagonal from (x,y) to (x+run, y±run). The next run starts one row
     * back, so each run advances y by run−1.
     */
    void drawDiagonalSteps(int opCount, Point pt, int flags, int[] dataBuf, int startIndex) {
        int x = pt.x;
        int y = pt.y;
        if ((flags & 8) == 0) {
            for (int n = 0; n < opCount; n++) {
                int xEnd = x + dataBuf[startIndex];
                int yEnd = y + dataBuf[startIndex++];
                bitmap.drawDiagonalLine(x, y, xEnd, yEnd);
                x = xEnd;
                y = yEnd - 1;
            }
        } else {
            for (int n = 0; n < opCount; n++) {
                int xEnd = x + dataBuf[startIndex];
                int yEnd = y - dataBuf[startIndex++];
                bitmap.drawDiagonalLine(x, y, xEnd, yEnd);
                x = xEnd;
                y = yEnd + 1;
            }
        }
        pt.x = x;
        pt.y = y;
    }

    /**
     * Steep diagonal form: each run is drawn as a diagonal, and the next run starts one column
     * back, so each run advances x by run−1.
     */
    void drawSteepSteps(int opCount, Point pt, int flags, int[] dataBuf, int startIndex) {
        int x = pt.x;
        int y = pt.y;
        if ((flags & 8) == 0) {
            for (int n = 0; n < opCount; n++) {
                int xEnd = x + dataBuf[startIndex];
                int yEnd = y + dataBuf[startIndex++];
                bitmap.drawDiagonalLine(x, y, xEnd, yEnd);
                x = xEnd - 1;
                y = yEnd;
            }
        } else {
            for (int n = 0; n < opCount; n++) {
                int xEnd = x + dataBuf[startIndex];
                int yEnd = y - dataBuf[startIndex++];
                bitmap.drawDiagonalLine(x, y, xEnd, yEnd);
                x = xEnd - 1;
                y = yEnd;
            }
        }
        pt.x = x;
        pt.y = y;
    }

    // Draws horizontal runs through the dash pattern; gaps are skipped.
    void drawHorizontalRuns(int opCount, Point pt, int flags, int[] dataBuf, int startIndex) {
        // The two flags let the first pass enter the gap or dash phase mid-run without toggling
        // the pen or loading a new run. A pen of zero means drawing.
        boolean continueGap = false;
        boolean continueDash = false;
        int yStep;
        if ((flags & 8) != 0) {
            yStep = -1;
        } else {
            yStep = 1;
        }
        int remaining = opCount;
        int[] runs = dataBuf;
        int idx = startIndex;
        int x = pt.x;
        int y = pt.y;
        int spanStart = x;
        // stepLeft counts cells left in the current row's run, and dashLeft counts cells left in
        // the current dash or gap. Both are consumed in steps of their minimum.
        int stepLeft = runs[idx];
        int dashLeft = runRemaining;
        int pen = polarity;
        if (pen != 0) {
            continueGap = true;
        } else {
            continueDash = true;
        }
        outer:
        while (true) {
            if (!continueDash) {
                if (!continueGap) {
                    // Toggles the pen and moves to the next pattern run, wrapping from runLast to
                    // runStart.
                    pen ^= 0xffffffff;
                    runIndex++;
                    if (runIndex > runLast) {
                        runIndex = runStart;
                    }
                    dashLeft = runLengths[runIndex];
                    if (stepLeft != 0) {
                        continueGap = true;
                    }
                }
                // Gap phase: advances x without drawing, and moves to the next row whenever the
                // row's run is used up. Ends when the gap runs out or the runs do.
                do {
                    if (!continueGap) {
                        y += yStep;
                        idx++;
                        if (--remaining == 0) {
                            break outer;
                        }
                        stepLeft = runs[idx];
                    }
                    continueGap = false;
                    int min = Math.min(stepLeft, dashLeft);
                    dashLeft -= min;
                    stepLeft -= min;
                    x += min;
                } while (dashLeft != 0);
                pen ^= 0xffffffff;
                runIndex++;
                if (runIndex > runLast) {
                    runIndex = runStart;
                }
                dashLeft = runLengths[runIndex];
                spanStart = x;
                // If the row still has cells, the dash starts on this row; otherwise the dash loop
                // first steps to the next row.
                if (stepLeft != 0) {
                    continueDash = true;
                }
            }
            // Dash phase: draws each piece that falls in one row, then returns to the gap phase
            // once the dash is used up.
            while (true) {
                if (!continueDash) {
                    y += yStep;
                    idx++;
                    if (--remaining == 0) {
                        break;
                    }
                    stepLeft = runs[idx];
                }
                continueDash = false;
                int min = Math.min(stepLeft, dashLeft);
                dashLeft -= min;
                stepLeft -= min;
                x += min;
                bitmap.drawHorizontalLine(spanStart, y, x);
                spanStart = x;
                if (dashLeft == 0) {
                    continue outer;
                }
            }
            break;
        }
        // Saves the dash cursor and final position so the next batch continues the pattern from
        // here.
        runRemaining = dashLeft;
        polarity = pen;
        pt.x = x;
        pt.y = y;
    }

    // Draws vertical runs through the dash pattern; gaps are skipped.
    void drawVerticalRuns(int opCount, Point pt, int flags, int[] dataBuf, int startIndex) {
        // Mirrors drawHorizontalRuns with the roles of x and y exchanged: x moves one column per
        // run, y moves by each piece in the direction set by bit 3, and dashes are drawn as
        // vertical spans.
        boolean continueGap = false;
        boolean continueDash = false;
        int yStep;
        if ((flags & 8) != 0) {
            yStep = -1;
        } else {
            yStep = 1;
        }
        int remaining = opCount;
        int[] runs = dataBuf;
        int idx = startIndex;
        int x = pt.x;
        int y = pt.y;
        int spanStart = y;
        int stepLeft = runs[idx];
        int dashLeft = runRemaining;
        int pen = polarity;
        if (pen != 0) {
            continueGap = true;
        } else {
            continueDash = true;
        }
        outer:
        while (true) {
            if (!continueDash) {
                if (!continueGap) {
                    pen ^= 0xffffffff;
                    runIndex++;
                    if (runIndex > runLast) {
                        runIndex = runStart;
                    }
                    dashLeft = runLengths[runIndex];
                    if (stepLeft != 0) {
                        continueGap = true;
                    }
                }
                do {
                    if (!continueGap) {
                        x++;
                        idx++;
                        if (--remaining == 0) {
                            break outer;
                        }
                        stepLeft = runs[idx];
                    }
                    continueGap = false;
                    int min = Math.min(stepLeft, dashLeft);
                    dashLeft -= min;
                    stepLeft -= min;
                    y += yStep > 0 ? min : -min;
                } while (dashLeft != 0);
                pen ^= 0xffffffff;
                runIndex++;
                if (runIndex > runLast) {
                    runIndex = runStart;
                }
                dashLeft = runLengths[runIndex];
                spanStart = y;
                if (stepLeft != 0) {
                    continueDash = true;
                }
            }
            while (true) {
                if (!continueDash) {
                    x++;
                    idx++;
                    if (--remaining == 0) {
                        break;
                    }
                    stepLeft = runs[idx];
                }
                continueDash = false;
                int min = Math.min(stepLeft, dashLeft);
                dashLeft -= min;
                stepLeft -= min;
                y += yStep > 0 ? min : -min;
                bitmap.drawVerticalLine(x, spanStart, y);
                spanStart = y;
                if (dashLeft == 0) {
                    continue outer;
                }
            }
            break;
        }
        // Saves the dash cursor and final position for the next batch.
        runRemaining = dashLeft;
        polarity = pen;
        pt.x = x;
        pt.y = y;
    }
}
