/*
 * Tracks the smallest rectangle covering every pixel marked since the last begin() call. The
 * bounds sit inverted while empty, so the first changed() call sets both corners at once.
 * rectangle() then turns the bounds into position and size, or returns null when nothing was
 * marked.
 */
package com.obrolio.stellarascent.client;

/** Bounding rectangle of the changed pixels in one texture. */
final class CoverageTextureChanges {
    record Rectangle(int x, int y, int width, int height) {
        long pixels() { return (long) width * height; }
    }

    private final int width;
    private final int height;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    CoverageTextureChanges(int width, int height) {
        if (width < 1 || height < 1) throw new IllegalArgumentException("Coverage texture dimensions");
        // Starts out empty, not covering the whole texture.
        this.width = width; this.height = height; begin(false);
    }

    void begin(boolean full) {
        // Passing true covers the whole texture; passing false sets min above max, so later checks
        // see no changes.
        minX = full ? 0 : width; minY = full ? 0 : height; maxX = full ? width - 1 : -1; maxY = full ? height - 1 : -1;
    }

    void changed(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Coverage pixel outside texture");
        minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
    }

    Rectangle rectangle() {
        // For example, changes at (2,3) and (5,1) give x 2, y 1, width 4 and height 3.
        return maxX < minX ? null : new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }
}
