// Plain stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelDataManager: only what this project calls.
package net.neoforged.neoforge.client.model.data;

import java.util.function.Function;

import net.minecraft.core.BlockPos;

public class ModelDataManager {
    /** The model data of a region that has none: EMPTY at every position. */
    public static final Function<BlockPos, ModelData> EMPTY_SNAPSHOT = pos -> ModelData.EMPTY;
}
