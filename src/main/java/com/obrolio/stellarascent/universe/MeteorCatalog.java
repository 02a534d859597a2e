/*
 * Supplies meteor-rock targets for collision and contact checks, combining rocks generated from
 * each body's meteor field with rock ids remembered per saved-data object. Per-body samples are
 * cached for a single simulation tick in a small least-recently-used map and dropped when a
 * system's remembered set grows or invalidate is called. contacts tests field rocks against
 * bodies, optionally one twentieth of the bodies per call, and promotes each touching rock through
 * the saved data. Caches are static and shared, keyed to the owning UniverseSavedData instance so
 * another instance misses them.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.phys.Vec3;

/** Meteor targets sampled from meteor fields, plus remembered rocks, cached per tick. */
public final class MeteorCatalog {

  /**
   * Weak keys let an entry disappear once its saved-data object is no longer referenced elsewhere.
   */
  private static final Map<UniverseSavedData, Map<Integer, Set<Long>>> REMEMBERED =
      new WeakHashMap<>();

  /**
   * Accepts only a meteor id whose system and body are in range, whose slot is not removed, and
   * whose regenerated rock has the given seed; only a newly added id invalidates the system's
   * samples.
   */
  public static void remember(UniverseSavedData data, int system, long id, long seed) {
    if (system < 0
        || system > UniverseCatalog.MAX_SYSTEM
        || !MeteorField.meteor(id)) return;
    int body = MeteorField.body(id);
    if (body >= data.catalog().system(system).bodies().size()
        || data.beltRemoved(system, (int) (-id - 1))) return;
    if (MeteorField.rock(data.catalog(), system, body, data.hugeWorld(), MeteorField.index(id)).seed()
        != seed) return;
    if (REMEMBERED
        .computeIfAbsent(data, k -> new HashMap<>())
        .computeIfAbsent(system, k -> new HashSet<>())
        .add(id)) invalidate(system);
  }
  /**
   * A cached sample is valid only for the same owner object and the same simulation tick.
   */
  private record Sample(UniverseSavedData owner, long tick, List<AsteroidCatalog.Target> rocks) {}

  /**
   * Access-ordered, so removeEldestEntry evicts the least recently used key once more than 8 are
   * held.
   */
  private static final Map<Long, Sample> SAMPLES =
      new LinkedHashMap<>(8, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Sample> e) {
          return size() > 8;
        }
      };

  public static List<AsteroidCatalog.Target> field(UniverseSavedData data, int system, int body) {
    // System in the high bits, body in the low 7; invalidate recovers the system with k >>> 7. For
    // example, system 3 and body 5 give key 389.
    long key = (long) system << 7 | body;
    Sample old = SAMPLES.get(key);
    if (old != null && old.owner == data && old.tick == data.simTick()) return old.rocks;
    OrbitalGravity.State anchor = data.body(system, body);
    // A massless anchor yields an empty list that is not cached.
    if (anchor.mass() <= 0) return List.of();
    ArrayList<AsteroidCatalog.Target> result = new ArrayList<>();
    for (MeteorField.Rock r :
        MeteorField.field(data.catalog(), system, body, data.hugeWorld()).population()) {
      if (!data.beltRemoved(system, r.slot())) result.add(target(system, r, anchor, data.seconds()));
    }
    Map<Integer, Set<Long>> remembered = REMEMBERED.get(data);
    if (remembered != null) {
      HashSet<Long> ids = new HashSet<>();
      for (AsteroidCatalog.Target t : result) ids.add(t.id());
      // ids.add both skips rocks already sampled and records new ones, so a remembered rock
      // outside the sampled population is added once, looked up by index in the full rock list.
      for (long id : remembered.getOrDefault(system, Set.of())) {
        if (MeteorField.body(id) == body
            && ids.add(id)
            && !data.beltRemoved(system, (int) (-id - 1))) {
          MeteorField.Rock r =
              MeteorField.field(data.catalog(), system, body, data.hugeWorld())
                  .rocks()
                  .get(MeteorField.index(id));
          result.add(target(system, r, anchor, data.seconds()));
        }
      }
    }
    // The immutable copy is shared by every caller until the tick advances or the key is evicted.
    List<AsteroidCatalog.Target> rocks = List.copyOf(result);
    SAMPLES.put(key, new Sample(data, data.simTick(), rocks));
    return rocks;
  }

  public static AsteroidCatalog.Target target(
      int system, MeteorField.Rock rock, OrbitalGravity.State anchor, double seconds) {
    return new AsteroidCatalog.Target(
        system,
        rock.id(),
        rock.seed(),
        rock.radius(),
        rock.material(),
        rock.state(anchor, seconds));
  }

  /**
   * Collects candidate targets for the segment from to to. If it crosses the belt reach around
   * body 0, all asteroid-catalog targets are taken; otherwise only impact fragments, with radius
   * scaled by the same constant contact divides by. The meteor field of each massive body whose
   * reach the segment crosses is added next, and ring asteroids last.
   */
  public static List<AsteroidCatalog.Target> nearby(
      UniverseSavedData data, int system, Vec3 from, Vec3 to) {
    ArrayList<AsteroidCatalog.Target> out = new ArrayList<>();
    Vec3 starCenter = CollisionPhysics.position(data.body(system, 0));
    if (MeteorField.intersects(
        from, to, starCenter, AsteroidBelt.reach(data.catalog(), system, data.hugeWorld())))
      out.addAll(AsteroidCatalog.targets(data, system));
    else
      for (CelestialImpacts.Fragment f : data.impacts(system).fragments())
        out.add(
            new AsteroidCatalog.Target(
                system,
                f.id(),
                f.terrainSeed(),
                f.radius() * 4.508364648312666E06,
                f.material(),
                f.state()));

    List<UniverseCatalog.BodySpec> bodies = data.catalog().system(system).bodies();
    for (int i = 0; i < bodies.size(); i++) {
      OrbitalGravity.State anchor = data.body(system, i);
      if (anchor.mass() <= 0) continue;
      double reach = MeteorField.reach(data.catalog(), system, i, data.hugeWorld());
      if (MeteorField.intersects(from, to, CollisionPhysics.position(anchor), reach))
        out.addAll(field(data, system, i));
    }
    RingAsteroids.nearby(data, system, from, to, out);
    return out;
  }

  /**
   * Returns null for a non-meteor id, an out-of-range body, a removed slot, a seed mismatch or a
   * massless body.
   */
  public static AsteroidCatalog.Target find(
      UniverseSavedData data, int system, long id, long seed) {
    if (!MeteorField.meteor(id)) return null;
    int body = MeteorField.body(id);
    if (body >= data.catalog().system(system).bodies().size()
        || data.beltRemoved(system, (int) (-id - 1))) return null;
    MeteorField.Rock r =
        MeteorField.rock(data.catalog(), system, body, data.hugeWorld(), MeteorField.index(id));
    if (r.seed() != seed || data.body(system, body).mass() <= 0) return null;
    return target(system, r, data.body(system, body), data.seconds());
  }

  /**
   * Crossing rocks per body for one system, valid only for its owner object.
   */
  private record Crossing(UniverseSavedData owner, Map<Integer, List<MeteorField.Rock>> bodies) {}

  /**
   * Holds the 96 most recently used systems.
   */
  private static final Map<Integer, Crossing> CROSSINGS =
      new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Crossing> e) {
          return size() > 96;
        }
      };

  /**
   * Phase -1 processes every body in one call.
   */
  public static void contacts(UniverseSavedData data, int system) {
    contacts(data, system, -1);
  }

  /**
   * A phase from 0 to 19 handles only bodies whose index modulo 20 equals it; phase 3 covers
   * bodies 3, 23, 43, and so on. A phase at or beyond the body count returns before any work,
   * though the cache entry is created.
   */
  public static void contacts(UniverseSavedData data, int system, int phase) {
    Crossing cache = CROSSINGS.get(system);
    if (cache == null || cache.owner != data) {
      cache = new Crossing(data, new HashMap<>());
      CROSSINGS.put(system, cache);
    }
    List<UniverseCatalog.BodySpec> bodies = data.catalog().system(system).bodies();
    if (phase >= bodies.size()) return;
    // Body 0 never gets crossers; its rocks are checked through field below.
    for (int i = 1; i < bodies.size(); i++)
      if ((phase < 0 || i % 20 == phase) && !cache.bodies.containsKey(i))
        cache.bodies.put(i, MeteorField.crossers(data.catalog(), system, i, data.hugeWorld()));

    // Slots for bodies outside the phase stay null, so their cached crossers are skipped this
    // call.
    OrbitalGravity.State[] anchors = new OrbitalGravity.State[bodies.size()];
    double[] radii = new double[bodies.size()];
    CelestialImpacts impacts = data.impacts(system);
    double seconds = data.seconds();
    for (int i = 0; i < bodies.size(); i++)
      if (phase < 0 || i % 20 == phase) {
        anchors[i] = data.body(system, i);
        radii[i] = impacts.radius(i);
      }

    for (Map.Entry<Integer, List<MeteorField.Rock>> entry : cache.bodies.entrySet()) {
      int body = entry.getKey();
      OrbitalGravity.State anchor = anchors[body];
      if (anchor == null || anchor.mass() <= 0) continue;
      for (MeteorField.Rock r : entry.getValue())
        if (!data.beltRemoved(system, r.slot())) {
          AsteroidCatalog.Target target = target(system, r, anchor, seconds);
          if (contact(target, anchor, radii[body])) data.promoteAsteroid(target);
        }
    }

    // Each rock of body 0's field is tested against every massive body in the phase and promoted
    // at its first contact.
    for (AsteroidCatalog.Target rock : field(data, system, 0))
      for (int body = 0; body < bodies.size(); body++) {
        OrbitalGravity.State anchor = anchors[body];
        if (anchor == null || anchor.mass() <= 0) continue;
        if (contact(rock, anchor, radii[body])) {
          data.promoteAsteroid(rock);
          break;
        }
      }
  }

  /**
   * Treats the relative velocity as one unit of travel and tests whether the relative path from
   * the current offset meets a sphere of the body's radius plus the rock's scaled radius. The
   * per-axis check rejects cheaply when an offset exceeds r plus that axis's travel, since the
   * path cannot then reach the sphere.
   */
  public static boolean contact(AsteroidCatalog.Target rock, OrbitalGravity.State body, double radius) {
    OrbitalGravity.State a = rock.state();
    double x = a.x() - body.x(), y = a.y() - body.y(), z = a.z() - body.z();
    double dx = a.vx() - body.vx(), dy = a.vy() - body.vy(), dz = a.vz() - body.vz();
    double r = radius + rock.radius() / 4.508364648312666E06;
    if (Math.abs(x) > r + Math.abs(dx)
        || Math.abs(y) > r + Math.abs(dy)
        || Math.abs(z) > r + Math.abs(dz)) return false;
    return TravelIntersection.firstSphereEntry(x, y, z, x + dx, y + dy, z + dz, 0, 0, 0, r) >= 0;
  }

  /**
   * Drops every sample of the system whatever its body, along with its ring-asteroid cache.
   */
  public static void invalidate(int system) {
    RingAsteroids.invalidate(system);
    SAMPLES.keySet().removeIf(k -> k >>> 7 == system);
  }

  /**
   * Clears every cache, including remembered rocks for all saved-data objects.
   */
  public static void reset() {
    RingAsteroids.reset();
    SAMPLES.clear();
    CROSSINGS.clear();
    REMEMBERED.clear();
  }

  private MeteorCatalog() {}
}
