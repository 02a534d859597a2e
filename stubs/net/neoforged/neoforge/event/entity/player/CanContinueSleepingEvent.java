// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** A sleeper is checked each tick; it keeps sleeping while continueSleeping holds. */
public class CanContinueSleepingEvent extends Event {
    private final LivingEntity entity;
    private final Player.BedSleepingProblem problem;
    private boolean continueSleeping;

    public CanContinueSleepingEvent(LivingEntity entity, Player.BedSleepingProblem problem) { this.entity = entity; this.problem = problem; this.continueSleeping = problem == null; }

    public LivingEntity getEntity() { return entity; }

    public Player.BedSleepingProblem getProblem() { return problem; }

    public void setContinueSleeping(boolean continueSleeping) { this.continueSleeping = continueSleeping; }
}
