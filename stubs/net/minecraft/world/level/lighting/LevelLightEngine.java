// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: only what this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

/** The light of a level, read straight from its blocks; nothing is stored or propagated. */
public class LevelLightEngine {
    private final BlockAndTintGetter level;

    public LevelLightEngine(BlockAndTintGetter level) { this.level = level; }

    public LayerLightEventListener getLayerListener(LightLayer layer) { return pos -> level.getBrightness(layer, pos); }
    /**
     * Ignored here; the host updates its light engines.
     */
    public void updateSectionStatus(SectionPos pos, boolean isEmpty) {}
    public int getMinLightSection() { return level.getMinSection() - 1; }
    public int getLightSectionCount() { return level.getSectionsCount() + 2; }
}
