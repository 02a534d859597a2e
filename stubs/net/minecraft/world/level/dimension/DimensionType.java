// Plain stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: only what this project calls.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
        double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height, int logicalHeight,
        TagKey<Block> infiniburn, ResourceLocation effectsLocation, float ambientLight, MonsterSettings monsterSettings) {
    public boolean hasFixedTime() { return fixedTime.isPresent(); }

    /** The monster light test draws from lightTestMin to lightTestMax (vanilla: 0 to 7, the nether's a constant 7). */
    public record MonsterSettings(boolean piglinSafe, boolean hasRaids, int lightTestMin, int lightTestMax, int monsterSpawnBlockLightLimit) {
        public int monsterSpawnLightTest(RandomSource random) { return lightTestMin + random.nextInt(lightTestMax - lightTestMin + 1); }
    }
}
