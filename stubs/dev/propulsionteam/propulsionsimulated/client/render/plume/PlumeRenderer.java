// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.client.render.plume.PlumeRenderer: only what this project calls.
package dev.propulsionteam.propulsionsimulated.client.render.plume;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** Draws plumes; drawing does nothing here. */
public class PlumeRenderer {
    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, PlumeRenderParams params, float time, Vec3 viewDirection) {}
}
