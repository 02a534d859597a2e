// Plain stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) { this.level = level; this.explosion = explosion; }

    public Level getLevel() { return level; }

    public Explosion getExplosion() { return explosion; }

    /** The explosion has found the blocks and entities it affects and is about to apply itself. */
    public static class Detonate extends ExplosionEvent {
        /**
         * The entity list is dropped here, while NeoForge keeps it for handlers.
         */
        public Detonate(Level level, Explosion explosion, List<Entity> entities) { super(level, explosion); }
    }
}
