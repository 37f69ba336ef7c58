import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas whose state is all static, so every instance shares one resource reader,
 * string tables, record store and palette.
 */
public final class GameState extends FullCanvas implements GameListener, Runnable {
    private static int[] intTable;
    private static int[][] intGrid;
    private static int[] intValues;
    private static int lastTurnNumber;
    private static int lastAction;
    private static int frameY;
    private static int cacheCount;
    private static int buildingScroll;
    private static int elapsedFrames;
    private static int stateValue;
    private static boolean seeking;
    private static boolean[] eventFlag;
    private static int[][] menuChoices;
    public static boolean debugMode;

    private static String[] fileNames;
    private static Tile[] cellMarkers;
    private static UnitQueue actorGroup;
    private static String promptText;
    private static boolean[][] flagGrid;
    private static short[] pageWidths;
    public static Graphics graphics = null;
    private static Graphics defaultGraphics = null;
    private static int screenWidth = 128;
    private static int screenHeight = 128;

    private static String basePath;
    private static InputStream resourceStream;
    private static int resourceType;
    private static int sceneOffset;        // current read position in the open resource
    private static int[] blockValues;
    private static short blockCount;
    private static short[] blockStarts;
    private static int sceneSource;        // index of the resource part currently open
    private static int currentFlags;
    private static boolean compressed;
    private static byte[] skipBuffer;      // scratch buffer for skipBytes2

    private static String charsetName = "UTF-8";

    private static int[] stringSlots;
    private static byte[][] stringData;
    private static int[] stringLengths;
    private static int[][] stringOffsets;

    private static RecordStore recordStore;
    private static int paletteKey;
    private static int[] palette;

    /**
     * Pointer input is ignored.
     */
    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Opens whichever resource part holds entry offset and positions the stream at its data,
     * returning the data length. Parts start at ascending blockStarts, and offset must be at least
     * blockStarts[0]. Example: blockStarts {0, 40}, offset 45 gives part 1 and index 5; with
     * blockValues[5]=100 and [6]=130 the entry is 30 bytes, so 29 is returned after its flag byte.
     */
    private static int seekToBlock(int offset) {
        int block;
        for (block = blockCount - 1; block >= 0 && blockStarts[block] > offset; --block) ;
        if (sceneSource != block) {
            String path;
            sceneSource = block;
            closeScene();
            if (sceneSource == 0) {
                // Part 0 is opened through openScene with basePath cleared beforehand; parts above
                // 0 are named basePath + "." + index.
                path = basePath;
                basePath = null;
                openScene(path);
            } else {
                resourceStream = openResource(basePath + "." + sceneSource);
                loadBlock();
            }
        } else if (resourceStream == null) {
            String path;
            if (sceneSource == 0) {
                path = basePath;
                basePath = null;
                openScene(path);
            } else {
                resourceStream = openResource(basePath + "." + sceneSource);
            }
        }

        int dataOffset = offset - blockStarts[sceneSource];
        int start = blockValues[dataOffset];
        int length = blockValues[dataOffset + 1] - blockValues[dataOffset];
        // The stream only reads forward, so reaching an earlier position means reopening the part
        // and skipping from 0. A later position skips just the difference.
        if (sceneOffset != start) {
            int skip = start;
            if (sceneOffset > start) {
                closeStream();
                if (sceneSource == 0) {
                    resourceStream = openResource(basePath);
                } else {
                    resourceStream = openResource(basePath + "." + sceneSource);
                }
            } else {
                skip -= sceneOffset;
            }
            skipBytes2(skip);
        }

        compressed = false;

        // The first byte of a non-empty entry is its flag byte; it goes to currentFlags and is
        // left out of the returned length.
        if (length > 0) {
            currentFlags = readByte2() & 255;
            --length;
        }

        return length;
    }

    private static byte[] readRecordBytes(int offset) {
        int length;
        byte[] data;
        length = seekToBlock(offset);
        data = new byte[length];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Type 3 streams skip directly; the others are read through a 256-byte scratch buffer. Both
     * keep sceneOffset at the new position.
     */
    private static void skipBytes2(int count) {
        if (count == 0) return;
        if (resourceType == 3) {
            sceneOffset += count;
            try {
                while (count > 0) {
                    count -= resourceStream.skip(count);
                }
            } catch (Exception e) {
            }
        } else {
            if (skipBuffer == null) skipBuffer = new byte[256];
            while (count > 256) {
                readFully(skipBuffer, 0, 256);
                count -= 256;
            }
            if (count > 0) {
                readFully(skipBuffer, 0, count);
            }
        }
    }

    /**
     * Returns -1 at end of stream and 0 if the read throws, but the position counter advances by
     * one either way.
     */
    private static int readByte2() {
        int b = 0;
        try {
            b = resourceStream.read();
        } catch (Exception e) {
        }
        sceneOffset++;
        return b;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUnsignedShort() {
        return (readByte2() & 0xFF) | ((readByte2() & 0xFF) << 8);
    }

    /**
     * sceneOffset advances by the requested length however many bytes the stream returned.
     */
    private static int readFully(byte[] buffer, int offset, int length) {
        int remaining = length;
        int pos = 0;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        sceneOffset += length;
        return length;
    }

    /**
     * readValue reads the stream directly rather than through readByte2, so its byte count is
     * gathered in bytesRead and added to sceneOffset afterwards.
     */
    private static Object readObject(int offset) {
        seekToBlock(offset);
        bytesRead = 0;
        Object data = readValue(resourceStream);
        sceneOffset += bytesRead;
        return data;
    }

    /**
     * Passing null restores the default target.
     */
    private static void setGraphics(Graphics gfx) {
        if (gfx == null) {
            graphics = defaultGraphics;
        } else {
            graphics = gfx;
        }
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Packs components into 0xRRGGBB; each must be 0 to 255 or it spills into its neighbour.
     */
    private static void setColor(Graphics gfx, int r, int g, int b) {
        gfx.setColor((r << 16) | (g << 8) | b);
    }

    private static void setClipRect(int x, int y, int width, int height) {
        setClip2(graphics, x, y, width, height);
    }

    static final int getClipX2(Graphics gfx) {
        return gfx.getClipX();
    }

    static final int getClipY2(Graphics gfx) {
        return gfx.getClipY();
    }

    static final int getClipWidth2(Graphics gfx) {
        return gfx.getClipWidth();
    }

    static final int getClipHeight2(Graphics gfx) {
        return gfx.getClipHeight();
    }

    static final void clipRect(Graphics gfx, int x, int y, int width, int height) {
        gfx.clipRect(x, y, width, height);
    }

    static final void setClip2(Graphics gfx, int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics gfx) {
        return gfx != null;
    }

    static final void drawLine(Graphics gfx, int x1, int y1, int x2, int y2) {
        gfx.drawLine(x1, y1, x2, y2);
    }

    private static void fillCurrentRect(int x, int y, int width, int height) {
        fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics gfx, int x, int y, int width, int height) {
        gfx.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics gfx, int x, int y, int width, int height) {
        gfx.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics gfx, int x, int y, int width, int height, int startAngle, int arcAngle) {
        gfx.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics gfx, int x, int y, int width, int height, int startAngle, int arcAngle) {
        gfx.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * The anchor argument is not used; 20 is TOP | LEFT.
     */
    static final void drawImageAt(Graphics gfx, Image img, int x, int y, int anchor) {
        drawImageSafe(gfx, img, x, y, 20, true);
    }

    /**
     * Drawing exceptions are swallowed so one bad image does not stop the frame.
     */
    static final void drawImageSafe(Graphics gfx, Image img, int x, int y, int anchor, boolean wrap) {
        try {
            gfx.drawImage(img, x, y, anchor);
        } catch (Exception e) {
        }
    }

    static final void fillTriangle(Graphics gfx, int x1, int y1, int x2, int y2, int x3, int y3) {
        gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void drawPixels(Graphics gfx, int[] RGBData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        drawPixelsWithTransform(gfx, RGBData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    static final void drawPixelsWithTransform(Graphics gfx, int[] RGBData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean processTail, int transform) {
        drawPixelsTransformed(gfx, RGBData, offset, scanlength, x, y, width, height, processAlpha, true, transform, -1, true);
    }

    static final void drawPixelsTransformed(Graphics gfx, int[] RGBData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean processTail, int transform, int transformX, boolean isNormalCoord) {
        if (transform != 0) {
            int savedWidth = 0;
            // Bit 4 of transform marks the transposing transforms.
            if ((transform & 4) != 0) {
                // transposing transforms exchange the pixel dimensions
                savedWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            RGBData = Terrain.transformPixels(RGBData, width, height, transform);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }
        gfx.drawRGB(RGBData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Little-endian 16-bit value, sign-extended to short.
     */
    static short readShortLE(byte[] b, int off) {
        return (short)((b[off++] & 0xFF) | ((b[off] & 0xFF) << 8));
    }

    // Header byte: high nibble is the element size, low three bits the container kind,
    // bit 3 selects a 16-bit length instead of an 8-bit one.
    private static Object readValue(InputStream in) {
        byte[] ba = null;
        short[] sa = null;
        int[] ia = null;
        int b, length, et, ct;

        Object result = null;
        try {
            b = readUnsignedByte(in);
            et = b >> 4;
            ct = b & 7;
            if ((b & 8) != 0) {
                length = readUnsignedShortLE(in);
            } else {
                length = readUnsignedByte(in);
            }
            switch (ct) {
                case 0:
                    ba = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        ba[i] = (byte)readUnsignedByte(in);
                    }
                    result = ba;
                    break;
                case 1:
                    sa = new short[length];
                    // Element size 0 stores each byte sign-extended, so 0xFF becomes -1.
                    if (et == 0) {
                        for (int i = 0; i < length; ++i) {
                            sa[i] = (byte)readUnsignedByte(in);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            sa[i] = (short)readUnsignedShortLE(in);
                        }
                    }
                    result = sa;
                    break;
                case 2:
                    ia = new int[length];
                    if (et == 0) {
                        for (int i = 0; i < length; ++i) {
                            ia[i] = (byte)readUnsignedByte(in);
                        }
                    } else if (et == 1) {
                        for (int i = 0; i < length; ++i) {
                            ia[i] = (short)readUnsignedShortLE(in);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            ia[i] = readIntLE(in);
                        }
                    }
                    result = ia;
                    break;
                // Kinds 3 to 7 hold nested values, with kind & 3 picking byte, short or int (3
                // counts as int). Element size 2 gives one level of nesting, any other size two. A
                // child whose type does not fit the array raises ArrayStoreException, so the whole
                // value becomes null.
                default:
                    Object[] oa;
                    switch (ct & 3) {
                        case 0:
                            if (et == 2) {
                                oa = new byte[length][];
                            } else {
                                oa = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (et == 2) {
                                oa = new short[length][];
                            } else {
                                oa = new short[length][][];
                            }
                            break;
                        default:
                            if (et == 2) {
                                oa = new int[length][];
                            } else {
                                oa = new int[length][][];
                            }
                            break;
                    }
                    for (int i = 0; i < length; ++i) {
                        oa[i] = readValue(in);
                    }
                    result = oa;
                    break;
            }
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    private static int bytesRead = 0;

    /**
     * Only bytes actually read are counted; end of stream (-1) leaves bytesRead unchanged.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int b = in.read();
        if (b >= 0) bytesRead++;
        return b;
    }

    private static int readUnsignedShortLE(InputStream in) throws IOException {
        int b1, b2;

        b1 = readUnsignedByte(in);
        b2 = readUnsignedByte(in);
        return (b1 & 0xFF) | ((b2 & 0xFF) << 8);
    }

    private static int readIntLE(InputStream in) throws IOException {
        int b1, b2, b3, b4;

        b1 = readUnsignedByte(in);
        b2 = readUnsignedByte(in);
        b3 = readUnsignedByte(in);
        b4 = readUnsignedByte(in);
        return (b1 & 0xFF) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16) | ((b4 & 0xFF) << 24);
    }

    private static int readFullyFrom(InputStream in, byte[] buffer, int offset, int length) {
        int remaining = length;
        int pos = 0;
        try {
            while (remaining > 0) {
                int read = in.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Entry layout: one id byte, a 32-bit count, count 32-bit end offsets, then the text bytes.
     * offsets[0] stays 0 and the last offset is the text length. The count is capped at 1024 so
     * every entry fits getString's 10-bit index. The id must be 0 or 1, the size of the tables.
     */
    private static int readStringEntry(InputStream in) {
        int id = 0;

        try {
            id = readUnsignedByte(in);
            stringLengths[id] = readIntLE(in);
            if (stringLengths[id] > 1024) {
                stringLengths[id] = 1024;
            }
            stringOffsets[id] = new int[stringLengths[id] + 1];
            for (int i = 1; i < stringLengths[id] + 1; i++) {
                stringOffsets[id][i] = readIntLE(in);
            }
            stringData[id] = new byte[stringOffsets[id][stringLengths[id]]];
            readFullyFrom(in, stringData[id], 0, stringData[id].length);
        } catch (Exception e) {
        }

        return id;
    }

    /**
     * index serves as both the entry offset within the resource and the slot recording which table
     * id was loaded there.
     */
    private static void loadStrings(String path, int index) {
        int i;

        clearStringSlot(index);
        openScene(path);
        seekToBlock(index);

        if (stringSlots == null) {
            stringSlots = new int[2];
            for (i = 0; i < 2; i++) {
                stringSlots[i] = -1;
            }
            stringData = new byte[2][];
            stringOffsets = new int[2][];
            stringLengths = new int[2];
        }

        stringSlots[index] = readStringEntry(resourceStream);

        closeScene();
    }

    /**
     * The high bits select the table and the low 10 bits the entry: 1029 reads entry 5 of table 1.
     * Empty or unreadable entries give null.
     */
    static String getString(int index) {
        int id = index >> 10;
        index &= 0x3FF;
        try {
            int length = stringOffsets[id][index + 1] - stringOffsets[id][index];
            if (length == 0) return null;
            return new String(stringData[id], stringOffsets[id][index], length, charsetName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Releases the table recorded for this slot so a reload does not keep the old text alive.
     */
    private static void clearStringSlot(int index) {
        int id;

        if (stringSlots == null || (id = stringSlots[index]) == -1) {
            return;
        }
        stringOffsets[id] = null;
        stringData[id] = null;
        stringLengths[id] = 0;
        stringSlots[index] = -1;
    }

    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Uses record 1 as the only record; the store is created if absent, and null is returned when
     * it is empty or fails.
     */
    private static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeStore();
        return data;
    }

    /**
     * Replaces record 1 if present, otherwise adds it. Data is always taken from index 0.
     */
    private static void saveRecord(String name, byte[] data, int offset, int length) {
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    /**
     * 256 entries make one 16 x 16 tile for fillClippedPattern; the array is refilled only when
     * the colour changes.
     */
    public static void fillPalette(int color) {
        int i;

        if (paletteKey != color || palette == null) {
            paletteKey = color;
            if (palette == null) {
                palette = new int[256];
            }
            for (i = 256; i > 0; ) {
                palette[--i] = color;
            }
        }
    }

    /**
     * Fills the rectangle, intersected with the current clip, from the 256-entry palette;
     * fillPalette must have run first. Up to 255 pixels go in one drawRGB with scan length w (10 x
     * 20 = 200). Larger areas use 16 x 16 tiles, and the temporary clip trims tiles that overhang
     * the edges.
     */
    public static void fillClippedPattern(Graphics gfx, int x, int y, int width, int height) {
        int clipX = getClipX2(gfx);
        int clipY = getClipY2(gfx);
        int clipWidth = getClipWidth2(gfx);
        int clipHeight = getClipHeight2(gfx);

        int left = (x > clipX) ? x : clipX;
        int top = (y > clipY) ? y : clipY;
        int right = (x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth);
        int bottom = (y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight);

        int w = right - left;
        int h = bottom - top;

        if (w > 0 && h > 0) {
            setClip2(gfx, left, top, w, h);
            if (w * h < 256) {
                drawPixels(gfx, palette, 0, w, left, top, w, h, true);
            } else {
                for (int px = left; px < left + w; px += 16) {
                    for (int py = top; py < top + h; py += 16) {
                        drawPixels(gfx, palette, 0, 16, px, py, 16, 16, true);
                    }
                }
            }
            // Restores the caller's clip, which the tiling replaced.
            setClip2(gfx, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Colours step in 16.16 fixed point. Direction 4 runs right to left, 8 left to right, 16
     * bottom to top and 32 top to bottom; startColor is drawn first, and any other direction draws
     * nothing. The span must be at least 2 pixels or the step divides by zero. Example: red 0 to
     * 255 over 11 columns steps by 1671168 (25.5), reaching 255 on the last column.
     */
    public static void drawGradient(Graphics gfx, int x, int y, int width, int height, int startColor, int endColor, int direction) {
        int r1 = (startColor >> 16) & 255;
        int g1 = (startColor >> 8) & 255;
        int b1 = startColor & 255;
        int r2 = (endColor >> 16) & 255;
        int g2 = (endColor >> 8) & 255;
        int b2 = endColor & 255;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int right = (x + width) - 1;
        int bottom = (y + height) - 1;
        int currentR = r1 << 16;
        int currentG = g1 << 16;
        int currentB = b1 << 16;

        if (direction == 4) {
            int stepW = right - x;
            int stepR = ((dr << 16) / stepW);
            int stepG = ((dg << 16) / stepW);
            int stepB = ((db << 16) / stepW);
            for (int px = right; px >= x; --px) {
                setColor(gfx, currentR >> 16, currentG >> 16, currentB >> 16);
                drawLine(gfx, px, y, px, bottom);
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }
        } else if (direction == 8) {
            int stepW = right - x;
            int stepR = ((dr << 16) / stepW);
            int stepG = ((dg << 16) / stepW);
            int stepB = ((db << 16) / stepW);
            for (int px = x; px <= right; ++px) {
                setColor(gfx, currentR >> 16, currentG >> 16, currentB >> 16);
                drawLine(gfx, px, y, px, bottom);
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }
        } else if (direction == 16) {
            int stepW = bottom - y;
            int stepR = ((dr << 16) / stepW);
            int stepG = ((dg << 16) / stepW);
            int stepB = ((db << 16) / stepW);
            for (int py = bottom; py >= y; --py) {
                setColor(gfx, currentR >> 16, currentG >> 16, currentB >> 16);
                drawLine(gfx, x, py, right, py);
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }
        } else if (direction == 32) {
            int stepW = bottom - y;
            int stepR = ((dr << 16) / stepW);
            int stepG = ((dg << 16) / stepW);
            int stepB = ((db << 16) / stepW);
            for (int py = y; py <= bottom; ++py) {
                setColor(gfx, currentR >> 16, currentG >> 16, currentB >> 16);
                drawLine(gfx, x, py, right, py);
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }
        }
    }
}
