// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobSpawnEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final Mob entity;

    protected MobSpawnEvent(Mob entity) { this.entity = entity; }

    public Mob getEntity() { return entity; }

    /** Asks whether a mob may spawn where it stands; FAIL forbids it. */
    public static class PositionCheck extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private Result result = Result.DEFAULT;

        /**
         * Level and spawner are ignored, unlike NeoForge, whose event keeps them for getLevel and
         * getSpawner.
         */
        public PositionCheck(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType, BaseSpawner spawner) { super(mob); this.spawnType = spawnType; }

        public MobSpawnType getSpawnType() { return spawnType; }

        public Result getResult() { return result; }

        public void setResult(Result result) { this.result = result; }

        public enum Result { SUCCEED, DEFAULT, FAIL }
    }
}
