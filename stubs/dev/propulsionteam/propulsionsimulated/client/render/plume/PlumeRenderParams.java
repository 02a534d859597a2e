// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.client.render.plume.PlumeRenderParams: only what this project calls.
package dev.propulsionteam.propulsionsimulated.client.render.plume;

import net.minecraft.core.Direction;

/** How to draw one plume: direction, throttle, length, width, colour, alpha and shape. */
public record PlumeRenderParams(Direction direction, float throttle, float length, float width, float red, float green,
                                float blue, float alpha, PlumeShape shape) {
}
