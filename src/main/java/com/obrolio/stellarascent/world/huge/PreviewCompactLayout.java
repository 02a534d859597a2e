/*
 * Describes the shape of one noise cell: width by width columns, each with height rows. A column
 * is chosen with offsets, filled one value per row into scratch, and then scattered into the full
 * cell array, where row y at column (x, z) sits at y*plane + x*width + z.
 */
package com.obrolio.stellarascent.world.huge;

class PreviewCompactLayout {
  final int width;
  final int height;
  final int plane;
  final int fullLength;
  final double[] scratch;
  int x;
  int z;

  PreviewCompactLayout(int cellWidth, int cellHeight) {
    if (cellWidth < 1 || cellWidth > 16 || cellHeight < 1 || cellHeight > 64) throw new IllegalArgumentException("Unsupported compact noise-cell dimensions");
    width = cellWidth;
    height = cellHeight;
    plane = width * width;
    // With width 4 and height 8, plane is 16 and fullLength is 128.
    fullLength = plane * height;
    scratch = new double[height];
  }

  public final void offsets(int qx, int qz) {
    if (qx < 0 || qx >= width || qz < 0 || qz >= width) throw new IllegalArgumentException("Column is outside its private cell");
    x = qx;
    z = qz;
  }

  final int yForIndex(int index) {
    // Compact slots run from the top of the cell down: slot 0 is the highest row.
    if (index < 0 || index >= height) throw new IndexOutOfBoundsException("Compact column index " + index);
    return height - 1 - index;
  }

  final void requireCompactLength(double[] values) {
    if (values.length != height) throw new IllegalArgumentException("Mixed compact/full vector layouts in one noise-cell phase");
  }
  final void requireFullLength(double[] target) {
    if (target.length != fullLength) throw new IllegalArgumentException("CacheAll storage shape changed after certification");
  }

  final void scatterToVerifiedTarget(double[] target) {
    int horizontal = x * width + z;
    // With x 1, z 2 and width 4, horizontal is 6, so row y is written to index 16y + 6.
    for (int y = 0; y < height; ++y) target[y * plane + horizontal] = scratch[y];
  }
}
