// Plain stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: only what this project calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** A registry that answers unknown ids with its default value (for blocks: air). */
public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
