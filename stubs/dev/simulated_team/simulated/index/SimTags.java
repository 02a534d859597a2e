// Plain stand-in for the host mod dev.simulated_team.simulated.index.SimTags: only what this project calls.
package dev.simulated_team.simulated.index;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class SimTags {
    public static class Items {
        public static final TagKey<net.minecraft.world.item.Item> DESTROYS_ROPE = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("simulated", "destroys_rope"));
    }
}
