// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A mob is about to finish its spawn setup; cancelling skips the setup. */
public class FinalizeSpawnEvent extends Event implements ICancellableEvent {
    private final Mob entity;
    private final MobSpawnType spawnType;

    public FinalizeSpawnEvent(Mob entity, MobSpawnType spawnType) { this.entity = entity; this.spawnType = spawnType; }

    public Mob getEntity() { return entity; }

    public MobSpawnType getSpawnType() { return spawnType; }
}
