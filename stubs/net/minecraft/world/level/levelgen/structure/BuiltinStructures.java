// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructures: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinStructures {
    public static final ResourceKey<Structure> OCEAN_MONUMENT = ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace("monument"));

    private BuiltinStructures() {}
}
