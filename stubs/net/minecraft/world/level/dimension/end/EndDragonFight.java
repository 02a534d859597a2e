// Plain stand-in for Minecraft's net.minecraft.world.level.dimension.end.EndDragonFight: only what this project calls.
package net.minecraft.world.level.dimension.end;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** The state of an end dragon fight: whether the dragon was killed, now or before. */
public class EndDragonFight {
    public void tick() {}
    protected final ServerLevel level;
    protected final long seed;
    private boolean dragonKilled;
    private boolean previouslyKilled;

    public EndDragonFight(ServerLevel level, long seed, Data data) { this.level = level; this.seed = seed; this.dragonKilled = data.dragonKilled(); this.previouslyKilled = data.previouslyKilled(); }

    /**
     * Any dragon counts, unlike Minecraft, which checks the fight's own.
     */
    public void setDragonKilled(EnderDragon dragon) { dragonKilled = true; previouslyKilled = true; }

    public record Data(boolean dragonKilled, boolean previouslyKilled) {
        public static final Data DEFAULT = new Data(false, false);
    }
}
