// Plain stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerType: only what this project calls.
package net.minecraft.world.entity.npc;

/**
 * Five types here; Minecraft also has jungle and swamp.
 */
public final class VillagerType {
    public static final VillagerType DESERT = new VillagerType("desert");
    public static final VillagerType PLAINS = new VillagerType("plains");
    public static final VillagerType SAVANNA = new VillagerType("savanna");
    public static final VillagerType SNOW = new VillagerType("snow");
    public static final VillagerType TAIGA = new VillagerType("taiga");
    private final String name;

    private VillagerType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
