/*
 * Declares the command-list accessor and three families of bitmap methods: plain, at an absolute
 * position, and aligned. Each family has overloads that leave out width, bothScale or rotation in
 * turn. BaseCommandBuilder implements all of them by filling in the missing values and calling one
 * encoder hook.
 */
package com.starmicronics.starioextension.commandbuilder;

import android.graphics.Bitmap;

import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter;

import java.util.List;

public interface ISCBBuilder {

    /**
     * BaseCommandBuilder returns its live command list here, with commands in the order they were
     * added.
     */
    List getBuffer();

    /**
     * The fullest plain overload; in BaseCommandBuilder, all six plain overloads use absolute
     * position 0 and autoCut true.
     */
    void appendBitmap(Bitmap bitmap,
                      boolean diffusion,
                      int width,
                      boolean bothScale,
                      SCBBitmapConverter.Rotation rotation);

    void appendBitmap(Bitmap bitmap,
                      boolean diffusion,
                      int width,
                      SCBBitmapConverter.Rotation rotation);

    void appendBitmap(Bitmap bitmap,
                      boolean diffusion,
                      SCBBitmapConverter.Rotation rotation);

    void appendBitmap(Bitmap bitmap,
                      boolean diffusion,
                      int width,
                      boolean bothScale);

    void appendBitmap(Bitmap bitmap,
                      boolean diffusion,
                      int width);

    /**
     * The shortest plain form; BaseCommandBuilder fills in width -1, bothScale true and Normal
     * rotation.
     */
    void appendBitmap(Bitmap bitmap,
                      boolean diffusion);

    /**
     * Position is the last argument in every overload of this family, and BaseCommandBuilder
     * passes it unchanged to writeBitmap as the absolute position.
     */
    void appendAbsolutePositionBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int width,
                                      boolean bothScale,
                                      SCBBitmapConverter.Rotation rotation,
                                      int position);

    void appendAbsolutePositionBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int width,
                                      SCBBitmapConverter.Rotation rotation,
                                      int position);

    void appendAbsolutePositionBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      SCBBitmapConverter.Rotation rotation,
                                      int position);

    void appendAbsolutePositionBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int width,
                                      boolean bothScale,
                                      int position);

    /**
     * In BaseCommandBuilder, this overload and the next pass autoCut false, while the four above
     * pass true.
     */
    void appendAbsolutePositionBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int width,
                                      int position);

    void appendAbsolutePositionBitmap(Bitmap bitmap,
                                      boolean diffusion,
                                      int position);

    /**
     * BaseCommandBuilder writes the alignment before the bitmap and Left after it, with autoCut
     * false in all six aligned overloads.
     */
    void appendAlignmentBitmap(Bitmap bitmap,
                               boolean diffusion,
                               int width,
                               boolean bothScale,
                               SCBBitmapConverter.Rotation rotation,
                               SCBAlignment.Position position);

    void appendAlignmentBitmap(Bitmap bitmap,
                               boolean diffusion,
                               int width,
                               SCBBitmapConverter.Rotation rotation,
                               SCBAlignment.Position position);

    void appendAlignmentBitmap(Bitmap bitmap,
                               boolean diffusion,
                               SCBBitmapConverter.Rotation rotation,
                               SCBAlignment.Position position);

    void appendAlignmentBitmap(Bitmap bitmap,
                               boolean diffusion,
                               int width,
                               boolean bothScale,
                               SCBAlignment.Position position);

    void appendAlignmentBitmap(Bitmap bitmap,
                               boolean diffusion,
                               int width,
                               SCBAlignment.Position position);

    /**
     * The shortest aligned form, with the same defaults as appendBitmap(bitmap, diffusion).
     */
    void appendAlignmentBitmap(Bitmap bitmap,
                               boolean diffusion,
                               SCBAlignment.Position position);
}
