// Plain stand-in for the host mod dev.simulated_team.simulated.events.SimulatedCommonClientEvents: only what this project calls.
package dev.simulated_team.simulated.events;

public class SimulatedCommonClientEvents {
}
