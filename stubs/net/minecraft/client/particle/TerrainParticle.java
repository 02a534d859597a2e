// Plain stand-in for Minecraft's net.minecraft.client.particle.TerrainParticle: only what this project calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A fragment of a broken block. */
public class TerrainParticle extends TextureSheetParticle {
    private final BlockPos pos;
    private final BlockState blockState;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, BlockState state, BlockPos pos) {
        super(level, x, y, z, xd, yd, zd);
        this.pos = pos; this.blockState = state;
        // Sets no block sprite, unlike Minecraft.
        gravity = 1.0F; quadSize /= 2.0F;
    }
}
