/*
 * Keeps corpse-mod bodies on native planet surfaces tracked across frame changes and unloads. Each
 * tracked body sits in the static live map with its habitat, and a per-world Store keeps an NBT
 * snapshot of it. The snapshot holds position and motion in planet body coordinates and is indexed
 * by 256-block cell. New corpses enter through created, and chunk loads enter through joined; the
 * server tick saves bodies, parks those whose habitat is gone and every 10 ticks lets restore
 * respawn stored bodies near active habitats. Save converts scene to body and restore converts
 * body to scene, so a body survives its scene moving.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.physics.CabinEntityForces;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class NativeCorpses {
    /**
     * Persistent-data flag marking an attached body; joined treats a disk-loaded entity carrying
     * it as owned by the Store.
     */
    public static final String TAG = "StellarPlanetCorpse";
    /**
     * Pairs the exact entity instance with its habitat; before compares instances, so another
     * entity with the same UUID is ignored.
     */
    private record Live(Entity entity, HugeWorldRuntime.Habitat habitat) {}
    private static final Map<UUID, Live> live = new LinkedHashMap<>();
    /**
     * True only while restore calls addFreshEntity, so joined neither cancels nor re-saves the
     * body restore has just attached.
     */
    private static boolean restoring;

    record Cell(int planet, long x, long y, long z) {}
    /**
     * Buckets a body-space point into 256-block cubes per planet; floor keeps negatives right,
     * e.g. x = -1 gives cell -1 and x = 300 gives cell 1.
     */
    static Cell cell(int planet, Vector3d p) {
        return new Cell(planet, (long)Math.floor(p.x / 256), (long)Math.floor(p.y / 256), (long)Math.floor(p.z / 256));
    }

    /**
     * Snapshot of each stored body keyed by UUID, plus an index from each cell to the ids whose
     * stored point lies in it; put and remove keep the two maps in step.
     */
    public static final class Store extends SavedData {
        final Map<UUID, CompoundTag> corpses = new LinkedHashMap<>();
        final Map<Cell, Set<UUID>> index = new HashMap<>();
        private static Cell cell(CompoundTag t) { return NativeCorpses.cell(t.getInt("Planet"), point(t)); }

        void remove(UUID id) {
            CompoundTag old = corpses.remove(id); if (old == null) return;
            // Drops the id from the cell of its old point and deletes an emptied set, so the index
            // holds no empty cells.
            Cell c = cell(old); var ids = index.get(c); if (ids != null) { ids.remove(id); if (ids.isEmpty()) index.remove(c); }
            setDirty();
        }

        /**
         * Removes first so a body that moved to another cell leaves its old one; the copy keeps
         * later edits to the caller's tag out of the store.
         */
        void put(UUID id, CompoundTag t) { remove(id); corpses.put(id, t.copy()); index.computeIfAbsent(cell(t), k -> new LinkedHashSet<>()).add(id); setDirty(); }

        static Store get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Store::new, Store::load, null), "stellar_planet_corpses");
        }

        static Store load(CompoundTag nbt, HolderLookup.Provider registry) {
            Store s = new Store();
            // Type 10 is the NBT compound type; entries without an Id or with a non-finite point
            // are dropped on load.
            for (Tag raw : nbt.getList("Corpses", 10)) {
                CompoundTag t = (CompoundTag)raw;
                if (t.hasUUID("Id") && point(t).isFinite()) s.put(t.getUUID("Id"), t);
            }
            return s;
        }

        @Override
        public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registry) {
            ListTag entries = new ListTag(); corpses.values().forEach(t -> entries.add(t.copy()));
            nbt.put("Corpses", entries);
            return nbt;
        }
    }

    private static boolean corpse(Entity e) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // Matches only the entity type registered as corpse:corpse.
        return id.getNamespace().equals("corpse") && id.getPath().equals("corpse");
    }

    /**
     * Either the body interface flag or the persistent TAG counts, so an entity loaded from disk
     * is recognised by its NBT alone.
     */
    public static boolean resident(Entity e) {
        return e instanceof NativeCorpseBody body && body.stellarAscent$planetCorpse()
                || e.getPersistentData().getBoolean(TAG);
    }

    public static HugeWorldRuntime.Habitat habitat(Entity e) { Live entry = live.get(e.getUUID()); return entry == null ? null : entry.habitat; }

    public static void teleported(Entity e, HugeWorldRuntime.Habitat destination) {
        live.remove(e.getUUID());
        if (e.level() instanceof ServerLevel l) Store.get(l).remove(e.getUUID());
        e.getPersistentData().remove(TAG);
        // Attaching before saving writes the new habitat's planet and body coordinates into the
        // Store; with a null destination the body is left untracked.
        if (destination != null) { attach(e, destination); save(live.get(e.getUUID())); }
    }

    /**
     * Keeps the body visible to a player only within 128 blocks (16384 is 128 squared), in the
     * same level and in the frame of its habitat.
     */
    public static boolean keepTracking(Entity e, ServerPlayer p) { Live entry = live.get(e.getUUID()); return entry != null && e.level() == p.level() && e.distanceToSqr(p) < 16384 && entry.habitat.id().equals(HugeWorldRuntime.frameId(p)); }

    public static void created(Player player, Entity entity) {
        // Ship and transit handlers get first claim; otherwise the player's habitat is used, then
        // a remote portal window rebuilt as a habitat.
        if (!(player instanceof ServerPlayer p) || !HugeWorldFormat.enabled(p.serverLevel())) return;
        if (ShipCorpses.created(p, entity)) return;
        if (TransitCorpses.created(p, entity)) return;
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (h == null) {
            HugeWorldRuntime.Habitat w = HugeWorldRuntime.portalWindow(HugeWorldRuntime.frameId(p));
            if (w != null && w.frame().patch().remote()) h = new HugeWorldRuntime.Habitat(w.id(), w.planet(), w.frame(), w.scene());
        }
        if (h == null) return;
        // In a remote patch the body keeps the player's velocity and floats without gravity; on a
        // surface it starts at rest.
        entity.setPos(player.position()); entity.setDeltaMovement(h.frame().patch().remote() ? player.getDeltaMovement() : Vec3.ZERO);
        attach(entity, h); if (h.frame().patch().remote()) entity.setNoGravity(true);
    }

    private static void attach(Entity entity, HugeWorldRuntime.Habitat h) {
        // Sable plot and tracking state are reset so the body follows the habitat's scene body, or
        // none when there is no scene; the cabin-force lease starts at its current position.
        entity.getPersistentData().putBoolean(TAG, true); live.put(entity.getUUID(), new Live(entity, h));
        if (entity instanceof NativeCorpseBody body) body.stellarAscent$planetCorpse(true);
        ((dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension)entity).sable$setPlotPosition(null);
        ((dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension)entity).sable$setTrackingSubLevel(h.scene() == null ? null : h.scene().body());
        CabinEntityForces.leaseAt(entity, entity.position());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void joined(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !HugeWorldFormat.enabled(level) || !corpse(event.getEntity())) return;
        Entity entity = event.getEntity();
        if (ShipCorpses.resident(entity) || TransitCorpses.resident(entity)) return;
        // A disk copy of a body the Store already holds is cancelled so only restore spawns it;
        // while restoring, the entity is let through.
        if (event.loadedFromDisk() && resident(entity)) {
            if (!restoring && Store.get(level).corpses.containsKey(entity.getUUID())) event.setCanceled(true);
            return;
        }
        if (restoring) return;
        Live entry = live.get(entity.getUUID());
        // An untracked fresh corpse is adopted only near a non-remote habitat with a scene;
        // otherwise it stays a plain entity.
        if (entry == null) {
            HugeWorldRuntime.Habitat h = HugeEcology.near(level, entity.position());
            if (h == null || h.scene() == null || h.frame().patch().remote()) return;
            attach(entity, h); entry = live.get(entity.getUUID());
        }
        save(entry);
    }

    private static void save(Live entry) {
        Entity e = entry.entity; if (!(e.level() instanceof ServerLevel level)) return;
        // A body removed for a non-saving reason is dropped from the Store instead of saved.
        if (e.isRemoved() && !e.getRemovalReason().shouldSave()) { Store.get(level).remove(e.getUUID()); return; }
        CompoundTag nbt = new CompoundTag(); if (!e.save(nbt)) return;
        // A non-finite body position is not saved, and the previous snapshot stays.
        Vector3d body = entry.habitat.frame().sceneToBody(vector(e.position())); if (!body.isFinite()) return;
        CompoundTag t = new CompoundTag(); t.putUUID("Id", e.getUUID()); t.putInt("Planet", entry.habitat.planet());
        t.putBoolean("Inertial", entry.habitat.frame().patch().remote()); put(t, body); t.put("Entity", nbt);
        // The conjugate of the body-to-scene rotation, its inverse for a unit quaternion, turns
        // scene velocity into body axes; restore applies the forward rotation.
        Vector3d motion = entry.habitat.frame().bodyToSceneRotation().conjugate().transform(vector(e.getDeltaMovement()));
        putMotion(t, motion); Store.get(level).put(e.getUUID(), t);
    }

    /**
     * Returns true only for a resident whose removal reason saves, after writing its last state;
     * otherwise its Store entry is deleted and false returned.
     */
    public static boolean removing(Entity e, Entity.RemovalReason reason) {
        if (!resident(e) || !(e.level() instanceof ServerLevel level)) return false;
        Live entry = live.remove(e.getUUID()); if (reason.shouldSave()) { if (entry != null) save(entry); return true; }
        Store.get(level).remove(e.getUUID()); return false;
    }

    /**
     * Saves first so the Store holds the latest state, then marks the entity removed as an unload
     * would, leaving restore to bring it back.
     */
    private static void park(Live entry) {
        save(entry); live.remove(entry.entity.getUUID());
        entry.entity.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
    }

    public static void pageLeaving(NativePatchScene scene, PageKey page) {
        // Parks bodies in this scene whose block or the block beneath lies on the leaving page;
        // iterates a copy because park edits live.
        for (Live entry : List.copyOf(live.values()))
            if (entry.habitat.scene() == scene && (entry.habitat.page(entry.habitat.source(entry.entity.position())).equals(page) || entry.habitat.page(entry.habitat.source(entry.entity.position()).below()).equals(page))) park(entry);
    }

    public static void rebase(ServerLevel level, UUID old, HugeWorldRuntime.Habitat next, HugeSurfaceFrame prior) {
        for (Live entry : List.copyOf(live.values())) {
            if (entry.entity.level() != level || !entry.habitat.id().equals(old)) continue;
            Entity e = entry.entity; Vector3d body = prior.sceneToBody(vector(e.position())); Vec3 at = vec(next.frame().bodyToScene(body));
            // Bodies landing outside the next habitat's 512-block box, or on a surface whose
            // terrain isn't ready, are parked for a later restore.
            if (!near(next, at) || !next.frame().patch().remote() && (next.scene() == null || !NativeTerrainItems.ready(next, e, at))) { park(entry); continue; }
            // Per-tick velocity is scaled by 20 to per second for the transfer and back by 0.05.
            Vec3 velocity = HugeShipPhysics.transferVelocity(level, prior, next.frame(), e.position(), e.getDeltaMovement().scale(20)).scale(0.05);
            CabinEntityForces.leaseAt(e, at); e.setPos(at); e.setDeltaMovement(velocity); attach(e, next); e.hurtMarked = true; save(live.get(e.getUUID()));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void before(EntityTickEvent.Pre event) {
        // Acts only on the instance held in live; bodies under cabin forces are left alone.
        Live entry = live.get(event.getEntity().getUUID()); if (entry == null || entry.entity != event.getEntity()) return;
        Entity e = entry.entity; HugeWorldRuntime.Habitat h = entry.habitat; if (CabinEntityForces.active(e)) return;
        if (h.frame().patch().remote()) { hold(e, false); e.setNoGravity(true); e.move(MoverType.SELF, e.getDeltaMovement()); return; }
        // On a surface the body ticks normally only if terrain is ready where it is and where it
        // will be next tick, including 0.07 of fall; otherwise gravity is held off and the tick
        // cancelled.
        if (NativeTerrainItems.ready(h, e, e.position()) && NativeTerrainItems.ready(h, e, e.position().add(e.getDeltaMovement()).add(0, -.07, 0))) { hold(e, false); return; }
        hold(e, true); event.setCanceled(true);
    }

    private static void hold(Entity e, boolean held) {
        CompoundTag tag = e.getPersistentData();
        // Stores the pre-hold gravity flag once, so repeated holds don't overwrite it and release
        // restores the original.
        if (held && !tag.contains("StellarCorpseHeld")) { tag.putBoolean("StellarCorpseHeld", e.isNoGravity()); e.setNoGravity(true); }
        if (!held && tag.contains("StellarCorpseHeld")) { e.setNoGravity(tag.getBoolean("StellarCorpseHeld")); tag.remove("StellarCorpseHeld"); }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!ModList.get().isLoaded("corpse")) { return; }
        CorpseRecovery.tick(event.getServer());
        ServerLevel level = event.getServer().overworld(); if (!HugeWorldFormat.enabled(level)) return;
        if (live.isEmpty() && Store.get(level).corpses.isEmpty()) return;
        List<HugeWorldRuntime.Habitat> habitats = HugeWorldRuntime.entityFrames(level);
        HashSet<UUID> active = new HashSet<>(); for (HugeWorldRuntime.Habitat h : habitats) active.add(h.id());
        for (Live entry : List.copyOf(live.values())) {
            // A removed entity leaves live, and the Store unless its removal saves; a body taken
            // by a ship goes to ShipCorpses; one whose habitat is inactive is parked; the rest are
            // saved every 20 ticks.
            if (entry.entity.isRemoved()) { if (!entry.entity.getRemovalReason().shouldSave()) Store.get(level).remove(entry.entity.getUUID()); live.remove(entry.entity.getUUID()); }
            else if (CabinEntityForces.owner(entry.entity) != null) { ServerSubLevel ship = CabinEntityForces.owner(entry.entity); live.remove(entry.entity.getUUID()); Store.get(level).remove(entry.entity.getUUID()); entry.entity.getPersistentData().remove(TAG); ShipCorpses.teleported(entry.entity, ship); }
            else if (!active.contains(entry.habitat.id())) park(entry);
            else if (level.getGameTime() % 20 == 0) save(entry);
        }
        if (level.getGameTime() % 10 == 0) restore(level, habitats);
    }

    /**
     * Respawns stored bodies near the given habitats, examining at most 32 candidates and adding
     * at most 4 per call within about 2 ms.
     */
    static void restore(ServerLevel level, List<HugeWorldRuntime.Habitat> habitats) {
        Store store = Store.get(level);
        LinkedHashSet<UUID> candidates = new LinkedHashSet<>();
        for (HugeWorldRuntime.Habitat h : habitats) {
            // Candidates come from the 5x5x5 cells around each habitat's patch origin, reaching
            // about 512 blocks each way like near.
            Cell c = cell(h.planet(), h.frame().patch().toBody(new Vector3d()));
            for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) for (int z = -2; z <= 2; z++) {
                var ids = store.index.get(new Cell(c.planet, c.x+x, c.y+y, c.z+ z)); if (ids != null) candidates.addAll(ids);
            }
        }
        // Rotate the candidates so each pass starts at a different corpse.
        ArrayList<UUID> ordered = new ArrayList<>(candidates); if (!ordered.isEmpty()) Collections.rotate(ordered, -Math.floorMod(level.getGameTime() / 10 * 32, ordered.size()));
        // Rotation example: at game time 100 (pass 10) with 50 candidates the list starts at 320
        // mod 50 = 20.
        int examined = 0, added = 0; long deadline = System.nanoTime() + 2_000_000;
        for (UUID id : ordered) {
            if (++examined > 32 || System.nanoTime() > deadline || added >= 4) break;
            if (live.containsKey(id) || level.getEntity(id) != null) continue;
            CompoundTag t = store.corpses.get(id); if (t == null) continue;
            for (HugeWorldRuntime.Habitat h : habitats) {
                // A habitat qualifies only on the same planet with the saved inertial flag, and
                // with a scene unless remote; surface habitats also need the chunk at and below
                // the spot loaded.
                if (h.planet() != t.getInt("Planet") || h.scene() == null && !h.frame().patch().remote() || h.frame().patch().remote() != t.getBoolean("Inertial")) continue;
                Vec3 at = vec(h.frame().bodyToScene(point(t))); if (!near(h, at)) continue;
                if (!h.frame().patch().remote() && (!h.loaded(h.source(at)) || !h.loaded(h.source(at).below()))) continue;
                // A failed load or unready terrain ends this id's search; the body stays in the
                // Store for a later pass.
                Entity e = EntityType.loadEntityRecursive(t.getCompound("Entity"), level, v -> v); if (e == null || !corpse(e) || !h.frame().patch().remote() && !NativeTerrainItems.ready(h, e, at)) break;
                e.setPos(at); e.setDeltaMovement(vec(h.frame().bodyToSceneRotation().transform(motion(t)))); attach(e, h); hold(e, false);
                // A failed add removes the live entry attach made; once loaded, a body is tried in
                // one habitat only.
                restoring = true; try { if (level.addFreshEntity(e)) added++; else live.remove(id); } finally { restoring = false; } break;
            }
        }
    }

    /**
     * Accepts points within 512 blocks of the habitat origin on each axis of its local frame.
     */
    private static boolean near(HugeWorldRuntime.Habitat h, Vec3 at) { Vector3d p = h.frame().sceneToLocal(vector(at)); return Math.abs(p.x) <= 512 && Math.abs(p.y) <= 512 && Math.abs(p.z) <= 512; }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stopping(ServerStoppingEvent event) { for (Live e : List.copyOf(live.values())) save(e); }
    /**
     * Static state outlives a server, so it is cleared before another starts in the same process.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { live.clear(); restoring = false; CorpseRecovery.reset(); }

    /** /corpserecover, only with the Corpse mod present: pulls the player's stored corpse items back. */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        if (ModList.get().isLoaded("corpse"))
            event.getDispatcher().register(OperatorCommands.literal("corpserecover")
                    .executes(c -> CorpseRecovery.start(c.getSource().getPlayerOrException())));
    }

    private static Vector3d vector(Vec3 p) { return new Vector3d(p.x, p.y, p.z); }
    private static Vec3 vec(Vector3d p) { return new Vec3(p.x, p.y, p.z); }
    /**
     * X/Y/Z hold body-space position and VX/VY/VZ body-space motion in each Store entry.
     */
    private static void put(CompoundTag t, Vector3d p) { t.putDouble("X", p.x); t.putDouble("Y", p.y); t.putDouble("Z", p.z); }
    private static Vector3d point(CompoundTag t) { return new Vector3d(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z")); }
    private static void putMotion(CompoundTag t, Vector3d p) { t.putDouble("VX", p.x); t.putDouble("VY", p.y); t.putDouble("VZ", p.z); }
    private static Vector3d motion(CompoundTag t) { return new Vector3d(t.getDouble("VX"), t.getDouble("VY"), t.getDouble("VZ")); }
    private NativeCorpses() {}
}
