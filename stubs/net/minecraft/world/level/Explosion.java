// Plain stand-in for Minecraft's net.minecraft.world.level.Explosion: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean destroyBlocks;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean destroyBlocks) { this.level = level; this.x = x; this.y = y; this.z = z; this.radius = radius; this.destroyBlocks = destroyBlocks; }

    public Vec3 center() { return new Vec3(x, y, z); }
    public float radius() { return radius; }

    /** Removes each block whose resistance the blast still beats at its distance from the centre. */
    public void explode() {
        // Minecraft casts rays of random strength and hurts entities; this removes blocks by
        // distance alone, with no drops, fire or entity damage.
        if (!destroyBlocks || level.isClientSide) return;
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            BlockPos pos = BlockPos.containing(x + dx, y + dy, z + dz);
            double dist = Math.sqrt((pos.getX() + 0.5 - x) * (pos.getX() + 0.5 - x) + (pos.getY() + 0.5 - y) * (pos.getY() + 0.5 - y) + (pos.getZ() + 0.5 - z) * (pos.getZ() + 0.5 - z));
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || dist > radius) continue;
            float resistance = state.getBlock().properties().explosionResistance;
            if ((radius - dist) * 1.3 > (resistance + 0.3F) * 0.3F) level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        }
    }
}
