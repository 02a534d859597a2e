// Plain stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: only what this project calls.
package net.minecraft.world.level.storage.loot;

/** A loot table; here only named by its registry key. */
public class LootTable {
}
