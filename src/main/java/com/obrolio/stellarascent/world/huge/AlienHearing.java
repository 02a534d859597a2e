/*
 * Gives blind-echolocating aliens hearing in place of sight. Server vibration events reach nearby
 * blind aliens whose eyes are not cut off by vibration-blocking blocks, and each alien keeps only
 * its latest sound. tick uses that memory to drop unrecognized targets, take new ones and move
 * toward the sound. Aliens without the trait are unaffected: recognizes then always holds, and
 * hear and tick return at once.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.GameEventTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.VanillaGameEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class AlienHearing {
    private final ProceduralAlienEntity alien;
    private Vec3 point;
    private Entity source;
    /**
     * Far in the past yet safe from overflow in the subtraction, so nothing counts as recent
     * before the first sound.
     */
    private long heardAt = Long.MIN_VALUE / 2;

    public AlienHearing(ProceduralAlienEntity alien) {
        this.alien = alien;
    }

    public boolean blind() { return alien.behaviour().has(AlienTraits.Trait.BLIND_ECHOLOCATION); }

    /**
     * A blind alien recognizes only the last sound's source, within 10 ticks of hearing it and
     * within 2 blocks of where it was heard.
     */
    public boolean recognizes(Entity entity) {
        return !blind() || entity == source && point != null
            && alien.level().getGameTime() - heardAt <= 10
            && entity.position().distanceToSqr(point) < 4.0;
    }

    public void hear(Vec3 at, Entity from) {
        // Ignores its own noise, creative or spectator players and sounds beyond 32 blocks; a new
        // sound replaces the old one.
        if (!blind() || from == alien || from instanceof Player p &&
            (p.isCreative() || p.isSpectator()) || alien.distanceToSqr(at) > 1024.0) return;
        point = at;
        source = from;
        heardAt = alien.level().getGameTime();
    }

    public void tick() {
        if (!blind()) return;
        if (alien.getTarget() != null && !recognizes(alien.getTarget()))
            alien.setTarget(null);
        if (point == null || alien.level().getGameTime() - heardAt > 80) {
            point = null;
            source = null;
            return;
        }
        if (alien.isVehicle()) return;
        boolean bonded = alien.behaviour().bonded() && !alien.behaviour().indiscriminate();
        // A bonded alien follows only its keeper's sounds and never targets from them.
        if (bonded && (source == null || !source.getUUID().equals(alien.getPersistentData().getUUID("AlienKeeper"))))
            return;
        // The source becomes the target only while this alien is within 3 blocks of the sound and
        // still recognizes it.
        if (!bonded && source instanceof LivingEntity living &&
            (alien.behaviour().indiscriminate() ? alien.ecology().prey(living) : alien.predatory())
            && recognizes(living) && alien.distanceToSqr(point) < 9.0)
            alien.setTarget(living);
        // Movement is reissued every fifth tick and stops within 1 block of the sound.
        if (alien.tickCount % 5 != 0 || alien.distanceToSqr(point) <= 1.0) return;
        if (alien.flying() || alien.swimming())
            alien.setDeltaMovement(alien.getDeltaMovement()
                .lerp(point.subtract(alien.position()).normalize().scale(0.20), 0.25));
        else alien.getNavigation().moveTo(point.x, point.y, point.z, 1.1);
    }

    @SubscribeEvent
    public static void sound(VanillaGameEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
            || !event.getVanillaEvent().is(GameEventTags.VIBRATIONS)
        ) return;
        Entity from = event.getCause();
        if (from != null && (from.isSpectator() || from.isSteppingCarefully()
            && event.getVanillaEvent().is(GameEventTags.IGNORE_VIBRATIONS_SNEAKING))) return;
        Vec3 point = event.getEventPosition();
        var owner = Sable.HELPER.getContaining(level, BlockPos.containing(point));
        // A point inside something Sable reports as containing it is mapped through that owner's
        // logical pose before listeners are searched.
        if (owner != null) point = owner.logicalPose().transformPosition(point);
        for (ProceduralAlienEntity alien : level.getEntitiesOfClass(
            ProceduralAlienEntity.class, new AABB(point, point).inflate(32.0),
            candidate -> candidate.hearing().blind())) {
            if (!occluded(level, point, alien.getEyePosition()))
                alien.hearing().hear(point, from);
        }
    }

    private static boolean occluded(ServerLevel level, Vec3 from, Vec3 to) {
        var habitat = HugeEcology.near(level, to);
        Vec3 d = to.subtract(from);
        // Samples every half block with both ends included, e.g. 10 blocks gives 20 steps and 21
        // samples; Math.max avoids dividing by zero when the points coincide.
        int steps = (int)Math.ceil(d.length() * 2.0);
        for (int i = 0; i <= steps; i++) {
            BlockPos p = BlockPos.containing(from.add(d.scale((double)i / Math.max(1, steps))));
            if (habitat != null) {
                BlockPos local = habitat.source(Vec3.atCenterOf(p));
                if (habitat.loaded(local)) p = habitat.plot(local);
            }
            // Unloaded chunks never block sound.
            if (level.hasChunkAt(p)
                && level.getBlockState(p).is(BlockTags.OCCLUDES_VIBRATION_SIGNALS)) return true;
        }
        return false;
    }
}
