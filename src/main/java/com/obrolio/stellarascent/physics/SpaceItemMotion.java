/*
 * Keeps dropped items moving with the ships and space regions they were thrown into. thrown
 * launches an item from the thrower's eye and tags it with a frame window and body. After each
 * server tick, sync caches the item's ship-local point and sends its local position and velocity
 * to nearby viewers. Before each tick, weightless items that no sub-level contains get gravity
 * added, and rebase moves the tracked items when a window is replaced. Both weak maps let
 * discarded items drop out, and both are emptied when the server stops.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.client.ClientItemMotion;
import com.obrolio.stellarascent.network.SpaceItemFramePacket;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.SpaceBuilderVelocity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class SpaceItemMotion {
    /**
     * Items this class has launched or synced; rebase only looks at these. Entries are weakly
     * held, so an item that is no longer referenced disappears without explicit removal.
     */
    private static final Set<ItemEntity> known = Collections.newSetFromMap(new WeakHashMap<>());
    private record Local(UUID ship, Vec3 point) {}
    /**
     * Last ship-local point recorded by sync, keyed weakly by item and paired with the ship it was
     * measured against.
     */
    private static final Map<ItemEntity, Local> localPoints = new WeakHashMap<>();
    public static final String INHERITED = "StellarItemInertial";

    /**
     * Uses the cached point only when it was measured against this same ship; otherwise it
     * converts the current world position into the ship's frame.
     */
    public static Vec3 point(ItemEntity item, ServerSubLevel ship) {
        Local last = localPoints.get(item);
        return last != null && last.ship.equals(ship.getUniqueId()) ? last.point :
                ship.logicalPose().transformPositionInverse(item.position());
    }
    /**
     * The carrier velocity is in blocks per second, so 0.05 turns it into blocks per tick, and the
     * throw adds 0.3 blocks per tick. For example, carrier (20,0,0) and direction (0,0,2) give
     * (1,0,0.3).
     */
    public static Vec3 velocity(Vec3 carrier, Vec3 direction) {
        return carrier.scale(0.05).add(direction.normalize().scale(0.3));
    }

    public static void thrown(ServerPlayer player, ItemEntity item, boolean scattered) {
        HugeSpacewalk.ThrowFrame frame = HugeSpacewalk.throwFrame(player);
        ServerSubLevel ship = HugeSpacewalk.interactionShip(player);
        // When there is no spacewalk throw frame, the code builds one from the occupied ship, or
        // from plain space; if neither applies, it returns and leaves the item untouched.
        if (frame == null) {
            ship = HugeShipPhysics.occupied(player);
            if (ship == null && !SceneOrbitalGravity.inSpace(player.level(),
                    player.position())) return;
            Vec3 eye = player.getEyePosition(), look = player.getLookAngle();
            // A seated passenger's eye is rebuilt in the ship frame: the feet go to local space,
            // are raised by the eye height along the ship's up, and come back out, so the offset
            // follows the ship's tilt.
            if (ship != null && player.isPassenger()) {
                Vec3 feet = ship.logicalPose().transformPositionInverse(player.position());
                eye = ship.logicalPose().transformPosition(feet.add(0.0,
                        player.getEyeHeight(), 0.0));
                look = ship.logicalPose().transformNormal(look);
            }
            frame = new HugeSpacewalk.ThrowFrame(eye, look,
                    SpaceBuilderVelocity.velocity(player));
        }
        // A scattered drop keeps the direction of its existing motion, and only its speed is
        // replaced.
        Vec3 direction = scattered ? item.getDeltaMovement().normalize() :
                frame.direction();
        // The spawn point is always moved back 0.15 along the frame's look direction, even for
        // scattered drops.
        Vec3 start = frame.eye().subtract(frame.direction().scale(0.15));
        item.setPos(start);
        item.setDeltaMovement(velocity(frame.velocity(), direction));
        item.getPersistentData().putBoolean(INHERITED, true);
        item.getPersistentData().putBoolean("StellarCabinCargo", true);
        item.hasImpulse = true;
        // Registering here is what makes the item visible to rebase.
        known.add(item);
        UUID window = HugeWorldRuntime.frameId(player);
        if (window != null)
            item.getPersistentData().putUUID("StellarItemFrameWindow", window);
        // Without a ship, the habitat scene's body becomes the item's reference frame, if the
        // player has a habitat.
        if (ship == null) {
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat != null) ship = habitat.scene().body();
        }
        if (ship != null)
            item.getPersistentData().putUUID("StellarItemFrameBody", ship.getUniqueId());
    }


    public static boolean weightless(ItemEntity item) {
        // Anything grounded or in a fluid is never weightless. Clients rely on their own motion
        // state, and items under cabin forces always count as weightless.
        if (item.onGround() || item.isInWater() || item.isInLava()) return false;
        if (item.level().isClientSide) return ClientItemMotion.weightless(item);
        if (CabinEntityForces.active(item)) return true;
        SubLevel body = Sable.HELPER.getContaining(item);
        // Inside a sub-level, the position is in that body's local space, so it is mapped to world
        // space before any gravity query.
        Vec3 point = body == null ? item.position() :
                body.logicalPose().transformPosition(item.position());
        // Items tied to a frame window are weightless exactly when the ship physics reports no
        // surface movement at that point.
        if (HugeShipPhysics.active(item.level()) && item.getPersistentData()
                .hasUUID("StellarItemFrameWindow"))
            return !HugeShipPhysics.surfaceMovement(item.level(), point,
                    item.getPersistentData().getUUID("StellarItemFrameWindow"), false);
        return SceneOrbitalGravity.inSpace(item.level(), point);
    }

    /**
     * Removed items or ships are ignored. Otherwise the body tag, and the ship's window when it
     * has one, are refreshed on every call.
     */
    public static void sync(ItemEntity item, ServerSubLevel ship) {
        if (item.isRemoved() || ship == null || ship.isRemoved()) return;
        item.getPersistentData().putUUID("StellarItemFrameBody", ship.getUniqueId());
        known.add(item);
        CompoundTag data = ship.getUserDataTag();
        if (data != null && data.hasUUID("StellarHugeShipWindow"))
            item.getPersistentData().putUUID("StellarItemFrameWindow",
                    data.getUUID("StellarHugeShipWindow"));
        Vec3 point = ship.logicalPose().transformPositionInverse(item.position());
        localPoints.put(item, new Local(ship.getUniqueId(), point));
        Vector3d carried = Sable.HELPER.getVelocity(item.level(), ship,
                new Vector3d(point.x, point.y, point.z), new Vector3d());
        // The ship's own velocity at the item's point is subtracted from the item's per-second
        // velocity, and the result is rotated into ship axes. The client therefore gets motion
        // relative to the ship.
        Vec3 relative = ship.logicalPose().transformNormalInverse(
                item.getDeltaMovement().scale(20.0).subtract(
                        carried.x, carried.y, carried.z));
        // The packet carries the tracking system's interpolation tick so the receiver can line the
        // sample up with ship poses.
        int tick = SubLevelContainer.getContainer((ServerLevel) item.level())
                .trackingSystem().getInterpolationTick();
        SpaceItemFramePacket packet = new SpaceItemFramePacket(item.getId(),
                ship.getUniqueId(), tick, point, relative);
        // Recipients are players tracking the ship, players interacting with it, or players within
        // 128 blocks; the range test uses squared distance to avoid a square root.
        for (ServerPlayer player : ((ServerLevel) item.level()).players())
            if (ship.getTrackingPlayers().contains(player.getUUID()) ||
                    HugeSpacewalk.interactionShip(player) == ship ||
                    player.distanceToSqr(item) < 128.0 * 128.0)
                PacketDistributor.sendToPlayer(player, packet);
    }
    public static void rebase(ServerLevel level, UUID old, UUID next,
                              HugeSurfaceFrame from, HugeSurfaceFrame to) {
        // A null selection means items on any body are moved.
        rebase(level, old, next, from, to, null);
    }

    public static void rebase(ServerLevel level, UUID old, UUID next,
                              HugeSurfaceFrame from, HugeSurfaceFrame to,
                              ServerSubLevel selected) {
        // The habitat with the new id, if it is still retained, supplies a replacement body for
        // items whose old body is gone or protected.
        HugeWorldRuntime.Habitat replacement = HugeWorldRuntime.retainedHabitats(level)
                .stream().filter(h -> h.id().equals(next)).findFirst().orElse(null);
        // Loops over a snapshot, so changes to the weak set while items are moved cannot disturb
        // the iteration.
        for (ItemEntity item : List.copyOf(known)) {
            CompoundTag tag = item.getPersistentData();
            if (item.isRemoved() || item.level() != level ||
                    !tag.hasUUID("StellarItemFrameWindow") ||
                    !tag.getUUID("StellarItemFrameWindow").equals(old))
                continue;
            // With a selected ship, only items tagged with that ship's body are moved; items
            // without a body tag are skipped.
            if (selected != null && (!tag.hasUUID("StellarItemFrameBody") ||
                    !tag.getUUID("StellarItemFrameBody").equals(
                            selected.getUniqueId())))
                continue;
            Vec3 p = item.position();
            Vector3d point = from.transferTo(to, new Vector3d(p.x, p.y, p.z));
            // Velocity is scaled to per second for the frame transfer and back to per tick
            // afterwards.
            Vec3 velocity = HugeShipPhysics.transferVelocity(level, from, to, p,
                    item.getDeltaMovement().scale(20.0)).scale(0.05);
            // The cabin-force lease is taken at the destination before the position changes.
            CabinEntityForces.leaseAt(item, new Vec3(point.x, point.y, point.z));
            item.setPos(point.x, point.y, point.z);
            item.setDeltaMovement(velocity);
            item.hasImpulse = true;
            CabinEntityForces.rebaseItem(item, from, to);
            tag.putUUID("StellarItemFrameWindow", next);
            // A body is replaced only when it no longer resolves or is protected; if there is no
            // replacement habitat, the old tag is kept.
            if (tag.hasUUID("StellarItemFrameBody") && replacement != null) {
                SubLevel body = SubLevelContainer.getContainer(level).getSubLevel(
                        tag.getUUID("StellarItemFrameBody"));
                if (body == null || CelestialProtection.protectedBody(body))
                    tag.putUUID("StellarItemFrameBody", replacement.scene().body()
                            .getUniqueId());
            }
        }
    }
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        known.clear();
        localPoints.clear();
    }

    /**
     * Lowest priority, so the sync sees the position after other post-tick handlers have run.
     * Terrain items, items under cabin forces and items with no body tag are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ItemEntity item) || item.level().isClientSide
                || CabinEntityForces.active(item)
                || item.getPersistentData().contains("StellarTerrainItem")) return;
        if (!item.getPersistentData().hasUUID("StellarItemFrameBody")) {
            return;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(item.level());
        SubLevel body = container == null ? null : container.getSubLevel(
                item.getPersistentData().getUUID("StellarItemFrameBody"));
        // A body that fails to resolve, or is not a server sub-level, leaves the item unsynced for
        // this tick.
        if (body instanceof ServerSubLevel ship) sync(item, ship);
    }

    /**
     * Items inside a sub-level are left to that body's physics, so only free weightless items get
     * gravity here.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ItemEntity item) || item.level().isClientSide
                || CabinEntityForces.active(item) || !weightless(item)) return;
        SubLevel body = Sable.HELPER.getContaining(item);
        if (body != null) return;
        // Gravity is computed from per-second velocity, using the window's ship physics when the
        // item has a window, and orbital gravity otherwise.
        Vec3 acceleration = HugeShipPhysics.active(item.level()) && item.getPersistentData()
                .hasUUID("StellarItemFrameWindow") ?
                HugeShipPhysics.acceleration(item.level(), item.position(),
                        item.getDeltaMovement().scale(20.0),
                        item.getPersistentData().getUUID("StellarItemFrameWindow")) :
                SceneOrbitalGravity.acceleration(item.level(), item.position(),
                        item.getDeltaMovement().scale(20.0));
        // 0.0025 is (1/20)²: an acceleration in blocks per second squared becomes a per-tick
        // change in a per-tick velocity.
        item.setDeltaMovement(item.getDeltaMovement().add(acceleration.scale(0.0025)));
    }
    private SpaceItemMotion() {}
}
