/*
 * Keeps the client's side of the server's frame handshake for huge planet bodies and sends
 * acknowledgements once local data catches up. receive sorts each packet by mode into a committed
 * active frame, a prepare that waits first for section digests and then for fresh meshes, a
 * collision proof, a portal prepare or a cancellation. It also records the latest packet per body
 * for every mode except 0 and 6. Each client tick re-polls these waits and sends a
 * HugeFrameAckPacket as each one is met, so an ack may follow its packet by several ticks. frame
 * builds the scene, body and cosmic transform from the current context, which the drift, observer
 * and altitude queries use. All state is static and reset clears it when the level or player goes
 * away.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativeHandoffRenderAccess;
import com.obrolio.stellarascent.network.HugeFlightDriftPacket;
import com.obrolio.stellarascent.network.HugeFrameAckPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;
import com.obrolio.stellarascent.world.huge.SectionProof;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class ClientHugeWorld {
    /**
     * Set by every receive that gets past the cancel, portal and portal-prepare modes, mode 0
     * included; only reset clears it.
     */
    private static boolean enabled;
    /**
     * Latest packet per body UUID for every mode except 0 and 6; visibleTerrain reads it and
     * knownFrames() snapshots it.
     */
    private static final Map<UUID, HugeFramePacket> knownFrames = new ConcurrentHashMap<>();
    /**
     * Committed frame: replaced by any mode not handled earlier in receive, and cleared by mode 0
     * and reset.
     */
    private static HugeFramePacket active;
    /**
     * Mode 1 prepare still waiting for its section digests to match, the first of two stages.
     */
    private static HugeFramePacket pending;
    /**
     * Prepare whose sections matched and which now waits for fresh meshes before its ack, the
     * second stage.
     */
    private static HugeFramePacket pendingMesh;
    /**
     * Mode 3 proof for the active session and body, held until its sections match, then acked and
     * cleared.
     */
    private static HugeFramePacket collision;
    /**
     * Start time from System.nanoTime and the compile lease for one section's mesh attempt.
     */
    private record MeshAttempt(
        long began,
        PendingMeshCompile<LevelChunkSection, CompileTaskCancellation> lease
    ) {}
    /**
     * Weak keys, so a render section the renderer drops does not stay reachable through this map.
     */
    private static final Map<SectionRenderDispatcher.RenderSection, MeshAttempt> meshAttempts =
        new WeakHashMap<>();
    /**
     * Per-section receipts of palette, revision, address and completion floor taken when a compile
     * is dispatched or adopted; freshMesh checks the current revision and completion count against
     * them.
     */
    private static final HandoffMeshReceipts<SectionRenderDispatcher.RenderSection,
        LevelChunkSection> meshBefore = new HandoffMeshReceipts<>();
    /**
     * Packet last passed to rendered; a change of session, body or patch discards the footprint,
     * receipts and attempts.
     */
    private static HugeFramePacket meshProbe;
    /**
     * Built lazily once per probe and reused across ticks while the probe's session, body and
     * patch stay the same.
     */
    private static NativeRenderHandoff meshFootprint;
    /**
     * nanoTime of the last prepare diagnostic, which limits that log to one line every two
     * seconds.
     */
    private static long meshDiagnostic;
    /**
     * Portal prepares keyed by sequence in arrival order, capped at 32 entries.
     */
    private static final Map<Long, HugeFramePacket> portalPending = new LinkedHashMap<>();
    private static int probes;
    /**
     * nanoTime deadline before which validation runs hold back collision acks; 0 means no delay.
     */
    private static long validationDelayUntil;
    /**
     * Number of collision acks sent, read by validation code.
     */
    private static int collisionReceipts;
    /**
     * Drift velocity in body axes, so it turns with the body; resetFlightDrift zeroes it in place.
     */
    private static Vector3d bodyDrift = new Vector3d();

    private ClientHugeWorld() {
    }

    /**
     * Stores a server drift velocity after moving it from scene axes into body axes. It is ignored
     * unless the client is local, the packet's frame matches the active session and every velocity
     * component is finite.
     */
    public static void receiveDrift(HugeFlightDriftPacket drift) {
        if (!local()
            || !active.session().equals(drift.frame())
            || !vector(drift.velocity()).isFinite()) {
            return;
        }
        // Transforming both the anchor and the anchor plus velocity, then subtracting, cancels any
        // translation and leaves only the velocity expressed in body axes.
        var frame = frame(1.0F);
        var origin = vector(active.anchor());
        bodyDrift = frame.sceneToBody(
            new Vector3d(origin).add(vector(drift.velocity()))
        ).sub(frame.sceneToBody(origin));
    }

    /**
     * Turns the stored body-space drift back into scene axes with the current frame, so the result
     * follows the body's rotation. Returns zero outside a local frame and while build flight or
     * flight assist is on.
     */
    public static Vec3 flightDrift() {
        if (!local()
            || ClientSpaceState.buildFlight()
            || ClientSpaceState.flightAssist()) {
            return Vec3.ZERO;
        }
        var frame = frame(1.0F);
        var origin = frame.sceneToBody(vector(active.anchor()));
        return vec(frame.bodyToScene(
            new Vector3d(origin).add(bodyDrift)
        ).sub(frame.bodyToScene(origin)));
    }

    public static void resetFlightDrift() {
        bodyDrift.zero();
    }

    /**
     * True only while a frame packet has set the flag and the client is in the universe dimension.
     */
    public static boolean enabled() {
        return enabled && ClientSpaceState.universeDimension();
    }

    /**
     * Checked in priority order: inside a wireless camera render scope its own context decides,
     * then during a portal render the presence of a portal packet decides. Only otherwise does the
     * committed frame count, and never during universe transit.
     */
    public static boolean local() {
        if (WirelessCameraClient.renderScope()) {
            return WirelessCameraClient.renderContext();
        }
        if (PortalViewClient.renderingPortal() != null) {
            return PortalViewClient.packet() != null;
        }
        return enabled()
            && active != null
            && !ClientUniverse.transit();
    }

    /**
     * Frame context used for rendering: the portal packet first, then the wireless camera packet
     * while its context is set, else the committed frame; may be null.
     */
    public static HugeFramePacket active() {
        var portal = PortalViewClient.packet();
        return portal != null
            ? portal
            : WirelessCameraClient.renderContext()
                ? WirelessCameraClient.framePacket() : active;
    }

    /**
     * Returns whether a body's terrain is visible.  Bodies with a known frame
     * and streamed surface bodies are visible only while they are the body of
     * the current frame context; all other bodies stay visible.
     */
    public static boolean visibleTerrain(UUID body) {
        var candidate = knownFrames.get(body);
        var context = local() ? active() : null;
        if (candidate != null) return context != null
            && body.equals(context.body());
        var level = Minecraft.getInstance().level;
        var container = level == null ? null
            : SubLevelContainer.getContainer(level);
        var sub = container == null ? null : container.getSubLevel(body);
        // Streamed surface sub-levels are recognised only by this name prefix.
        if (sub != null && sub.getName() != null
            && sub.getName().startsWith("Stellar Ascent streamed surface ")) {
            return context != null && body.equals(context.body());
        }
        return true;
    }

    public static void receive(HugeFramePacket packet) {
        // Runs before mode dispatch, so mode 6 packets also update the interior layer layout.
        InteriorLayers.layout(packet.endBase());
        // Mode 6 cancels waits in the same session whose sequence is not newer than its own. For
        // example, cancel sequence 7 drops a pending prepare with sequence 5 or 7 but keeps one
        // with 8. Active, collision and knownFrames are left alone.
        if (packet.mode() == 6) {
            if (pending != null
                && pending.session().equals(packet.session())
                && pending.sequence() <= packet.sequence()) {
                pending = null;
            }
            if (pendingMesh != null
                && pendingMesh.session().equals(packet.session())
                && pendingMesh.sequence() <= packet.sequence()) {
                pendingMesh = null;
            }
            if (meshProbe != null
                && meshProbe.session().equals(packet.session())
                && meshProbe.sequence() <= packet.sequence()) {
                meshProbe = null;
                meshFootprint = null;
                meshBefore.clear();
                meshAttempts.clear();
            }
            return;
        }
        // Mode 0 packets are never recorded as a body's known frame.
        if (packet.mode() != 0) {
            knownFrames.put(packet.body(), packet);
        }
        if (packet.mode() == 4) {
            PortalViewClient.receive(packet);
            return;
        }
        if (packet.mode() == 5) {
            // When the map is full and the sequence is new, the oldest inserted entry is evicted;
            // a repeated sequence only replaces its own entry.
            if (portalPending.size() >= 32
                && !portalPending.containsKey(packet.sequence())) {
                portalPending.remove(portalPending.keySet().iterator().next());
            }
            portalPending.put(packet.sequence(), packet);
            // Tries to ack at once in case the listed sections are already loaded.
            acknowledgePrepare();
            return;
        }
        enabled = true;
        // Mode 0 drops the committed frame and all waits but keeps knownFrames, the portal
        // prepares and the enabled flag.
        if (packet.mode() == 0) {
            ClientSpacewalk.reset();
            active = null;
            pending = null;
            pendingMesh = null;
            collision = null;
            meshProbe = null;
            meshFootprint = null;
            meshBefore.clear();
            meshAttempts.clear();
            resetFlightDrift();
            return;
        }
        // A collision proof is kept only if it matches the active session and body; any other
        // proof is dropped without an ack.
        if (packet.mode() == 3) {
            if (active != null
                && active.session().equals(packet.session())
                && active.body().equals(packet.body())) {
                collision = packet;
                acknowledgeCollision();
            }
            return;
        }
        // A new prepare restarts the two-stage wait and discards any prepare that had reached the
        // mesh stage.
        if (packet.mode() == 1) {
            pending = packet;
            pendingMesh = null;
            acknowledgePrepare();
            return;
        }
        // Every remaining mode commits the packet as the active frame. Drift is zeroed when there
        // was no frame before or the planet changes.
        if (active == null || active.planet() != packet.planet()) {
            resetFlightDrift();
        }
        // Captured before active is replaced, because frame reads the current context.
        var oldFrame = frame(1.0F);
        active = packet;
        collision = null;
        if (pending != null && pending.session().equals(packet.session())) {
            pending = null;
        }
        if (pendingMesh != null && pendingMesh.session().equals(packet.session())) {
            pendingMesh = null;
        }
        if (meshProbe != null && meshProbe.session().equals(packet.session())) {
            meshProbe = null;
            meshFootprint = null;
            meshBefore.clear();
            meshAttempts.clear();
        }
        // The new cosmicToScene times the old sceneToCosmic maps vectors from the old scene
        // through cosmic space into the new scene, so spacewalk and orbital fall can carry their
        // state across the switch. Identity is used when there was no old frame.
        ClientSpacewalk.commit(
            packet.session(),
            oldFrame == null ? new Quaterniond()
                : frame(1.0F).cosmicToScene().mul(oldFrame.sceneToCosmic()),
            packet.velocityShift()
        );
        OrbitalFall.commit(packet.session(), oldFrame == null ? new Quaterniond()
            : frame(1.0F).cosmicToScene().mul(oldFrame.sceneToCosmic()));
        OrbitalFall.frameShift(packet.velocityShift());
        HugeShipFrames.commit(packet.session());
    }

    /**
     * Immutable snapshot, so callers iterate without seeing later updates.
     */
    public static Collection<HugeFramePacket> knownFrames() {
        return List.copyOf(knownFrames.values());
    }

    public static HugeFramePacket knownFrame(UUID id) {
        return knownFrames.get(id);
    }

    public static ClientSubLevel body() {
        return body(active());
    }

    /**
     * Null when there is no level, the packet has no body (NONE), or the sub-level is missing,
     * removed or not a client sub-level.
     */
    private static ClientSubLevel body(HugeFramePacket packet) {
        var level = Minecraft.getInstance().level;
        if (level == null || packet == null
            || packet.body().equals(HugeFramePacket.NONE)) {
            return null;
        }
        var container = SubLevelContainer.getContainer(level);
        var body = container == null
            ? null
            : container.getSubLevel(packet.body());
        return body instanceof ClientSubLevel client
            && !body.isRemoved() ? client : null;
    }

    /**
     * Builds the surface frame for the current context, or null outside a local context. The
     * wireless camera supplies its own frame before the local check is made.
     */
    public static HugeSurfaceFrame frame(float partial) {
        if (WirelessCameraClient.renderContext()) {
            return WirelessCameraClient.frame(partial);
        }
        if (!local()) {
            return null;
        }
        var context = active();
        var nativeBody = body(context);
        var origin = vector(context.anchor());
        var orientation = context.orientation();
        if (nativeBody != null) {
            // Prefer the native body's interpolated render pose over the
            // packet anchor.
            var plot = PlanetBodyFrame.toPlot(nativeBody, BlockPos.ZERO);
            // The plot position of block 0,0,0, mapped through the interpolated pose, gives the
            // scene position of the body's plot origin.
            origin = nativeBody
                .renderPose(partial)
                .transformPosition(new Vector3d(
                    plot.getX(), plot.getY(), plot.getZ()
                ));
            orientation.set(nativeBody.renderPose(partial).orientation());
        }
        var spec = UniverseRegistry.entry(context.planet());
        var cosmos = PortalViewClient.cosmos();
        // Without portal cosmos data, spin comes from the tracked rotation at the render tick.
        // With it, spin is the inverse of the portal's cosmos rotation times the packet
        // orientation, with the patch face orientation removed.
        var spin = cosmos == null
            ? HugeBodyRotations.orientation(context.planet(), ClientUniverse.renderTick())
            : new Quaterniond(
                cosmos.qx(), cosmos.qy(), cosmos.qz(), cosmos.qw()
            ).conjugate().mul(context.orientation())
            .mul(context.patch().face().orientation().conjugate());
        return ClientBlackHoleLaunch.apply(context.session(), new HugeSurfaceFrame(
            context.patch(), origin, orientation,
            vector(ClientUniverse.body(spec.body())), spin
        ));
    }

    /**
     * Camera position in AU. With a frame it is converted directly. Without one, the universe
     * observer is offset by the camera's displacement from the player, rotated out of scene axes
     * by the conjugate and divided by blocks per AU.
     */
    public static Vec3 renderObserver(Vec3 camera, float partial) {
        var frame = frame(partial);
        if (frame != null) {
            return vec(frame.sceneToAU(vector(camera)));
        }
        var player = Minecraft.getInstance().player;
        if (player == null) {
            return ClientUniverse.observer();
        }
        var delta = ClientUniverse.cosmicToScene(partial).conjugate()
            .transform(vector(camera.subtract(player.getPosition(partial))));
        return ClientUniverse.observer().add(vec(
            delta.div(WorldScale.HUGE.blocksPerAU())
        ));
    }

    /**
     * Infinity when there is no frame, so any altitude threshold test treats the camera as far
     * from a surface.
     */
    public static double altitude(Vec3 camera, float partial) {
        var frame = frame(partial);
        if (frame == null) {
            return Double.POSITIVE_INFINITY;
        }
        // Height is read from the patch surface after the camera is moved into body coordinates.
        var point = frame.sceneToBody(vector(camera));
        return frame.patch().surface().fromBody(point).height();
    }

    /**
     * Runs after every client tick. With no level or player everything is reset; otherwise the
     * acks are re-polled, since chunk and mesh data arrive over several ticks.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            reset();
            return;
        }
        // The finally keeps beginWarmupTick and endWarmupTick paired even if a step throws.
        NativeMeshPriority.beginWarmupTick();
        try {
            NativeTerrainLighting.capture(knownFrames.values());
            acknowledgeCollision();
            acknowledgePrepare();
            BoatMeshWarmup.tick(mc);
            if (active != null) {
                HugeShipFrames.commit(active.session());
            }
        } finally {
            NativeMeshPriority.endWarmupTick();
        }
    }

    /**
     * Portal prepares are acked once received, a prepare only after both stages. Both stages can
     * pass in one call, so a prepare can be acked in the same tick its sections arrive.
     */
    private static void acknowledgePrepare() {
        // An entry is removed only when it is acked; entries not yet received stay for later
        // ticks.
        portalPending.values().removeIf(waiting -> {
            if (!received(waiting)) return false;
            PacketDistributor.sendToServer(new HugeFrameAckPacket(
                waiting.session(), waiting.sequence(), waiting.body()
            ));
            return true;
        });
        // Stage one: the section digests match, so the prepare moves to the mesh stage.
        if (pending != null && received(pending)) {
            pendingMesh = pending;
            pending = null;
        }
        if (pendingMesh != null && rendered(pendingMesh)) {
            var proof = pendingMesh;
            pendingMesh = null;
            if (Boolean.getBoolean("stellarascent.hugeClientValidation")) {
                StellarAscent.LOGGER.info(
                    "NATIVE RENDER HANDOFF READY: frame={} body={} proofs={}",
                    proof.session(), proof.body(), proof.sections().size()
                );
            }
            PacketDistributor.sendToServer(new HugeFrameAckPacket(
                proof.session(), proof.sequence(), proof.body()
            ));
        }
    }

    /**
     * Drives mesh compiles for a prepare and reports whether its footprint has arrived and every
     * required section holds a fresh mesh. A packet with no body counts as rendered at once.
     */
    private static boolean rendered(HugeFramePacket packet) {
        if (packet.body().equals(HugeFramePacket.NONE)) {
            return true;
        }
        // A sequence change alone keeps the tracking; a different session, body or patch starts
        // over.
        if (meshProbe == null
            || !meshProbe.session().equals(packet.session())
            || !meshProbe.body().equals(packet.body())
            || !meshProbe.patch().equals(packet.patch())) {
            meshFootprint = null;
            meshBefore.clear();
            meshAttempts.clear();
        }
        meshProbe = packet;
        var nativeBody = body(packet);
        // Only vanilla chunked render data exposes the sections and dispatcher needed here.
        if (nativeBody == null || !(nativeBody.getRenderData()
            instanceof VanillaChunkedSubLevelRenderData data)) {
            return false;
        }
        var access = (NativeHandoffRenderAccess) data;
        var required = new LinkedHashSet<SectionRenderDispatcher.RenderSection>();
        // The footprint is built from the active frame and its body together with the incoming
        // packet; collect adds the sections it needs to required.
        if (meshFootprint == null) {
            meshFootprint = new NativeRenderHandoff(
                active, body(active), packet, nativeBody
            );
        }
        boolean footprintReceived = meshFootprint.collect(
            nativeBody, data, required
        );
        meshFootprint.requestPriority(packet);
        // Every non-empty section in each proof column must have a fresh mesh.
        var columns = new LongOpenHashSet();
        for (var proof : packet.sections()) {
            // Several proofs can share a column, so each column is scanned only once.
            if (!columns.add(ChunkPos.asLong(proof.x(), proof.z()))) continue;
            var chunk = nativeBody.getPlot().getChunk(
                nativeBody.getPlot().toLocal(new ChunkPos(proof.x(), proof.z()))
            );
            if (chunk == null) return false;
            var palettes = chunk.getSections();
            // Array index i is section Y minSection + i; for example, with minSection -4, index 6
            // is section Y 2.
            for (int i = 0; i < palettes.length; i++) {
                if (palettes[i].hasOnlyAir()) continue;
                var section = data.getRenderSection(SectionPos.of(
                    proof.x(), chunk.getMinSection() + i, proof.z()
                ));
                // A non-air section that has no render section yet cannot be checked, so the
                // prepare is not ready.
                if (section == null) return false;
                required.add(section);
            }
        }
        // At most 8 new compiles are dispatched per call, and adopted or retained compiles do not
        // count toward that. Stale sections beyond the limit wait for later ticks.
        int scheduled = 0;
        var cache = new RenderRegionCache();
        long now = System.nanoTime();
        for (var section : required) {
            if (freshMesh(nativeBody, section) || scheduled >= 8) {
                continue;
            }
            var palette = meshPalette(nativeBody, section);
            // Null when the section lies outside the chunk's build height; such a section is
            // skipped here but still counts as missing below.
            if (palette == null) {
                continue;
            }
            long address = SectionPos.asLong(section.getOrigin());
            int revision = ((SectionPaletteRevision) palette)
                .stellarAscent$paletteRevision();
            var readiness = (NativeSectionReadiness) section;
            long completions = readiness.stellarAscent$meshCompletions();
            var attempt = meshAttempts.get(section);
            if (NativeCompileCoalescing.ENABLED) {
                // Adopt a live compile for this palette revision instead of
                // dispatching another one.
                var current = NativeCompileCoalescing.currentLive(
                    section, palette, revision, address
                );
                if (current != null) {
                    // The same live task is already tracked with matching receipts, so nothing
                    // changes.
                    if (attempt != null && attempt.lease().task() == current
                        && meshBefore.same(
                            section, palette, revision, address
                        )) {
                        continue;
                    }
                    long floor = ((NativeCompileFenceTask) current)
                        .stellarAscent$creationCompletions();
                    meshBefore.begin(
                        section, palette, revision, address, floor
                    );
                    meshAttempts.put(section, new MeshAttempt(now,
                        new PendingMeshCompile<>(
                            palette, revision, address, current, floor
                        )));
                    continue;
                }
            }
            var actualTask = ((NativeCompileOwnership) section)
                .stellarAscent$currentCompileTask();
            // A still-live earlier lease for this palette and task is kept instead of compiling
            // again.
            if (attempt != null
                && NativeCompileCoalescing.retainOriginalLease(
                    attempt.lease().live(
                        palette, revision, address, actualTask, completions,
                        CompileTaskCancellation::stellarAscent$cancelled
                    ), actualTask)) {
                continue;
            }
            // Without coalescing, give an earlier attempt on the same palette
            // five seconds before compiling again.
            if (!NativeCompileCoalescing.ENABLED && attempt != null
                && now - attempt.began() < 5_000_000_000L
                && meshBefore.same(section, palette, revision, address)
                && NativeCompileFreshness.sameDirty(
                    attempt.lease().task(), section
                )) {
                continue;
            }
            // The section is removed from the dirty queue by identity and marked not dirty after
            // dispatch, so the regular dispatcher does not compile it a second time.
            access.stellarAscent$dirty().removeIf(candidate -> candidate == section);
            var listener = (RenderSectionExtension) section;
            // Listening is turned off around the compile and restored in the finally, even if the
            // compile throws.
            listener.sable$setListening(false);
            try {
                var task = NativeMeshPriority.compile(
                    section, access.stellarAscent$dispatcher(), cache
                );
                section.setNotDirty();
                long floor = NativeMeshPriority.creationFloor(task, completions);
                meshBefore.begin(
                    section, palette, revision, address, floor
                );
                meshAttempts.put(section, new MeshAttempt(
                    now, new PendingMeshCompile<>(
                        palette, revision, address, task, floor
                    )));
                scheduled++;
            } finally {
                listener.sable$setListening(true);
                NativeCompileCoalescing.afterListening(section);
            }
        }
        // Pending uploads are flushed before the missing sections are counted.
        access.stellarAscent$dispatcher().uploadAllPendingUploads();
        long missing = required.stream()
            .filter(section -> !freshMesh(nativeBody, section))
            .count();
        // Diagnostics appear only in validation runs, at most once per two seconds (2_000_000_000
        // ns).
        if (Boolean.getBoolean("stellarascent.hugeClientValidation")
            && (missing > 0 || !footprintReceived)
            && now - meshDiagnostic > 2_000_000_000L) {
            meshDiagnostic = now;
            StellarAscent.LOGGER.info(
                "NATIVE MESH PREPARE: missing={} required={} footprintRemaining={} waiting={} queued={} compiler={} coalescing={} movingSections={}",
                missing, required.size(), meshFootprint.remaining(),
                meshFootprint.waiting(),
                access.stellarAscent$dirty().size(),
                access.stellarAscent$dispatcher().getStats(),
                NativeCompileCoalescing.summary(), meshFootprint.movingSize()
            );
        }
        // In validation runs the preserved footprint size is published each time the handoff is
        // ready.
        if (footprintReceived && missing == 0
            && Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            NativeRenderHandoff.validationPreserved = meshFootprint.size();
            StellarAscent.LOGGER.info(
                "NATIVE VISIBLE HANDOFF READY: preservedSections={} required={} movingSections={}",
                meshFootprint.size(), required.size(),
                meshFootprint.movingSize()
            );
        }
        return footprintReceived && missing == 0;
    }

    /**
     * The section origin's block Y is checked against the build height before indexing, because
     * getSectionIndex takes a block Y.
     */
    private static LevelChunkSection meshPalette(
        ClientSubLevel body, SectionRenderDispatcher.RenderSection section
    ) {
        var origin = section.getOrigin();
        var chunk = body.getPlot().getChunk(body.getPlot().toLocal(
            new ChunkPos(origin)
        ));
        return chunk == null
            || origin.getY() < chunk.getMinBuildHeight()
            || origin.getY() >= chunk.getMaxBuildHeight()
            ? null
            : chunk.getSection(chunk.getSectionIndex(origin.getY()));
    }

    /**
     * Fresh requires a palette, receipts matching the current revision and completion count, a
     * compiled state other than UNCOMPILED, and agreement from NativeCompileFreshness.
     */
    private static boolean freshMesh(
        ClientSubLevel body, SectionRenderDispatcher.RenderSection section
    ) {
        var palette = meshPalette(body, section);
        return palette != null
            && meshBefore.ready(
                section, palette,
                ((SectionPaletteRevision) palette)
                    .stellarAscent$paletteRevision(),
                SectionPos.asLong(section.getOrigin()),
                ((NativeSectionReadiness) section)
                    .stellarAscent$meshCompletions()
            )
            && section.getCompiled()
                != SectionRenderDispatcher.CompiledSection.UNCOMPILED
            && NativeCompileFreshness.fresh(section);
    }

    /**
     * In validation runs acks wait until the delay deadline passes. A proof is acked once, then
     * cleared and counted.
     */
    private static void acknowledgeCollision() {
        if (Boolean.getBoolean("stellarascent.hugeClientValidation")
            && System.nanoTime() < validationDelayUntil) {
            return;
        }
        if (collision == null || !received(collision)) return;
        PacketDistributor.sendToServer(new HugeFrameAckPacket(
            collision.session(), collision.sequence(), collision.body()
        ));
        collision = null;
        collisionReceipts++;
    }

    /** Delays collision acknowledgements by up to five seconds in client validation runs. */
    static void validationDelayCollisionReceipts(long millis) {
        // Outside validation runs, or for a negative delay or one above 5000 ms, this throws; for
        // example, 250 ms sets the deadline to now plus 250_000_000 ns.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
            || millis < 0 || millis > 5_000) {
            throw new IllegalStateException("Not a bounded client test");
        }
        validationDelayUntil = System.nanoTime() + millis * 1_000_000L;
    }

    static int validationCollisionReceipts() {
        return collisionReceipts;
    }

    /**
     * Collision proof still waiting for its sections; null once it has been acked.
     */
    static HugeFramePacket coverageProof() {
        return collision;
    }

    /**
     * True only while the collision proof for this body lists the section and the local copy does
     * not yet match: the body or chunk is missing, Y is out of range, or the digest differs.
     */
    public static boolean awaitingSection(UUID body, int x, int y, int z) {
        if (collision == null || !collision.body().equals(body)) return false;
        for (var proof : collision.sections()) {
            if (proof.x() == x && proof.y() == y && proof.z() == z) {
                var terrain = body(collision);
                if (terrain == null) return true;
                var chunk = terrain.getPlot().getChunk(terrain.getPlot().toLocal(
                    new ChunkPos(x, z)
                ));
                return chunk == null
                    || y < chunk.getMinSection() || y >= chunk.getMaxSection()
                    || SectionProof.digest(chunk.getSection(
                    chunk.getSectionIndex(y * 16)
                )) != proof.digest();
            }
        }
        return false;
    }

    /**
     * Every listed section must be loaded with a matching digest. A packet with a body but no
     * sections fails unless it is mode 5, and a packet without a body passes only with an empty
     * list.
     */
    private static boolean received(HugeFramePacket packet) {
        if (!packet.body().equals(HugeFramePacket.NONE)) {
            var body = body(packet);
            if (body == null || packet.sections().isEmpty()
                && packet.mode() != 5) return false;
            for (var proof : packet.sections()) {
                var chunk = body.getPlot().getChunk(body.getPlot().toLocal(
                    new ChunkPos(proof.x(), proof.z())
                ));
                if (chunk == null || proof.y() < chunk.getMinSection()
                    || proof.y() >= chunk.getMaxSection()) return false;
                if (SectionProof.digest(chunk.getSection(
                    chunk.getSectionIndex(proof.y() * 16)
                )) != proof.digest()) return false;
            }
        } else if (!packet.sections().isEmpty()) return false;
        return true;
    }

    /**
     * Returns a new JOML vector, so callers may change it freely.
     */
    public static Vector3d vector(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    public static Vec3 vec(Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Clears all static state and the client systems tied to it. The surface renderer is reset
     * only if enabled was still set, so that check must stay before enabled is cleared.
     */
    public static void reset() {
        BoatMeshWarmup.reset();
        StructureNativeCoverage.reset();
        ClientBlackHoleLaunch.reset();
        ObservedTerrainHorizon.reset();
        knownFrames.clear();
        InteriorTerrainLod.reset();
        SurfaceTerrainHorizon.reset();
        if (enabled) HugeSurfaceRenderer.reset();
        ClientSpacewalk.reset();
        HugeShipFrames.reset();
        HugeBodyRotations.reset();
        HugeStaffClient.reset();
        PlanetParticleForces.reset();
        enabled = false;
        active = null;
        pending = null;
        pendingMesh = null;
        collision = null;
        meshProbe = null;
        meshFootprint = null;
        meshBefore.clear();
        meshAttempts.clear();
        portalPending.clear();
        probes = 0;
        validationDelayUntil = 0;
        collisionReceipts = 0;
    }

}
