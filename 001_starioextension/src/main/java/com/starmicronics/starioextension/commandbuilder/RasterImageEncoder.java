/*
 * Turns a converted bitmap into one byte array of raster commands and appends it to a command
 * list. Rows are scanned from top to bottom. Blank rows only raise a counter, which is flushed as
 * feed commands before the next printed row or at the end, and each printed row can be preceded by
 * a position command. Chunks are gathered first and copied into a single array once their total
 * length is known.
 */
package com.starmicronics.starioextension.commandbuilder;

import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter;

import java.util.ArrayList;
import java.util.List;

public class RasterImageEncoder {

    /**
     * Pairs an array with the number of leading bytes to copy, because a raster line's array is
     * sized for the full width while autoCut may shorten the part in use.
     */
    private static class RasterChunk {
        public byte[] data;
        public int length;

        public RasterChunk(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }
    }

    // Encodes the bitmap line by line as ESC GS S raster lines; blank lines are
    // collected and emitted as ESC I feeds, and a non-zero position adds ESC GS A.
    static void encodeRaster(List buffer,
                             SCBBitmapConverter bitmapConverter,
                             int absolutePosition,
                             boolean autoCut) {
        List<RasterChunk> rasterChunks = new ArrayList<>();
        int rasterLength = 0;

        int width = bitmapConverter.getWidth();
        int height = bitmapConverter.getHeight();
        // Clamping to 1024 caps a line at (1024 + 7) / 8 = 128 data bytes after the 9-byte header.
        if (width > 1024) {
            width = 1024;
        }

        if (absolutePosition < 0) {
            absolutePosition = 0;
        }
        if (absolutePosition > 1024) {
            absolutePosition = 1024;
        }
        // Splits the clamped position into a low and a high byte; for example, 300 gives 44 and 1.
        byte lowPosition = (byte)(absolutePosition % 256);
        byte highPosition = (byte)(absolutePosition / 256);

        int skipCount = 0;
        for (int y = 0; y < height; y++) {
            // 9byte header
            byte[] bitmapRasterData = new byte[9 + (width + 7) / 8];
            bitmapRasterData[0] = 0x1b;
            bitmapRasterData[1] = 0x1d;
            bitmapRasterData[2] = 'S';
            bitmapRasterData[3] = 1;
            bitmapRasterData[4] = 0;
            bitmapRasterData[5] = 0;
            bitmapRasterData[6] = 1;
            bitmapRasterData[7] = 0;
            bitmapRasterData[8] = 0;

            int lineLength = 9;
            byte n;
            boolean existPixel = false;
            for (int x = 0; x < width; ) {
                n = 0;

                // Packs eight pixels per byte with the leftmost pixel in the highest bit; dots at
                // x and x + 7 alone give 0x81.
                for (int i = 0; i < 8; i++) {
                    n <<= 1;

                    if (bitmapConverter.hasDot(x + i, y)) {
                        n |= 1;
                        existPixel = true;
                    }
                }

                bitmapRasterData[lineLength++] = n;
                x += 8;
            }

            // A row with no set pixel writes nothing yet and only adds to skipCount.
            if (existPixel == false) {
                skipCount++;
                continue;
            } else {
                if (autoCut == true) {
                    // Drops trailing zero bytes but never the header; a 72-byte row whose last set
                    // pixel falls in data byte 10 keeps 10 bytes.
                    while (lineLength != 9 && bitmapRasterData[lineLength - 1] == 0) {
                        lineLength--;
                    }
                }

                if (lineLength != 9) {
                    // Pending blank rows are written before this row, at most 255 per command, so
                    // 600 rows become 255, 255 and 90.
                    while(skipCount != 0) {
                        // 1B 49 nL
                        byte[] byteData = new byte[] { 0x1b, 'I', (byte)0xff };

                        if(skipCount > 255) {
                            skipCount = skipCount - 255;
                        } else {
                            byteData[2] = (byte)skipCount;
                            skipCount = 0;
                        }

                        rasterChunks.add(new RasterChunk(byteData, byteData.length));

                        rasterLength += byteData.length;
                    }

                    // 1B 1D 41 nL nH
                    if (absolutePosition != 0) {
                        byte[] byteData = new byte[] { 0x1b, 0x1d, 'A', lowPosition, highPosition };
                        rasterChunks.add(new RasterChunk(byteData, byteData.length));
                        rasterLength += byteData.length;
                    }

                    // Header bytes 4 and 5 hold the used data length with the low byte first, so
                    // 72 data bytes give 72 and 0.
                    bitmapRasterData[4] = (byte)((lineLength - 9) % 256);
                    bitmapRasterData[5] = (byte)((lineLength - 9) / 256);

                    rasterChunks.add(new RasterChunk(bitmapRasterData, lineLength));
                    rasterLength += lineLength;
                } else {
                    skipCount++;
                }
            }
        }

        // Blank rows after the last printed row are flushed here, so an all-blank image turns into
        // feed commands only.
        while(skipCount != 0) {
            // 1B 49 nL
            byte[] byteData = new byte[] { 0x1b, 'I', (byte)0xff };

            if(skipCount > 255) {
                skipCount = skipCount - 255;
            } else {
                byteData[2] = (byte)skipCount;
                skipCount = 0;
            }

            rasterChunks.add(new RasterChunk(byteData, byteData.length));

            rasterLength += byteData.length;
        }

        // An image of height 0 yields an empty array, which is still added to the buffer.
        byte[] bytes = new byte[rasterLength];
        int offset = 0;
        for (RasterChunk chunk : rasterChunks) {
            System.arraycopy(chunk.data, 0, bytes, offset, chunk.length);
            offset += chunk.length;
        }

        buffer.add(bytes);
    }

    static void skipRaster(List buffer,
                           SCBBitmapConverter bitmapConverter,
                           int absolutePosition,
                           boolean autoCut) {
        // Do nothing.
    }
}
