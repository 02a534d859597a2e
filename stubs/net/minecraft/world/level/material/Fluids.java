// Plain stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/**
 * Only source fluids exist in this stub; Minecraft also registers flowing water and lava.
 */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false, null, 0));
    public static final Fluid WATER = register("water", new Fluid(true, () -> Blocks.WATER, 5));
    public static final LavaFluid LAVA = register("lava", new LavaFluid());

    private static <F extends Fluid> F register(String id, F fluid) { return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid); }
}
