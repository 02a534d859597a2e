// Plain stand-in for the host mod dev.simulated_team.simulated.index.SimSoundEvents: only what this project calls.
package dev.simulated_team.simulated.index;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Simulated's sounds; playing does nothing here. */
public class SimSoundEvents {
    public static final Entry LINKED_TYPEWRITER_TAP = new Entry(ResourceLocation.fromNamespaceAndPath("simulated", "linked_typewriter_tap"));

    public record Entry(ResourceLocation id) {
        public void playAt(Level level, BlockPos pos, float volume, float pitch, boolean fade) {}
    }
}
