package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.TimerUser;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.UiResources;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.module.winstation.VirtualChannel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;
import java.io.IOException;

public final class ThinwireVirtualDriver implements VirtualDriver, Paintable, MouseListener,
        MouseMotionListener, Runnable, ImageProducer, TimerUser, UiResources, ModeChangeListener,
        KeyListener {
    private int stride = 1;
    private VirtualChannel orderStream;
    private ThinwireLineRenderer bitmapCache;
    private int clipLeft;
    private int clipRight;
    private boolean active = false;
    byte[] frameBuffer;
    private Point lastPoint = new Point(0, 0);

    private Point dirtyMin = new Point(0, 0);
    private Point cursorPos = new Point(0, 0);

    private boolean dirty2 = false;
    int[] dashesSix = { 6, 6, 6, 6 };
    int[] dashPattern = { 3, 3, 3, 3, 3, 3, 3, 3 };
    int[] borderWidths = { 6, 3, 6, 9 };
    int[] dashesLong = { 3, 3, 3, 3, 3, 9 };
    Rectangle bounds = new Rectangle();
    Rectangle[] clipRects = { new Rectangle(), new Rectangle(), new Rectangle(), new Rectangle() };
    Point anchorPoint = new Point(0, 0);
    Point endPoint = new Point(0, 0);
    Object[] eventQueue = new Object[1];
    Point[] pointBuffer = new Point[512];
    Point[] pointBufferCopy = new Point[2];
    int[] paletteIndexes = new int[16];
    private int color;
    private int bitDepth;

    void drawDLine(int x1, int y1, int x2, int y2) {
        int bitDepth = this.bitDepth;
        byte colorByte = (byte)color;
        byte[] frameBuffer = this.frameBuffer;
        int startX;
        int startY;
        int endY;
        int step;
        int minX;
        int maxX;
        if (y1 <= y2) {
            startX = x1;
            startY = y1;
            endY = y2 - 1;
            if (x1 <= x2) {
                step = stride + 1;
                minX = x1;
                maxX = x2 - 1;
            } else {
                step = stride - 1;
                minX = x2 + 1;
                maxX = x1;
            }
        } else {
            endY = y1;
            startY = y2 + 1;
            if (x2 <= x1) {
                startX = x2 + 1;
                step = stride + 1;
                minX = startX;
                maxX = x1;
            } else {
                startX = x2 - 1;
                step = stride - 1;
                minX = x1;
                maxX = startX;
            }
        }

        int index = stride * startY + startX;
        int count = endY - startY + 1;
        if (bitDepth == 240) {
            for (int i = 0; i < count; ++i) {
                frameBuffer[index] = colorByte;
                index += step;
            }
        } else {
            for (int i = 0; i < count; ++i) {
                frameBuffer[index] = (byte) blendPixel(0, colorByte, frameBuffer[index], bitDepth);
                index += step;
            }
        }

        Point dirtyMin = this.dirtyMin;
        Point cursorPos = this.cursorPos;
        dirtyMin.x = min(dirtyMin.x, minX);
        dirtyMin.y = min(dirtyMin.y, startY);
        cursorPos.x = max(cursorPos.x, maxX);
        cursorPos.y = max(cursorPos.y, endY);
        this.dirty2 = true;
    }

    private void processOrder() throws IOException {
        int boundsW;
        int boundsH;
        InputChannel orderStream = this.orderStream;
        Rectangle bounds = this.bounds;
        Rectangle[] clipRects = this.clipRects;
        byte opcode = orderStream.readByte();
        int drawMode = opcode & 3;
        int dashStyle = opcode >> 2 & 7;
        boolean boundsFollows = (opcode & 0x20) != 0;
        boolean useLastPoint = (opcode & 0x40) != 0;
        int drawFlags = 0x4000;
        int dashPattern = 0;
        int[] paletteIndexes = this.paletteIndexes;
        int actualPaletteSize = 0;
        byte dashPhase = 0;
        Point[] pointBuffer = this.pointBuffer;
        Point[] pointBufferCopy = this.pointBufferCopy;
        Point[] vertexBuffer = this.pointBuffer;
        Point anchorPoint = this.anchorPoint;
        Point endPoint = this.endPoint;
        int publishedPointCount = 0;
        int vertexCount = 0;
        Object[] eventQueue = this.eventQueue;
        boolean truncated = false;

        this.resetDirtyRect();

        if (!useLastPoint) {
            this.setBackground(orderStream.readByte() & 0xf);
            this.setColorIndex(orderStream.readByte());
        }

        // style 0 is a solid line and carries no pattern data
        if (dashStyle != 0) {
            if (dashStyle != 7) {
                drawFlags |= 0xc00;
            }

            if (dashStyle == 6) {
                dashPattern = orderStream.readByte() & 0xff;
            }

            if (drawMode != 2) {
                dashPhase = orderStream.readByte();
            }

            if (dashStyle == 7) {
                actualPaletteSize = orderStream.readByte() & 0xff;
                if (actualPaletteSize > paletteIndexes.length) {
                    throw new IOException("Line style run count out of range: " + actualPaletteSize);
                }

                for (int i = 0; i < actualPaletteSize; ++i) {
                    paletteIndexes[actualPaletteSize - 1 - i] = orderStream.readUnsignedShort() * 3;
                }
            }
        }

        switch (dashStyle) {
            case 1: {
                // alternating single-pixel dots
                drawFlags |= 0x1c00;
                bitmapCache.patternCount = 1;
                bitmapCache.halfPattern = 1;
                bitmapCache.patternPeriod = 2;
                bitmapCache.remainingInRun = 1;
                bitmapCache.oddPattern[0] = 1;
                bitmapCache.evenPattern[0] = 1;
                bitmapCache.dashPhase = dashPhase & 1;
                bitmapCache.lineFlag = 1;
                bitmapCache.startLevel = 0;
                break;
            }

            case 2:
            {
                this.drawPattern(this.dashesSix, this.dashesSix.length, boundsFollows, dashPhase);
                break;
            }

            case 3: {
                this.drawPattern(this.dashPattern, this.dashPattern.length, boundsFollows, dashPhase);
                break;
            }

            case 4:
            {
                this.drawPattern(this.borderWidths, this.borderWidths.length, boundsFollows, dashPhase);
                break;
            }

            case 5:
            {
                this.drawPattern(this.dashesLong, this.dashesLong.length, boundsFollows, dashPhase);
                break;
            }

            case 6: {
                // 8-bit mask turned into run lengths of equal bits
                int idx = 0;
                boolean firstBit = (dashPattern & 1) != 0;
                boolean lastBit = firstBit;
                int firstBlockLen = 1;

                for (int bit = 1; bit < 8; ++bit) {
                    boolean currentBit = (dashPattern & 1 << bit) != 0;

                    if (lastBit == currentBit) {
                        firstBlockLen++;
                    } else {
                        paletteIndexes[idx++] = firstBlockLen * 3;
                        firstBlockLen = 1;
                    }

                    lastBit = currentBit;
                }

                paletteIndexes[idx++] = firstBlockLen * 3;
                actualPaletteSize = idx;
                drawFlags |= 0x400;
                boolean flip = boundsFollows != (firstBit);
                this.drawPattern(paletteIndexes, actualPaletteSize, flip, dashPhase);
                break;
            }

            case 7: {
                // explicit run lengths read above
                drawFlags |= 0x400;
                this.drawPattern(paletteIndexes, actualPaletteSize, boundsFollows, dashPhase);
                break;
            }

            default:
                break;
        }

        if (drawMode == 1) {
            // encoded clip bounds follow
            int encodedBounds = orderStream.readUnsignedInt();
            bounds.x = encodedBounds >> 3 & 0x7ff;
            bounds.y = encodedBounds >> 14 & 0x3ff;
            switch (encodedBounds & 7) {
                default: {
                    break;
                }

                case 0: {
                    int sizes = orderStream.readByte();
                    boundsW = (sizes & 7) + 1;
                    boundsH = (sizes >> 3 & 0x1f) + 1;
                    bounds.width = boundsW;
                    bounds.height = boundsH;
                    break;
                }

                case 1: {
                    int sizes = orderStream.readByte();
                    boundsW = (sizes & 0x1f) + 1;
                    boundsH = (sizes >> 5 & 7) + 1;
                    bounds.width = boundsW;
                    bounds.height = boundsH;
                    break;
                }

                case 2: {
                    int sizes = orderStream.readUnsignedShort();
                    boundsW = (sizes & 0x7ff) + 1;
                    boundsH = (sizes >> 11 & 0x1f) + 1;
                    bounds.width = boundsW;
                    bounds.height = boundsH;
                    break;
                }

                case 3: {
                    int sizes = orderStream.readUnsignedInt();
                    boundsW = (sizes & 0x7ff) + 1;
                    boundsH = (sizes >> 11 & 0x3ff) + 1;
                    bounds.width = boundsW;
                    bounds.height = boundsH;
                    break;
                }

                case 4: {
                    int sizes = orderStream.readByte();
                    boundsW = (sizes & 0xf) + 1;
                    boundsH = (sizes >> 4 & 0xf) + 1;
                    bounds.width = boundsW;
                    bounds.height = boundsH;
                    break;
                }

                case 5: {
                    int sizes = orderStream.readUnsignedShort();
                    boundsW = (sizes & 0x3ff) + 1;
                    boundsH = (sizes >> 10 & 0x3f) + 1;
                    bounds.width = boundsW;
                    bounds.height = boundsH;
                    break;
                }
                case 6: {
                    int sizes = orderStream.readUnsignedShort();
                    boundsW = (sizes & 0x3f) + 1;
                    boundsH = (sizes >> 6 & 0x3ff) + 1;
                    bounds.width = boundsW;
                    bounds.height = boundsH;
                    break;
                }
                case 7: {
                    boundsW = (orderStream.readByte() & 0xff) + 1;
                    boundsH = (orderStream.readByte() & 0xff) + 1;
                    bounds.width = boundsW;
                    bounds.height = boundsH;
                    break;
                }
            }

            drawFlags |= 0x20;
            // the clip rectangle in each of the four orientations
            Rectangle leftClipRect = clipRects[0];
            leftClipRect.x = bounds.x;
            leftClipRect.y = bounds.y;
            leftClipRect.width = bounds.width;
            leftClipRect.height = bounds.height;

            leftClipRect = clipRects[1];
            leftClipRect.x = bounds.y;
            leftClipRect.y = bounds.x;
            leftClipRect.width = bounds.height;
            leftClipRect.height = bounds.width;

            leftClipRect = clipRects[2];
            leftClipRect.x = bounds.x;
            leftClipRect.y = -bounds.y - bounds.height + 1;
            leftClipRect.width = bounds.width;
            leftClipRect.height = bounds.height;

            leftClipRect = clipRects[3];
            leftClipRect.x = -bounds.y - bounds.height + 1;
            leftClipRect.y = bounds.x;
            leftClipRect.width = bounds.height;
            leftClipRect.height = bounds.width;
        } else if (drawMode == 2) {
            drawFlags |= 0x40;
        }

        boolean morePoints = false;
        boolean finishedOrder;
        do {
            byte vectorCommand = orderStream.readByte();
            finishedOrder = (vectorCommand & 1) != 0;
            boolean repeatLastPoint = (vectorCommand & 2) != 0;
            boolean expandVertices = (vectorCommand & 4) != 0;
            boolean closePolygon = (vectorCommand & 8) != 0;
            boolean defineAnchor = (vectorCommand & 0x10) != 0;
            int vectorType = vectorCommand >> 5 & 7;
            if (vectorType == 7) {
                break;
            }

            if ((drawFlags & 0xc00) != 0 && (drawFlags & 0x40) != 0) {
                this.bitmapCache.dashOrigin = orderStream.readByte() & 0xff;
            }

            Point[] vertexTargets = pointBuffer;
            Point startVertex = vertexTargets[0];
            Point endVertex = vertexTargets[1];
            if (repeatLastPoint) {
                startVertex.x = lastPoint.x;
                startVertex.y = lastPoint.y;
            } else {
                morePoints = readEncodedPoint(startVertex);
            }

            if (drawMode == 2) {
                vertexTargets = pointBufferCopy;
                vertexTargets[0].x = startVertex.x;
                vertexTargets[0].y = startVertex.y;
                startVertex = vertexTargets[0];
                endVertex = vertexTargets[1];
            }

            if (vectorType == 1) {
                int endCoord = orderStream.readUnsignedShort();
                if ((endCoord & 0x8000) != 0) {
                    endCoord |= 0xffff0000;
                }
                endVertex.x = endCoord;
                endVertex.y = startVertex.y;
            } else if (vectorType == 2) {
                endVertex.x = startVertex.x;
                int endCoord = orderStream.readUnsignedShort();
                if ((endCoord & 0x8000) != 0) {
                    endCoord |= 0xffff0000;
                }
                endVertex.y = endCoord;
            } else {
                morePoints = readEncodedPoint(endVertex);
            }

            boolean moreData;

            do {
                moreData = false;
                truncated = false;
                if (drawMode == 2) {
                    int j = 0;
                    boolean lastVertex;
                    do {
                        int packed = orderStream.readChar();
                        lastVertex = (packed & 1) != 0;
                        vertexBuffer[j].x = packed >> 2 & 0x7fff;
                        vertexBuffer[j].y = packed >> 17 & 0x7fff;
                        if (++j >= 511 && !lastVertex) {
                            truncated = true;
                            break;
                        }
                    } while (!lastVertex);
                    this.bitmapCache.drawLine(startVertex, vertexTargets, 1, vertexBuffer, 0, j, clipRects, drawFlags);
                    endPoint.x = endVertex.x;
                    endPoint.y = endVertex.y;
                } else {
                    publishedPointCount = 2;
                    readPoints: {
                        if (vectorType != 1 && vectorType != 2 && vectorType != 3) {
                            do {
                                if (!morePoints) {
                                    break readPoints;
                                }
                                morePoints = readEncodedPoint(vertexTargets[publishedPointCount]);
                            } while (++publishedPointCount < 511 || !morePoints);
                            truncated = true;
                        }
                    }

                    if (expandVertices) {
                        boolean stepReverse = vectorType == 4;
                        eventQueue[0] = vertexTargets;
                        publishedPointCount = this.expandPoints(eventQueue, publishedPointCount, stepReverse);
                        vertexTargets = (Point[]) eventQueue[0];
                        startVertex = vertexTargets[0];
                        endVertex = vertexTargets[1];
                    }

                    int lastIdx = publishedPointCount - 1;
                    endPoint.x = vertexTargets[lastIdx].x;
                    endPoint.y = vertexTargets[lastIdx].y;
                    this.bitmapCache.drawLine(startVertex, vertexTargets, 1, null, 0, lastIdx, clipRects, drawFlags);
                }

                lastPoint.x = endPoint.x;
                lastPoint.y = endPoint.y;
                if (defineAnchor) {
                    anchorPoint.x = startVertex.x;
                    anchorPoint.y = startVertex.y;
                }
                if (closePolygon && (endPoint.x != anchorPoint.x || endPoint.y != anchorPoint.y)) {
                    endVertex.x = anchorPoint.x;
                    endVertex.y = anchorPoint.y;
                    this.bitmapCache.drawLine(endPoint, vertexTargets, 1, null, 0, 1, clipRects, drawFlags);
                }

                // the buffer filled up: continue the line from its last drawn point
                if (truncated) {
                    startVertex.x = vertexTargets[publishedPointCount - 2].x;
                    startVertex.y = vertexTargets[publishedPointCount - 2].y;
                    endVertex.x = vertexTargets[0].x = vertexTargets[publishedPointCount - 2].x;
                    endVertex.y = vertexTargets[0].y = vertexTargets[publishedPointCount - 2].y;
                    moreData = true;
                }
            }
            while (moreData);
        }
        while (!finishedOrder);

        this.finishOrder();
    }

}
