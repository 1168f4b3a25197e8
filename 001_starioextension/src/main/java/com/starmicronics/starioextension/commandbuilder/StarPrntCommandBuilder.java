/*
 * Implements the two BaseCommandBuilder hooks with SCBAlignment's ESC GS a form for alignment and
 * RasterImageEncoder.encodeRaster for bitmaps, which adds one byte array per image.
 */
package com.starmicronics.starioextension.commandbuilder;

import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter;

public class StarPrntCommandBuilder extends BaseCommandBuilder {

    public StarPrntCommandBuilder() {
        super();
    }

    @Override
    public void writeAlignment(SCBAlignment.Position position) {
        SCBAlignment.appendGsAlignment(buffer, position);
    }

    @Override
    public void writeBitmap(SCBBitmapConverter bitmapConverter,
                            int absolutePosition,
                            boolean autoCut) {
        RasterImageEncoder.encodeRaster(buffer, bitmapConverter, absolutePosition, autoCut);
    }
}
