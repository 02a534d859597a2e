/*
 * Adds short-lived light from glowing entities, dropped or held items, scanner beams and running
 * thrusters to the lighting that blocks and entities are rendered with. Every other client tick,
 * the tick handler rebuilds an immutable list of point lights, each tagged with the main level or
 * a sub-level and placed in that space's coordinates. It then queues every render section touched
 * by a light that appeared or vanished, and rebuilds a few queued sections per tick. Chunk
 * builders call begin, then light for each block, then end, and work from a per-thread snapshot of
 * nearby lights. Entity rendering calls entityLight, which samples the same lights.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.RenderChunkRegionAccessor;
import com.obrolio.stellarascent.physics.ThrusterFailures;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.discovery.FoodProfile;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterPlumeResolver;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side dynamic lighting from emissive entities and items, scanner beams and active thrusters. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class DynamicLights {
    /**
     * A light source at a position in its body's coordinates, with a level from 0 to 15 and a
     * reach in blocks; equality over all four fields is what the tick uses to spot changed lights.
     */
    private record Light(UUID body, Vec3 position, int level, double radius) {
        /**
         * Reach defaults to the level itself, so a level 12 light fades to nothing 12 blocks away.
         */
        Light(UUID body, Vec3 position, int level) { this(body, position, level, level); }
    }
    private record Dirty(UUID body, long section) {}
    /**
     * Written only by the tick and read by chunk-build workers, so each reader sees either the old
     * list or the new one, never a half-built list.
     */
    private static volatile List<Light> lights = List.of();
    /**
     * Queue of sections to rebuild, in insertion order and without duplicates; a section hit by
     * several lights is queued once per body.
     */
    private static final LinkedHashSet<Dirty> dirty = new LinkedHashSet<>();
    /**
     * Held only for an identity check against the current client level, so that switching or
     * leaving a level clears all state.
     */
    private static Object world;

    /// Snapshot for one chunk-extraction job. Absent outside a build, in which case the live lights are used.
    private record Samples(List<Light> lights, Long2IntOpenHashMap values) {}
    /**
     * The values map can stay null here because light returns on an empty source list before it
     * reads the cache.
     */
    private static final Samples EMPTY_SAMPLES = new Samples(List.of(), null);
    /**
     * One snapshot per worker thread, so concurrent builds of different sections never share a
     * cache.
     */
    private static final ThreadLocal<Samples> sampling = new ThreadLocal<>();

    /**
     * Snapshot the lights near one section before extraction starts on this worker. The values map caches sampled
     * light per block position for this build only. Tick replacement swaps the lights reference, so each build keeps
     * a coherent immutable snapshot.
     */
    public static void begin(SectionPos section) {
        List<Light> snapshot = lights;
        if (snapshot.isEmpty()) {
            sampling.set(EMPTY_SAMPLES);
            return;
        }
        // The section origin's block centre plus 7.5 gives the middle of the 16-block cube, e.g.
        // origin (16,0,32) gives (24,8,40).
        Vec3 p = Vec3.atCenterOf(section.origin()).add(7.5, 7.5, 7.5);
        // A squared distance under 1024 keeps lights within 32 blocks of the section centre.
        List<Light> nearby = snapshot.stream().filter(l -> l.position.distanceToSqr(p) < 1024).toList();
        if (nearby.isEmpty()) {
            sampling.set(EMPTY_SAMPLES);
            return;
        }
        Long2IntOpenHashMap values = new Long2IntOpenHashMap();
        // Use -1 as "not sampled yet" so that a cached result of 0 still counts as a hit.
        values.defaultReturnValue(-1);
        sampling.set(new Samples(nearby, values));
    }

    /**
     * Must run on the same thread after each begin; a leftover snapshot would make later calls to
     * light on that thread use stale lights and cached values.
     */
    public static void end() { sampling.remove(); }

    /**
     * Body key for lights given in main-level coordinates rather than in any sub-level's space.
     */
    private static final UUID WORLD = new UUID(0, 0);

    /** Light emitted by an item stack, whether held or dropped. */
    public static int emission(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Fruit glow depends on the plant genome's seed.
        if (stack.is(ModItems.FLORA_FRUIT.get())) {
            return FoodProfile.luminosity(FloraItems.genome(stack).seed(), true);
        }
        // Flesh glow depends on the genome stored in the item's custom data.
        if (stack.is(ModItems.ALIEN_FLESH.get())) {
            return FoodProfile.luminosity(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                    .getLong("Genome"), false);
        }
        if (stack.is(Items.LAVA_BUCKET)) return 15;
        if (stack.is(Items.BLAZE_ROD) || stack.is(Items.BLAZE_POWDER)) return 10;
        if (stack.is(Items.GLOW_INK_SAC) || stack.is(Items.GLOW_BERRIES)) return 8;
        // Otherwise use the block item's own default light emission.
        if (stack.getItem() instanceof BlockItem item) {
            return item.getBlock().defaultBlockState().getLightEmission();
        }
        return 0;
    }

    /**
     * Fire gives 15 and a bioluminescent alien 10; for living entities the brighter of the two
     * hand items wins if it is higher.
     */
    private static int emission(Entity entity) {
        int light = entity.isOnFire() ? 15 : entity instanceof ProceduralAlienEntity alien && alien.bioluminescent() ? 10 : 0;
        if (entity instanceof LivingEntity living) {
            light = Math.max(light, Math.max(emission(living.getMainHandItem()), emission(living.getOffhandItem())));
        }
        // Dropped emissive items glow as though the stack were held.
        if (entity instanceof ItemEntity item) light = Math.max(light, emission(item.getItem()));
        return light;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // A new or null level drops every light and queued section, because their coordinates and
        // bodies belong to the old level.
        if (world != level) {
            world = level;
            lights = List.of();
            dirty.clear();
        }
        if (level == null || mc.player == null) return;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Rebuild the light sources every other tick.
        if (level.getGameTime() % 2 == 0) {
            ArrayList<Entity> candidates = new ArrayList<>();
            // Only entities within 64 blocks that actually emit are considered; 64.0 * 64.0
            // compares against the squared distance.
            for (Entity entity : level.entitiesForRendering()) if (entity.distanceToSqr(mc.player) < 64.0 * 64.0 && emission(entity) > 0) candidates.add(entity);
            candidates.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(mc.player)));
            ArrayList<Light> next = new ArrayList<>();
            // At most the 32 nearest emitters become lights, which bounds the cost of later light
            // lookups.
            for (Entity e : candidates.subList(0, Math.min(32, candidates.size()))) {
                // Item entities use a point 0.2 above their feet; other entities use their light
                // probe at full partial tick.
                Vec3 scene = e instanceof ItemEntity ? e.position().add(0, 0.2, 0) : probe(e, 1);
                int brightness = emission(e);
                boolean onBody = false;
                if (container != null) for (ClientSubLevel sub : container.getAllSubLevels()) {
                    if (sub.isRemoved()) continue;
                    // Sub-level lights live in the sub-level's local space, found through its render pose.
                    Vec3 local = pose(sub, 1).transformPositionInverse(scene);
                    BoundingBox3ic b = sub.getPlot().getBoundingBox();
                    // The point counts for a sub-level only within 15 blocks of its plot bounds in
                    // local space; one entity can light several sub-levels at once.
                    if (local.x < b.minX() - 15 || local.x > b.maxX() + 15 || local.y < b.minY() - 15 || local.y > b.maxY() + 15 || local.z < b.minZ() - 15 || local.z > b.maxZ() + 15) continue;
                    next.add(new Light(sub.getUniqueId(), quantize(local), brightness));
                    onBody = true;
                }
                // The main level gets the light only when no sub-level took it.
                if (!onBody) next.add(new Light(WORLD, quantize(scene), brightness));
            }
            ArrayList<LivingEntity> scanners = new ArrayList<>();
            for (Entity entity : level.entitiesForRendering())
                if (entity instanceof LivingEntity living && entity.distanceToSqr(mc.player) < 48.0 * 48.0 && ScannerProjectionClient.illumination(living) != null) scanners.add(living);
            scanners.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(mc.player)));
            // At most the 8 nearest scanner users produce beams.
            for (LivingEntity operator : scanners.subList(0, Math.min(8, scanners.size()))) {
                ScannerProjectionClient.Illumination beam = ScannerProjectionClient.illumination(operator);
                // Very weak beams are skipped; at a strength below 0.01 every rounded brightness
                // would be 0.
                if (beam == null || beam.strength() < 0.01) continue;
                // The beam is always lit in the main level first, and then also in each nearby
                // sub-level in that sub-level's local space.
                addScan(next, level, WORLD, beam.origin(), beam.edges(), beam.strength());
                if (container != null) for (ClientSubLevel sub : container.getAllSubLevels()) {
                    if (sub.isRemoved()) continue;
                    Pose3dc render = pose(sub, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
                    Vec3 start = render.transformPositionInverse(beam.origin());
                    BoundingBox3ic b = sub.getPlot().getBoundingBox();
                    // Only sub-levels near the transformed beam origin get their own scan lights.
                    if (start.x < b.minX() - 12 || start.x > b.maxX() + 12 || start.y < b.minY() - 12 || start.y > b.maxY() + 12 || start.z < b.minZ() - 12 || start.z > b.maxZ() + 12) continue;
                    // The edge end points are carried into the same local space as the origin
                    // before clipping against blocks.
                    List<Vec3> ends = beam.edges().stream().map(render::transformPositionInverse).toList();
                    addScan(next, level, sub.getUniqueId(), start, ends, beam.strength());
                }
            }
            // Active thruster plumes.
            addThrusters(next, level);
            // Both loops below queue sections for lights that are new or gone. Quantized positions
            // mean that moving less than half a block usually produces an equal record, so no
            // rebuild is queued.
            List<Light> updated = List.copyOf(next);
            for (Light old : lights) if (!updated.contains(old)) invalidate(old);
            for (Light fresh : updated) if (!lights.contains(fresh)) invalidate(fresh);
            lights = updated;
        }
        // Rebuild a few dirty sections per tick, fewer when the frame rate is low.
        int budget = mc.getFps() < 60 ? 4 : 8;
        // Entries for sub-levels that no longer exist are dropped, so they never use up the
        // budget.
        dirty.removeIf(entry -> !entry.body.equals(WORLD) && (container == null || container.getSubLevel(entry.body) == null));
        Iterator<Dirty> it = dirty.iterator();
        // The post-decrement lets exactly the budget's count of entries through, e.g. 4 with a
        // budget of 4.
        while (it.hasNext() && budget-- > 0) {
            Dirty key = it.next();
            // Removing before dirtying means a section that gets invalidated again later is queued
            // afresh at the end of the queue.
            it.remove();
            int x = SectionPos.x(key.section), y = SectionPos.y(key.section), z = SectionPos.z(key.section);
            if (key.body.equals(WORLD)) mc.levelRenderer.setSectionDirty(x, y, z);
            // The sub-level may have been removed since the section was queued.
            else if (container != null && container.getSubLevel(key.body) instanceof ClientSubLevel sub && !sub.isRemoved())
                sub.getRenderData().setDirty(x, y, z, false);
        }
    }

    /** Loaded engine plus its scene position, containing sub-level and squared distance to the player. */
    private record EngineLight(AbstractThrusterBlockEntity engine, Vec3 scene, SubLevel body, double distance) {}

    /**
     * Collect active thruster controllers within 80 blocks of the player, then turn at most the 24 nearest into two
     * points along the exhaust each, lit in their own sub-level, in the world and in nearby other sub-levels.
     */
    private static void addThrusters(List<Light> result, ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        ArrayList<EngineLight> nearby = new ArrayList<>();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Only loaded controller engines in this level that are visually active and whose plume
        // resolves as active are kept.
        for (AbstractThrusterBlockEntity engine : ThrusterFailures.loaded()) {
            if (engine.getLevel() != level || engine.isRemoved() || !engine.isController()
                    || !engine.isVisuallyActive()) continue;
            if (!ThrusterPlumeResolver.resolve(engine).active()) continue;
            SubLevel body = Sable.HELPER.getContaining(level, engine.getBlockPos());
            if (body != null && body.isRemoved()) continue;
            Vec3 local = engine.getParticleDebugNozzlePositionLocal();
            // Engines outside any sub-level already have nozzle coordinates in main-level space;
            // the others are carried there through the sub-level pose.
            Vec3 scene = body == null ? local : pose(body, 1).transformPosition(local);
            double distance = scene.distanceToSqr(mc.player.position());
            // The 80-block cut-off compares against the squared distance to the player.
            if (distance < 80.0 * 80.0) nearby.add(new EngineLight(engine, scene, body, distance));
        }
        nearby.sort(Comparator.comparingDouble(EngineLight::distance));
        for (EngineLight source : nearby.subList(0, Math.min(24, nearby.size()))) {
            AbstractThrusterBlockEntity engine = source.engine;
            // Throttle is clamped to 0..1, and near-zero throttle gives no light.
            double throttle = Math.clamp(engine.getEffectiveThrottle(), 0, 1);
            if (throttle <= 0.001) continue;
            // Brightness and radius grow with throttle; wider engines reach further.
            int brightness = (int) Math.round(8 + 7 * Math.sqrt(throttle));
            // Reach is (5 + 7·√throttle)·√width, with width at least 1, capped at 18. Throttle
            // 0.25 and width 4 give 8.5·2 = 17, while width 9 would give 25.5 and is capped.
            double radius = Math.min(18, (5 + 7 * Math.sqrt(throttle)) * Math.sqrt(Math.max(1, engine.width)));
            Vec3 exhaust = engine.getParticleDebugExhaustDirectionLocal().normalize();
            Vec3 nozzle = engine.getParticleDebugNozzlePositionLocal();
            // Two lights sit at 0.35 and 1.75 blocks down the exhaust direction from the nozzle.
            for (double offset : new double[]{0.35, 1.75}) {
                Vec3 local = nozzle.add(exhaust.scale(offset));
                Vec3 scene = source.body == null ? local : pose(source.body, 1).transformPosition(local);
                // The engine's own sub-level gets the light in local coordinates, with no bounds
                // test.
                if (source.body != null) result.add(new Light(source.body.getUniqueId(), quantize(local), brightness, radius));
                // The main-level copy is added only where that chunk is loaded.
                if (level.hasChunkAt(BlockPos.containing(scene))) result.add(new Light(WORLD, quantize(scene), brightness, radius));
                if (container != null) for (ClientSubLevel other : container.getAllSubLevels()) {
                    if (other == source.body || other.isRemoved()) continue;
                    Vec3 point = pose(other, 1).transformPositionInverse(scene);
                    BoundingBox3ic bounds = other.getPlot().getBoundingBox();
                    // Other sub-levels get a copy when the point lies within their plot bounds
                    // grown by the light's reach.
                    if (!(point.x < bounds.minX() - radius) && !(point.x > bounds.maxX() + radius) && !(point.y < bounds.minY() - radius) && !(point.y > bounds.maxY() + radius) && !(point.z < bounds.minZ() - radius) && !(point.z > bounds.maxZ() + radius))
                        result.add(new Light(other.getUniqueId(), quantize(point), brightness, radius));
                }
            }
        }
    }

    /**
     * Add the lights of one scanner beam: one at the origin, one part-way towards the second edge, and one at each
     * edge's end, each clipped at the first collision.
     */
    private static void addScan(List<Light> result, ClientLevel level, UUID body, Vec3 origin, List<Vec3> edges, double strength) {
        // With strength 1 the origin, middle and edge lights get levels 7, 10 and 12, with reaches
        // 2.5, 4 and 4.5.
        result.add(new Light(body, quantize(origin), (int) Math.round(7 * strength), 2.5));
        // Reads edges.get(1), so a beam needs at least two edges; the middle light is 55% of the
        // way from the origin towards that edge, then clipped.
        Vec3 middle = scanEnd(level, origin, origin.lerp(edges.get(1), 0.55));
        result.add(new Light(body, quantize(middle), (int) Math.round(10 * strength), 4));
        for (Vec3 end : edges) {
            Vec3 hit = scanEnd(level, origin, end);
            result.add(new Light(body, quantize(hit), (int) Math.round(12 * strength), 4.5));
        }
    }

    /** Clip the beam to the first physical collision, or stop before the first unloaded chunk. */
    static Vec3 scanEnd(BlockAndTintGetter level, Vec3 origin, Vec3 end) {
        // Samples every quarter block, e.g. a 10-block beam takes 40 samples; if the origin equals
        // the end, the loop does not run and end is returned.
        int steps = (int) Math.ceil(origin.distanceTo(end) * 4);
        BlockPos last = BlockPos.containing(origin);
        Vec3 direction = end.subtract(origin).normalize();
        for (int i = 1; i <= steps; i++) {
            BlockPos p = BlockPos.containing(origin.lerp(end, i / (double)steps));
            // Consecutive samples in the same block are tested only once.
            if (p.equals(last)) continue;
            last = p;
            // On reaching an unloaded chunk, returns the previous sample point, which lies before
            // that chunk.
            if (level instanceof Level world && !world.hasChunkAt(p)) return origin.lerp(end, (i - 1) / (double)steps);
            VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
            if (shape.isEmpty()) continue;
            BlockHitResult hit = shape.clip(origin, end, p);
            // Pulls the hit point back 0.3 blocks toward the origin so the light sits in front of
            // the surface instead of inside the block.
            if (hit != null) return hit.getLocation().subtract(direction.scale(0.3));
        }
        return end;
    }

    /**
     * Snaps each axis to the nearest half block, e.g. 3.3 becomes 3.5; Math.rint sends ties to the
     * even half-step, so 1.25 becomes 1.0.
     */
    private static Vec3 quantize(Vec3 p) { return new Vec3(Math.rint(p.x * 2) / 2, Math.rint(p.y * 2) / 2, Math.rint(p.z * 2) / 2); }

    private static void invalidate(Light l) {
        BlockPos p = BlockPos.containing(l.position);
        // The reach is rounded up, so every block it touches falls within the section range.
        int radius = (int) Math.ceil(l.radius);
        // Shift binds more loosely than minus, so this is (x − r) >> 4, an exact floor division
        // even for negatives; x 20 with reach 5 covers sections 0 to 1.
        for (int x = p.getX() - radius >> 4; x <= (p.getX() + radius >> 4); x++) {
            for (int y = p.getY() - radius >> 4; y <= (p.getY() + radius >> 4); y++) {
                for (int z = p.getZ() - radius >> 4; z <= (p.getZ() + radius >> 4); z++) {
                    dirty.add(new Dirty(l.body, SectionPos.asLong(x, y, z)));
                }
            }
        }
    }

    /** Combine the canonical packed value with the brightest non-occluded dynamic source; never remove world light. */
    public static int light(int packed, BlockAndTintGetter level, BlockPos p) {
        // The low 16 bits hold block light in steps of 16, so 240 is already full level 15 and
        // nothing can raise it.
        int block = packed & 0xFFFF;
        if (block >= 240) return packed;
        // Inside a chunk build use the captured snapshot and its cache; otherwise use the live lights.
        Samples samples = sampling.get();
        List<Light> sources = samples == null ? lights : samples.lights;
        if (sources.isEmpty()) return packed;
        int cached = samples == null ? -1 : samples.values.get(p.asLong());
        // A cached value only ever raises the block part; sky light in the high bits is kept.
        if (cached >= 0) return (packed & ~0xFFFF) | Math.max(block, cached);
        int emission = 0;
        Vec3 target = Vec3.atCenterOf(p);
        for (Light l : sources) {
            double distance = target.distanceTo(l.position);
            // Falls off linearly to zero at the light's reach. A level 12 light with reach 12, 6
            // blocks away, gives 12·0.5·16 = 96.
            int value = (int) Math.max(0, l.level * (1 - distance / l.radius) * 16);
            // The occlusion walk is skipped for any light that could not beat the best found so
            // far.
            if (value <= emission) continue;
            if (clear(level, l.position, target)) emission = Math.max(emission, value);
        }
        // The result is cached even when it is 0, so occluded or unlit blocks are not sampled
        // again during this build.
        if (samples != null) samples.values.put(p.asLong(), emission);
        // Capped at 240, and never below the block light already present.
        return (packed & ~0xFFFF) | Math.min(240, Math.max(block, emission));
    }

    /// Validation fixture: with an empty snapshot, packed light must come back unchanged without world or position access.
    public static void validateEmptySampling() {
        // Runs only when the named system property is true, and throws otherwise.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
        Samples previous = sampling.get();
        sampling.set(EMPTY_SAMPLES);
        try {
            // Every low 16-bit value for a handful of high 16-bit values.
            for (int sky : new int[]{0, 16, 112, 240, 0xFFFF}) {
                for (int block = 0; block <= 0xFFFF; block++) {
                    int packed = (sky << 16) | block;
                    // Passing null level and position proves the empty path never reaches them,
                    // since any access would throw.
                    if (light(packed, null, null) != packed) throw new IllegalStateException("Empty dynamic lighting changed packed light");
                }
            }
        } finally {
            // The caller's snapshot is restored, or cleared if there was none, even when a check
            // fails.
            if (previous == null) sampling.remove();
            else sampling.set(previous);
        }
        StellarAscent.LOGGER.info("EMPTY DYNAMIC LIGHT SNAPSHOT PASSED: 327680 packed light values preserved without world/position access");
    }

    private static boolean clear(BlockAndTintGetter level, Vec3 from, Vec3 to) {
        double distance = from.distanceTo(to);
        // Steps every half block and checks only cells strictly between the light's cell and the
        // target cell, so neither end ever blocks.
        int steps = (int) Math.ceil(distance * 2);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos last = BlockPos.containing(from);
        BlockPos end = BlockPos.containing(to);
        for (int i = 1; i < steps; i++) {
            Vec3 q = from.lerp(to, i / (double)steps);
            p.set(q.x, q.y, q.z);
            if (p.equals(last) || p.equals(end)) continue;
            last = p.immutable();
            // A RenderChunkRegion cannot be queried outside its chunks; treat such cells as blocking.
            if (level instanceof RenderChunkRegion region) {
                RenderChunkRegionAccessor bounds = (RenderChunkRegionAccessor) region;
                // The region spans three chunks on each horizontal axis starting at its minimum
                // chunk; a cell outside that area counts as blocked.
                if (p.getX() >> 4 < bounds.stellarAscent$minChunkX() || p.getX() >> 4 > bounds.stellarAscent$minChunkX() + 2
                        || p.getZ() >> 4 < bounds.stellarAscent$minChunkZ() || p.getZ() >> 4 > bounds.stellarAscent$minChunkZ() + 2) return false;
            }
            // Only cells that block light fully (15) stop the light; partly opaque blocks let it
            // pass.
            if (level.getBlockState(p).getLightBlock(level, p) >= 15) return false;
        }
        return true;
    }

    /** Dynamic light at the entity's light probe, raised to at least the entity's own emission. */
    public static int entityLight(int packed, Entity entity, float partial) {
        Vec3 point = probe(entity, partial);
        SubLevel sub = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
        // The local player in a cabin is sampled in the ship's space instead of the tracked
        // sub-level's space.
        if (entity == Minecraft.getInstance().player && entity instanceof Player player && ClientSpacewalk.cabin(player))
            sub = ClientSpacewalk.ship();
        if (sub != null) point = pose(sub, partial).transformPositionInverse(point);
        int sampled = light(packed, entity.level(), BlockPos.containing(point));
        // Shifting by 4 turns the entity's own level into packed units, e.g. 10 becomes 160, which
        // then sets a floor on the result.
        return (sampled & ~0xFFFF) | Math.max(sampled & 0xFFFF, emission(entity) << 4);
    }

    static Vec3 probe(Entity entity, float partial) {
        // Applies only to the local player while in a cabin; otherwise, or with no cabin eye,
        // falls back to the vanilla light probe.
        if (entity == Minecraft.getInstance().player && entity instanceof Player player
                && ClientSpacewalk.cabin(player)) {
            // In the cabin, sample at the cabin eye position when one is available.
            Vec3 eye = ClientSpacewalk.cabinEye(partial, entity.getEyeHeight());
            if (eye != null) return eye;
        }
        return entity.getLightProbePosition(partial);
    }

    private static Pose3dc pose(SubLevel body, float partial) {
        // Client sub-levels use the interpolated render pose; any other sub-level uses its logical
        // pose and ignores partial.
        return body instanceof ClientSubLevel client ? client.renderPose(partial) : body.logicalPose();
    }
    private DynamicLights() {}
}
