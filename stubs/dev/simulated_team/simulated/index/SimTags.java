// Plain stand-in for the host mod dev.simulated_team.simulated.index.SimTags: only what this project calls.
package dev.simulated_team.simulated.index;

public class SimTags {
    public static class Items {}
}
