package com.obrolio.stellarascent.world.huge;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.PlanetFramePacket;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.physics.PlanetPlayerFrame;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import gravitychanger.api.GravityChangerAPI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private static HugeWorldRuntime runtime;
    private final ServerLevel level;
    private final Map<UUID, Traveller> players = new HashMap<>();
    private final List<Window> windows = new ArrayList<>();
    private static final class Warmup { final Window window; long touched; long sequence; long proofChecked; HugeFramePacket proof; boolean acknowledged;
        Set<PageKey> portalRequired = Set.of();
        Warmup(Window window, long touched) { this.window = window; this.touched = touched; } Window window() { return window; } long touched() { return touched; } }
    private final Map<UUID, Warmup> approaches = new HashMap<>();
    private long portalSequence;
    private record PortalWarmup(UUID player, UUID window, PageKey page) {}
    private final Map<PortalWarmup, Warmup> portalWarmups = new HashMap<>();
    private static final ThreadLocal<Habitat> scanHabitat = new ThreadLocal<>();
    public record PortalWindow(UUID id, int planet, HugeSurfaceFrame frame, NativePatchScene scene) { public ServerSubLevel body() { return scene == null ? null : scene.body(); }
        public Habitat habitat() { return scene == null ? null : new Habitat(id, planet, frame, scene); }
        public HugeFramePacket view() { return new HugeFramePacket(4, id, 0, planet, frame.patch(), body() == null ? HugeFramePacket.NONE : body().getUniqueId(), vec(frame.localToScene(new Vector3d())), frame.bodyToSceneRotation().mul(frame.patch().orientation()), List.of()); } }

    private static void hold(ServerPlayer p, Traveller t) {
        // Players neither in an active window nor in a ship are frozen with zero gravity so they
        // do not fall while the terrain has not loaded.
        if (t.active == null && HugeShipPhysics.occupied(p) == null) {
            NativeBoatLogin.hold(p);
            p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0;
            GravityChangerAPI.setBaseGravityDirection(p, Direction.DOWN);
            GravityChangerAPI.setBaseGravityStrength(p, 0);
            p.setNoGravity(true);
            return;
        }
    }

    public static Vec3 observer(ServerPlayer p) {
        // A fake player during a habitat scan uses that scan's frame, not a Traveller.
        if (p instanceof FakePlayer && scanHabitat.get() != null) return vec(scanHabitat.get().frame().sceneToAU(vector(p.position())));
        HugeWorldRuntime r = get(p.serverLevel());
        Traveller t = r.players.get(p.getUUID());
        if (t != null && t.active != null) return vec(t.active.frame().sceneToAU(vector(p.position())));
        int planet = UniverseTravel.planet(p);
        var e = UniverseRegistry.entry(planet);
        var s = UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
        Vector3d point = t != null && t.destination != null ? t.destination
                : new Vector3d(0, HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent() + 512, 0);
        return new Vec3(s.x(), s.y(), s.z()).add(UniverseTravel.rotate(HugePlanetDynamics.orientation(p.serverLevel(), planet, p.serverLevel().getGameTime()), vec(point)).scale(1.0 / WorldScale.HUGE.blocksPerAU()));
    }

    public static Quaterniond sceneToCosmic(ServerPlayer p) {
        if (p instanceof FakePlayer && scanHabitat.get() != null) return scanHabitat.get().frame().sceneToCosmic();
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        // A traveller with no active window keeps the orientation stored on arrival.
        return t == null ? new Quaterniond() : t.active != null ? t.active.frame().sceneToCosmic() : new Quaterniond(t.arrivalView);
    }

    /** True when origin is the pose of the body of the player's approach, active or pending window. */
    public static boolean tracks(ServerPlayer p, Vector3dc origin) {
        if (runtime == null || !enabled(p)) return false;
        Warmup warm = runtime.approaches.get(p.getUUID());
        // Both positions must match within 0.001 blocks (squared distance below 1e-6).
        if (warm != null && warm.window().scene.body() != null
                && warm.window().scene.body().logicalPose().position().distanceSquared(origin) < 1.0e-6) return true;
        Traveller t = runtime.players.get(p.getUUID());
        if (t == null) return false;
        for (Window w : new Window[] { t.active, t.pending })
            if (w != null && w.scene.body() != null
                    && w.scene.body().logicalPose().position().distanceSquared(origin) < 1.0e-6) return true;
        return false;
    }

    public static void leave(ServerPlayer p) { leave(p, true); }
    public static void logout(ServerPlayer p) { leave(p, false); }

    private static boolean interactionPaused(Player p) {
        if (!(p instanceof ServerPlayer server) || !enabled(server) || runtime == null) return false;
        Traveller t = runtime.players.get(p.getUUID());
        // A player is paused while waiting for an active window, during a checkpoint, or while
        // waiting on a binding.
        return t != null && (t.active == null || t.checkpointing || t.bindingWait);
    }

    private static void resumeForInteraction(Player player) {
        if (!(player instanceof ServerPlayer p) || runtime == null || !enabled(p)) return;
        Traveller t = runtime.players.get(p.getUUID());
        if (t == null || t.active == null) return;
        // During a spawn, a portal transfer or a pending window on another planet, an interaction
        // does not cancel the handoff.
        if (t.pending != null && (t.spawn || t.portalTransfer || t.pending.planet != t.active.planet))
            return;
        // Each interaction pushes the next checkpoint 60 ticks away, so steady mining keeps the
        // terrain swap from starting.
        t.checkpointWait.defer(p.tickCount, 60);
        if (t.pending != null || t.checkpointing || t.active.scene.paused())
            runtime.cancelCheckpoint(p, t, "player interaction", 60);
    }

    private void cancelCheckpoint(ServerPlayer player, Traveller owner, String reason,
            int delay) {
        Window source = owner.active;
        if (source == null) return;
        for (var entry : players.entrySet()) {
            Traveller t = entry.getValue();
            // Only travellers sharing this active window and holding a pending one are rolled
            // back; the owner's pending state is reset this way too.
            if (t.active != source || t.pending == null) continue;
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(entry.getKey());
            Window next = t.pending;
            t.pending = null;
            t.sent = null;
            t.acknowledged = false;
            t.checkpointing = false;
            t.warmCommit = false;
            t.heldPosition = null;
            t.handoffView = List.of();
            t.handoffCaptured = false;
            t.handoffPriority.clear();
            // An offline traveller's delay is measured against the triggering player's tick count.
            t.checkpointWait.defer(p == null ? player.tickCount : p.tickCount, delay);
            travel(p == null ? player : p).remove("Entering");
            next.occupants.remove(entry.getKey());
            // A pending window retires only when no one is entering it and no traveller still has
            // it as active.
            if (next.occupants.isEmpty()
                    && players.values().stream().noneMatch(other -> other.active == next)) next.retire();
            if (p != null) PacketDistributor.sendToPlayer(p, new HugeFramePacket(6, next.id, t.sequence += 1, next.planet, next.scene.patch(),
                    next.scene.body() == null ? HugeFramePacket.NONE : next.scene.body().getUniqueId(),
                    vec(next.scene.anchor()), next.scene.orientation(), List.of()));
            if (p != null) UniverseService.send(p);
        }
        owner.checkpointing = false;
        source.scene.paused(false);
        // Cancels caused by player interaction are logged only when hugeClientValidation is set,
        // since they happen on every click during a handoff.
        if (!reason.equals("player interaction") || Boolean.getBoolean("stellarascent.hugeClientValidation"))
            StellarAscent.LOGGER.info("Terrain preparation cancelled safely: {}; active edits resumed", reason);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void startMiningDuringHandoff(PlayerInteractEvent.LeftClickBlock e) {
        resumeForInteraction(e.getEntity());
    }

    private static boolean movingHullBlock(Player p, BlockPos pos) {
        SubLevel body = Sable.HELPER.getContaining(p.level(), pos);
        if (body == null) body = HandPush.body(p.level(), pos);
        return body != null && !body.isRemoved();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakDuringHandoff(BlockEvent.BreakEvent e) {
        resumeForInteraction(e.getPlayer());
        // A break is cancelled only while the traveller is paused and the block is not on a live
        // moving hull, is not within cabin reach and the jetpack is not active.
        if (interactionPaused(e.getPlayer()) && !movingHullBlock(e.getPlayer(), e.getPos())
                && !CabinInteraction.canReach(e.getPlayer(), e.getPos(), 1.0)
                && !SpaceJetpack.active(e.getPlayer())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useDuringHandoff(PlayerInteractEvent.RightClickBlock e) {
        resumeForInteraction(e.getEntity());
        if (interactionPaused(e.getEntity()) && !movingHullBlock(e.getEntity(), e.getPos())
                && !CabinInteraction.canReach(e.getEntity(), e.getPos(), 1.0)
                && !SpaceJetpack.active(e.getEntity())) e.setCanceled(true);
    }

    private static void leave(ServerPlayer p, boolean notify) {
        HugeSpacewalk.end(p);
        if (runtime == null) return;
        Traveller t = runtime.players.remove(p.getUUID());
        if (t == null) return;
        t.handoffPriority.clear();
        for (Window w : new Window[] { t.active, t.pending }) if (w != null) {
            w.occupants.remove(p.getUUID());
            // Unlike cancelCheckpoint, leave keeps an empty window alive while its body has a
            // camera lease.
            if (w.occupants.isEmpty() && !cameraLeased(w.scene.body()))
                w.retire();
        }
        PlanetPlayerFrame.forget(p);
        if (notify) PacketDistributor.sendToPlayer(p, HugeFramePacket.space());
    }

    public static void prewarmPortal(ServerPlayer p, UUID windowId, Vector3d point) {
        if (runtime == null) return;
        HugeWorldRuntime r = runtime;
        Window w = r.windows.stream().filter(v -> v.id.equals(windowId) && !v.retiring)
                .findFirst().orElse(null);
        if (w == null) return;
        // Keep the target window previewed for the next 200 ticks.
        w.portalPreviewUntil = p.serverLevel().getGameTime() + 200;
        // Pages covering a box of 3 blocks each way around the point.
        LinkedHashSet<PageKey> required = new LinkedHashSet<>();
        // Each of the 8 corners takes -3 or +3 on one axis per bit of the index, so corner 5 (bits
        // 1 and 4 set) maps to (+3, -3, +3); the pages under all eight corners cover the whole
        // box.
        for (int corner = 0; corner < 8; corner++) {
            required.addAll(w.required(new Vector3d(point).add(w.scene.patch().face().toBody(
                    (corner & 1) == 0 ? -3 : 3, (corner & 2) == 0 ? -3 : 3,
                    (corner & 4) == 0 ? -3 : 3))));
        }
        w.portalDemand(point, required);
        if (!w.ready(required)) return;
        // Warmups are cached per player, window and page; stale ones expire after 200 ticks.
        PortalWarmup key = new PortalWarmup(p.getUUID(), windowId,
                address(w.scene.patch().surface(), w.scene.patch().surface().fromBody(point)));
        // Warmups expire when their window is retiring or they were untouched for more than 200
        // ticks; this sweep also covers other players' entries.
        r.portalWarmups.entrySet().removeIf(e -> e.getValue().window.retiring
                || p.serverLevel().getGameTime() - e.getValue().touched > 200);
        Warmup warm = r.portalWarmups.get(key);
        if (warm == null) {
            warm = new Warmup(w, 0);
            r.portalWarmups.put(key, warm);
        }
        warm.touched = p.serverLevel().getGameTime();
        UUID bodyId = w.scene.body() == null ? HugeFramePacket.NONE : w.scene.body().getUniqueId();
        // An acknowledged proof for the same body and page set is not rebuilt for 20 ticks after
        // it was last checked, so collision proofs are not recomputed every tick.
        if (warm.acknowledged && warm.proof != null && warm.proof.body().equals(bodyId)
                && warm.portalRequired.equals(required) && warm.touched - warm.proofChecked < 20) return;
        warm.portalRequired = java.util.Set.copyOf(required);
        warm.proofChecked = warm.touched;
        List<SectionProof> proofs = w.scene.scene() == null ? List.of()
                : w.scene.scene().collisionProofs(required);
        // More than 128 section proofs is not sent as a warmup proof; the call returns before the
        // packet is built, so the portal stays unready until fewer sections are required.
        if (proofs.size() > 128) return;
        // A new proof resets acknowledgement; the client must confirm it again before crossPortal
        // or portalReady will accept this warmup.
        if (warm.proof == null || !warm.proof.body().equals(bodyId)
                || !warm.proof.sections().equals(proofs)) {
            warm.acknowledged = false;
            // Portal proofs take sequence numbers from 1_000_001 upward, kept apart from the
            // per-traveller sequences used by the other frame packets.
            warm.proof = new HugeFramePacket(5, w.id, 1_000_000 + ++r.portalSequence, w.planet,
                    w.scene.patch(), bodyId, vec(w.scene.anchor()),
                w.scene.orientation(), proofs);
        }
        if (!warm.acknowledged) {
            // Resend the proof until the client acknowledges it.
            if (w.scene.scene() != null) w.scene.scene().flushPackets(128);
            PacketDistributor.sendToPlayer(p, warm.proof);
        }
    }
    public static boolean crossPortal(ServerPlayer p, UUID windowId, Vector3d point, Vec3 look, Vec3 velocity) {
        if (runtime == null) return false;
        HugeWorldRuntime r = runtime;
        Window w = r.windows.stream().filter(v -> v.id.equals(windowId) && !v.retiring)
                .findFirst().orElse(null);
        if (w == null) return false;
        List<PageKey> required = w.required(point);
        if (!w.ready(required)) return false;
        List<SectionProof> current = w.scene.scene() == null ? List.of()
                : w.scene.scene().collisionProofs(required);
        UUID bodyId = w.scene.body() == null ? HugeFramePacket.NONE : w.scene.body().getUniqueId();
        // The crossing needs an acknowledged proof for this player and window whose sections cover
        // the sections computed now; a stale or unconfirmed proof refuses the crossing and leaves
        // the player in place.
        Warmup warm = r.portalWarmups.entrySet().stream()
                .filter(e -> e.getKey().player.equals(p.getUUID()) && e.getKey().window.equals(windowId))
                .map(Map.Entry::getValue).filter(v -> v.acknowledged && v.proof != null
                        && v.proof.body().equals(bodyId) && SectionProof.covers(v.proof.sections(), current))
                .findFirst().orElse(null);
        if (warm == null) return false;
        // The old travel state is dropped before the new Traveller is set up, so the player never
        // sits in two windows' occupants at once.
        leave(p, false);
        Traveller t = new Traveller();
        t.pending = w;
        t.destination = new Vector3d(point);
        t.direction = look;
        t.velocity = velocity;
        t.spawn = true;
        t.portalTransfer = true;
        // The acknowledged proof is kept as the sent frame, so commit can go ahead without another
        // round trip to the client.
        t.sent = warm.proof; w.occupants.add(p.getUUID()); r.players.put(p.getUUID(), t);
        // The motion packet is sent after commit so the client gets the velocity commit set, not
        // one from before the crossing.
        travel(p).putBoolean("Transit", false); r.commit(p, t); p.connection.send(new ClientboundSetEntityMotionPacket(p));
        // Validation runs only when the stellarascent.hugeClientRepairs system property is true;
        // it throws if commit left the player without gravity or with a velocity off from the
        // requested one by more than 1e-4 per tick.
        if (Boolean.getBoolean("stellarascent.hugeClientRepairs")) {
            if (p.isNoGravity() || GravityChangerAPI.getBaseGravityStrength(p) <= 0) throw new IllegalStateException("Portal crossing lost destination gravity");
            if (p.getDeltaMovement().distanceToSqr(velocity) > 1.0e-8) throw new IllegalStateException("Portal crossing lost motion");
            StellarAscent.LOGGER.info("PORTAL CONTINUOUS CROSSING PASSED: speed={}, gravity={}, target={}",
                    velocity.length(), GravityChangerAPI.getBaseGravityStrength(p), windowId);
        }
        return true;
    }

    public static boolean portalReady(ServerPlayer p, UUID windowId, Vector3d point) {
        if (runtime == null) return false;
        Window w = runtime.windows.stream().filter(v -> v.id.equals(windowId) && !v.retiring)
                .findFirst().orElse(null);
        if (w == null || !w.ready(w.required(point))) return false;
        // Ready once the player holds an acknowledged proof covering the current sections.
        List<SectionProof> proof = w.scene.scene() == null ? List.of()
                : w.scene.scene().collisionProofs(w.required(point));
        UUID bodyId = w.scene.body() == null ? HugeFramePacket.NONE : w.scene.body().getUniqueId();
        return runtime.portalWarmups.entrySet().stream().anyMatch(e -> e.getKey().player.equals(p.getUUID())
                && e.getKey().window.equals(windowId) && e.getValue().acknowledged
                && e.getValue().proof != null && e.getValue().proof.body().equals(bodyId)
                && SectionProof.covers(e.getValue().proof.sections(), proof));
    }

    public static boolean crossGatewayShip(ServerSubLevel ship, UUID windowId,
            org.joml.Quaterniond rotation, Vector3d translation) {
        return crossGatewayShip(ship, windowId, rotation, translation, new Vector3d(), new Vector3d());
    }

    public static boolean crossGatewayShip(ServerSubLevel ship, UUID windowId,
            org.joml.Quaterniond rotation, Vector3d translation, Vector3d velocityShift,
            Vector3d spinShift) {
        PortalWindow target = portalWindow(windowId);
        if (target == null) return false;

        List<ServerPlayer> riders = ship.getLevel().players().stream()
                .filter(rider -> HugeShipPhysics.occupied(rider) == ship).toList();
        HashMap<UUID, Vector3d> points = new HashMap<>();
        HashMap<UUID, Vec3> looks = new HashMap<>();
        HashMap<UUID, Vec3> velocities = new HashMap<>();
        HashMap<UUID, Runnable> cabins = new HashMap<>();
        Vector3d oldCenter = ship.logicalPose().transformPosition(new Vector3d(ship.getMassTracker().getCenterOfMass()));
        // Every rider must be portal-ready before the ship is moved.
        for (ServerPlayer p : riders) {
            Vector3d at = rotation.transform(vector(p.position())).add(translation);
            Vector3d point = target.frame().sceneToBody(at);
            if (!portalReady(p, windowId, point)) return false;
            // A rider's extra velocity is the ship's linear shift plus spin crossed with the
            // rider's offset from the old centre of mass, the rigid-body velocity at that point.
            Vector3d pointShift = new Vector3d(velocityShift).add(
                    new Vector3d(spinShift).cross(
                            rotation.transform(vector(p.position()).sub(oldCenter))));
            points.put(p.getUUID(), point);
            looks.put(p.getUUID(), UniverseTravel.rotate(rotation, p.getLookAngle()));
            velocities.put(p.getUUID(), UniverseTravel.rotate(rotation, p.getDeltaMovement())
                    .add(p.isPassenger() ? Vec3.ZERO
                    : vec(new Vector3d(pointShift).mul(0.05))));
            if (HugeSpacewalk.cabin(p)) cabins.put(p.getUUID(), HugeSpacewalk.gatewayTransfer(
                    p, windowId, rotation, vec(pointShift)));
        }
        // Riders were checked above, so a rider failing to cross after the ship moved is an error.
        if (!HugeShipPhysics.throughGateway(ship, target, rotation, translation,
                velocityShift, spinShift)) return false;
        for (ServerPlayer p : riders) {
            // The spacewalk ends before crossing because crossPortal calls leave, which would end
            // it anyway; a cabin transfer captured earlier runs after the crossing.
            HugeSpacewalk.end(p);
            if (!crossPortal(p, windowId, points.get(p.getUUID()), looks.get(p.getUUID()),
                    velocities.get(p.getUUID()))) {
                throw new IllegalStateException("Prepared spacecraft occupant lost portal receipt");
            }
            if (cabins.containsKey(p.getUUID())) cabins.get(p.getUUID()).run();
            else {
                ((EntityMovementExtension) p).sable$setTrackingSubLevel(ship);
                PacketDistributor.sendToPlayer(p, new PlanetFramePacket(
                        ship.getUniqueId(), true));
            }
            p.setPortalCooldown();
        }
        return true;
    }
}
