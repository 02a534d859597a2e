// Plain stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;

/** Client-side look of a fluid type: textures and tint. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};
    Map<FluidType, IClientFluidTypeExtensions> BY_TYPE = new HashMap<>();

    /** The extensions registered for the fluid's type, or DEFAULT. */
    static IClientFluidTypeExtensions of(Fluid fluid) { return fluid instanceof BaseFlowingFluid flowing ? BY_TYPE.getOrDefault(flowing.getFluidType(), DEFAULT) : DEFAULT; }

    default int getTintColor() { return 0xFFFFFFFF; }

    default ResourceLocation getStillTexture() { return null; }

    default ResourceLocation getFlowingTexture() { return null; }

    default ResourceLocation getOverlayTexture() { return null; }
}
