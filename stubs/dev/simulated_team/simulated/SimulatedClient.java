// Plain stand-in for the host mod dev.simulated_team.simulated.SimulatedClient: only what this project calls.
package dev.simulated_team.simulated;

public class SimulatedClient {
}
