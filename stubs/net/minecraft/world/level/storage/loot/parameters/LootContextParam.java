// Plain stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParam: only what this project calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

public record LootContextParam<T>(ResourceLocation name) {
}
