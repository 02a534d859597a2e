// Plain stand-in for the host mod dev.simulated_team.simulated.content.display_sources.VelocitySensorDisplaySource: only what this project calls.
package dev.simulated_team.simulated.content.display_sources;

import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Shows a velocity sensor's speed on a display. */
public class VelocitySensorDisplaySource {
    protected MutableComponent provideLine(DisplayLinkContext context, DisplayTargetStats stats) {
        return context.getSourceBlockEntity() instanceof VelocitySensorBlockEntity sensor
                ? Component.literal(String.format("%.1f m/s", sensor.getGlobalVelocity().length())) : Component.empty();
    }
}
