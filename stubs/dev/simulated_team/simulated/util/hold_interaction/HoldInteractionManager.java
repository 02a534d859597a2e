// Plain stand-in for the host mod dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager: only what this project calls.
package dev.simulated_team.simulated.util.hold_interaction;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

/** The one hold the client player has going, if any. */
public class HoldInteractionManager {
    private static BlockHoldInteraction active;

    public static boolean isActive() { return active != null; }
    public static void start(BlockHoldInteraction interaction) { active = interaction; }
    public static void stop() { if (active != null) active.release(); active = null; }
    /** One client tick: a hold whose player is gone ends. */
    public static void tick(Level level, LocalPlayer player) { if (active != null && player == null) stop(); }
}
