// Plain stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerData: only what this project calls.
package net.minecraft.world.entity.npc;

/**
 * Has no profession, unlike the game's record.
 */
public record VillagerData(VillagerType type, int level) {
    public VillagerData() { this(VillagerType.PLAINS, 1); }
    public VillagerData setType(VillagerType type) { return new VillagerData(type, level); }
}
