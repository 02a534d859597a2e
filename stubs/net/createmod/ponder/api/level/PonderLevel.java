// Plain stand-in for the host mod net.createmod.ponder.api.level.PonderLevel: only what this project calls.
package net.createmod.ponder.api.level;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

import java.util.List;

/** The small client-side level a scene is shown in; it has no players. */
public class PonderLevel extends Level {
    private final GameRules gameRules = new GameRules();

    public PonderLevel(Level source) {
        super(source.getLevelData(), Level.OVERWORLD, source.registryAccess(), source.dimensionType(), true, RandomSource.create());
    }

    @Override public GameRules getGameRules() { return gameRules; }
    @Override public List<? extends Player> players() { return List.of(); }
}
