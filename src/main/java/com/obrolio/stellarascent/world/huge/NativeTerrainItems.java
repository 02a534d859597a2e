/*
 * Keeps dropped item entities tied to the surface frame of a nearby habitat so they stay put on
 * huge-world terrain. After every server tick, capture writes the item's position and motion in
 * body coordinates into its persistent data. Before each tick, the item is frozen (tick cancelled
 * and loading flag held) until the terrain under its current and next position is loaded. Items
 * loaded from disk with a saved address stay waiting until restore can place them on a matching
 * planet, and rebase moves attached items when a habitat is replaced by another frame. The
 * weak-keyed sets and maps below are shared by all handlers and cleared when the server stops.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CabinEntityForces;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class NativeTerrainItems {
    public static final String ADDRESS = "StellarTerrainItem";

    /**
     * Weak keys let item entities that are no longer referenced drop out of these tables without
     * explicit removal.
     */
    private static final Set<ItemEntity> waiting = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<ItemEntity, HugeWorldRuntime.Habitat> attached = new WeakHashMap<>();
    private static final Map<ItemEntity, Long> requested = new WeakHashMap<>();
    private static ServerLevel sampledLevel;
    private static long sampledTick = Long.MIN_VALUE;
    private static List<HugeWorldRuntime.Habitat> sampled = List.of();

    /**
     * Caches retainedHabitats for one level and one game tick, so many items ticking in the same
     * tick share one lookup; a different level or a new tick refreshes it.
     */
    private static List<HugeWorldRuntime.Habitat> habitats(ServerLevel level) {
        if (sampledLevel != level || sampledTick != level.getGameTime()) {
            sampledLevel = level;
            sampledTick = level.getGameTime();
            sampled = HugeWorldRuntime.retainedHabitats(level);
        }
        return sampled;
    }

    /**
     * An item that is already attached only gets back the habitat with the same id, or null if
     * that habitat is gone, and never switches to another one here. An unattached item picks the
     * habitat whose local frame puts it closest, counting only those within 512 blocks on every
     * axis.
     */
    private static HugeWorldRuntime.Habitat near(ServerLevel level, ItemEntity item) {
        HugeWorldRuntime.Habitat old = attached.get(item);
        for (HugeWorldRuntime.Habitat h : habitats(level))
            if (old != null && h.id().equals(old.id())) return h;
        if (old != null) return null;
        HugeWorldRuntime.Habitat best = null;
        double distance = Double.MAX_VALUE;
        for (HugeWorldRuntime.Habitat h : habitats(level)) {
            Vector3d p = h.frame().sceneToLocal(vector(item.position()));
            if (Math.abs(p.x) > 512 || Math.abs(p.y) > 512 || Math.abs(p.z) > 512) continue;
            if (p.lengthSquared() < distance) { distance = p.lengthSquared(); best = h; }
        }
        return best;
    }

    public static boolean waiting(Entity entity) {
        return entity instanceof ItemEntity item && waiting.contains(item);
    }

    /**
     * An item counts as resident when it is attached in memory or still carries a saved address in
     * its persistent data.
     */
    public static boolean resident(Entity entity) {
        return entity instanceof ItemEntity item
                && (attached.containsKey(item) || item.getPersistentData().contains(ADDRESS));
    }

    /**
     * Runs at high priority for items read from disk that carry an address; they are frozen and
     * cut from any sub-level tracking so the old plot position is not applied before restore
     * places them.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.loadedFromDisk() || !(event.getEntity() instanceof ItemEntity item)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!HugeWorldFormat.enabled(level) || !item.getPersistentData().contains(ADDRESS)) return;
        waiting.add(item); hold(item, true); detach(item);
    }

    private static void detach(ItemEntity item) {
        ((EntityStickExtension) item).sable$setPlotPosition(null);
        ((EntityMovementExtension) item).sable$setTrackingSubLevel(null);
    }

    /**
     * Skips waiting items so the address loaded from disk is not overwritten by a position that
     * has not been restored yet.
     */
    public static void capture(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel level) || !HugeWorldFormat.enabled(level)
                || waiting(item)) return;
        // Items in a cabin, riding something or without physics lose their address and attachment,
        // because they are not resting on terrain.
        if (CabinEntityForces.active(item) || item.isPassenger() || item.noPhysics) {
            item.getPersistentData().remove(ADDRESS); attached.remove(item); return;
        }
        // An item inside a sub-level is left untouched, keeping whatever address it already had.
        if (Sable.HELPER.getContaining(item) != null) return;
        HugeWorldRuntime.Habitat h = near(level, item);
        if (h == null) return;
        if (inertial(h)) { item.getPersistentData().remove(ADDRESS); attached.remove(item); return; }
        Vector3d local = h.frame().sceneToLocal(vector(item.position()));
        // Needed even after near, because an already attached habitat is returned without the
        // 512-block box check.
        if (Math.abs(local.x) > 512 || Math.abs(local.y) > 512 || Math.abs(local.z) > 512) return;
        attached.put(item, h);
        CompoundTag address = item.getPersistentData().getCompound(ADDRESS);
        address.putInt("Version", 1);
        address.putInt("Planet", h.planet());
        put(address, "Position", h.frame().sceneToBody(vector(item.position())));
        // Motion is stored turned by the conjugate of the body-to-scene rotation, and restore
        // turns it back with bodyToSceneRotation.
        put(address, "Motion", h.frame().bodyToSceneRotation()
                .conjugate().transform(vector(item.getDeltaMovement())));
        item.getPersistentData().put(ADDRESS, address);
        item.getPersistentData().putUUID("StellarItemFrameWindow", h.id());
        item.getPersistentData().putUUID("StellarItemFrameBody", h.scene().body().getUniqueId());
    }

    /**
     * Highest priority so a cancelled tick is cancelled before other tick handlers see the item.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        // On the client, ticks are skipped only while the item's terrain-loading flag is set.
        if (item.level().isClientSide) {
            if (((NativeItemLoading) item).stellarAscent$terrainLoading()) event.setCanceled(true);
            return;
        }
        if (!(item.level() instanceof ServerLevel level) || !HugeWorldFormat.enabled(level)) return;
        // A waiting item whose restore does not succeed stays frozen this tick.
        if (waiting(item) && !restore(item, level)) { event.setCanceled(true); return; }
        if (CabinEntityForces.active(item) || item.noPhysics || item.isPassenger()
                || Sable.HELPER.getContaining(item) != null) { hold(item, false); return; }

        HugeWorldRuntime.Habitat h = near(level, item);
        // Without a habitat, the item is frozen while any player within 256 blocks (65,536
        // squared) still waits for initial terrain. A previously attached item whose habitat
        // vanished becomes waiting, so restore can later find it by planet.
        if (h == null) {
            for (ServerPlayer p : level.players())
                if (p.distanceToSqr(item) < 65_536.0 && HugeWorldRuntime.initialTerrainPending(p)) {
                    hold(item, true); event.setCanceled(true); return;
                }
            if (attached.containsKey(item)) {
                waiting.add(item); hold(item, true); event.setCanceled(true); return;
            }
            hold(item, false); return;
        }
        if (inertial(h)) { hold(item, false); return; }
        if (!item.getPersistentData().contains(ADDRESS)) capture(item);
        // Both the current position and the expected next position (position plus velocity,
        // lowered by 0.04) must have loaded terrain before the item may tick.
        if (ready(h, item, item.position())
                && ready(h, item, item.position().add(item.getDeltaMovement()).add(0, -0.04, 0))) {
            hold(item, false); return;
        }
        request(item, h, item.position());
        hold(item, true); event.setCanceled(true);
    }

    /**
     * Returns true when the tick may proceed. A corrupt address (wrong version or non-finite
     * values) is dropped so the item ticks as a normal entity. Otherwise it tries each
     * non-inertial habitat of the saved planet and places the item at the first one whose terrain
     * is loaded. Unready habitats get a terrain request, and false is returned when none succeeds.
     */
    private static boolean restore(ItemEntity item, ServerLevel level) {
        CompoundTag tag = item.getPersistentData().getCompound(ADDRESS);
        if (tag.getInt("Version") != 1 || !get(tag, "Position").isFinite()
                || !get(tag, "Motion").isFinite()) {
            waiting.remove(item); hold(item, false); item.getPersistentData().remove(ADDRESS); return true;
        }
        for (HugeWorldRuntime.Habitat h : habitats(level)) {
            if (h.planet() != tag.getInt("Planet") || inertial(h)) continue;
            Vector3d at = h.frame().bodyToScene(get(tag, "Position"));
            Vector3d local = h.frame().sceneToLocal(at);
            if (Math.abs(local.x) > 512 || Math.abs(local.y) > 512 || Math.abs(local.z) > 512) continue;
            Vec3 point = vec(at);
            if (!ready(h, item, point)) { request(item, h, point); continue; }
            CabinEntityForces.leaseAt(item, point); detach(item);
            item.setPos(point);
            item.setDeltaMovement(vec(h.frame().bodyToSceneRotation().transform(get(tag, "Motion"))));
            // Old positions are set to the new point so the move is not seen as one tick of
            // travel.
            item.xo = item.xOld = point.x; item.yo = item.yOld = point.y; item.zo = item.zOld = point.z;
            item.fallDistance = 0.0F; item.hasImpulse = true; item.hurtMarked = true;
            // capture after placing rewrites the address and frame ids for the habitat that
            // accepted the item.
            waiting.remove(item); hold(item, false); attached.put(item, h); capture(item); return true;
        }
        return false;
    }

    /**
     * Throttles terrain requests to one per item per 20 ticks; the default of tick minus 20 lets
     * the first call through. Example: a request at tick 100 blocks a call at 115 (difference 15)
     * and allows one at 120.
     */
    private static void request(ItemEntity item, HugeWorldRuntime.Habitat h, Vec3 point) {
        long tick = item.level().getGameTime();
        if (tick - requested.getOrDefault(item, tick - 20) < 20) return;
        requested.put(item, tick);
        HugeWorldRuntime.requestItemTerrain(h, point, item.getDeltaMovement());
    }

    /**
     * Moves every item attached to habitat old into next. It iterates a copy because capture and
     * put change attached during the loop.
     */
    public static void rebase(ServerLevel level, UUID old, HugeWorldRuntime.Habitat next,
            HugeSurfaceFrame prior) {
        for (Map.Entry<ItemEntity, HugeWorldRuntime.Habitat> entry : List.copyOf(attached.entrySet())) {
            ItemEntity item = entry.getKey();
            if (item.isRemoved() || item.level() != level || !entry.getValue().id().equals(old)
                    || CabinEntityForces.active(item)) continue;
            // Refreshes the address in the old frame first so waiting items and the position below
            // are current.
            capture(item);
            Vec3 before = item.position();
            CompoundTag address = item.getPersistentData().getCompound(ADDRESS);
            // A waiting item has not been placed yet, so its saved body position is taken straight
            // into the new frame; any other item's scene position is carried across with
            // prior.transferTo.
            Vector3d point = waiting(item) && address.getInt("Version") == 1
                    ? next.frame().bodyToScene(get(address, "Position"))
                    : prior.transferTo(next.frame(), vector(before));
            // Velocity is per tick; it is scaled by 20 to per-second for transferVelocity and back
            // by 0.05.
            Vec3 motion = HugeShipPhysics.transferVelocity(level, prior, next.frame(), before,
                    item.getDeltaMovement().scale(20)).scale(0.05);
            Vec3 at = vec(point); CabinEntityForces.leaseAt(item, at); detach(item);
            item.setPos(at); item.setDeltaMovement(motion);
            item.xo = item.xOld = at.x; item.yo = item.yOld = at.y; item.zo = item.zOld = at.z;
            item.fallDistance = 0.0F; item.hasImpulse = true; item.hurtMarked = true;
            // A target frame that is inertial or has no scene cannot anchor items, so all tracking
            // and the saved address are dropped.
            if (inertial(next) || next.scene() == null) {
                attached.remove(item); requested.remove(item); waiting.remove(item); hold(item, false);
                item.getPersistentData().remove(ADDRESS); continue;
            }
            attached.put(item, next); requested.remove(item);
            CompoundTag tag = item.getPersistentData();
            tag.putUUID("StellarItemFrameWindow", next.id());
            if (next.scene() != null)
                tag.putUUID("StellarItemFrameBody", next.scene().body().getUniqueId());
            address = tag.getCompound(ADDRESS);
            put(address, "Position", next.frame().sceneToBody(point));
            put(address, "Motion", next.frame().bodyToSceneRotation().conjugate()
                    .transform(vector(motion)));
            tag.put(ADDRESS, address);
            // Items whose new spot lacks loaded terrain stay frozen and waiting, with a terrain
            // request sent for that spot.
            boolean ready = ready(next, item, at); hold(item, !ready);
            if (ready) waiting.remove(item);
            else { waiting.add(item); request(item, next, at); }
        }
    }

    /**
     * Checks eight points: the four corners of the bounding box at 0.1 below the feet and at full
     * height. Example: width 0.25 gives r = 0.125, so corners at ±0.125 on x and z. Any corner
     * with unloaded source terrain makes the answer false.
     */
    public static boolean ready(HugeWorldRuntime.Habitat h, Entity entity, Vec3 point) {
        double r = entity.getBbWidth() * 0.5;
        for (double x : new double[] { -r, r }) for (double z : new double[] { -r, r })
            for (double y : new double[] { -0.1, entity.getBbHeight() })
                if (!h.loaded(h.source(point.add(x, y, z)))) return false;
        return true;
    }

    /**
     * Lowest priority, so the address records the item after every other tick handler has moved
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof ItemEntity item) capture(item);
    }

    /**
     * Clears all static state so items and cached habitats from a stopped server do not carry over
     * into the next one.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        waiting.clear(); attached.clear(); requested.clear();
        sampledLevel = null; sampledTick = Long.MIN_VALUE; sampled = List.of();
    }

    private static void hold(ItemEntity item, boolean held) {
        ((NativeItemLoading) item).stellarAscent$terrainLoading(held);
    }

    /**
     * Items are not anchored to frames that are remote, boosted or in freefall.
     */
    private static boolean inertial(HugeWorldRuntime.Habitat h) {
        return h.frame().patch().remote() || h.frame().boosted() || h.frame().freefall();
    }

    private static Vector3d vector(Vec3 p) { return new Vector3d(p.x, p.y, p.z); }
    private static Vec3 vec(Vector3d p) { return new Vec3(p.x, p.y, p.z); }
    private static void put(CompoundTag tag, String key, Vector3d p) {
        tag.putDouble(key + "X", p.x); tag.putDouble(key + "Y", p.y); tag.putDouble(key + "Z", p.z);
    }
    /**
     * Missing keys read as 0, so an absent vector comes back as (0, 0, 0).
     */
    private static Vector3d get(CompoundTag tag, String key) {
        return new Vector3d(tag.getDouble(key + "X"), tag.getDouble(key + "Y"),
                tag.getDouble(key + "Z"));
    }
    private NativeTerrainItems() {}
}
