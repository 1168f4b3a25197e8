package com.starmicronics.starioextension.commandbuilder.Bitmap;

import android.graphics.Bitmap;

/**
 * Turns a bitmap into printer dots. The bitmap is rotated first, then scaled: a width of -1 keeps
 * the rotated width, any other width scales to that many dots, and bothScale scales the height by
 * the same factor. Grey is thresholded at mid grey, or dithered by error diffusion. Transparent
 * pixels print nothing.
 */
public class SCBBitmapConverter {

    public enum Rotation {
        Normal,
        Right90,
        Left90,
        Rotate180
    }

    private final int width;
    private final int height;
    private final boolean[] dots;

    public SCBBitmapConverter(Bitmap bitmap,
                              boolean diffusion,
                              int width,
                              boolean bothScale,
                              Rotation rotation) {
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        boolean sideways = (rotation == Rotation.Right90) || (rotation == Rotation.Left90);
        int rotatedWidth = sideways ? sourceHeight : sourceWidth;
        int rotatedHeight = sideways ? sourceWidth : sourceHeight;

        this.width = (width == -1) ? rotatedWidth : width;
        this.height = bothScale ? rotatedHeight * this.width / rotatedWidth : rotatedHeight;

        float[] grey = new float[this.width * this.height];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int rotatedX = x * rotatedWidth / this.width;
                int rotatedY = y * rotatedHeight / this.height;
                int sourceX;
                int sourceY;
                switch (rotation) {
                    case Right90:
                        sourceX = rotatedY;
                        sourceY = sourceHeight - 1 - rotatedX;
                        break;
                    case Left90:
                        sourceX = sourceWidth - 1 - rotatedY;
                        sourceY = rotatedX;
                        break;
                    case Rotate180:
                        sourceX = sourceWidth - 1 - rotatedX;
                        sourceY = sourceHeight - 1 - rotatedY;
                        break;
                    default:
                        sourceX = rotatedX;
                        sourceY = rotatedY;
                        break;
                }
                grey[y * this.width + x] = toGrey(bitmap.getPixel(sourceX, sourceY));
            }
        }

        dots = new boolean[grey.length];
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int index = y * this.width + x;
                dots[index] = grey[index] < 128;

                if (diffusion) {
                    // Floyd-Steinberg: the error of this dot is spread over the neighbours not
                    // yet visited.
                    float error = grey[index] - (dots[index] ? 0 : 255);
                    spread(grey, x + 1, y, error * 7 / 16);
                    spread(grey, x - 1, y + 1, error * 3 / 16);
                    spread(grey, x, y + 1, error * 5 / 16);
                    spread(grey, x + 1, y + 1, error / 16);
                }
            }
        }
    }

    /**
     * Luminance of the pixel laid over white paper, 0 black to 255 white.
     */
    private static float toGrey(int color) {
        int alpha = color >>> 24;
        float luminance = 0.299f * ((color >> 16) & 0xff) + 0.587f * ((color >> 8) & 0xff) + 0.114f * (color & 0xff);
        return 255 - (255 - luminance) * alpha / 255;
    }

    private void spread(float[] grey, int x, int y, float error) {
        if (x >= 0 && x < width && y < height) {
            grey[y * width + x] += error;
        }
    }

    /**
     * The width in dots.
     */
    public int getWidth() {
        return width;
    }

    /**
     * The number of raster lines.
     */
    public int getHeight() {
        return height;
    }

    /**
     * True where a dot prints; false outside the image.
     */
    public boolean hasDot(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return false;
        }
        return dots[y * width + x];
    }
}
