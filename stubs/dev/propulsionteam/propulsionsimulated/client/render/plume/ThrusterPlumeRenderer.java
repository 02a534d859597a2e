// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.client.render.plume.ThrusterPlumeRenderer: only what this project calls.
package dev.propulsionteam.propulsionsimulated.client.render.plume;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.propulsionteam.propulsionsimulated.PropulsionConfig;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;

/** A thruster's plume: the shader plume when the setting asks for it, else particle exhaust, which draws nothing here. */
public class ThrusterPlumeRenderer {
    public static void render(AbstractThrusterBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer) {
        if (PropulsionConfig.useShaderPlumes()) ThrusterVisualEffects.render(be, partialTicks, ms, buffer);
    }
}
