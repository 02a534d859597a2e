// Plain stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Phantoms may spawn near a player: ALLOW skips the usual checks, DENY forbids the spawn. */
public class PlayerSpawnPhantomsEvent extends PlayerEvent {
    private final int phantomsToSpawn;
    /**
     * This is always DEFAULT here, while NeoForge lets handlers set it.
     */
    private final Result result = Result.DEFAULT;

    public PlayerSpawnPhantomsEvent(Player player, int phantomsToSpawn) { super(player); this.phantomsToSpawn = phantomsToSpawn; }

    public int getPhantomsToSpawn() { return phantomsToSpawn; }

    public Result getResult() { return result; }

    public enum Result { ALLOW, DEFAULT, DENY }
}
