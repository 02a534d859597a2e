package com.obrolio.stellarascent.world.huge;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.universe.FreefallFrame;
import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/// Runtime that manages players moving across huge planetary surfaces: logging players in,
/// spawning them, preparing surface windows for them, and pre-warming windows ahead of travel.
@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private static final int PAGE_RING = 2, MAX_WINDOWS = 16, MAX_PREWARM = 12;
    private final ServerLevel level;
    private final Map<UUID, Traveller> players = new HashMap<>();

    private final List<Window> windows = new ArrayList<>();
    private static final class Warmup {
        final Window window;
        long touched, sequence, proofChecked;
        HugeFramePacket proof;
        boolean acknowledged;
        Set<PageKey> portalRequired = Set.of();
        Warmup(Window window, long touched) {
            this.window = window;
            this.touched = touched;
        }
        Window window() {
            return window;
        }
        long touched() {
            return touched;
        }
    }
    private final Map<UUID, Warmup> approaches = new HashMap<>();
    public static void login(ServerPlayer p) {
        HugeWorldRuntime r = get(p.serverLevel());
        PacketDistributor.sendToPlayer(p, HugeFramePacket.space());
        // The spawn hold is cleared at every login so a stale hold from a previous session cannot
        // linger.
        p.getPersistentData().remove("StellarAscentSurfaceSpawnHold");
        if (ShipPassengers.login(p)) return;
        if (UniverseTravel.transit(p)) return;
        if (!StellarSurface.terrain(UniverseRegistry.entry(UniverseTravel.planet(p)).spec(),
                UniverseSavedData.get(p.serverLevel()).seconds())) { UniverseTravel.approach(p, UniverseTravel.planet(p)); return; }
        if (destroyed(p.serverLevel(), UniverseTravel.planet(p))) {
            UniverseTravel.evacuateDestroyed(p);
            return;
        }
        // The traveller is held at the current position until a window is ready.
        Traveller t = new Traveller(); t.spawn = true; t.heldPosition = vector(p.position()); r.players.put(p.getUUID(), t);
        CompoundTag saved = p.getPersistentData().getCompound("StellarHugeLocation");
        if (saved.contains("X")) {
            Vector3d point = new Vector3d(saved.getDouble("X"), saved.getDouble("Y"), saved.getDouble("Z"));
            if (point.isFinite()) {
                CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(UniverseTravel.planet(p)).spec(),
                        WorldScale.HUGE).surface(UniverseTravel.planet(p));
                // Older saves without InertialAxes infer it from height, treating points above the
                // threshold as saved in inertial axes.
                boolean wasRemote = saved.contains("InertialAxes") ? saved.getBoolean("InertialAxes")
                        : surface.fromBody(point).height() > 4.398046511104E12;
                boolean remote = CubeSurface.Patch.inertial(surface, point);
                // The saved point is rotated only when its saved frame and the frame needed now
                // disagree, so it lands in the axes the new patch uses.
                if (wasRemote != remote) {
                    Quaterniond spin = HugePlanetDynamics.orientation(p.serverLevel(), UniverseTravel.planet(p),
                            p.serverLevel().getGameTime());
                    if (wasRemote) spin.conjugate();
                    spin.transform(point);
                }
                NativeBoatLogin.login(p, point, surface);
                r.prepare(p, t, UniverseTravel.planet(p), point);
                // Launch state is restored only when a pending window was created and the save has
                // a launch tick; a missing initial velocity falls back to the saved velocity.
                if (saved.contains("LaunchTick") && t.pending != null) {
                    t.pending.launchOffset = new Vec3(saved.getDouble("LaunchX"), saved.getDouble("LaunchY"), saved.getDouble("LaunchZ"));
                    t.pending.launchVelocity = new Vec3(saved.getDouble("LaunchVX"), saved.getDouble("LaunchVY"), saved.getDouble("LaunchVZ"));
                    t.pending.launchTick = saved.getLong("LaunchTick");
                    t.pending.launchInitialVelocity = saved.contains("LaunchInitialVX")
                            ? new Vec3(saved.getDouble("LaunchInitialVX"), saved.getDouble("LaunchInitialVY"),
                                    saved.getDouble("LaunchInitialVZ")) : t.pending.launchVelocity;
                    t.pending.launchSpin = new Quaterniond(saved.getDouble("SpinX"), saved.getDouble("SpinY"), saved.getDouble("SpinZ"), saved.getDouble("SpinW"));
                }
                // Freefall is restored only for remote patches, and its tick restarts at the
                // current game time.
                if (saved.contains("FreefallX") && t.pending != null && t.pending.scene.patch().remote()) {
                    t.pending.freefall = new FreefallFrame();
                    t.pending.freefall.restore(new Vec3(saved.getDouble("FreefallX"), saved.getDouble("FreefallY"),
                            saved.getDouble("FreefallZ")), new Vec3(saved.getDouble("FreefallVX"),
                            saved.getDouble("FreefallVY"), saved.getDouble("FreefallVZ")),
                            new Vec3(saved.getDouble("FreefallAX"), saved.getDouble("FreefallAY"),
                            saved.getDouble("FreefallAZ")));
                    t.pending.freefallTick = p.serverLevel().getGameTime();
                }
            }
        }
        hold(p, t); UniverseService.send(p);
    }
    public static void spawn(ServerPlayer p, int planet) {
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(p.serverLevel()).seconds())) {
            UniverseTravel.approach(p, planet);
            return;
        }
        if (destroyed(p.serverLevel(), planet)) {
            p.sendSystemMessage(Component.literal("That body was destroyed by an impact."));
            return;
        }
        HugeWorldRuntime r = get(p.serverLevel()); leave(p);
        // The saved location is dropped so a spawn always starts fresh instead of restoring the
        // previous point.
        p.getPersistentData().remove("StellarHugeLocation"); CompoundTag travel = travel(p);
        travel.putInt("Planet", planet); travel.putBoolean("Transit", false); travel.remove("Entering");
        Traveller t = new Traveller(); t.spawn = true; t.heldPosition = vector(p.position()); r.players.put(p.getUUID(), t);
        PacketDistributor.sendToPlayer(p, HugeFramePacket.space()); hold(p, t);
    }
    private void prepare(ServerPlayer p, Traveller t, int planet, Vector3d bodyPoint) { prepare(p, t, planet, bodyPoint, null); }
    private void prepare(ServerPlayer p, Traveller t, int planet, Vector3d bodyPoint, Window retained) {
        t.handoffPriority.clear();
        t.handoffView = List.of();
        t.handoffCaptured = false;
        if (t.active != null && t.active.planet == planet) {
            CubeSurface.Patch patch = t.active.scene.patch();
            // When the active patch's rotating or inertial frame differs from the one the target
            // point needs, the point is rotated by the planet's current orientation, conjugated
            // when leaving an inertial patch.
            if (patch.remote() != CubeSurface.Patch.inertial(patch.surface(), bodyPoint)) {
                Quaterniond spin = HugePlanetDynamics.orientation(level, planet, level.getGameTime());
                if (patch.remote()) spin.conjugate();
                bodyPoint = spin.transform(new Vector3d(bodyPoint));
            }
        }
        Vector3d focus = bodyPoint;
        ServerSubLevel occupied = HugeShipPhysics.occupied(p);
        if (occupied != null) {
            CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).surface(planet);
            Vector3d step = new Vector3d();
            if (t.active != null && t.active.planet == planet) {
                HugeSurfaceFrame frame = t.active.frame();
                // The ship's velocity is divided by 20 to give one tick of movement, converted
                // into body coordinates so the window can be centred ahead of the ship.
                step = frame.sceneToBody(vector(p.position()).add(HugeShipPhysics.flightVelocity(occupied).div(20))).sub(frame.sceneToBody(vector(p.position())));
            }
            focus = ShipTerrainPlan.focus(surface, bodyPoint, step);
        }
        if (retained == null) {
            for (Window w : windows) {
                // Only a live window on the same planet that shares motion with the active one,
                // has the same layer and contains the focus is reused.
                if (w != t.active && !w.retiring && w.planet == planet && w.sharesMotion(t.active) && sameLayer(w, focus) && fits(w, focus)) {
                    retained = w;
                    break;
                }
            }
        }
        // A pre-warmed window is consumed only when moving to another planet or from no active
        // window; a same-planet move leaves the warmup in place.
        Warmup warm = t.active != null && t.active.planet == planet ? null : approaches.remove(p.getUUID());
        if (retained != null) {
            t.pending = retained; retained.scene.paused(false);
            if (warm != null && warm.window() != retained) warm.window().retire();
        } else if (warm != null && warm.window().planet == planet && fits(warm.window(), focus)) {
            t.pending = warm.window();
        } else {
            if (warm != null) warm.window().retire();
            // Retiring windows do not count toward the limit of 16; once reached, preparation
            // fails by throwing rather than creating another window.
            if (windows.stream().filter(w -> !w.retiring).count() >= MAX_WINDOWS) throw new IllegalStateException("Occupied surface-window limit reached");
            t.pending = new Window(planet, focus, t.active == null);
            // Launch and freefall state carry over only within the same planet, so a new window on
            // the same body keeps the ongoing motion.
            if (t.active != null && t.active.launchSpin != null && t.active.planet == planet) {
                t.pending.launchSpin = new Quaterniond(t.active.launchSpin); t.pending.launchOffset = t.active.launchOffset;
                t.pending.launchVelocity = t.active.launchVelocity; t.pending.launchInitialVelocity = t.active.launchInitialVelocity;
                t.pending.launchTick = t.active.launchTick;
            }
            if (t.active != null && t.active.freefall != null && t.pending.scene.patch().remote() && t.active.planet == planet) {
                t.pending.freefall = new FreefallFrame(); t.pending.freefall.restore(t.active.freefall.offset(), t.active.freefall.velocity(), t.active.freefall.acceleration());
                t.pending.freefallTick = t.active.freefallTick;
            }
            windows.add(t.pending);
        }
        if (occupied != null) t.pending.aircraftDemand(focus, focus, HugeShipPhysics.flightVelocity(occupied).length(), t.pending.scene.patch().surface().fromBody(bodyPoint).height());
        else t.pending.demand(focus);
        // View distance is clamped to 2 to 32 chunks.
        t.pending.occupants.add(p.getUUID()); t.pending.viewDistance = Math.clamp(p.clientInformation().viewDistance(), 2, 32);
        t.destination = new Vector3d(bodyPoint); t.direction = p.getLookAngle(); t.velocity = p.getDeltaMovement();
        t.sequence++; t.sent = null; t.acknowledged = false; t.checkpointing = false; t.checkpointWait.begin(p.tickCount, System.nanoTime());
        // Reusing the warmup's window keeps its proof's sequence and acknowledgement, so the
        // client need not be sent the frame again.
        if (warm != null && t.pending == warm.window() && warm.proof != null)
            { t.sequence = warm.proof.sequence(); t.sent = warm.proof; t.acknowledged = warm.acknowledged; }
        // Planet is recorded only on first entry; Entering marks that a window is being prepared.
        if (t.active == null) travel(p).putInt("Planet", planet);
        travel(p).putBoolean("Entering", true);
    }
    private static boolean fits(Window window, Vector3d point) {
        Vector3d p = window.scene.patch().fromBody(point);
        // The vertical band is 384 for End-layer patches and 80 otherwise, so a point well above
        // or below the patch origin forces a new window even when it lies inside the horizontal
        // 80-block square.
        double vertical = Math.abs(p.y) < (window.scene.patch().end() ? 384 : 80) ? 1 : 0;
        return CubeSurface.Face.dominant(point) == window.scene.patch().face() && Math.abs(p.x) < 80 && Math.abs(p.z) < 80 && vertical > 0;
    }
    private static boolean sameLayer(Window window, Vector3d point) {
        CubeSurface.Patch patch = window.scene.patch();
        double height = patch.surface().fromBody(point).height();
        return patch.remote() == CubeSurface.Patch.inertial(patch.surface(), point)
                && patch.inverted() == InteriorLayers.nether(height)
                && patch.end() == InteriorLayers.end(height);
    }
    public static void prewarm(ServerPlayer p, int planet, Vector3d point) {
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(p.serverLevel()).seconds()))
            return;
        if (!enabled(p) || !(UniverseTravel.transit(p) || HugeShipPhysics.ridden(p) != null || HugeSpacewalk.active(p))) return;
        HugeWorldRuntime r = get(p.serverLevel()); Warmup old = r.approaches.get(p.getUUID());
        // A warmup for another planet, or one whose window no longer contains the point, is
        // retired and replaced.
        if (old != null && (old.window().planet != planet || !fits(old.window(), point))) {
            old.window().retire(); r.approaches.remove(p.getUUID()); old = null;
        }
        if (old == null) {
            // The limit counts all windows, including retiring and occupied ones, so prewarming
            // stops first under load.
            if (r.windows.size() >= MAX_PREWARM) return;
            Window window = r.new Window(planet, point, true); r.windows.add(window);
            old = new Warmup(window, 0);
        }
        old.window().demand(point); old.touched = p.serverLevel().getGameTime(); r.approaches.put(p.getUUID(), old);
        Window w = old.window();
        List<PageKey> required = LocalPageWindow.around(w.scene.patch().surface(), w.scene.patch().surface().fromBody(point), PAGE_RING, PAGE_RING).stream().map(LocalPageWindow.Interest::key).toList();
        // Nothing is sent until every page in the ring is ready; after a proof exists, resends
        // happen only every tenth player tick.
        if (!w.ready(required) || old.proof != null && p.tickCount % 10 != 0) return;
        CubeSurface.Patch patch = w.scene.patch();
        // Proofs are only sent for section-aligned patches whose pages all lie on the patch's face.
        if ((patch.originU() & 0xfL) != 0 || (patch.originV() & 0xfL) != 0 || (patch.originHeight() & 0xfL) != 0 || required.stream().anyMatch(k -> k.face() != patch.face())) return;
        NativePatchScene scene = w.scene.scene();
        ServerSubLevel body = w.scene.body();
        List<SectionProof> proofs = scene == null ? List.of() : scene.collisionProofs(required);
        // More than 128 section proofs are never sent; the window keeps warming and is retried on
        // a later tick.
        if (proofs.size() > 128) return;
        UUID id = body == null ? HugeFramePacket.NONE : body.getUniqueId();
        // A new packet with a bumped sequence is built only when the section list or the sub-level
        // body changed, which also clears the acknowledgement so it is sent again.
        if (old.proof == null || !old.proof.sections().equals(proofs) || !old.proof.body().equals(id)) {
            old.acknowledged = false;
            old.proof = new HugeFramePacket(1, w.id, old.sequence += 1, w.planet,
                    w.scene.patch(), id, vec(w.scene.anchor()), w.scene.orientation(), proofs);
        }
        if (!old.acknowledged) {
            if (scene != null) scene.flushPackets(128);
            PacketDistributor.sendToPlayer(p, old.proof);
        }
    }
}
