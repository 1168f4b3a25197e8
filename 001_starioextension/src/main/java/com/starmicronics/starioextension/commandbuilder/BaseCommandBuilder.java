/*
 * Collects printer commands in one ordered list and reduces the many bitmap overloads to a single
 * writeBitmap call. Each overload fills the values it lacks (bothScale true, Normal rotation,
 * width -1), builds an SCBBitmapConverter and passes it on with an absolute position and an
 * autoCut flag. Subclasses decide the actual bytes by implementing writeAlignment and writeBitmap.
 * The aligned writers place their payload between the requested alignment and a Left alignment, so
 * every aligned item in the list ends with a Left command. All writes land in the same buffer in
 * call order, and getBuffer hands that list out.
 */
package com.starmicronics.starioextension.commandbuilder;

import android.graphics.Bitmap;

import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter;

import java.util.ArrayList;
import java.util.List;

abstract class BaseCommandBuilder implements ISCBBuilder {

    /**
     * Ordered list of commands shared by every write in this class and its subclasses; the
     * alignment and raster helpers add one byte array per command, and the list starts empty and
     * is not cleared anywhere in this class.
     */
    protected List buffer;

    protected BaseCommandBuilder() {
        buffer = new ArrayList<>();
    }

    @Override
    public List getBuffer() {
        return buffer;
    }

    /**
     * Subclasses append the alignment command for their command set; the aligned writers below
     * call this twice, once with the requested position and once with Left.
     */
    public abstract void writeAlignment(SCBAlignment.Position position);

    /**
     * The alignment applies only to these bytes because Left is written right after them; asking
     * for Left simply writes the same command twice.
     */
    public void writeAlignedBytes(byte[] bytes, SCBAlignment.Position position) {
        writeAlignment(position);
        writeBytes(bytes);
        writeAlignment(SCBAlignment.Position.Left);
    }

    /**
     * Uses the same bracketing as writeAlignedBytes, but the payload goes through writeList, so
     * every element must be a Byte.
     */
    public void writeAlignedList(List list, SCBAlignment.Position position) {
        writeAlignment(position);
        writeList(list);
        writeAlignment(SCBAlignment.Position.Left);
    }

    /**
     * absolutePosition is the position of appendAbsolutePositionBitmap, and 0 otherwise.
     * autoCut asks the encoder to drop trailing bytes of each line that have no set pixel.
     */
    protected abstract void writeBitmap(SCBBitmapConverter bitmapConverter,
                                        int absolutePosition,
                                        boolean autoCut);

    /**
     * Every appendBitmap overload passes absolutePosition 0 and autoCut true, so the raster
     * encoder adds no position command and trims trailing blank bytes from each line.
     */
    @Override
    public void appendBitmap(Bitmap bitmap,
                             boolean diffusion,
                             int width,
                             boolean bothScale,
                             SCBBitmapConverter.Rotation rotation) {
        int absolutePosition = 0;
        boolean autoCut = true;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, absolutePosition, autoCut);
    }

    /**
     * Same as the full overload, with bothScale fixed to true.
     */
    @Override
    public void appendBitmap(Bitmap bitmap,
                             boolean diffusion,
                             int width,
                             SCBBitmapConverter.Rotation rotation) {
        int absolutePosition = 0;
        boolean autoCut = true;
        boolean bothScale = true;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, absolutePosition, autoCut);
    }

    /**
     * Width -1 is the value that every overload without a width argument hands to the converter.
     */
    @Override
    public void appendBitmap(Bitmap bitmap,
                             boolean diffusion,
                             SCBBitmapConverter.Rotation rotation) {
        int absolutePosition = 0;
        boolean autoCut = true;
        int width = -1;
        boolean bothScale = true;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, absolutePosition, autoCut);
    }

    /**
     * Rotation defaults to Normal here and in every other overload without a rotation argument.
     */
    @Override
    public void appendBitmap(Bitmap bitmap,
                             boolean diffusion,
                             int width,
                             boolean bothScale) {
        int absolutePosition = 0;
        boolean autoCut = true;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, absolutePosition, autoCut);
    }

    @Override
    public void appendBitmap(Bitmap bitmap,
                             boolean diffusion,
                             int width) {
        int absolutePosition = 0;
        boolean autoCut = true;
        boolean bothScale = true;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, absolutePosition, autoCut);
    }

    /**
     * This is the shortest form, with width -1, bothScale true and Normal rotation.
     */
    @Override
    public void appendBitmap(Bitmap bitmap,
                             boolean diffusion) {
        int absolutePosition = 0;
        boolean autoCut = true;
        int width = -1;
        boolean bothScale = true;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, absolutePosition, autoCut);
    }

    /**
     * With position 0 the encoder adds no position command, so the output matches appendBitmap
     * called with the same other arguments.
     */
    @Override
    public void appendAbsolutePositionBitmap(Bitmap bitmap,
                                             boolean diffusion,
                                             int width,
                                             boolean bothScale,
                                             SCBBitmapConverter.Rotation rotation,
                                             int position) {
        // The position becomes the absolutePosition argument, and the encoder clamps it to 0..1024.
        boolean autoCut = true;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, position, autoCut);
    }

    @Override
    public void appendAbsolutePositionBitmap(Bitmap bitmap,
                                             boolean diffusion,
                                             int width,
                                             SCBBitmapConverter.Rotation rotation,
                                             int position) {
        boolean autoCut = true;
        boolean bothScale = true;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, position, autoCut);
    }

    @Override
    public void appendAbsolutePositionBitmap(Bitmap bitmap,
                                             boolean diffusion,
                                             SCBBitmapConverter.Rotation rotation,
                                             int position) {
        boolean autoCut = true;
        int width = -1;
        boolean bothScale = true;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, position, autoCut);
    }

    @Override
    public void appendAbsolutePositionBitmap(Bitmap bitmap,
                                             boolean diffusion,
                                             int width,
                                             boolean bothScale,
                                             int position) {
        boolean autoCut = true;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, position, autoCut);
    }

    /**
     * This overload and the next pass autoCut false, unlike the four above. Each non-blank raster
     * line therefore keeps all (width + 7) / 8 data bytes, which is 72 bytes for a 576-pixel-wide
     * image.
     */
    @Override
    public void appendAbsolutePositionBitmap(Bitmap bitmap,
                                             boolean diffusion,
                                             int width,
                                             int position) {
        boolean autoCut = false;
        boolean bothScale = true;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, position, autoCut);
    }

    @Override
    public void appendAbsolutePositionBitmap(Bitmap bitmap,
                                             boolean diffusion,
                                             int position) {
        boolean autoCut = false;
        int width = -1;
        boolean bothScale = true;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeBitmap(bitmapConverter, position, autoCut);
    }

    /**
     * Every appendAlignmentBitmap overload passes position 0 and autoCut false, so each non-blank
     * line carries the same number of data bytes. The bitmap sits between the requested alignment
     * and a reset to Left.
     */
    @Override
    public void appendAlignmentBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int width,
                                      boolean bothScale,
                                      SCBBitmapConverter.Rotation rotation,
                                      SCBAlignment.Position position) {
        int absolutePosition = 0;
        boolean autoCut = false;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        // The alignment must go into the buffer before the raster bytes because commands are
        // stored strictly in call order.
        writeAlignment(position);
        writeBitmap(bitmapConverter, absolutePosition, autoCut);
        writeAlignment(SCBAlignment.Position.Left);
    }

    @Override
    public void appendAlignmentBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int width,
                                      SCBBitmapConverter.Rotation rotation,
                                      SCBAlignment.Position position) {
        int absolutePosition = 0;
        boolean autoCut = false;
        boolean bothScale = true;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeAlignment(position);
        writeBitmap(bitmapConverter, absolutePosition, autoCut);
        writeAlignment(SCBAlignment.Position.Left);
    }

    @Override
    public void appendAlignmentBitmap( Bitmap bitmap,
                                       boolean diffusion,
                                       SCBBitmapConverter.Rotation rotation,
                                       SCBAlignment.Position position) {
        int absolutePosition = 0;
        boolean autoCut = false;
        int width = -1;
        boolean bothScale = true;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeAlignment(position);
        writeBitmap(bitmapConverter, absolutePosition, autoCut);
        writeAlignment(SCBAlignment.Position.Left);
    }

    @Override
    public void appendAlignmentBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int width,
                                      boolean bothScale,
                                      SCBAlignment.Position position) {
        int absolutePosition = 0;
        boolean autoCut = false;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeAlignment(position);
        writeBitmap(bitmapConverter, absolutePosition, autoCut);
        writeAlignment(SCBAlignment.Position.Left);
    }

    @Override
    public void appendAlignmentBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int width,
                                      SCBAlignment.Position position) {
        int absolutePosition = 0;
        boolean autoCut = false;
        boolean bothScale = true;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeAlignment(position);
        writeBitmap(bitmapConverter, absolutePosition, autoCut);
        writeAlignment(SCBAlignment.Position.Left);
    }

    @Override
    public void appendAlignmentBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      SCBAlignment.Position position) {
        int absolutePosition = 0;
        boolean autoCut = false;
        int width = -1;
        boolean bothScale = true;
        SCBBitmapConverter.Rotation rotation = SCBBitmapConverter.Rotation.Normal;

        SCBBitmapConverter bitmapConverter =
                new SCBBitmapConverter(bitmap, diffusion, width, bothScale, rotation);

        writeAlignment(position);
        writeBitmap(bitmapConverter, absolutePosition, autoCut);
        writeAlignment(SCBAlignment.Position.Left);
    }

    /**
     * Goes through CommandBufferUtil.appendBytes, whereas the alignment and raster helpers add
     * their arrays to the list directly.
     */
    public void writeBytes(byte[] value) {
        CommandBufferUtil.appendBytes(buffer, value);
    }

    /**
     * Copies the list into a new array in iteration order. An element that is not a Byte throws
     * ClassCastException, a null element throws NullPointerException on unboxing, and an empty
     * list yields an empty array.
     */
    public void writeList(List list) {
        byte[] value = new byte[list.size()];

        int index = 0;
        for (Object object : list) {
            value[index++] = (Byte)object;
        }

        CommandBufferUtil.appendBytes(buffer, value);
    }
}
