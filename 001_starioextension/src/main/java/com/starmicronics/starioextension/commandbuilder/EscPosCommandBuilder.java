/*
 * Implements the two BaseCommandBuilder hooks: alignment goes through SCBAlignment's ESC a form,
 * and bitmaps are handed to RasterImageEncoder.skipRaster with the shared buffer.
 */
package com.starmicronics.starioextension.commandbuilder;

import com.starmicronics.starioextension.commandbuilder.Bitmap.SCBBitmapConverter;

public class EscPosCommandBuilder extends BaseCommandBuilder {

    public EscPosCommandBuilder() {
        super();
    }

    @Override
    public void writeAlignment(SCBAlignment.Position position) {
        SCBAlignment.appendEscAlignment(buffer, position);
    }

    @Override
    public void writeBitmap(SCBBitmapConverter bitmapConverter,
                            int absolutePosition,
                            boolean autoCut) {
        RasterImageEncoder.skipRaster(buffer, bitmapConverter, absolutePosition, autoCut);
    }
}
