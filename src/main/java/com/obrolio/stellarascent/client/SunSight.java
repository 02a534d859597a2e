/*
 * Answers whether the sun is visible along a ray by combining a 512-block vanilla block clip with
 * HugeSurfaceRenderer.blocksSun. The last answer is kept in static fields. It is reused for 50 ms
 * while the level is the same object, the origin has moved under 0.2 blocks, and the direction is
 * nearly unchanged.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Caches the latest sun line-of-sight check for nearly identical rays over a short time. */
public final class SunSight {
    private static Object level;
    private static Vec3 eye = Vec3.ZERO;
    private static Vec3 ray = Vec3.ZERO;
    private static long expiry;
    private static boolean visible;

    public static boolean visible(final Vec3 origin, final Vec3 direction) {
        final var minecraft = Minecraft.getInstance();
        final long now = System.nanoTime();
        // For unit directions, a dot above 0.999999 means the rays are less than about 0.08
        // degrees apart. A squared distance of 0.04 means 0.2 blocks.
        if (level == minecraft.level && now < expiry
                && eye.distanceToSqr(origin) < 0.04
                && ray.dot(direction) > 0.999999) {
            return visible;
        }
        level = minecraft.level;
        eye = origin;
        ray = direction;
        // 50,000,000 ns is 50 ms.
        expiry = now + 50_000_000L;
        if (minecraft.level == null) return false;
        final BlockHitResult vanilla = minecraft.level.clip(new ClipContext(origin,
            origin.add(direction.scale(512.0)), ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, minecraft.player));
        // The sun counts as visible only when the block clip misses and the huge-surface check
        // does not block it.
        visible = vanilla.getType() == HitResult.Type.MISS
            && !HugeSurfaceRenderer.blocksSun(origin, direction);
        return visible;
    }

    private SunSight() {
    }
}
