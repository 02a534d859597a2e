// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** A player tries to sleep; a null problem lets them. */
public class CanPlayerSleepEvent extends Event {
    private Player.BedSleepingProblem problem;

    /**
     * The player and position are dropped here, while NeoForge keeps both.
     */
    public CanPlayerSleepEvent(ServerPlayer player, BlockPos pos, Player.BedSleepingProblem problem) { this.problem = problem; }

    public Player.BedSleepingProblem getProblem() { return problem; }

    public void setProblem(Player.BedSleepingProblem problem) { this.problem = problem; }
}
