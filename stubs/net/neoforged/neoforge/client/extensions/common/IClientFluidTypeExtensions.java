// Plain stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;

/** Client-side look of a fluid type: textures and tint. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    /** The extensions registered for the fluid's type, or DEFAULT. */
    static IClientFluidTypeExtensions of(Fluid fluid) { return fluid instanceof BaseFlowingFluid flowing ? ClientExtensionsManager.FLUID_TYPES.getOrDefault(flowing.getFluidType(), DEFAULT) : DEFAULT; }

    default int getTintColor() { return 0xFFFFFFFF; }

    default ResourceLocation getStillTexture() { return null; }

    default ResourceLocation getFlowingTexture() { return null; }

    default ResourceLocation getOverlayTexture() { return null; }
}
