// Plain stand-in for the host mod dev.engine_room.flywheel.lib.model.baked.PartialModel: only what this project calls.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

/** A model baked on its own (not for a block state), found by its location. */
public final class PartialModel {
    private final ResourceLocation modelLocation;

    private PartialModel(ResourceLocation modelLocation) { this.modelLocation = modelLocation; }

    /**
     * Unlike Flywheel, nothing here queues the model for baking.
     */
    public static PartialModel of(ResourceLocation modelLocation) { return new PartialModel(modelLocation); }

    public ResourceLocation modelLocation() { return modelLocation; }
    /** The baked model, from the client's model manager. */
    public BakedModel get() { return Minecraft.getInstance().getModelManager().getModel(ModelResourceLocation.standalone(modelLocation)); }
}
