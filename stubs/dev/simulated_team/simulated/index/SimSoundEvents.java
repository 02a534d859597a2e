// Plain stand-in for the host mod dev.simulated_team.simulated.index.SimSoundEvents: only what this project calls.
package dev.simulated_team.simulated.index;

public class SimSoundEvents {
}
