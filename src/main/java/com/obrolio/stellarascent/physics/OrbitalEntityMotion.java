package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.Sable;

import gravitychanger.api.GravityChangerAPI;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Applies scene orbital gravity to free non-player entities in space, split into half-kicks around each tick. */
@EventBusSubscriber(modid = "stellarascent")
public final class OrbitalEntityMotion {

    /**
     * Weak keys let entities that never reach the post tick be collected instead of leaking.
     */
    private static final Map<Entity, Vec3> HALF = new WeakHashMap<>();

    /** Base gravity strength each entity had before it was switched off in space. */
    private static final Map<Entity, Double> BASE_STRENGTH = new WeakHashMap<>();

    @SubscribeEvent
    public static void before(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Players, cabin-driven, riding, no-gravity and body-contained entities, and any outside
        // space, keep normal motion.
        if (entity.level().isClientSide || entity instanceof Player || CabinEntityForces.active(entity)
            || entity.isPassenger() || entity.isNoGravity()
            || Sable.HELPER.getContaining(entity) != null
            || !SceneOrbitalGravity.inSpace(entity.level(), entity.position())) {
            // A cabin-driven entity keeps its entry until the cabin releases it, as the cabin then
            // puts back the zero strength it saved.
            Double base = CabinEntityForces.active(entity) ? null : BASE_STRENGTH.remove(entity);
            if (base != null) GravityChangerAPI.setBaseGravityStrength(entity, base);
            return;
        }

        // Turn off the base gravity so only the orbital acceleration applies, half before and half after the tick.
        if (GravityChangerAPI.canChangeGravity(entity)) {
            BASE_STRENGTH.putIfAbsent(entity, GravityChangerAPI.getBaseGravityStrength(entity));
            GravityChangerAPI.setBaseGravityDirection(entity, Direction.DOWN);
            GravityChangerAPI.setBaseGravityStrength(entity, 0.0);
        }
        Vec3 velocity = entity.getDeltaMovement();
        Vec3 acceleration = SceneOrbitalGravity.acceleration(
            entity.level(), entity.position(), velocity.scale(20.0));
        // 0.00125 is half of one tick squared (0.5/400), so each half-kick applies half a tick of
        // acceleration.
        Vec3 half = velocity.add(acceleration.scale(0.00125));
        HALF.put(entity, half);
        entity.setDeltaMovement(half);
    }

    @SubscribeEvent
    public static void after(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide) return;
        // Removing here also drops entries whose pre-tick was skipped next time, so a stale half
        // is never reused.
        Vec3 half = HALF.remove(entity);
        // A collision or mounting during the tick cancels the second half-kick.
        if (half == null || entity.isRemoved() || entity.horizontalCollision
            || entity.verticalCollision || entity.isPassenger()) return;
        Vec3 acceleration = SceneOrbitalGravity.acceleration(
            entity.level(), entity.position(), half.scale(20.0));
        entity.setDeltaMovement(half.add(acceleration.scale(0.00125)));
        // Free fall in orbit must not build up fall damage.
        entity.fallDistance = 0;
        // Flags a velocity sync every fourth tick rather than every tick.
        if (entity.tickCount % 4 == 0) entity.hasImpulse = true;
    }

    private OrbitalEntityMotion() {}
}
