// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.client.render.plume.ThrusterVisualEffects: only what this project calls.
package dev.propulsionteam.propulsionsimulated.client.render.plume;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;

/** Eases each thruster's shown plume power towards its real power. */
public class ThrusterVisualEffects {
    /** A plume look. */
    public record Preset(PlumeShape shape) {}

    private static final Map<AbstractThrusterBlockEntity, Float> VISUAL_POWER = new WeakHashMap<>();
}
