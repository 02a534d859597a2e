/*
 * Turns a rendered block position inside a Sable plot, whose sub-level name ends with the
 * virtualized simulated-contraption marker, into a position relative to that plot's center and
 * flags it as hidden. Every other case returns the position unchanged and unflagged: no level, no
 * container, out of bounds, no plot or sub-level, another name, or a RuntimeException.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.physics.PlanetBodyFrame;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Maps a rendered block position inside a virtualized contraption plot to coordinates
 * relative to the plot's center; other positions are returned unchanged.
 */
public final class ClientPlanetCoordinates {
    public record Resolved(BlockPos local, boolean hiddenPlot) {
    }

    public static Resolved resolve(final BlockPos rendered) {
        final var level = Minecraft.getInstance().level;
        if (level == null) return new Resolved(rendered, false);
        try {
            final var container = SubLevelContainer.getContainer(level);
            if (container == null || !container.inBounds(rendered)) return new Resolved(rendered, false);
            final var plot = container.getPlot(new ChunkPos(rendered));
            if (plot == null) return new Resolved(rendered, false);
            final var subLevel = plot.getSubLevel();
            if (subLevel == null || subLevel.getName() == null
                    || !subLevel.getName().endsWith("[virtualized Simulated contraption]")) {
                return new Resolved(rendered, false);
            }
            // Block position of the plot's center chunk with a zero offset; subtracting it makes
            // the result local to the plot.
            final var center = PlanetBodyFrame.toPlot(plot.getCenterChunk(), BlockPos.ZERO);
            return new Resolved(rendered.subtract(center), true);
        } catch (RuntimeException ignored) {
            return new Resolved(rendered, false);
        }
    }

    private ClientPlanetCoordinates() {
    }
}
