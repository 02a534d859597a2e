package com.obrolio.stellarascent.world.huge;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFrameAckPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.HugeFrameViewDemandPacket;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private static HugeWorldRuntime runtime;

    private final ServerLevel level;
    private final VanillaSourceLevels sources;
    private final ColumnPageSource columns;
    private final HugeTerrainGenerator generator;
    private final NativePagePalettes palettes;

    private static final class Warmup {
        final Window window;
        long touched;

        Warmup(Window window, long touched) {
            this.window = window;
            this.touched = touched;
        }

        Window window() { return window; }
        long touched() { return touched; }
        long sequence;
        long proofChecked;
        HugeFramePacket proof;
        boolean acknowledged;
        Set<PageKey> portalRequired = Set.of();
    }

    private record PortalWarmup(UUID player, UUID window, PageKey page) {}
    private void shipApproach(ServerPlayer p, Traveller t) {
        // Throttles to one evaluation per four player ticks; a negative difference, where
        // tickCount has gone back, forces a fresh evaluation.
        if (t.approachTick != Integer.MIN_VALUE && p.tickCount - t.approachTick >= 0 && p.tickCount - t.approachTick < 4) return;
        t.approachTick = p.tickCount;
        // No handover is attempted while a launch spin is in progress.
        if (t.active.launchSpin != null) return;
        ServerSubLevel ship = HugeShipPhysics.occupied(p);
        // Holds off while a pending window targets a different planet than the active one.
        if (ship == null || t.pending != null && t.pending.planet != t.active.planet) return;
        HugeSurfaceFrame frame = t.active.frame();
        UniverseSavedData saved = UniverseSavedData.get(level);
        UniverseRegistry.Entry owner = UniverseRegistry.entry(t.active.planet);
        OrbitalGravity.State own = saved.bodyNow(owner.system(), owner.body(), level.getGameTime());
        Vec3 from = vec(frame.sceneToAU(ship.logicalPose()
                .transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()))));
        Vec3 relative = vec(frame.relativeVelocityToAU(HugeShipPhysics.flightVelocity(ship)));
        // Builds the ship's inertial velocity in AU; a remote patch adds no spin from the current
        // planet.
        Vec3 v = OrbitalField.inertialVelocity(relative,
                        frame.patch().remote() ? Vec3.ZERO
                                : HugePlanetDynamics.angularVelocity(level, t.active.planet),
                        from.subtract(CollisionPhysics.position(own)), CollisionPhysics.velocity(own))
                .add(vec(frame.transportVelocity()));
        int target = -1;
        Vector3d bodyPoint = null, warmPoint = null;
        double earliest = Double.POSITIVE_INFINITY;
        boolean enter = false;
        for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(owner.system())) {
            // Considers only other bodies in the same system that have terrain at the current
            // saved time.
            if (entry.planet() == t.active.planet
                    || !StellarSurface.terrain(entry.spec(), saved.seconds())) continue;
            OrbitalGravity.State state = saved.bodyNow(entry.system(), entry.body(), level.getGameTime());
            if (state.mass() <= 0.0) continue;
            Quaterniond inverse = HugePlanetDynamics.orientation(level, entry.planet(), level.getGameTime()).conjugate();
            // Turns the ship position into the target's body-fixed frame, in blocks.
            Vector3d a = inverse.transform(vector(from.subtract(CollisionPhysics.position(state))))
                    .mul(WorldScale.HUGE.blocksPerAU());
            Vec3 targetVelocity = OrbitalField.relativeVelocity(
                    v, HugePlanetDynamics.angularVelocity(level, entry.planet()),
                    from.subtract(CollisionPhysics.position(state)), CollisionPhysics.velocity(state));
            Vector3d delta = new Quaterniond(inverse).transform(vector(targetVelocity))
                    .mul(WorldScale.HUGE.blocksPerAU());
            double radius = HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent();
            CubeSurface surface = new CubeSurface(entry.planet(), (long)radius);
            double height = surface.fromBody(a).height();
            // Casts eight ticks of relative motion against a sphere 2048 blocks beyond the half
            // extent.
            var hit = SweptBodyContact.cast(a, new Vector3d(a).fma(8.0, delta), radius + 2048.0);
            // With no hit, a body counts only if the ship already sits between 192 blocks below
            // and 1536 blocks above its surface; a NaN height is rejected.
            if (hit == null && (!(height >= -192.0) || !(height < 1536.0))) continue;
            // Being inside the band scores 0, which ranks ahead of any hit, so the earliest
            // contact wins and ties keep the first body found.
            double score = hit == null ? 0.0 : hit.fraction();
            if (score >= earliest) continue;
            earliest = score;
            target = entry.planet();
            bodyPoint = a;
            // The warm point uses a tighter cast 32 blocks beyond the surface, then projects onto
            // the dominant cube face at surface height.
            hit = SweptBodyContact.cast(a, new Vector3d(a).fma(8.0, delta), radius + 32.0);
            Vector3d projected = hit == null ? new Vector3d(a) : new Vector3d(a).fma(8.0 * hit.fraction(), delta);
            var face = CubeSurface.Face.dominant(projected);
            Vector3d local = face.fromBody(projected);
            warmPoint = face.toBody(local.x, radius, local.z);
            // Entry requires being below 1536 blocks or a cube crossing within 0.1 ticks of
            // motion.
            enter = height < 1536.0
                    || HugeEntryGeometry.firstCubeEntry(a, new Vector3d(a).fma(0.1, delta), radius + 1536.0) >= 0.0;
        }
        if (target < 0) {
            t.approachTarget = -1;
            return;
        }
        t.approachTarget = target;
        prewarm(p, target, warmPoint);
        if (!enter) return;
        // A pending window for another handover is retired and the active scene resumes before the
        // new prepare.
        if (t.pending != null) {
            t.pending.occupants.remove(p.getUUID());
            t.pending.retire();
            t.pending = null;
            t.active.scene.paused(false);
        }
        prepare(p, t, target, bodyPoint);
        StellarAscent.LOGGER.info("Ship destination handover: {} -> {} ship={}", owner.spec().name(),
                UniverseRegistry.entry(target).spec().name(), ship.getUniqueId());
    }

    private void findSpawn(ServerPlayer p, Traveller t) throws Exception {
        int planet = UniverseTravel.planet(p);
        generator.register(planet);
        if (t.spawnFace == CubeSurface.Face.TOP) {
            HugePlanetDynamics.get(level).startingDay(level, planet);
        }
        Optional<Vector3d> procedural = generator.proceduralSpawn(planet, t.spawnFace);
        if (procedural.isPresent()) {
            prepare(p, t, planet, procedural.get());
            return;
        }
        if (t.searchColumn == null) {
            // Gives up after 256 probe columns; the search counter is not reset here, so a later
            // call throws at once.
            if (t.search >= 256) throw new IllegalStateException("No dry spawn in the bounded search; seed left unchanged");
            int n = t.search++;
            // Probes follow a golden-angle spiral: probe n sits at angle n times about 2.39996
            // radians and ring ceil(sqrt(n)) times 16 blocks, so probe 4 lands 32 blocks out and
            // probe 0 stays at the origin.
            int ring = (int)Math.ceil(Math.sqrt(n));
            double a = n * 2.399963229728653;
            long x = n == 0 ? 0 : Math.round(Math.cos(a) * ring * 16.0);
            long z = n == 0 ? 0 : Math.round(Math.sin(a) * ring * 16.0);
            t.searchAddress = new ColumnPageSource.Column(planet, t.spawnFace, x, z);
            t.searchColumn = columns.request(t.searchAddress);
            return;
        }
        // A request that has not finished yields for this tick and is checked again on the next
        // call.
        if (!t.searchColumn.isDone()) return;
        Map<Long, byte[]> bytes = t.searchColumn.join();
        TreeMap<Long, LevelChunkSection> sections = new TreeMap<>();
        for (Map.Entry<Long, byte[]> e : bytes.entrySet())
            sections.put(e.getKey(), palettes.decode(NativeTerrainPage.decode(e.getValue())));
        ColumnPageSource.Column address = t.searchAddress;
        t.searchColumn = null;
        // Scans a 4x4 grid of columns at local offsets 2, 5, 8 and 11 on both axes, top down from
        // height 250; each column stops at its first non-air block, whether that block is accepted
        // or rejected.
        for (int z = 2; z < 14; z += 3) for (int x = 2; x < 14; x += 3) for (int h = 250; h >= 0; h--) {
            LevelChunkSection section = sections.get(Math.floorDiv(h, 16L));
            if (section == null) continue;
            BlockState state = section.getBlockState(x, h & 15, z);
            if (state.isAir()) continue;
            // Water, leaves and logs reject the column at the first non-air block instead of
            // searching further down.
            if (!state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) break;
            Holder<Biome> biome = section.getNoiseBiome(x >> 2, (h & 15) >> 2, z >> 2);
            if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_RIVER)) break;
            EmptyBlockGetter getter = EmptyBlockGetter.INSTANCE;
            // The feet block must be a full collision cube with two air blocks above it; a missing
            // section counts as air.
            if (!state.isCollisionShapeFullBlock(getter, BlockPos.ZERO) || !airAt(sections, x, h + 1, z) || !airAt(sections, x, h + 2, z)) break;
            long radius = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).halfExtent();
            // The spawn point is the block centre, 1.01 blocks above the solid top so the feet
            // clear the surface; the column's u and v are page coordinates scaled by 16.
            prepare(p, t, planet, t.spawnFace.toBody(address.u() * 16L + x + 0.5, radius + h + 1.01, address.v() * 16L + z + 0.5));
            return;
        }
    }

    /**
     * Moves an arrival obstructed by terrain near the core to a safe point outside it.
     */
    private boolean recoverCoreSpawn(ServerPlayer p, Traveller t) {
        Window window = t.pending;
        var body = window.scene.body();
        NativePatchScene scene = window.scene.scene();
        if (body == null || scene == null) return false;
        double radius = window.scene.patch().surface().halfExtent();
        // Recovery applies only if the destination lies inside the recovery region at all; the
        // envelope test follows.
        if (CoreSpawnRecovery.outside(t.destination, radius, true) == null) return false;
        Vector3d at = body.logicalPose().transformPositionInverse(
                window.frame().bodyToScene(t.destination));
        double width = p.getBbWidth() * 0.5, height = p.getDimensions(Pose.STANDING).height();
        // The player box is shrunk slightly so that faces which only touch do not count as
        // intersecting.
        AABB envelope = new AABB(at.x - width, at.y, at.z - width,
                at.x + width, at.y + height, at.z + width).deflate(1.0E-6);
        ArrayList<AABB> blocks = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(
                envelope.minX, envelope.minY, envelope.minZ),
                BlockPos.containing(envelope.maxX, envelope.maxY, envelope.maxZ)))
            scene.collisionBoxes(pos, blocks);
        Vector3d safe = CoreSpawnRecovery.outside(t.destination, radius,
                blocks.stream().anyMatch(envelope::intersects));
        if (safe == null) return false;
        Vector3d old = new Vector3d(t.destination);
        // A safe point outside the current window rebuilds the handoff; otherwise the same window
        // is steered to it.
        if (!window.fits(safe)) {
            window.occupants.remove(p.getUUID());
            window.retire();
            t.pending = null;
            prepare(p, t, window.planet, safe);
        }
        else {
            t.destination = safe;
            window.demand(safe);
        }
        // Clears the sent packet and acknowledgement so a fresh prepare must be confirmed at the
        // new point.
        t.sent = null; t.acknowledged = false; t.velocity = Vec3.ZERO;
        StellarAscent.LOGGER.info("Recovered obstructed core arrival: planet={} from={} to={}; waiting for surface collision",
                window.planet, old, safe);
        return true;
    }

    private static boolean airAt(Map<Long, LevelChunkSection> sections, int x, int h, int z) {
        LevelChunkSection s = sections.get(Math.floorDiv(h, 16L));
        return s == null || s.getBlockState(x, h & 15, z).isAir();
    }

    private void sendPrepare(ServerPlayer p, Traveller t, List<PageKey> required) {
        // The source view is captured once per handoff, before the first prepare is sent.
        if (!t.handoffCaptured) {
            retainHandoffView(p, t);
            t.handoffCaptured = true;
        }
        NativePatchScene nativeScene = t.pending.scene.scene();
        List<SectionProof> proofs = nativeScene == null ? List.of() : nativeScene.collisionProofs(required);
        if (nativeScene != null) nativeScene.flushPackets(128);
        ServerSubLevel body = t.pending.scene.body();
        HugeFramePacket packet = new HugeFramePacket(1, t.pending.id,
                t.sequence, t.pending.planet, t.pending.scene.patch(),
                body == null ? HugeFramePacket.NONE : body.getUniqueId(),
                vec(t.pending.scene.anchor()), t.pending.scene.orientation(), proofs);
        // A prepare whose proofs are not covered by the last sent sections, or that names a
        // different body, gets a new sequence, so a stale acknowledgement cannot complete it.
        if (t.sent != null && (!SectionProof.covers(t.sent.sections(), proofs)
                || !t.sent.body().equals(packet.body()))) {
            t.sequence++; t.acknowledged = false;
            packet = new HugeFramePacket(packet.mode(), packet.session(), t.sequence, packet.planet(),
                    packet.patch(), packet.body(), packet.anchor(), packet.orientation(), proofs);
        }
        t.sent = packet;
        if (HandoffViewPriority.ENABLED) {
            t.handoffPriority.pages(priorityLease(t));
            t.pending.updateInterest();
        }
        PacketDistributor.sendToPlayer(p, packet);
    }

    /** Keeps the source window's resident pages in view while a same-planet handoff is prepared. */
    private void retainHandoffView(ServerPlayer p, Traveller t) {
        if (t.active == null || t.pending == null || t.active.planet != t.pending.planet) return;
        t.handoffView = HandoffPagePlan.retain(t.active.pager.residentKeys(),
                t.active.scene.patch(), t.pending.scene.patch(),
                t.active.frame().sceneToBody(vector(p.position())), p.clientInformation().viewDistance(),
                level.getMinBuildHeight(), level.getMaxBuildHeight(), t.active.scene::collisionEmpty);
        t.pending.updateInterest();
        if (Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            StellarAscent.LOGGER.info("NATIVE SERVER HANDOFF VIEW: source={} destination={} retainedPages={} knownAir={}",
                    t.active.id, t.pending.id, t.handoffView.size(),
                    t.handoffView.stream().filter(i -> i.priority() == 2).count());
        }
    }

    /**
     * Recomputes the retained view around the given body point when its center page or the view distance changes.
     */
    private void pruneRetainedView(ServerPlayer p, Traveller t, Vector3d point) {
        if (t.retainedView.isEmpty()) return;
        var patch = t.active.scene.patch();
        PageKey center = address(patch.surface(), patch.surface().fromBody(point));
        // View distance is clamped to the 2 to 32 range before it is compared, so client values
        // outside that range do not trigger a recompute.
        int distance = Math.clamp(p.clientInformation().viewDistance(), 2, 32);
        if (center.equals(t.retainedViewCenter) && distance == t.retainedViewDistance) return;
        t.retainedViewCenter = center;
        t.retainedViewDistance = distance;
        List<PageKey> keys = t.retainedView.stream().map(LocalPageWindow.Interest::key).toList();
        t.retainedView = HandoffPagePlan.retain(keys, patch, patch, point,
                distance, level.getMinBuildHeight(), level.getMaxBuildHeight(),
                t.active.scene::collisionEmpty);
        t.active.updateInterest();
    }

    /** A lease exists only while a published same-planet handoff's prepare packet still names its live body. */
    private static HandoffViewPriority.Lease priorityLease(Traveller t) {
        // Requires that the last packet was a mode-1 prepare for this pending session on the same
        // planet.
        if (t.active == null || t.pending == null || !t.pending.publish || t.sent == null
                || t.sent.mode() != 1 || !t.pending.id.equals(t.sent.session())
                || t.active.planet != t.pending.planet) return null;
        var body = t.pending.scene.body();
        // A removed or replaced body voids the lease even though the packet was sent.
        return body == null || body.isRemoved() || !body.getUniqueId().equals(t.sent.body()) ? null
                : new HandoffViewPriority.Lease(t.active.id, t.pending.id,
                t.sent.sequence(), body.getUniqueId());
    }

    /** Server queue only; selected pages remain members of the published set. */
    public static void prioritizeView(ServerPlayer p, HugeFrameViewDemandPacket packet) {
        if (!HandoffViewPriority.ENABLED || !enabled(p) || runtime == null || p.serverLevel() != runtime.level) return;
        Traveller t = runtime.players.get(p.getUUID());
        if (t == null || !t.handoffCaptured || t.handoffView.isEmpty()) return;
        HandoffViewPriority.Lease current = priorityLease(t);
        if (!t.handoffPriority.accept(current, packet.lease(), t.handoffView,
                packet.part(), packet.parts(), packet.pages())) return;
        t.pending.updateInterest();
        StellarAscent.LOGGER.info("HANDOFF VIEW PRIORITY ACCEPTED: source={} destination={} sequence={} body={} parts={} selected={} retained={}; unchanged page set, collision priority and exact receipt barrier",
                current.source(), current.destination(), current.sequence(), current.body(),
                packet.parts(), t.handoffPriority.pages(current).size(), t.handoffView.size());
    }

    public static void acknowledge(ServerPlayer p, HugeFrameAckPacket ack) {
        if (!enabled(p) || runtime == null) return;
        // An acknowledgement is matched by session, sequence and body against every stage in turn:
        // portal warmups, approach warmups, collision, binding and the pending prepare.
        for (Map.Entry<PortalWarmup, Warmup> entry
                : runtime.portalWarmups.entrySet()) {
            Warmup portal = entry.getValue();
            if (entry.getKey().player.equals(p.getUUID()) && portal.proof != null
                    && portal.proof.session().equals(ack.session())
                    && portal.proof.sequence() == ack.sequence()
                    && portal.proof.body().equals(ack.body())) portal.acknowledged = true;
        }
        Warmup warm = runtime.approaches.get(p.getUUID());
        if (warm != null && warm.proof != null && warm.proof.session().equals(ack.session())
                && warm.proof.sequence() == ack.sequence() && warm.proof.body().equals(ack.body()))
            warm.acknowledged = true;
        Traveller t = runtime.players.get(p.getUUID());
        if (t == null) return;
        if (t.active != null) {
            var body = t.active.scene.body();
            UUID id = body == null ? HugeFramePacket.NONE : body.getUniqueId();
            // A change of active body drops the cached collision packet so that it is rebuilt.
            if (t.collision.synchronizeBody(id)) t.collisionPacket = null;
        }
        if (t.collision.acknowledge(ack.session(), ack.sequence(), ack.body())) t.collisionPacket = null;
        if (t.binding != null && t.binding.session().equals(ack.session())
                && t.binding.sequence() == ack.sequence() && t.binding.body().equals(ack.body())) {
            t.bindingAcknowledged = true;
        }
        // A prepare acknowledgement is ignored unless a prepare is outstanding for a pending
        // window.
        if (t.sent == null || t.pending == null) return;
        if (t.sent.session().equals(ack.session()) && t.sent.sequence() == ack.sequence()
                && t.sent.body().equals(ack.body())) t.acknowledged = true;
    }

    /**
     * Collects the pager incarnation of each required page, skipping pages without a positive one.
     */
    private static Map<PageKey, Long> incarnations(Window window, Collection<PageKey> required) {
        // Insertion order follows the required collection.
        LinkedHashMap<PageKey, Long> result = new LinkedHashMap<>();
        for (PageKey key : required) {
            long value = window.pager.incarnation(key);
            if (value > 0L) result.put(key, value);
        }
        return result;
    }

    private SurfaceColumn surfaceSummary(ColumnPageSource.Column column) {
        SurfaceColumn actual = sources.surface(column);
        // Falls back to procedural terrain when no vanilla source surface exists for the column.
        return actual != null ? actual : generator.proceduralSurface(column);
    }
}
