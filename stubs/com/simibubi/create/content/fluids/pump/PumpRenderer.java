// Plain stand-in for the host mod com.simibubi.create.content.fluids.pump.PumpRenderer: only what this project calls.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Draws nothing here; Create's renderer draws the turning pump cog.
 */
public class PumpRenderer extends KineticBlockEntityRenderer<PumpBlockEntity> {
    public PumpRenderer(BlockEntityRendererProvider.Context context) { super(context); }
}
