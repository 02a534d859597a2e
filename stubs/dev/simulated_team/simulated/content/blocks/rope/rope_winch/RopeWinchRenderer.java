// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchRenderer: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.RopeStrandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

/** Draws a winch: its body, then the rope it holds; drawing does nothing here. */
public class RopeWinchRenderer implements BlockEntityRenderer<RopeWinchBlockEntity> {
    /** A winch whose block entity was removed is not drawn. */
    @Override
    public void render(RopeWinchBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (!be.isRemoved()) renderSafe(be, partialTick, pose, buffers, light, overlay);
    }

    protected void renderSafe(RopeWinchBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        renderComponents(be, partialTick, pose, buffers, light, overlay);
        RopeStrandRenderer.render(be, be.getRopeHolder(), partialTick, pose, buffers);
    }

    /** The winch body and its drum. */
    protected void renderComponents(RopeWinchBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {}
}
