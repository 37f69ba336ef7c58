import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameState extends FullCanvas implements GameConstants, Runnable
{
    private static boolean initDone;
    private static boolean loadDone;
    private static int[] sceneOffsets;
    private static byte[] sceneTypes;
    private static int[][] sceneTables;
    private static byte[] layerFlags;
    private static byte[] layerData;
    private static int[] layerValues;
    private static int layerCount;
    private static int layerIndex;
    public static GameObject[][] objectGrid;
    private static boolean gridDirty;
    private static boolean gridVisible;
    public static int[] frameBounds;
    private static int gridWidth;
    private static int gridHeight;
    private static int gridCols;
    private static int gridRows;
    private static byte[][] gridCells;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static byte[] tileFlags;
    private static final byte[] tileTypes;
    private static byte[] tileData;
    private static boolean[] tileVisible;
    private static short[] tileIds;
    private static boolean[] layerVisible;
    private static int[][] layerRects;
    private static int[][] layerOffsets;
    private static ObjectGroup mainGroup;
    private static ObjectGroup uiGroup;
    private static GameObject[] objects;
    private static ObjectGroup effectGroup;
    public static ObjectGroup activeGroup;
    private static boolean[][] cellFlags;
    private static boolean[] objectFlags;
    private static short[] objectIds;
    private static Sprite[] prevSpriteSheets;
    private static Sprite[] fontSet;
    private static int[] opcodeTable;
    private static int blockIndex;
    private static int blockPos;
    private static int drawMode;
    private static int recordIndex;
    private static boolean recordFlagA;
    static boolean drawEnabled;
    private static boolean absoluteClip;
    private static int recordX;
    private static int barOffset;
    static int fontHeight;
    private static int itemHeight;
    static int recordExtraA;
    static int recordExtraB;
    private static int polyX0;
    private static int polyY0;
    private static int polyX1;
    private static int polyY1;
    private static int polyX2;
    private static int polyY2;
    private static int actionType;
    private static int actionParam;
    private static int actionSub;
    private static int actionA;
    private static int actionB;
    private static int actionC;
    private static int actionE;
    private static int actionF;
    private static int actionG;
    private static int actionH;
    private static boolean recordFlagE;
    private static int actionCountA;
    private static int actionCountB;
    static int currentColor;
    private static boolean roundedShapes;
    private static int pendingByte;
    private static int offsetX;
    private static int offsetY;
    private static SpriteAnimation[] slotAnimations;
    private static int[] labelIds;
    private static boolean hasBackBuffer;
    private static Graphics backBuffer;
    private static byte[] pageStates;
    private static String[][] sceneStrings;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    private static int gameClipX;
    private static int gameClipY;
    private static int gameClipW;
    private static int gameClipH;
    public static Graphics graphics = null;
    private static Graphics defaultGraphics = null;
    private static DirectGraphics directGraphics = null;
    private static Graphics directTarget = null;
    static boolean gameStopped;
    private static int lastCommand;
    private static long frameStartMillis;
    private static boolean hasQueuedInput;
    private static int screenWidth = 128;
    private static int screenHeight = 128;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    private static int frameDelayMillis = 100;
    private long lastFrameTime;
    static int frameDelay;
    private static long prevFrameMillis;
    private static int animTick;
    private static int frameCount;
    private static byte[] keyPrev;
    private static byte[] keyCur;
    private static int shakeTimer;
    private static Hashtable keyMap;
    private static Hashtable altKeyMap;
    private static int keyCount = 24;
    private static Random random;
    private static String basePath;
    private static InputStream resourceStream;
    private static int sceneSource;
    private static byte[] sceneBuffer;
    private static int scenePos;
    private static int sceneOffset;
    private static short blockEnd;
    private static int[] blockValues;
    private static short blockCount;
    private static short[] blockStarts;
    private static int blockIndex2;
    private static byte[][] resourceCache;
    private static RecordStore recordStore;

    public static void renderScene(Graphics dest, int sceneId, int dx, int dy) {
        savedClipX = dest.getClipX();
        savedClipY = dest.getClipY();
        savedClipW = dest.getClipWidth();
        savedClipH = dest.getClipHeight();
        gameClipX = backBuffer.getClipX();
        gameClipY = backBuffer.getClipY();
        gameClipW = backBuffer.getClipWidth();
        gameClipH = backBuffer.getClipHeight();
        // First pass: claims one of the 11 animation slots for each sprite record (modes 0 and 12)
        // that has an animation. It runs only when the scene owns no slot yet. If all slots are
        // taken the record gets none.
        if (!hasSlot(sceneId)) {
            if (!hasSlot(sceneId)) {
                int count = seekScene(sceneId);
                int k = 0;
                while (blockPos < count) {
                    readHeader(k);
                    if (drawMode == 0 || drawMode == 12) {
                        readState(drawMode);
                        if (actionSub != -1) {
                            int slot = -1;
                            for (int i2 = 0; i2 < 11; i2++) {
                                if (labelIds[i2] == -1) {
                                    slot = i2;
                                    break;
                                }
                            }
                            if (slot != -1) {
                                // slot key: scene id in the high half, record index in the low half
                                labelIds[slot] = sceneId << 16 | recordIndex;
                                SpriteAnimation animation = slotAnimations[slot];
                                animation.setSprite(prevSpriteSheets[actionType]);
                                animation.setAnimation(actionSub, -1);
                            }
                        }
                    } else {
                        skipBytes(opcodeTable[drawMode]);
                    }
                    k++;
                }
            }
        }
        // Second pass draws. graphics points at dest for each record and is put back after the
        // loop. With a null dest every record is skipped by its opcode size, so the reader stays
        // aligned.
        Graphics savedTarget = graphics;
        int count = seekScene(sceneId);
        int idx = 0;

        while (blockPos < count) {
            readHeader(idx);
            int x = dx + recordX;
            int y = dy + barOffset;
            graphics = dest;

            if (dest != null) {
                readState(drawMode);

                switch (drawMode) {
                    case 0:
                        if (drawEnabled) {
                            if (actionCountA >= 0) {
                                prevSpriteSheets[actionType].setPalette(actionCountA);
                            }
                            prevSpriteSheets[actionType].setTransform(-1);

                            if (actionSub >= 0) {
                                int labelSlot = findSlot(sceneId, recordIndex);
                                SpriteAnimation label = slotAnimations[labelSlot];
                                label.setPosition(x, y);
                                label.draw();
                            } else {
                                prevSpriteSheets[actionType].drawFrame(graphics, actionParam, x, y, 0);
                            }
                        }
                        break;

                    case 3:
                        if (drawEnabled) {
                            String text = stringAt(sceneId, recordIndex);
                            if (text != null) {
                                fontSet[0].setPalette(recordFlagE ? actionCountB : actionCountA);
                                fontSet[0].drawString(graphics, text, x, y, actionA | actionB);
                            }
                        }
                        break;

                    case 4:
                        if (drawEnabled) {
                            String text = stringAt(sceneId, recordIndex);
                            if (text != null) {
                                if (actionE >= 0) {
                                    fontSet[0].setLineSpacing(actionE);
                                } else {
                                    fontSet[0].resetLineSpacing();
                                }
                                fontSet[0].setPalette(recordFlagE ? actionCountB : actionCountA);
                                short[] widths = fontSet[0].wrapText(text, fontHeight, false);

                                // actionA and actionB are Graphics anchor bits, and fontHeight and
                                // itemHeight act as the box width and height. RIGHT (8) moves x to
                                // the right edge, and HCENTER (1) moves it to the middle. BOTTOM
                                // (32) and VCENTER (2) do the same for y.
                                if ((actionA & 8) != 0) {
                                    x += fontHeight;
                                } else if ((actionA & 1) != 0) {
                                    x += fontHeight >> 1;
                                }

                                if ((actionB & 32) != 0) {
                                    y += itemHeight;
                                } else if ((actionB & 2) != 0) {
                                    y += itemHeight >> 1;
                                }

                                fontSet[0].drawWrappedText(graphics, text, widths, x - 2, y, actionF, actionG, actionA | actionB, actionH);
                            }
                        }
                        break;

                    case 5:
                        if (drawEnabled) {
                            // The arithmetic shift gives -1 only when the top byte is 0xFF, so
                            // only fully opaque colours take the plain path. For example,
                            // 0xFF336699 >> 24 is -1, while 0x80336699 >> 24 is -128 and goes to
                            // the alpha fill.
                            if ((currentColor >> 24) == -1) {
                                graphics.setColor(currentColor);
                                if (roundedShapes) {
                                    graphics.fillRoundRect(x, y, fontHeight - 1, itemHeight - 1, 10, 10);
                                } else {
                                    fillCurrentRect(x, y, fontHeight, itemHeight);
                                }
                            } else {
                                setAlphaColor(currentColor);
                                fillAlphaRect(dest, x, y, fontHeight, itemHeight);
                            }
                        }
                        break;

                    case 6:
                        if (drawEnabled) {
                            fillCurrentRect(x, y, fontHeight, itemHeight);
                        }
                        break;

                    // Renders a nested scene at this record's position. The nested call moves the
                    // shared reader, so the outer scene is sought again and its position restored
                    // afterwards. The back buffer is flagged absent during the nested call, and
                    // its own clip save and restore uses this same record's values.
                    case 7:
                        if (drawEnabled && pendingByte != -1) {
                            int savedBlockIndex = blockIndex;
                            int savedBlockPos = blockPos;
                            boolean savedPainting = hasBackBuffer;
                            hasBackBuffer = false;
                            renderScene(graphics, pendingByte, x, y);
                            hasBackBuffer = savedPainting;
                            seekScene(savedBlockIndex);
                            blockPos = savedBlockPos;
                        }
                        break;

                    case 8:
                        if (drawEnabled) {
                            // Polygon points are offset by offsetX and offsetY, not by the record
                            // position.
                            int px = offsetX + dx;
                            int py = offsetY + dy;
                            graphics.setColor(currentColor);
                            fillTriangle(graphics,
                                    polyX0 + px, polyY0 + py,
                                    polyX1 + px, polyY1 + py,
                                    polyX2 + px, polyY2 + py);
                        }
                        break;

                    case 9:
                        if (drawEnabled) {
                            int px = offsetX + dx;
                            int py = offsetY + dy;
                            graphics.setColor(currentColor);
                            drawLine(graphics,
                                    polyX0 + px, polyY0 + py,
                                    polyX1 + px, polyY1 + py);
                        }
                        break;

                    case 10:
                        // A relative clip ignores dx and dy and is measured from the record origin
                        // minus the offset.
                        if (absoluteClip) {
                            setClipRect(x, y, fontHeight, itemHeight);
                        } else {
                            setClipRect(recordX - offsetX, barOffset - offsetY, fontHeight, itemHeight);
                        }
                        break;

                    case 12:
                        if (drawEnabled) {
                            if (actionCountA >= 0) {
                                prevSpriteSheets[actionType].setPalette(recordFlagE ? actionCountB : actionCountA);
                            }
                            prevSpriteSheets[actionType].setTransform(-1);

                            if (actionSub >= 0) {
                                int labelSlot = findSlot(sceneId, recordIndex);
                                SpriteAnimation label = slotAnimations[labelSlot];
                                label.setPosition(x, y);
                                label.draw();
                            } else {
                                prevSpriteSheets[actionType].drawFrame(graphics, actionParam, x, y, 0);
                            }

                            // The bounds go into frameBounds only for frames with boxes. The frame
                            // getters in the other branch leave nothing stored.
                            if (prevSpriteSheets[actionType].getBoxCount(actionParam) > 0) {
                                prevSpriteSheets[actionType].getBounds(frameBounds, actionParam, 0, 0, 0);
                            } else {
                                prevSpriteSheets[actionType].getFrameX(actionParam);
                                prevSpriteSheets[actionType].getFrameY(actionParam);
                                prevSpriteSheets[actionType].getFrameWidth(actionParam);
                                prevSpriteSheets[actionType].getFrameHeight(actionParam);
                            }
                            advanceRecord(sceneId, idx);
                        }
                        break;

                    case 13:
                        if (drawEnabled) {
                            graphics.setColor(currentColor);
                            fillArc(graphics, x, y, fontHeight, itemHeight, recordExtraA, recordExtraB);
                        }
                        break;

                    default:
                        break;
                }
            } else {
                skipBytes(opcodeTable[drawMode]);
            }

            idx++;
        }

        graphics = savedTarget;

        // Both clips were saved on entry, because clip records and nested scenes change them.
        dest.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        backBuffer.setClip(gameClipX, gameClipY, gameClipW, gameClipH);
    }

    /**
     * Text is fetched once by actionC and cached per record. If actionC is -1 the entry stays null
     * and nothing is drawn.
     */
    private static String stringAt(int sceneId, int idx) {
        String text = sceneStrings[sceneId][idx];
        if (text == null && actionC != -1) {
            text = getText(actionC);
            sceneStrings[sceneId][idx] = text;
        }
        return text;
    }

    /**
     * Returns -1 when labelIds is null or the scene and record pair owns no slot. The key packs
     * the scene id into the high 16 bits, so 3 and 5 give 0x30005.
     */
    private static final int findSlot(int sceneId, int idx) {
        int value = sceneId << 16 | idx;
        if (labelIds != null) {
            for (int i2 = 0; i2 < 11; i2++) {
                if (labelIds[i2] == value) {
                    return i2;
                }
            }
        }
        return -1;
    }

    /**
     * The mask keeps the result unsigned, so a free slot holding -1 yields 65535, not -1. Scene id
     * 65535 therefore also matches every free slot.
     */
    private static final int getSlotId(int packed) {
        return (packed >> 16) & 0xFFFF;
    }

    /**
     * Frees every slot owned by the scene and detaches its animation and sprite.
     */
    private static void releaseSlot(int sceneId) {
        if (labelIds == null) {
            return;
        }

        for (int i2 = 0; i2 < 11; i2++) {
            if (getSlotId(labelIds[i2]) == sceneId) {
                labelIds[i2] = -1;
                slotAnimations[i2].setAnimation(-1, 1);
                slotAnimations[i2].setSprite(null);
            }
        }
    }

    private static boolean hasSlot(int sceneId) {
        for (int slot = 0; slot < 11; slot++) {
            if (getSlotId(labelIds[slot]) == sceneId) {
                return true;
            }
        }
        return false;
    }

    private static void setBackBuffer(Image image) {
        hasBackBuffer = image != null;
        backBuffer = hasBackBuffer ? image.getGraphics() : null;
    }

    /**
     * Visited only while pageStates holds 0 for the scene. The index of the first flagged mode 11
     * record is stored and then negated by toggleFlag. An index of 0 stays 0, so that scene is
     * scanned again next time. Afterwards every scene linked by a mode 7 record is applied in
     * turn.
     */
    private static void applyScene(int sceneId) {
        new StringBuffer().append("nSceneID = ").append(sceneId);
        if (pageStates[sceneId] == 0) {
            int count = seekScene(sceneId);
            int idx = 0;

            while (blockPos < count) {
                readHeader(idx);
                if (drawMode == 11) {
                    readState(11);
                    if (recordFlagA) {
                        pageStates[blockIndex] = (byte) idx;
                        toggleFlag(blockIndex, true);
                        break;
                    }
                } else {
                    skipBytes(opcodeTable[drawMode]);
                }
                idx++;
            }
        }

        byte[] linked = collectBytes(sceneId);
        for (int i2 = 0; i2 < linked.length; i2++) {
            // Link bytes are unsigned scene ids from 0 to 255.
            applyScene(0xFF & linked[i2]);
        }
    }

    private static void toggleFlag(int index, boolean ignored) {
        if (pageStates[index] > 0) {
            pageStates[index] = (byte) (-pageStates[index]);
        }
    }

    private static byte[] collectBytes(int sceneId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int count = seekScene(sceneId);
        int idx = 0;

        while (blockPos < count) {
            readHeader(idx);
            if (drawMode == 7) {
                readState(7);
                // write keeps only the low 8 bits, so a pendingByte of -1 is stored as 255.
                stream.write(pendingByte);
            } else {
                skipBytes(opcodeTable[drawMode]);
            }
            idx++;
        }

        return stream.toByteArray();
    }

    /**
     * A second call while the loop is running returns here, so only one frame thread is started.
     */
    protected final void startLoop() {
        if (lastCommand >= 0) {
            return;
        }

        screenWidth = 128;
        screenHeight = 128;
        keyPrev = new byte[keyCount];
        keyCur = new byte[keyCount];

        long now = System.currentTimeMillis();
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }

        lastCommand = 0;
        new Thread(this).start();
    }

    protected static void initOnce() {
        if (!gameStopped) {
            gameStopped = true;
            SpriteAnimation.pauseAll();
        }
    }

    protected final void resumeGame() {
        if (gameStopped) {
            // Timing baselines are reset so that the first frame after a pause does not count the
            // pause as elapsed time. Keys held during the pause are cleared.
            prevFrameMillis = System.currentTimeMillis();
            frameStartMillis = prevFrameMillis;
            lastFrameTime = prevFrameMillis;
            gameStopped = false;
            setCurrentDisplay();
            hasQueuedInput = true;
            if (!painting) {
                repaint();
            }
            clearKeyState();
        }
    }

    public final void sizeChanged(int w, int h2) {
        screenWidth = w;
        screenHeight = h2;
    }

    private void setCurrentDisplay() {
        if (display == null) {
            return;
        }
        display.setCurrent(this);
    }

    protected static final void stopLoop() {
        lastCommand = -1;
    }

    public final void run() {
        try {
            setCurrentDisplay();
            painting = false;

            while (lastCommand >= 0) {
                if (!gameStopped) {
                    repaint();
                    serviceRepaints();
                    hasQueuedInput = false;

                    long now = System.currentTimeMillis();
                    // Taking the minimum stops a clock that goes backwards from stretching the
                    // wait. The loop yields until frameDelayMillis has passed since the last
                    // frame.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    while (now - lastFrameTime < frameDelayMillis) {
                        Thread.yield();
                        now = System.currentTimeMillis();
                        lastFrameTime = Math.min(lastFrameTime, now);
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
            lastCommand = -1;
        }

        keyPrev = null;
        keyCur = null;
        resourceCache = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g0) {
        // Guards against a paint overlapping itself and against painting while stopped.
        if (gameStopped || painting) {
            return;
        }

        painting = true;

        // keyCur counts frames a key has been held, capped at 126. It turns negative on release
        // and is zeroed on the next frame. keyPrev is the per-frame snapshot the query methods
        // read. Keys 18 and up are negated right after their first count, so each press reports
        // for one frame only.
        for (int k = 0; k < keyCount; k++) {
            keyPrev[k] = keyCur[k];

            if (keyCur[k] != 0) {
                if (keyCur[k] < 0) {
                    keyCur[k] = 0;
                } else if (keyCur[k] < 126) {
                    keyCur[k] = (byte) (keyCur[k] + 1);
                    if (k >= 18) {
                        keyCur[k] = (byte) (-keyCur[k]);
                    }
                }
            }
        }

        // While shakeTimer is positive, input is discarded every frame. Integer.MAX_VALUE holds it
        // without counting down.
        if (shakeTimer > 0) {
            if (shakeTimer != Integer.MAX_VALUE) {
                shakeTimer -= frameDelay;
            }
            clearKeyState();
        }

        frameStartMillis = System.currentTimeMillis();
        frameDelay = (int) (frameStartMillis - prevFrameMillis);
        // frameDelay is clamped to 0..1000 ms, so a clock jump or a long stall gives at most one
        // second of animation time.
        if (frameDelay < 0) {
            frameDelay = 0;
        }
        if (frameDelay > 1000) {
            frameDelay = 1000;
        }

        prevFrameMillis = frameStartMillis;
        animTick += frameDelay;
        frameCount++;

        try {
            defaultGraphics = g0;
            graphics = g0;

            // DirectGraphics is fetched again only when the Graphics object changes.
            if (directGraphics == null || directTarget != graphics) {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                directTarget = graphics;
            }

            updateLogic();
        } catch (Exception e) {
            lastCommand = -1;
        }

        painting = false;
    }

    protected final void keyPressed(int keyCode) {
        byte keyIndex = mapKey(keyCode);
        if (keyCur == null) {
            return;
        }

        // Repeats from a key still held are ignored, so the count keeps running.
        if (keyCur[keyIndex] > 0) {
            return;
        }

        // A release not yet seen by paint is dropped here, so a quick re-press starts again at 1
        // and counts as a new press.
        if (keyCur[keyIndex] < 0) {
            keyCur[keyIndex] = 0;
        }

        if (keyCur[keyIndex] < 126) {
            keyCur[keyIndex] = (byte) (keyCur[keyIndex] + 1);
        }
    }

    protected final void keyReleased(int keyCode) {
        byte keyIndex = mapKey(keyCode);
        if (keyCur == null) {
            return;
        }

        if (keyCur[keyIndex] > 0) {
            keyCur[keyIndex] = (byte) (-keyCur[keyIndex]);
        }
    }

    /**
     * Negative key codes are folded to positive. A code in neither map gives index 0, so slot 0
     * collects every unmapped key.
     */
    private static byte mapKey(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        Integer key = new Integer(keyCode);
        if (keyMap == null) {
            return 0;
        }

        Integer value = (Integer) keyMap.get(key);
        if (value != null) {
            return value.byteValue();
        }

        value = (Integer) altKeyMap.get(key);
        return value == null ? 0 : value.byteValue();
    }

    private static void clearKeyState() {
        if (keyPrev == null || keyCur == null) {
            return;
        }

        for (int k = 0; k < keyCount; k++) {
            keyPrev[k] = 0;
            keyCur[k] = 0;
        }
    }

    private static boolean isKeyDown(int key) {
        return keyPrev[key] > 0;
    }

    /**
     * Scans from the highest index down, so the highest key pressed this frame wins.
     */
    private static int findPressedKey() {
        for (int k = keyCount; --k >= 0;) {
            if (keyPrev[k] == 1) {
                return k;
            }
        }
        return -1;
    }

    /**
     * True only on the first frame of a press.
     */
    private static boolean isKeyPressed(int key) {
        return keyPrev[key] == 1;
    }

    /**
     * For max greater than min the result lies in min..max-1. For example, 3 and 7 give value % 4,
     * so 3..6. Equal bounds return max.
     */
    static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }

        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        value %= max - min;

        return min + value;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping.
     */
    static final boolean rectsOverlap(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1) {
        if (ax1 < bx0) {
            return false;
        }
        if (ax0 > bx1) {
            return false;
        }
        if (ay1 < by0) {
            return false;
        }
        if (ay0 > by1) {
            return false;
        }
        return true;
    }

    /**
     * bounds holds {minX, minY, maxX, maxY} and must already be filled before it is expanded.
     */
    static final void expandBounds(int[] bounds, int x0, int y0, int x1, int y1) {
        if (bounds[0] > x0) {
            bounds[0] = x0;
        }
        if (bounds[1] > y0) {
            bounds[1] = y0;
        }
        if (bounds[2] < x1) {
            bounds[2] = x1;
        }
        if (bounds[3] < y1) {
            bounds[3] = y1;
        }
    }

    static final int absInt(int a) {
        return Math.abs(a);
    }

    static final int maxInt(int a, int b) {
        return Math.max(a, b);
    }

    static final int minInt(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * The block size is the gap to the next start offset, or to blockEnd for the last block, and
     * size + 1 values are read.
     */
    private static void loadBlock() {
        int size;
        if (blockIndex2 == blockCount - 1) {
            size = blockEnd - blockStarts[blockIndex2];
        } else {
            size = blockStarts[blockIndex2 + 1] - blockStarts[blockIndex2];
        }
        blockValues = new int[size + 1];
        // each value is stored as four little-endian bytes
        for (int idx = 0; idx < size + 1; idx++) {
            // For example, the bytes 01 02 00 00 give 0x0201, which is 513.
            blockValues[idx] = (readByte2() & 0xFF)
                    | ((readByte2() & 0xFF) << 8)
                    | ((readByte2() & 0xFF) << 16)
                    | ((readByte2() & 0xFF) << 24);
        }
    }

    private static void openScene(String path) {
        sceneSource = 1;
        String target = null;

        if (path != null) {
            target = path;
        }

        // The stream is reopened only when the path differs. A null path always reopens it.
        if (basePath == null || target == null || target.compareTo(basePath) != 0) {
            closeScene();
            basePath = target;
            sceneBuffer = null;
            scenePos = 0;
            resourceStream = openResource(basePath);
            // The header holds blockEnd, blockCount and one start offset per block, each an
            // unsigned short stored in a short. Values above 32767 become negative.
            blockEnd = (short) readUnsignedShort();
            blockCount = (short) readUnsignedShort();
            blockStarts = new short[blockCount];
            for (int i2 = 0; i2 < blockCount; i2++) {
                blockStarts[i2] = (short) readUnsignedShort();
            }
            blockIndex2 = 0;
            loadBlock();
        }
    }

    private static InputStream openResource(String name) {
        InputStream stream = null;

        // Source 3 reads from the in-memory buffer at scenePos, source 2 yields null, and source 1
        // loads a class resource.
        if (sceneSource == 3) {
            stream = new ByteArrayInputStream(sceneBuffer, scenePos, sceneBuffer.length - scenePos);
        } else if (sceneSource == 2) {
        } else if (sceneSource == 1) {
            // The name resolves relative to the String class, so only a path starting with "/"
            // reaches the jar root.
            stream = "".getClass().getResourceAsStream(name);
        }

        return stream;
    }

    private static void closeScene() {
        closeStream();
        // Only an in-memory source owns sceneBuffer, so only that buffer is dropped.
        if (sceneSource == 3) {
            sceneBuffer = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }
        // sceneOffset is reset even when no stream was open.
        sceneOffset = 0;
    }
}
