/*
 * Immutable summary of one column's surface: 16 ground heights and colours read as a 4x4 grid,
 * 64-entry canopy arrays read as an 8x8 grid, a section range and three packed scalar fields. The
 * canonical constructor validates lengths and ranges and clones every array, and the array
 * accessors clone again, so callers can't change a stored instance. Each shorter constructor
 * chains to the next longer one, supplying defaults: zero canopySnow, zeroed crown layers, zero
 * trunk colours, canopy bases equal to canopy heights, no water, and finally canopy arrays
 * upsampled from the ground grid.
 */
package com.obrolio.stellarascent.world.huge;

public record SurfaceColumn(
  ColumnPageSource.Column column,
  int minSection,
  int maxSection,
  int[] heights,
  int[] colors,
  int[] canopyHeights,
  int[] canopyColors,
  int waterMask,
  long canopyWater,
  int[] canopyBases,
  int[] trunkColors,
  long[] crownLayers,
  long canopySnow) {

  public SurfaceColumn {
    // Sections must lie in -8..15 with min not above max; a null array fails here with a
    // NullPointerException on length.
    if (column == null
      || minSection < -8
      || maxSection > 15
      || minSection > maxSection
      || heights.length != 16
      || colors.length != 16
      || canopyHeights.length != 64
      || canopyColors.length != 64
      || canopyBases.length != 64
      || trunkColors.length != 64
      || crownLayers.length != 64) throw new IllegalArgumentException("Invalid surface summary");
    // Arrays are cloned before the checks below, so the checks run on the stored copies and later
    // changes to a caller's array can't break them.
    heights = heights.clone();
    colors = colors.clone();
    canopyHeights = canopyHeights.clone();
    canopyColors = canopyColors.clone();
    canopyBases = canopyBases.clone();
    trunkColors = trunkColors.clone();
    crownLayers = crownLayers.clone();
    // Each canopy base must be at least -128 and no higher than the canopy height at the same
    // index; a base equal to its height is allowed, which the nine-argument constructor relies on.
    for (int i = 0; i < 64; i++)
      if (canopyBases[i] < -128 || canopyBases[i] > canopyHeights[i])
        throw new IllegalArgumentException("Invalid canopy base");
    // Canopy and ground heights must lie in -128..256 inclusive.
    for (int h : canopyHeights)
      if (h < -128 || h > 256) throw new IllegalArgumentException("Invalid canopy height");
    for (int h : heights)
      if (h < -128 || h > 256) throw new IllegalArgumentException("Invalid surface height");
  }

  public SurfaceColumn(
      ColumnPageSource.Column column,
      int minSection,
      int maxSection,
      int[] heights,
      int[] colors,
      int[] canopyHeights,
      int[] canopyColors,
      int waterMask,
      long canopyWater,
      int[] canopyBases,
      int[] trunkColors,
      long[] crownLayers) {
    // canopySnow defaults to 0.
    this(
        column,
        minSection,
        maxSection,
        heights,
        colors,
        canopyHeights,
        canopyColors,
        waterMask,
        canopyWater,
        canopyBases,
        trunkColors,
        crownLayers,
        0L);
  }

  public SurfaceColumn(
      ColumnPageSource.Column column,
      int minSection,
      int maxSection,
      int[] heights,
      int[] colors,
      int[] canopyHeights,
      int[] canopyColors,
      int waterMask,
      long canopyWater,
      int[] canopyBases,
      int[] trunkColors) {
    // Crown layers default to 64 zeros.
    this(
        column,
        minSection,
        maxSection,
        heights,
        colors,
        canopyHeights,
        canopyColors,
        waterMask,
        canopyWater,
        canopyBases,
        trunkColors,
        new long[64]);
  }

  public SurfaceColumn(
      ColumnPageSource.Column column,
      int minSection,
      int maxSection,
      int[] heights,
      int[] colors,
      int[] canopyHeights,
      int[] canopyColors,
      int waterMask,
      long canopyWater) {
    // canopyHeights is passed as canopyBases, so every base equals its height, and trunk colours
    // default to 0.
    this(
        column,
        minSection,
        maxSection,
        heights,
        colors,
        canopyHeights,
        canopyColors,
        waterMask,
        canopyWater,
        canopyHeights,
        new int[64]);
  }

  public SurfaceColumn(
      ColumnPageSource.Column column,
      int minSection,
      int maxSection,
      int[] heights,
      int[] colors,
      int[] canopyHeights,
      int[] canopyColors) {
    // No water: waterMask and canopyWater are both 0.
    this(column, minSection, maxSection, heights, colors, canopyHeights, canopyColors, 0, 0L);
  }

  public SurfaceColumn(
      ColumnPageSource.Column column, int minSection, int maxSection, int[] heights, int[] colors) {
    // The canopy grid is derived from the ground grid, so each 2x2 block of canopy entries copies
    // one ground sample.
    this(column, minSection, maxSection, heights, colors, expand(heights), expand(colors));
  }

  // Upsamples a 4x4 grid to 8x8 by repeating each sample over a 2x2 block.
  private static int[] expand(int[] from) {
    int[] expanded = new int[64];
    // For example, canopy cell (x = 5, z = 3) reads ground index (3 / 2) * 4 + 5 / 2 = 6.
    for (int z = 0; z < 8; z++)
      for (int x = 0; x < 8; x++)
        expanded[z * 8 + x] =
            from[(z / 2) * 4 + x / 2];
    return expanded;
  }

  /**
   * Each array accessor returns a fresh copy, so writing to a returned array never changes this
   * record.
   */
  @Override
  public int[] canopyHeights() {
    return canopyHeights.clone();
  }

  @Override
  public int[] canopyColors() {
    return canopyColors.clone();
  }

  @Override
  public int[] canopyBases() {
    return canopyBases.clone();
  }

  @Override
  public int[] trunkColors() {
    return trunkColors.clone();
  }

  @Override
  public long[] crownLayers() {
    return crownLayers.clone();
  }

  @Override
  public int[] heights() {
    return heights.clone();
  }

  @Override
  public int[] colors() {
    return colors.clone();
  }
}
