// Plain stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams: only what this project calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
    public static class BLOCK_ENTITY {}
}
