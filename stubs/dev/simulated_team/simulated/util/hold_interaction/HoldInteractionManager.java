// Plain stand-in for the host mod dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager: only what this project calls.
package dev.simulated_team.simulated.util.hold_interaction;

/** The one hold the client player has going, if any. */
public class HoldInteractionManager {
    private static BlockHoldInteraction active;

    public static boolean isActive() { return active != null; }
    public static void start(BlockHoldInteraction interaction) { active = interaction; }
    public static void stop() { if (active != null) active.release(); active = null; }
}
