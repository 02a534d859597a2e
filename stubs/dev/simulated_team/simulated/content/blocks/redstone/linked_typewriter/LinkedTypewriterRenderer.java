// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterRenderer: only what this project calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.simulated_team.simulated.index.SimPartialModels;
import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.state.BlockState;

/** Draws typewriters key by key; drawing does nothing here. */
public class LinkedTypewriterRenderer implements BlockEntityRenderer<LinkedTypewriterBlockEntity> {
    /** The keys drawn: thirteen keys and the space bar last. */
    public static final int KEYS = 14;
    /** How far a key sinks when pressed, in blocks: one pixel. */
    public static final float KEY_DEPTH = -1 / 16f;

    @Override
    public void render(LinkedTypewriterBlockEntity typewriter, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        VertexConsumer vertices = buffers.getBuffer(RenderType.cutout());
        for (int index = 0; index < KEYS; index++)
            renderKey(pose, vertices, light, partialTick, typewriter.getBlockState(), typewriter, KEY_DEPTH, index, index == KEYS - 1);
    }

    /** One key (or the space bar) at rest; a player's key motion is drawing, not kept here. */
    static void renderKey(PoseStack stack, VertexConsumer vertices, int light, float tick, BlockState state,
                          LinkedTypewriterBlockEntity typewriter, float depth, int index, boolean spacebar) {
        stack.pushPose();
        CachedBuffers.partial(spacebar ? SimPartialModels.LINKED_TYPEWRITER_KEY_SPACEBAR : SimPartialModels.LINKED_TYPEWRITER_KEY, state)
                .light(light).renderInto(stack, vertices);
        stack.popPose();
    }
}
