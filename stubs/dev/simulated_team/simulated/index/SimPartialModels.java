// Plain stand-in for the host mod dev.simulated_team.simulated.index.SimPartialModels: only what this project calls.
package dev.simulated_team.simulated.index;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.resources.ResourceLocation;

public class SimPartialModels {
    public static final PartialModel LINKED_TYPEWRITER_KEY = PartialModel.of(ResourceLocation.fromNamespaceAndPath("simulated", "block/linked_typewriter/key"));
    public static final PartialModel LINKED_TYPEWRITER_KEY_SPACEBAR = PartialModel.of(ResourceLocation.fromNamespaceAndPath("simulated", "block/linked_typewriter/spacebar"));
    public static final PartialModel ROPE_KNOT = PartialModel.of(ResourceLocation.fromNamespaceAndPath("simulated", "block/rope/knot"));
}
