// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.client.RopeStrandRenderer: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import net.minecraft.client.renderer.MultiBufferSource;

/** Draws the rope strand a holder block keeps; drawing does nothing here. */
public class RopeStrandRenderer {
    public static void render(SmartBlockEntity be, RopeStrandHolderBehavior holder, float partialTick, PoseStack pose, MultiBufferSource buffers) {}
}
