// Plain stand-in for the host mod com.simibubi.create.AllPartialModels: only what this project calls.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.resources.ResourceLocation;

public class AllPartialModels {
    public static final PartialModel ROPE = PartialModel.of(ResourceLocation.fromNamespaceAndPath("create", "block/rope_pulley/rope"));
}
