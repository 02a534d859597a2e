// Plain stand-in for the host mod dev.simulated_team.simulated.util.SimAssemblyHelper: only what this project calls.
package dev.simulated_team.simulated.util;

public class SimAssemblyHelper {
    public static class AssemblyResult {}
}
