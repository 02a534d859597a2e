// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.synth.NormalNoise: only what this project calls.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

public class NormalNoise {
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {}
}
