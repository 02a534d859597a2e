package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.network.AstralImpactPacket;
import com.obrolio.stellarascent.universe.ImpactTarget;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the flash, shock ring, debris and sound of an impact or antimatter blast to the players
 * of a level. On a planet surface the point travels with the surface frame it was emitted in, so
 * clients can carry it into their own frame.
 */
public final class AstralImpactEffects {
    /** Effects are sent to players within this many blocks of the point. */
    private static final double RANGE = 2048.0;

    /**
     * Overload without a target; the packet then carries ImpactTarget.UNKNOWN.
     */
    public static void emit(ServerLevel level, Vec3 point, Vec3 velocity, double closing, boolean blast, int count,
            ServerSubLevel ship) {
        emit(level, point, velocity, closing, blast, count, ship, ImpactTarget.UNKNOWN);
    }

    /**
     * A blast grows with the cube root of the charges consumed; an impact with its closing speed.
     * Both are capped at 64 blocks, the largest size clients accept.
     */
    public static void emit(ServerLevel level, Vec3 point, Vec3 velocity, double closing, boolean blast, int count,
            ServerSubLevel ship, ImpactTarget target) {
        // A point with a NaN or infinite coordinate, or no charges at all, sends nothing.
        if (!Double.isFinite(point.lengthSqr()) || count <= 0) return;
        double strength = Math.cbrt(count);
        // Worked sizes: a blast of 8 charges is 4 + 4 * 2 = 12, and one of 3375 charges (cube root
        // 15) reaches the 64 cap. A single impact closing at 50 is 50 / 25 = 2, and a slow impact
        // never drops below 0.5.
        float size = (float) Math.min(64.0, blast ? 4.0 + 4.0 * strength
                : Math.max(0.5, Math.abs(closing) / 25.0 * strength));
        HugeShipPhysics.Frame frame = HugeShipPhysics.solarFrame(level, point, ship);
        int planet = frame == null ? -1 : frame.planet();
        // Without a solar frame the planet is -1 and the frame tag is an empty compound.
        CompoundTag emitted = frame == null ? new CompoundTag() : frame.frame().save();
        // This parses as (x bits * 31 + z bits) ^ game time, so the same spot gets a different
        // seed on each tick.
        int seed = Long.hashCode(Double.doubleToLongBits(point.x) * 31 + Double.doubleToLongBits(point.z) ^ level.getGameTime());
        AstralImpactPacket packet = new AstralImpactPacket(planet, point, velocity, emitted, size, blast, seed,
                target == null ? ImpactTarget.UNKNOWN : target);
        // Squared distances are compared, so no square root is taken per player.
        for (ServerPlayer player : level.players())
            if (player.position().distanceToSqr(point) <= RANGE * RANGE) PacketDistributor.sendToPlayer(player, packet);
    }

    private AstralImpactEffects() {
    }
}
