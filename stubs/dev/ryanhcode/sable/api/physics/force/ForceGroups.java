// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.force.ForceGroups: only what this project calls.
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The force groups, by id. */
public class ForceGroups {
    private static final ResourceKey<Registry<ForceGroup>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("sable", "force_group"));
    private static final MappedRegistry<ForceGroup> GROUPS = new MappedRegistry<>(KEY);
    public static final Registry<ForceGroup> REGISTRY = GROUPS;

    static {
        for (String path : new String[] {"propulsion", "gravity", "drag", "lift", "balloon_lift"})
            GROUPS.register(ResourceKey.create(KEY, ResourceLocation.fromNamespaceAndPath("sable", path)), new ForceGroup());
    }
}
