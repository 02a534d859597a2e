// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.client.render.plume.ThrusterVisualEffects: only what this project calls.
package dev.propulsionteam.propulsionsimulated.client.render.plume;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterPlumeResolver;
import net.minecraft.client.renderer.MultiBufferSource;

import java.util.Map;
import java.util.WeakHashMap;

/** Eases each thruster's shown plume power towards its real power. */
public class ThrusterVisualEffects {
    /** A plume look. */
    public record Preset(PlumeShape shape) {}

    /** Share of the way to its target that the shown power moves each frame. */
    public static final float EASING = 0.2f;
    private static final Map<AbstractThrusterBlockEntity, Float> VISUAL_POWER = new WeakHashMap<>();

    /** Draws a thruster's plume: its target power is the effective throttle while the plume shows, else 0. */
    public static void render(AbstractThrusterBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffer) {
        Preset preset = new Preset(be.isIon() ? PlumeShape.ION_FULL : PlumeShape.CHEMICAL);
        renderInternal(be, partial, pose, buffer, preset, ThrusterPlumeResolver.resolve(be).active() ? be.getEffectiveThrottle() : 0f);
    }

    /** The shown power eases towards the target, and the plume is drawn at it; drawing does nothing here. */
    static void renderInternal(AbstractThrusterBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffer, Preset preset, float target) {
        float shown = VISUAL_POWER.getOrDefault(be, 0f);
        VISUAL_POWER.put(be, shown + (target - shown) * EASING);
    }
}
