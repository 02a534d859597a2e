/*
 * Drives a physics-free worm monster along a route kept in its persistent data, so its position
 * comes only from advance and never from movement or gravity. anchor records the home planet,
 * face, surface coordinates, ground height, heading and epoch; advance then steps advanceRoute
 * once per game tick, rebuilds the spine, moves the entity to the spine head, eases its altitude
 * toward scanned ground and queues bores keyed by page. excavate drains one queued bore per call,
 * separately from advance. snapshot packs the spine and each point's height above ground into a
 * network packet, and addAdditionalSaveData writes the route back as WormTrail.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.world.discovery.AlienFoods;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Resident physical worm for a planet-scale scene. */
public final class PlanetEaterEntity extends Monster {
    /**
     * Pending bores in insertion order; excavate always takes the eldest. A page that is queued
     * again keeps its place and only moves its end point.
     */
    private final LinkedHashMap<PageKey, Bore> bores = new LinkedHashMap<>();
    private record Ground(CubeSurface.Face face, long u, long v) {}
    /** Fast reusable column-top table with a bounded memory footprint. */
    private final Map<Ground, Double> groundCache = new LinkedHashMap<>(512, .75F, true) {
        // Access order is on, so each get refreshes an entry, and the least recently used entry is
        // dropped once the size passes 512. Keys are the face plus 16-block cell coordinates.
        @Override protected boolean removeEldestEntry(Map.Entry<Ground, Double> e) { return size() > 512; }
    };
    /**
     * Running totals that feed averageExcavationMicros.
     */
    private long excavationNanos, excavationCalls;
    /**
     * Body-space head position at the last queued bore; null makes the next bore start at the
     * head.
     */
    private Vec3 lastBore;
    /** Bounded worldline carried across ticks in the immediate local face coordinate. */
    private final ArrayList<Vector3d> route = new ArrayList<>();
    /**
     * routeAge is the age of the newest route point, so later calls with an equal or smaller age
     * leave the route as it is.
     */
    private double routeHeading, routeAge = Double.NaN;
    /** Identity of the runtime scene that owns loaded chunks and cached terrain. */
    private NativePatchScene excavationScene;

    /**
     * The first call (route empty) loads WormTrail or rebuilds 160 points behind the current age,
     * then folds the route onto a face. Each later call with a larger age turns toward the nearest
     * player on the planet, prepends one head point and drops the tail, so the length stays 160.
     */
    private void advanceRoute(int planet, double age) {
        CompoundTag t = getPersistentData();
        double initial = t.getDouble("WormHeading");
        if (route.isEmpty()) {
            // WormCourse holds the steered heading; without it the anchored heading is used.
            routeHeading = t.contains("WormCourse") ? t.getDouble("WormCourse") : initial;
            // List type 10 selects compound entries.
            ListTag saved = t.getList("WormTrail", 10);
            for (Tag raw : saved) {
                CompoundTag n = (CompoundTag) raw;
                route.add(new Vector3d(n.getDouble("U"), n.getDouble("H"), n.getDouble("V")));
            }
            // A trail of any other length, including an absent one, is discarded and regenerated.
            if (route.size() != 160) {
                route.clear();
                // Horizontal travel wraps at max(1400, 4 × WormHalf); with WormHalf 500 the period
                // is 2000, so age 2300 gives travel 300. Height below still uses the unwrapped
                // age.
                double travel = age % Math.max(1400.0, t.getLong("WormHalf") * 4.0);
                for (int i = 0; i < 160; i++) {
                    Vector3d o = WormPath.offset(travel - i, initial);
                    double h = WormPath.offset(age - i, initial).y;
                    route.add(new Vector3d(t.getDouble("WormU") + o.x, t.getDouble("WormGround") + h,
                            t.getDouble("WormV") + o.z));
                }
            }
            // Clamping keeps the stored face index within 0 to 5.
            WormSteering.Course c = WormSteering.fold(route, CubeSurface.Face.values()[Math.clamp(t.getInt("WormFace"), 0, 5)],
                    t.getLong("WormHalf"), routeHeading);
            t.putInt("WormFace", c.face().ordinal()); routeHeading = c.heading(); routeAge = age; return;
        }
        if (age <= routeAge) return;
        Vector3d head = route.getFirst();
        CubeSurface.Face face = CubeSurface.Face.values()[Math.clamp(t.getInt("WormFace"), 0, 5)];
        // With no player on this planet, dx and dz stay 0 when passed to turn.
        double nearest = Double.POSITIVE_INFINITY, dx = 0, dz = 0;
        for (ServerPlayer p : ((ServerLevel) level()).players()) {
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
            if (h == null || h.planet() != planet) continue;
            // The player's scene position goes to body space, then into this face's coordinates,
            // where x and z are u and v.
            Vector3d q = face.fromBody(h.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ())));
            double x = q.x - head.x, z = q.z - head.z, d = x * x + z * z;
            if (d < nearest) { nearest = d; dx = x; dz = z; }
        }
        routeHeading = WormSteering.turn(routeHeading, dx, dz, age);
        // One tick of path motion at heading 0 is rotated by routeHeading with the usual 2D
        // rotation before it is added to the head.
        Vector3d a = WormPath.offset(age, 0), b = WormPath.offset(age - 1, 0);
        double x = a.x - b.x, z = a.z - b.z;
        double u = head.x + x * Math.cos(routeHeading) - z * Math.sin(routeHeading);
        double v = head.z + x * Math.sin(routeHeading) + z * Math.cos(routeHeading);
        // New points sit at WormAltitude plus the path's vertical offset, not at the original
        // ground.
        route.addFirst(new Vector3d(u, t.getDouble("WormAltitude") + a.y, v));
        route.removeLast(); routeAge = age;
        // fold can carry the route onto another face and change the heading. Both are persisted so
        // that spine and a reload see them.
        WormSteering.Course c = WormSteering.fold(route, face, t.getLong("WormHalf"), routeHeading);
        routeHeading = c.heading(); t.putInt("WormFace", c.face().ordinal());
        t.putDouble("WormCourse", routeHeading);
    }
    /**
     * The trail goes into persistent data rather than into tag; an empty route leaves any stored
     * WormTrail untouched.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) {
        if (!route.isEmpty()) {
            ListTag list = new ListTag();
            for (Vector3d p : route) {
                CompoundTag n = new CompoundTag();
                n.putDouble("U", p.x); n.putDouble("H", p.y); n.putDouble("V", p.z);
                list.add(n);
            }
            getPersistentData().put("WormTrail", list);
        }
        super.addAdditionalSaveData(tag);
    }

    /**
     * lastAdvance limits advance to one run per game time; removedBlocks sums what each excavate
     * call reports.
     */
    private long lastAdvance = Long.MIN_VALUE, removedBlocks;

    private record Bore(HugeWorldRuntime.Habitat habitat, Vector3d from, Vector3d to) {}

    /**
     * No gravity and no physics, so only advance places the entity.
     */
    public PlanetEaterEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
        setPersistenceRequired();
    }

    /**
     * Movement speed is 0 because position is set directly by advance.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1_600.0)
                .add(Attributes.ATTACK_DAMAGE, 18.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.SCALE, 1.0);
    }

    @Override protected void registerGoals() {}

    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource damage, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, damage, recentlyHit);
        // Drops 1 to 3 extra pieces, since nextInt(3) yields 0 to 2.
        spawnAtLocation(AlienFoods.giantFlesh(this, false, 1 + random.nextInt(3)));
    }

    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override protected boolean shouldDespawnInPeaceful() { return false; }

    @Override public void aiStep() {
        super.aiStep();
        // Reasserted on every AI step so vanilla motion cannot build up.
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
    }

    /** Bind the worm to a habitat and its local radial "down". */
    public void anchor(HugeWorldRuntime.Habitat habitat, Vec3 scene, float yaw) {
        Vector3d body = habitat.frame().sceneToBody(new Vector3d(scene.x, scene.y, scene.z));
        CubeSurface.Point p = habitat.frame().patch().surface().fromBody(body);
        CompoundTag t = getPersistentData();
        double ground = p.height();
        BlockPos column = habitat.source(scene);
        // Scans down from just below the column (at most y 319) to −64 for the first loaded block
        // that blocks motion and is not a leaf or a log. A top block at y 70 gives ground 70 + 1 −
        // 64 = 7; if none is found, the surface height is kept.
        for (int y = Math.min(319, column.getY() - 1); y >= -64; y--) {
            BlockPos at = new BlockPos(column.getX(), y, column.getZ());
            if (!habitat.loaded(at)) continue;
            BlockState state = level().getBlockState(habitat.plot(at));
            if (state.blocksMotion() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)) {
                ground = y + 1 - 64;
                break;
            }
        }
        t.putInt("StellarHomePlanet", habitat.planet());
        t.putInt("WormFace", p.face().ordinal());
        t.putDouble("WormU", p.u());
        t.putDouble("WormV", p.v());
        t.putDouble("WormGround", ground);
        t.putDouble("WormHeading", Math.toRadians(yaw));
        t.putLong("WormHalf", habitat.frame().patch().surface().halfExtent());
        // Route age is counted from this game time.
        t.putLong("WormEpoch", level().getGameTime());
        // WormV2 marks the worm as anchored; WormV3 marks its epoch as valid.
        t.putBoolean("WormV2", true);
        t.putBoolean("WormV3", true);
        t.putDouble("WormAltitude", ground);
    }

    /**
     * Returns 24 body-space points spaced six route entries apart (indices 0 to 138 of a 160-point
     * route). An empty route falls back to WormPath offsets around the anchor, and an unanchored
     * worm yields only its current position.
     */
    public List<Vec3> spine(double tick) {
        CompoundTag t = getPersistentData();
        if (!t.getBoolean("WormV2")) return List.of(position());
        CubeSurface surface = new CubeSurface(t.getInt("StellarHomePlanet"), t.getLong("WormHalf"));
        CubeSurface.Face face = CubeSurface.Face.values()[Math.clamp(t.getInt("WormFace"), 0, 5)];
        double age = tick - t.getLong("WormEpoch");
        List<Vec3> out = new ArrayList<>(24);
        for (int i = 0; i < 24; i++) {
            Vector3d o = WormPath.offset(age - i * 6.0, t.getDouble("WormHeading"));
            Vector3d h = route.isEmpty() ? new Vector3d(t.getDouble("WormU") + o.x,
                    (t.contains("WormAltitude") ? t.getDouble("WormAltitude") : t.getDouble("WormGround")) + o.y,
                    t.getDouble("WormV") + o.z) : route.get(Math.min(route.size() - 1, i * 6));
            CubeSurface.Point p = surface.foldInterest(new CubeSurface.Point(face, h.x, h.z, h.y));
            Vector3d b = surface.toBody(p);
            out.add(new Vec3(b.x, b.y, b.z));
        }
        return out;
    }

    /** Advance one server tick. The entity is never pushed by physics. */
    public void advance(ServerLevel server) {
        long now = server.getGameTime();
        // Guards against running twice in one game tick.
        if (lastAdvance == now) return;
        lastAdvance = now;
        CompoundTag t = getPersistentData();
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.anyHabitat(server, position());
        // Anchors an unanchored worm lazily at its current position and yaw; this needs a habitat
        // here.
        if (!t.getBoolean("WormV2")) {
            if (habitat == null) return;
            anchor(habitat, position(), getYRot());
        }
        // A worm lacking WormV3 restarts its age at 0 from now.
        if (!t.getBoolean("WormV3")) { t.putLong("WormEpoch", now); t.putBoolean("WormV3", true); }
        // Fall back to any habitat on the home planet.
        if (habitat == null || habitat.planet() != t.getInt("StellarHomePlanet")) {
            habitat = null;
            for (HugeWorldRuntime.Habitat h : HugeWorldRuntime.habitats(server))
                if (h.planet() == t.getInt("StellarHomePlanet")) { habitat = h; break; }
        }
        // The route advances even when no habitat is available.
        advanceRoute(t.getInt("StellarHomePlanet"), now - t.getLong("WormEpoch"));
        if (habitat == null) return;
        // Queued pages belong to a scene, so a new scene drops them together with lastBore.
        if (excavationScene != habitat.scene()) { bores.clear(); lastBore = null; excavationScene = habitat.scene(); }
        List<Vec3> points = spine(now);
        Vec3 head = points.getFirst();
        Vector3d scene = habitat.frame().bodyToScene(new Vector3d(head.x, head.y, head.z));
        setPos(scene.x, scene.y, scene.z);
        setDeltaMovement(Vec3.ZERO);
        // Every 8 ticks the altitude moves toward the ground target by at most 1.2; altitude 10
        // with target 15 becomes 11.2.
        if (now % 8 == 0) {
            CubeSurface.Point q = habitat.frame().patch().surface().fromBody(new Vector3d(head.x, head.y, head.z));
            double target = ground(habitat, q, true);
            double alt = t.contains("WormAltitude") ? t.getDouble("WormAltitude") : t.getDouble("WormGround");
            t.putDouble("WormAltitude", alt + Math.clamp(target - alt, -1.2, 1.2));
        }
        // Queue a bore from the last bore point to the head for every loaded page it touches.
        if (now % 12 == 0 && (lastBore == null || head.distanceToSqr(lastBore) >= 16.0)) {
            Vector3d endPoint = new Vector3d(head.x, head.y, head.z);
            // If the gap exceeds 64 blocks (4096 squared), the bore collapses to the head point
            // instead of spanning the gap.
            Vector3d startPoint = lastBore == null || head.distanceToSqr(lastBore) > 4096.0
                    ? new Vector3d(endPoint) : new Vector3d(lastBore.x, lastBore.y, lastBore.z);
            CubeSurface surface = habitat.frame().patch().surface();
            CubeSurface.Point q = surface.fromBody(endPoint);
            // The start is expressed in the end point's face coordinates, where the vertical part
            // includes the half extent; hence a.y minus halfExtent below.
            Vector3d a = q.face().fromBody(startPoint);
            double r = 24.0;
            // Walks every 16-block page that overlaps both points' bounding box grown by the bore
            // radius 24. For u from 10 to 40, the range is floor(−14/16) = −1 to floor(64/16) = 4,
            // which is six pages.
            for (long y = (long) Math.floor((Math.min(q.height(), a.y - surface.halfExtent()) - r) / 16.0);
                 y <= (long) Math.floor((Math.max(q.height(), a.y - surface.halfExtent()) + r) / 16.0); y++)
            for (long z = (long) Math.floor((Math.min(q.v(), a.z) - r) / 16.0);
                 z <= (long) Math.floor((Math.max(q.v(), a.z) + r) / 16.0); z++)
            for (long x = (long) Math.floor((Math.min(q.u(), a.x) - r) / 16.0);
                 x <= (long) Math.floor((Math.max(q.u(), a.x) + r) / 16.0); x++) {
                PageKey key = new PageKey(surface.body(), q.face(), x, z, y);
                if (!habitat.scene().contains(key)) continue;
                Bore old = bores.get(key);
                // An existing bore keeps its original start and takes the new end.
                if (old != null) bores.put(key, new Bore(habitat, old.from, endPoint));
                else if (bores.size() < 128) bores.put(key, new Bore(habitat, startPoint, endPoint));
            }
            // Updated even when no page was queued.
            lastBore = head;
        }
    }

    /**
     * Cached per face and 16-block cell, and a cache hit is returned even when scan is false.
     * Without scanning, or for a point off the habitat's face, it returns the current altitude;
     * only a successful column scan at floor(u), floor(v) is cached.
     */
    private double ground(HugeWorldRuntime.Habitat habitat, CubeSurface.Point point, boolean scan) {
        Ground key = new Ground(point.face(), (long) Math.floor(point.u() / 16), (long) Math.floor(point.v() / 16));
        Double known = groundCache.get(key);
        if (known != null) return known;
        double fallback = getPersistentData().contains("WormAltitude") ? getPersistentData().getDouble("WormAltitude")
                : getPersistentData().getDouble("WormGround");
        if (!scan || point.face() != habitat.frame().patch().face()) return fallback;
        for (int y = 319; y >= -64; y--) {
            BlockPos at = new BlockPos((int) Math.floor(point.u()), y, (int) Math.floor(point.v()));
            if (!habitat.loaded(at)) continue;
            BlockState state = level().getBlockState(habitat.plot(at));
            if (state.blocksMotion() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)) {
                double height = y + 1 - 64; groundCache.put(key, height); return height;
            }
        }
        return fallback;
    }

    /** Process exactly one queued bounded bore. */
    public void excavate() {
        if (bores.isEmpty()) return;
        // The first entry is the oldest queued page.
        var it = bores.entrySet().iterator();
        var e = it.next();
        it.remove();
        Bore b = e.getValue();
        long start = System.nanoTime();
        // Radius 24 matches the margin used when pages were chosen in advance.
        removedBlocks += b.habitat.scene().excavate(e.getKey(), b.from, b.to, 24.0);
        excavationNanos += System.nanoTime() - start;
        excavationCalls++;
    }

    public double averageExcavationMicros() {
        // Mean microseconds per call, or 0 before any call.
        return excavationCalls == 0 ? 0 : excavationNanos / 1_000.0 / excavationCalls;
    }

    public long removedBlocks() { return removedBlocks; }

    public StellarCreaturePacket snapshot() {
        List<Vec3> p = spine(level().getGameTime());
        // The direction runs from the second spine point to the head; a single point gives (0, 0,
        // −1).
        Vec3 direction = p.size() > 1 ? p.get(0).subtract(p.get(1)).normalize() : new Vec3(0, 0, -1);
        ArrayList<Float> heights = new ArrayList<>(p.size());
        CompoundTag t = getPersistentData();
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.anyHabitat((ServerLevel) level(), position());
        // The half extent is floored at 16 for this local surface.
        CubeSurface surface = new CubeSurface(t.getInt("StellarHomePlanet"), Math.max(16, t.getLong("WormHalf")));
        for (Vec3 point : p) {
            CubeSurface.Point q = surface.fromBody(new Vector3d(point.x, point.y, point.z));
            double ground = habitat == null ? (t.contains("WormAltitude") ? t.getDouble("WormAltitude") : t.getDouble("WormGround"))
                    : ground(habitat, q, false);
            heights.add((float) (q.height() - ground));
        }
        return new StellarCreaturePacket(getUUID(), false, false, t.getInt("StellarHomePlanet"),
                level().getGameTime(), p.getFirst(), direction, 24.0, p, heights);
    }
}
