// Plain stand-in for Minecraft's net.minecraft.world.level.SpawnData: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.util.InclusiveRange;

public class SpawnData {
    public record CustomSpawnRules(InclusiveRange<Integer> blockLightLimit, InclusiveRange<Integer> skyLightLimit) {}
}
