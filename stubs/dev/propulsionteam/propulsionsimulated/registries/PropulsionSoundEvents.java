// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.registries.PropulsionSoundEvents: only what this project calls.
package dev.propulsionteam.propulsionsimulated.registries;

public class PropulsionSoundEvents {
}
