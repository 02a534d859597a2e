package com.obrolio.stellarascent.world.huge;

/** Position setters added to {@link net.minecraft.world.level.levelgen.NoiseChunk} for preview sampling. */
public interface PreviewNoiseUpdates {
    /** Sets the block y and its fraction within the cell. */
    void stellarAscent$previewY(int blockY, double yInCell);

    /** Sets the block x and its fraction within the cell. */
    void stellarAscent$previewX(int blockX, double xInCell);

    /** Sets the block z and its fraction within the cell. */
    void stellarAscent$previewZ(int blockZ, double zInCell);
}
