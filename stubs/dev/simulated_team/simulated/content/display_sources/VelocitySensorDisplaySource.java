// Plain stand-in for the host mod dev.simulated_team.simulated.content.display_sources.VelocitySensorDisplaySource: only what this project calls.
package dev.simulated_team.simulated.content.display_sources;

public class VelocitySensorDisplaySource {
}
