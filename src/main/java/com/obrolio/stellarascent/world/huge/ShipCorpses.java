/*
 * Binds corpse entities to the ship they died on and keeps them with it. Corpses that are loaded
 * in the world are tracked in `live` with their ship, and each is mirrored as a `Store` record
 * holding its ship-local position, its velocity relative to the ship and its full entity data,
 * indexed by ship. A corpse becomes bound through `created`, `joined` or `teleported`, and `tick`
 * saves each record every 20 ticks. When a corpse's ship disappears, `tick` parks the corpse.
 * Every 10 ticks, `restore` respawns recorded corpses whose ships are present. The `restoring`
 * flag makes `joined` ignore the entities that `restore` itself adds.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CabinEntityForces;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/**
Keeps corpses bound to ships. Each live corpse entity is also stored as a ship-local record
in the level's saved data, from which it is restored when its ship is present.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class ShipCorpses {
    /**
     * Key in the entity's persistent data that holds the UUID of its ship.
     */
    public static final String TAG = "StellarShipCorpse";
    private record Live(Entity entity, ServerSubLevel ship) {}
    private static final Map<UUID, Live> live = new LinkedHashMap<>();
    /**
     * This flag is true only during the `addFreshEntity` call in `restore`.
     */
    private static boolean restoring;

    public static final class Store extends SavedData {
        final Map<UUID, CompoundTag> corpses = new LinkedHashMap<>();
        /** Corpse ids per ship id. */
        final Map<UUID, Set<UUID>> ships = new HashMap<>();
        /**
         * Keeps the per-ship index in step with `corpses`, and removes a ship's set once it is
         * empty; an unknown id changes nothing.
         */
        void remove(UUID id) {
            CompoundTag old = corpses.remove(id);
            if (old == null) return;
            Set<UUID> ids = ships.get(old.getUUID("Ship"));
            if (ids != null) {
                ids.remove(id);
                if (ids.isEmpty()) ships.remove(old.getUUID("Ship"));
            }
            setDirty();
        }
        void put(UUID id, CompoundTag tag) {
            // The old entry is removed first, so a corpse that moved to another ship disappears
            // from its old ship's index.
            remove(id);
            corpses.put(id, tag.copy());
            ships.computeIfAbsent(tag.getUUID("Ship"), key -> new LinkedHashSet<>()).add(id);
            setDirty();
        }
        static Store get(ServerLevel l) {
            return l.getDataStorage().computeIfAbsent(new Factory<>(Store::new, Store::load, null),
                    "stellar_ship_corpses");
        }
        static Store load(CompoundTag nbt, HolderLookup.Provider registries) {
            Store s = new Store();
            for (Tag raw : nbt.getList("Corpses", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) raw;
                // Records without both UUIDs or with a non-finite position are dropped when
                // loading.
                if (t.hasUUID("Id") && t.hasUUID("Ship") && point(t).isFinite()) s.put(t.getUUID("Id"), t);
            }
            return s;
        }
        @Override public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            corpses.values().forEach(t -> list.add(t.copy()));
            nbt.put("Corpses", list);
            return nbt;
        }
    }

    public static boolean resident(Entity e) {
        return e.getPersistentData().hasUUID(TAG);
    }

    /** Drops the corpse's current ship binding and record, then binds it to the destination ship if any. */
    public static void teleported(Entity e, ServerSubLevel destination) {
        // The old binding and record go first, so a corpse teleported off a ship keeps neither. A
        // new record is written only when there is a destination.
        live.remove(e.getUUID());
        if (e.level() instanceof ServerLevel l) Store.get(l).remove(e.getUUID());
        e.getPersistentData().remove(TAG);
        if (destination != null) {
            attach(e, destination);
            save(live.get(e.getUUID()));
        }
    }

    public static ServerSubLevel ship(Entity e) {
        if (!resident(e) || !(e.level() instanceof ServerLevel level)) return null;
        SubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(e.getPersistentData().getUUID(TAG));
        // Returns null for non-resident entities, client-side entities, and ships that are missing
        // or removed.
        return sub instanceof ServerSubLevel s && !s.isRemoved() ? s : null;
    }

    /** Binds a newly created corpse to the ship the player occupies, placing it at the player's cabin feet. */
    public static boolean created(ServerPlayer p, Entity corpse) {
        ServerSubLevel ship = HugeShipPhysics.occupied(p);
        if (ship == null) return false;
        // The corpse is placed at the player's world position, and at the cabin feet mapped to
        // world space when they are known.
        corpse.setPos(p.position());
        Vec3 local = HugeSpacewalk.cabinFeet(p);
        if (local != null)
            corpse.setPos(ship.logicalPose().transformPosition(local));
        Vector3d radius = new Vector3d(corpse.getX(), corpse.getY(), corpse.getZ()).sub(ship.logicalPose().position());
        // The velocity carried over is ω × r plus the linear velocity, where r is measured from
        // the ship's position; it is scaled by 0.05, so a carried velocity of 10 along x becomes a
        // delta movement of 0.5.
        Vector3d carried = new Vector3d(ship.latestAngularVelocity).cross(radius).add(ship.latestLinearVelocity);
        corpse.setDeltaMovement(carried.x * 0.05, carried.y * 0.05, carried.z * 0.05);
        attach(corpse, ship);
        return true;
    }

    /**
     * Marks the entity as a ship corpse and clears its planet-corpse tag. It then registers the
     * entity in `live`, leases cabin forces at its current position and makes Sable track it with
     * the ship.
     */
    private static void attach(Entity e, ServerSubLevel ship) {
        e.getPersistentData().putUUID(TAG, ship.getUniqueId());
        e.getPersistentData().remove("StellarPlanetCorpse");
        e.getPersistentData().putBoolean("StellarItemInertial", true);
        if (e instanceof NativeCorpseBody body) body.stellarAscent$planetCorpse(true);
        live.put(e.getUUID(), new Live(e, ship));
        CabinEntityForces.leaseAt(e, e.position());
        ((EntityMovementExtension) e).sable$setTrackingSubLevel(ship);
    }

    public static boolean keepTracking(Entity e, ServerPlayer p) {
        ServerSubLevel ship = ship(e);
        // Tracking continues within 128 blocks while the player occupies the ship, or while the
        // ship's window UUID matches the player's frame id.
        return ship != null && e.distanceToSqr(p) < 128 * 128.0 && (HugeShipPhysics.occupied(p) == ship ||
                ship.getUserDataTag() != null && ship.getUserDataTag().hasUUID("StellarHugeShipWindow") &&
                        ship.getUserDataTag().getUUID("StellarHugeShipWindow").equals(HugeWorldRuntime.frameId(p)));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void joined(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (!(e.level() instanceof ServerLevel level) || !resident(e)) return;
        // A disk-loaded copy of a corpse that has a store record is cancelled; the record is the
        // authority, and `restore` respawns the corpse from it.
        if (event.loadedFromDisk() && !restoring) {
            if (Store.get(level).corpses.containsKey(e.getUUID())) event.setCanceled(true);
            return;
        }
        // Entities added by `restore` are already attached.
        if (restoring) return;
        ServerSubLevel ship = ship(e);
        if (ship != null) {
            attach(e, ship);
            save(live.get(e.getUUID()));
        }
    }

    private static void save(Live entry) {
        Entity e = entry.entity;
        if (!(e.level() instanceof ServerLevel level)) return;
        // A corpse removed for a reason that does not save loses its record.
        if (e.isRemoved() && !e.getRemovalReason().shouldSave()) {
            Store.get(level).remove(e.getUUID());
            return;
        }
        CompoundTag n = new CompoundTag();
        // If the entity refuses to save, the previous record is left as it was.
        if (!e.save(n)) return;
        // The cabin-forces local position is preferred; otherwise the world position is mapped
        // back through the ship pose.
        Vec3 local = CabinEntityForces.localPosition(e);
        if (local == null) local = entry.ship.logicalPose().transformPositionInverse(e.position());
        Vec3 relative = CabinEntityForces.localVelocity(e);
        if (relative == null) relative = Vec3.ZERO;
        CompoundTag t = new CompoundTag();
        t.putUUID("Id", e.getUUID());
        t.putUUID("Ship", entry.ship.getUniqueId());
        t.putDouble("X", local.x);
        t.putDouble("Y", local.y);
        t.putDouble("Z", local.z);
        t.putDouble("VX", relative.x);
        t.putDouble("VY", relative.y);
        t.putDouble("VZ", relative.z);
        t.put("Entity", n);
        Store.get(level).put(e.getUUID(), t);
    }

    public static boolean removing(Entity e, Entity.RemovalReason reason) {
        if (!resident(e) || !(e.level() instanceof ServerLevel l)) return false;
        // Returns true only when a resident corpse is removed for a saving reason, after its
        // record is refreshed. For any other reason, the record is deleted and the method returns
        // false.
        Live entry = live.remove(e.getUUID());
        if (reason.shouldSave()) {
            if (entry != null) save(entry);
            return true;
        }
        Store.get(l).remove(e.getUUID());
        return false;
    }

    /**
     * Parking saves the record before marking the entity as unloaded, so the corpse can be
     * restored once its ship is present again.
     */
    private static void park(Live entry) {
        save(entry);
        live.remove(entry.entity.getUUID());
        entry.entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The tick does nothing unless the `corpse` mod is loaded and the huge world format is
        // enabled for the overworld, which is the level used for all records here.
        if (!ModList.get().isLoaded("corpse")) return;
        ServerLevel l = event.getServer().overworld();
        if (!HugeWorldFormat.enabled(l)) return;
        // The loop runs over a copy because `park` and the removal branch both change `live`
        // during iteration.
        for (Live entry : List.copyOf(live.values())) {
            if (entry.entity.isRemoved()) {
                if (!entry.entity.getRemovalReason().shouldSave()) Store.get(l).remove(entry.entity.getUUID());
                live.remove(entry.entity.getUUID());
                continue;
            }
            // A ship that is removed, or has been replaced in the container by another instance,
            // causes the corpse to be parked.
            if (entry.ship.isRemoved() || SubLevelContainer.getContainer(l).getSubLevel(entry.ship.getUniqueId()) != entry.ship) {
                park(entry);
                continue;
            }
            if (l.getGameTime() % 20 == 0) save(entry);
        }
        if (l.getGameTime() % 10 == 0) restore(l);
    }

    static void restore(ServerLevel l) {
        Store store = Store.get(l);
        if (store.corpses.isEmpty()) return;
        int count = 0;
        for (SubLevel sub : SubLevelContainer.getContainer(l).getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved()) continue;
            Set<UUID> ids = store.ships.get(ship.getUniqueId());
            if (ids == null) continue;
            for (UUID id : List.copyOf(ids)) {
                // Corpses that are already live or present in the level are not spawned twice.
                if (live.containsKey(id) || l.getEntity(id) != null) continue;
                CompoundTag t = store.corpses.get(id);
                Vector3d local = point(t);
                // Corpses whose stored point lies more than two blocks outside the plot bounds are
                // skipped, using the same margin as `ShipCabin.inside`.
                if (!ship.getPlot().getBoundingBox().toAABB().inflate(2)
                        .contains(local.x, local.y, local.z)) continue;
                Entity e = EntityType.loadEntityRecursive(t.getCompound("Entity"), l, entity -> entity);
                if (e == null) continue;
                Vector3d scene = ship.logicalPose().transformPosition(new Vector3d(local));
                e.setPos(scene.x, scene.y, scene.z);
                Vector3d carried = Sable.HELPER.getVelocity(l, ship, local, new Vector3d());
                // The stored relative velocity is rotated into world space and added to the ship's
                // velocity at that point, then scaled by 0.05, the same factor `created` uses.
                Vec3 v = ship.logicalPose().transformNormal(new Vec3(t.getDouble("VX"),
                        t.getDouble("VY"), t.getDouble("VZ"))).add(carried.x, carried.y, carried.z);
                e.setDeltaMovement(v.scale(0.05));
                // The corpse is attached before it is added, so its `live` entry exists during the
                // join; `restoring` stops `joined` from attaching it again.
                attach(e, ship);
                restoring = true;
                boolean added;
                try {
                    added = l.addFreshEntity(e);
                } finally {
                    restoring = false;
                }
                // If the add fails, the record stays in the store, so a later pass can try again.
                if (!added) live.remove(id);
                // At most four corpses are restored per pass.
                if (++count >= 4) return;
            }
        }
    }

    /**
     * Highest priority, so every live corpse is written before other stopping handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent event) {
        for (Live e : List.copyOf(live.values())) save(e);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state is reset so a later server in the same process starts empty.
        live.clear();
        restoring = false;
    }

    private static Vector3d point(CompoundTag t) {
        // Missing coordinates read as zero.
        return new Vector3d(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
    }

    private ShipCorpses() {
    }
}
