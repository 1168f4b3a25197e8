/*
 * Checks the exact bytes the command builders put in their buffers for bitmaps, alignment and raw
 * writes. hex renders each buffer entry as hex closed by '|'. Most cases use the 16 x 4 block from
 * blackBlock, whose blank top and bottom rows show how blank rows are fed, and whose half-black
 * middle rows show how lines are trimmed. countDots parses the raster bytes back out to measure
 * the ink that dithering gives.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter.Rotation;
import com.starmicronics.starioextension.commandbuilder.EscPosCommandBuilder;
import com.starmicronics.starioextension.commandbuilder.ISCBBuilder;
import com.starmicronics.starioextension.commandbuilder.SCBAlignment.Position;
import com.starmicronics.starioextension.commandbuilder.StarPrntCommandBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandBuilderTest {

    /** 16 x 4 white bitmap, black in columns 0..7 of rows 1 and 2. */
    private static Bitmap blackBlock() {
        Bitmap bitmap = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 1; y <= 2; y++) {
            for (int x = 0; x < 8; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    /**
     * The '|' after each entry keeps entry boundaries visible, so one entry holding all bytes can
     * be told from several entries. Each entry is cast to byte[], so any other kind of entry
     * throws ClassCastException here.
     */
    private static String hex(ISCBBuilder builder) {
        StringBuilder text = new StringBuilder();
        for (Object entry : builder.getBuffer()) {
            for (byte b : (byte[]) entry) {
                text.append(String.format("%02x", b));
            }
            text.append('|');
        }
        return text.toString();
    }

    @Test
    public void rasterTrimsLinesAndFeedsBlankOnes() {
        StarPrntCommandBuilder builder = new StarPrntCommandBuilder();
        builder.appendBitmap(blackBlock(), false);

        // Bytes 4 and 5 of a line give its data length, low byte first. Here 01 00 means one data
        // byte, ff, the eight black columns; the blank byte for columns 8 to 15 is dropped. The
        // short entries before and after the lines come from blank rows 0 and 3.
        String line = "1b1d5301010001" + "0000ff";
        assertEquals("1b4901" + line + line + "1b4901|", hex(builder));
    }

    @Test
    public void absolutePositionPrecedesEachLineAndIsCapped() {
        StarPrntCommandBuilder builder = new StarPrntCommandBuilder();
        builder.appendAbsolutePositionBitmap(blackBlock(), false, 300);
        // No autoCut here: the lines keep their trailing blank byte.
        String line = "1b1d412c01" + "1b1d5301020001" + "0000ff00";
        assertEquals("1b4901" + line + line + "1b4901|", hex(builder));

        builder = new StarPrntCommandBuilder();
        // Asks for 5000, whose low-byte-first pair would be 88 13; the expected 00 04 shows the
        // cap.
        builder.appendAbsolutePositionBitmap(blackBlock(), false, 16, true, Rotation.Normal, 5000);
        assertTrue(hex(builder).startsWith("1b49011b1d410004"));
    }

    @Test
    public void alignmentWrapsTheBitmapAndReturnsToLeft() {
        StarPrntCommandBuilder starPrnt = new StarPrntCommandBuilder();
        starPrnt.appendAlignmentBitmap(blackBlock(), false, Position.Center);
        String line = "1b1d5301020001" + "0000ff00";
        // The alignment bytes get entries of their own around the bitmap's single entry, and the
        // last entry sets alignment back to left.
        assertEquals("1b1d6131|1b4901" + line + line + "1b4901|1b1d6130|", hex(starPrnt));

        EscPosCommandBuilder escPos = new EscPosCommandBuilder();
        escPos.appendAlignmentBitmap(blackBlock(), false, Position.Right);
        assertEquals("1b6132|1b6130|", hex(escPos));
    }

    @Test
    public void rawBytesAndListsAreAppended() {
        StarPrntCommandBuilder builder = new StarPrntCommandBuilder();
        builder.writeBytes(new byte[] { 0x41, 0x42 });
        builder.writeList(Arrays.asList((byte) 0x43, (byte) 0x0a));
        builder.writeAlignedBytes(new byte[] { 0x44 }, Position.Right);
        builder.writeAlignedList(Arrays.asList((byte) 0x45), Position.Center);

        // Each aligned write gives three entries: alignment, data, then a return to left. Two
        // plain writes and two aligned ones give 2 + 3 + 3 = 8.
        assertEquals("4142|430a|1b1d6132|44|1b1d6130|1b1d6131|45|1b1d6130|", hex(builder));

        List notBytes = Arrays.asList((byte) 0x46, "G");
        // The String element fails the cast, and the size check below shows the failed write added
        // no entry.
        assertThrows(ClassCastException.class, () -> builder.writeList(notBytes));
        assertEquals(8, builder.getBuffer().size());
    }

    @Test
    public void widthAndBothScaleChangeTheRaster() {
        StarPrntCommandBuilder halfWidth = new StarPrntCommandBuilder();
        // Source column x * 16 / 8 = 2x, so output columns 0 to 3 land on black columns 0 to 6 and
        // give f0; row 0 is blank and gives the leading short entry.
        halfWidth.appendBitmap(blackBlock(), false, 8);
        // Scaled to 8 dots wide, and with bothScale to 2 lines: rows 0 and 2 of the bitmap.
        assertEquals("1b4901" + "1b1d5301010001" + "0000f0|", hex(halfWidth));

        StarPrntCommandBuilder keepHeight = new StarPrntCommandBuilder();
        // With bothScale false the height stays 4, so all four rows come out: blank, two f0 lines,
        // blank.
        keepHeight.appendBitmap(blackBlock(), false, 8, false);
        assertEquals("1b4901" + "1b1d5301010001" + "0000f0" + "1b1d5301010001" + "0000f0" + "1b4901|",
                hex(keepHeight));
    }

    @Test
    public void rotationTurnsTheBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);

        // For Right90 the rotated image is 2 wide and 8 high, and sourceY = 1 - rotatedX, so
        // source (0,0) comes from rotatedX 1, rotatedY 0. The dot is column 1 of the first line
        // (40), and seven blank rows follow. Left90 puts it in column 0 of the last row, and
        // Rotate180 in column 7 of row 1 (01).
        String[] expected = {
                "1b1d5301010001" + "000080" + "1b4901|",
                "1b1d5301010001" + "000040" + "1b4907|",
                "1b4907" + "1b1d5301010001" + "000080|",
                "1b4901" + "1b1d5301010001" + "000001|",
        };
        Rotation[] rotations = { Rotation.Normal, Rotation.Right90, Rotation.Left90, Rotation.Rotate180 };
        for (int i = 0; i < rotations.length; i++) {
            StarPrntCommandBuilder builder = new StarPrntCommandBuilder();
            builder.appendBitmap(bitmap, false, rotations[i]);
            assertEquals(rotations[i].name(), expected[i], hex(builder));
        }
    }

    @Test
    public void diffusionDithersGreyAndTransparentPrintsNothing() {
        Bitmap grey = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(100, 100, 100));

        // Grey 100 is below the threshold of 128, so without diffusion all 32 x 32 dots print.
        StarPrntCommandBuilder threshold = new StarPrntCommandBuilder();
        threshold.appendBitmap(grey, false);
        int solid = countDots(threshold);
        assertEquals(32 * 32, solid);

        StarPrntCommandBuilder diffusion = new StarPrntCommandBuilder();
        diffusion.appendBitmap(grey, true);
        int dithered = countDots(diffusion);
        // Grey 100 of 255 is about 61 % ink.
        assertTrue(String.valueOf(dithered), dithered > 32 * 32 * 55 / 100 && dithered < 32 * 32 * 67 / 100);

        // With alpha 0, toGrey returns 255 whatever the colour, so all eight rows are blank and
        // come out as one short entry.
        Bitmap transparent = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        transparent.eraseColor(Color.TRANSPARENT);
        StarPrntCommandBuilder empty = new StarPrntCommandBuilder();
        empty.appendBitmap(transparent, false);
        assertEquals("1b4908|", hex(empty));
        assertNotEquals(solid, dithered);
    }

    /** Counts the set bits in the data of the raster lines of a builder's only entry. */
    private static int countDots(ISCBBuilder builder) {
        // Reads only the first entry, which holds all raster bytes when appendBitmap is used
        // without alignment.
        byte[] bytes = (byte[]) builder.getBuffer().get(0);
        int dots = 0;
        int index = 0;
        while (index < bytes.length) {
            // An entry whose second byte is 'I' is taken as a three-byte blank-row entry and
            // skipped; any other is read as a line with a nine-byte head before its data.
            if (bytes[index + 1] == 'I') {
                index += 3;
                continue;
            }
            int length = (bytes[index + 4] & 0xff) + (bytes[index + 5] & 0xff) * 256;
            for (int i = 0; i < length; i++) {
                dots += Integer.bitCount(bytes[index + 9 + i] & 0xff);
            }
            index += 9 + length;
        }
        return dots;
    }
}
