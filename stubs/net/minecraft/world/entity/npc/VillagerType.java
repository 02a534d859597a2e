// Plain stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerType: only what this project calls.
package net.minecraft.world.entity.npc;

public class VillagerType {
}
