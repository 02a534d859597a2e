// Plain stand-in for the host mod net.createmod.ponder.api.registration.PonderPlugin: only what this project calls.
package net.createmod.ponder.api.registration;

import net.minecraft.resources.ResourceLocation;

/** A mod's scenes and tags. */
public interface PonderPlugin {
    String getModId();
    default void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {}
    default void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {}
}
