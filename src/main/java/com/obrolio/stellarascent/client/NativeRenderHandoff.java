/*
 * Hands rendering over from an old body to its replacement so that the new body's sections are
 * ready before the old view goes away. The constructor accepts only a pair whose plots differ by
 * whole sections. It captures each visible old section and the new section it maps to. Later calls
 * to collect check each pair: the target column is loaded, the palettes match and a render section
 * exists. Sections that pass are added to the required set. An empty capture is retried after one
 * completed main-camera view, counted by afterLevel in static state shared by all instances, and
 * requestPriority can ask the server to fetch the pages behind the captured sections first.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.HugeFrameViewDemandPacket;
import com.obrolio.stellarascent.world.huge.HandoffViewPriority;
import com.obrolio.stellarascent.world.huge.PageKey;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;
import com.obrolio.stellarascent.world.huge.SectionProof;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class NativeRenderHandoff {
    static volatile int validationPreserved;

    /**
     * One handoff pair: the section in the new body, the section it came from in the old body, the
     * old section as it was at capture time, and the palette match state that persists across
     * polls.
     */
    private record Expected(
            SectionPos target,
            SectionPos source,
            LevelChunkSection captured,
            HandoffPaletteMatch<LevelChunkSection> match) {}

    private final ClientSubLevel before;
    private final HugeFramePacket sourceFrame;
    private final HugeFramePacket destinationFrame;
    /**
     * Last lease a demand was sent for; an equal lease is not sent again.
     */
    private HandoffViewPriority.Lease prioritySent;
    /**
     * Sections still to be prepared. This starts as the root capture and can grow through
     * refreshNearby.
     */
    private List<Expected> expected = List.of();
    /**
     * The root capture. refreshNearby always keeps every entry of it.
     */
    private List<Expected> frozen = List.of();
    /**
     * Set only when both validation system properties are true.
     */
    private Supplier<List<Expected>> nearbyCapture;
    /**
     * Player tick of the last nearby refresh; Integer.MIN_VALUE means no refresh has run yet.
     */
    private int nearbyTick = Integer.MIN_VALUE;
    /**
     * Non-null only while an empty root capture is waiting to be retried.
     */
    private HandoffFootprintSnapshot<Expected> provisional;
    private Supplier<List<Expected>> recapture;
    private long capturedFrame;
    /**
     * Static across instances: with the post-increment test below, the values 0 to 3 pass, so at
     * most four deferred-empty handoffs log.
     */
    private static int emptyDiagnostics;
    private boolean diagnoseEmpty;
    /**
     * Main views seen since class load. It is compared against capturedFrame to tell when a new
     * view has finished.
     */
    private static long completedMainViews;
    private static long lastCompletedFrame = Long.MIN_VALUE;

    // Counts completed main-camera views once per frame; portal and wireless
    // camera renders are not counted.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterLevel(final RenderLevelStageEvent event) {
        // Only the main camera's AFTER_LEVEL stage counts. Portal and wireless-camera passes also
        // fire this stage and are filtered out here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || PortalViewClient.renderingPortal() != null
                || WirelessCameraClient.renderScope()
                || event.getCamera() != Minecraft.getInstance().gameRenderer.getMainCamera()) {
            return;
        }
        final long frame = StellarRenderClock.frameId();
        // Several qualifying events in one render frame still add only one.
        if (frame != lastCompletedFrame) {
            lastCompletedFrame = frame;
            completedMainViews++;
        }
    }

    /**
     * Insertion-ordered, so required receives sections in the order they passed.
     */
    private final Map<Expected, SectionRenderDispatcher.RenderSection> prepared = new LinkedHashMap<>();
    private HandoffPreparation<Expected> preparation;
    /**
     * Updated only while validation is on; otherwise it stays "none".
     */
    private String waiting = "none";

    int size() {
        return expected.size();
    }

    int movingSize() {
        // Number of entries added by nearby refreshes beyond the root capture, because
        // refreshNearby puts every frozen entry first.
        return expected.size() - frozen.size();
    }

    int remaining() {
        // Before the first collect there is no preparation, so every expected entry counts as
        // remaining.
        return preparation == null ? expected.size() : preparation.remaining();
    }

    String waiting() {
        // A pending empty-capture retry takes precedence over any per-section reason.
        return provisional != null
                ? "old view awaiting a rendered frame"
                : remaining() == 0 ? "none" : waiting;
    }

    /**
     * If any guard below fails, the handoff stays empty and no retry is set up. A handoff needs
     * the same planet, face and end, a different body, no inverted or remote patch, and old render
     * data that is chunked vanilla data.
     */
    NativeRenderHandoff(
            final HugeFramePacket old,
            final ClientSubLevel before,
            final HugeFramePacket next,
            final ClientSubLevel after) {
        this.before = before;
        this.sourceFrame = old;
        this.destinationFrame = next;
        if (old == null
                || before == null
                || after == null
                || old.planet() != next.planet()
                || old.body().equals(next.body())
                || old.patch().face() != next.patch().face()
                || old.patch().inverted()
                || next.patch().inverted()
                || old.patch().end() != next.patch().end()
                || old.patch().remote()
                || next.patch().remote()
                || !(before.getRenderData() instanceof VanillaChunkedSubLevelRenderData data)) {
            return;
        }

        final var mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        final var sourceCenter = before.getPlot().getCenterChunk();
        final var destinationCenter = after.getPlot().getCenterChunk();
        // Block offset from the old plot to the new one; only whole-section shifts are handed off.
        final long dx = (long) destinationCenter.getMinBlockX() - sourceCenter.getMinBlockX()
                + old.patch().originU() - next.patch().originU();
        final long dy = old.patch().originHeight() - next.patch().originHeight();
        final long dz = (long) destinationCenter.getMinBlockZ() - sourceCenter.getMinBlockZ()
                + old.patch().originV() - next.patch().originV();
        // Any low bit in any component means that offset is not a multiple of 16. An offset of 8
        // is rejected, while -16 passes.
        if (((dx | dy | dz) & 0xfL) != 0L) {
            return;
        }

        // Both fields point at the same list until nearby refreshes make expected diverge.
        expected = frozen = capture(old, before, next, after, data);
        if (Boolean.getBoolean("stellarascent.hugeClientValidation")
                && Boolean.getBoolean("stellarascent.movingHandoffFootprint")) {
            nearbyCapture = () -> captureNearby(old, before, next, after, data);
        }
        // An empty result is not accepted yet. The snapshot keeps the capture-time view count and
        // a recapture supplier, and collect retries through it.
        if (expected.isEmpty()) {
            capturedFrame = completedMainViews;
            provisional = new HandoffFootprintSnapshot<>(expected, capturedFrame);
            recapture = () -> capture(old, before, next, after, data);
            diagnoseEmpty = Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && emptyDiagnostics++ < 4;
            if (diagnoseEmpty) {
                StellarAscent.LOGGER.info(
                        "NATIVE EMPTY HANDOFF FOOTPRINT DEFERRED: source={} target={} completedMainViews={} "
                                + "visibleMeshes={} player={} oldEye={}; awaiting one actual main AFTER_LEVEL, not client ticks",
                        before.getUniqueId(), after.getUniqueId(), capturedFrame,
                        ((NativeDistanceDiagnostics) data).stellarAscent$visibleMeshes().size(), mc.player.position(),
                        before.logicalPose().transformPositionInverse(mc.player.position()));
            }
        }
    }

    /**
     * Recomputes the offset itself because recapture may run it again long after construction.
     */
    private static List<Expected> capture(
            final HugeFramePacket old,
            final ClientSubLevel before,
            final HugeFramePacket next,
            final ClientSubLevel after,
            final VanillaChunkedSubLevelRenderData data) {
        final var mc = Minecraft.getInstance();
        if (mc.player == null) {
            return List.of();
        }
        // Eye in the old body's local frame, so it can be compared with mesh origins there.
        final var eye = before.logicalPose().transformPositionInverse(mc.player.position());
        final int distance = Math.clamp(mc.options.renderDistance().get(), 2, 32);

        final var sourceCenter = before.getPlot().getCenterChunk();
        final var destinationCenter = after.getPlot().getCenterChunk();
        final long dx = (long) destinationCenter.getMinBlockX() - sourceCenter.getMinBlockX()
                + old.patch().originU() - next.patch().originU();
        final long dy = old.patch().originHeight() - next.patch().originHeight();
        final long dz = (long) destinationCenter.getMinBlockZ() - sourceCenter.getMinBlockZ()
                + old.patch().originV() - next.patch().originV();
        if (((dx | dy | dz) & 0xfL) != 0L) {
            return List.of();
        }
        final ArrayList<Expected> result = new ArrayList<>();
        for (final var mesh : ((NativeDistanceDiagnostics) data).stellarAscent$visibleMeshes()) {
            final var pos = SectionPos.of(mesh.getOrigin());
            if (!NativeViewDistance.contains(
                    (double) mesh.getOrigin().getX(),
                    (double) mesh.getOrigin().getZ(), eye.x, eye.z, distance)) {
                continue;
            }
            final var chunk = before.getPlot().getChunk(
                    before.getPlot().toLocal(new ChunkPos(pos.x(), pos.z())));
            // Skips sections whose old column is not loaded or whose Y lies outside the column's
            // section range.
            if (chunk == null || pos.y() < chunk.getMinSection()
                    || pos.y() >= chunk.getMaxSection()) {
                continue;
            }
            // The division is exact because the offset was checked to be a multiple of 16.
            // Example: source x = 5 with dx = -32 gives target x = 3. toIntExact throws if the
            // result leaves int range.
            final var target = SectionPos.of(
                    Math.toIntExact(pos.x() + dx / 16),
                    Math.toIntExact(pos.y() + dy / 16),
                    Math.toIntExact(pos.z() + dz / 16));
            result.add(new Expected(
                    target,
                    pos,
                    chunk.getSection(chunk.getSectionIndex(pos.y() * 16)),
                    new HandoffPaletteMatch<>()));
        }
        // Nearest target sections to the eye first.
        result.sort(Comparator.comparingDouble(e -> {
            // target * 16 equals source min X + dx, and subtracting dx's terms leaves the source
            // section's min X. The key is therefore the squared XZ distance from the eye to the
            // source corner in old-body coordinates.
            final double x = e.target.x() * 16L - destinationCenter.getMinBlockX()
                    + next.patch().originU() - old.patch().originU()
                    + sourceCenter.getMinBlockX() - eye.x;
            final double z = e.target.z() * 16L - destinationCenter.getMinBlockZ()
                    + next.patch().originV() - old.patch().originV()
                    + sourceCenter.getMinBlockZ() - eye.z;
            return x * x + z * z;
        }));
        return List.copyOf(result);
    }

    // Opt-in capture of non-empty ready sections near the body-local eye while riding
    // a boat. Unlike the root capture, this follows the current view rather than
    // the visible meshes.
    private static List<Expected> captureNearby(
            final HugeFramePacket old,
            final ClientSubLevel before,
            final HugeFramePacket next,
            final ClientSubLevel after,
            final VanillaChunkedSubLevelRenderData data) {
        final var mc = Minecraft.getInstance();
        // Yields nothing unless the player is riding a boat.
        if (mc.player == null || !(mc.player.getVehicle() instanceof Boat)) {
            return List.of();
        }
        final var eye = before.logicalPose().transformPositionInverse(mc.player.position());
        // The radius is the render distance clamped to 2..32 and then capped at 6 chunks.
        final int distance = Math.min(6, Math.clamp(mc.options.renderDistance().get(), 2, 32));
        final var sourceCenter = before.getPlot().getCenterChunk();
        final var destinationCenter = after.getPlot().getCenterChunk();
        final long dx = (long) destinationCenter.getMinBlockX() - sourceCenter.getMinBlockX()
                + old.patch().originU() - next.patch().originU();
        final long dy = old.patch().originHeight() - next.patch().originHeight();
        final long dz = (long) destinationCenter.getMinBlockZ() - sourceCenter.getMinBlockZ()
                + old.patch().originV() - next.patch().originV();
        final ArrayList<Expected> result = new ArrayList<>();
        for (final long sectionKey : ((NativeReadySections) data).stellarAscent$readySections()) {
            final var pos = SectionPos.of(sectionKey);
            if (!NativeViewDistance.contains(
                    (double) pos.minBlockX(), (double) pos.minBlockZ(), eye.x, eye.z, distance)) {
                continue;
            }
            final var chunk = before.getPlot().getChunk(
                    before.getPlot().toLocal(new ChunkPos(pos.x(), pos.z())));
            if (chunk == null || pos.y() < chunk.getMinSection()
                    || pos.y() >= chunk.getMaxSection()) {
                continue;
            }
            final var palette = chunk.getSection(chunk.getSectionIndex(pos.minBlockY()));
            // Sections that are all air, or whose palette revision is still 0, are not worth a
            // handoff.
            if (palette.hasOnlyAir()
                    || ((SectionPaletteRevision) palette).stellarAscent$paletteRevision() == 0) {
                continue;
            }
            final var target = SectionPos.of(
                    Math.toIntExact(pos.x() + dx / 16),
                    Math.toIntExact(pos.y() + dy / 16),
                    Math.toIntExact(pos.z() + dz / 16));
            result.add(new Expected(
                    target, pos, palette, new HandoffPaletteMatch<>()));
        }
        // Ordered by packed target position rather than distance, which gives refreshNearby a
        // stable order.
        result.sort(Comparator.comparingLong(e -> e.target.asLong()));
        return result;
    }

    private void refreshNearby() {
        final var player = Minecraft.getInstance().player;
        // Runs at most once every 4 player ticks. With the last run at tick 100, tick 103 skips
        // and tick 104 refreshes.
        if (nearbyCapture == null || player == null
                || nearbyTick != Integer.MIN_VALUE
                        && player.tickCount - nearbyTick < 4) {
            return;
        }
        nearbyTick = player.tickCount;
        final var existingByTarget = new HashMap<SectionPos, Expected>();
        for (final var entry : expected) {
            existingByTarget.put(entry.target, entry);
        }
        final var merged = new LinkedHashMap<SectionPos, Expected>();
        // Frozen entries always stay; nearby entries only fill in other targets.
        for (final var root : frozen) {
            merged.put(root.target, root);
        }

        for (final var found : nearbyCapture.get()) {
            final var existing = existingByTarget.get(found.target);
            // Keep the earlier entry (and its match state) while its source section is unchanged.
            final var keptExisting = existing != null
                    && existing.source.equals(found.source);
            merged.putIfAbsent(found.target,
                    keptExisting ? existing : found);
        }
        final var updated = List.copyOf(merged.values());
        // If nothing changed, the preparation and prepared map are left as they are.
        if (updated.equals(expected)) {
            return;
        }
        expected = updated;
        // preparation is never null here, because collect creates it before calling this method.
        preparation.update(expected);
        // Drop prepared sections that are no longer expected.
        prepared.keySet().retainAll(new HashSet<>(expected));
    }

    /**
     * Returns true once the preparation reports every expected entry prepared. Every section
     * prepared so far is added to required on each call, complete or not.
     */
    boolean collect(
            final ClientSubLevel body,
            final VanillaChunkedSubLevelRenderData data,
            final Collection<SectionRenderDispatcher.RenderSection> required) {
        if (provisional != null) {
            // The snapshot decides whether a main view has completed since capture and, if so,
            // hands back the recaptured entries. Until then, nothing is polled.
            if (!provisional.prepare(completedMainViews, recapture)) {
                return false;
            }
            // The retried capture becomes the final root even if it is still empty.
            expected = frozen = provisional.entries();
            provisional = null;
            recapture = null;
            if (diagnoseEmpty) {
                StellarAscent.LOGGER.info(
                        "NATIVE EMPTY HANDOFF FOOTPRINT RETRIED: source={} firstCompletedMainView={} currentCompletedMainView={} capturedSections={}; "
                                + "every captured section remains required",
                        before.getUniqueId(), capturedFrame, completedMainViews, expected.size());
            }
        }
        // Created lazily so it starts from the final expected list after any provisional retry.
        if (preparation == null) {
            preparation = new HandoffPreparation<>(expected);
        }
        refreshNearby();
        final boolean diagnostics = Boolean.getBoolean("stellarascent.hugeClientValidation");
        // Each call passes 8 and the check below. The check returns false to leave an entry
        // pending and true after recording it in prepared.
        final boolean complete = preparation.poll(8, e -> {
            final var p = e.target;
            final var chunk = body.getPlot().getChunk(
                    body.getPlot().toLocal(new ChunkPos(p.x(), p.z())));
            if (chunk == null || p.y() < chunk.getMinSection()
                    || p.y() >= chunk.getMaxSection()) {
                if (diagnostics) {
                    waiting = "column " + p;
                }
                return false;
            }
            // The live old section is preferred while its column is still loaded. The section
            // captured at construction is used once it has unloaded.
            var source = e.captured;
            final var from = e.source;
            final var oldChunk = before.getPlot().getChunk(
                    before.getPlot().toLocal(new ChunkPos(from.x(), from.z())));
            if (oldChunk != null && from.y() >= oldChunk.getMinSection()
                    && from.y() < oldChunk.getMaxSection()) {
                source = oldChunk.getSection(oldChunk.getSectionIndex(from.y() * 16));
            }
            final var target = chunk.getSection(chunk.getSectionIndex(p.y() * 16));
            final long sourceRevision = ((SectionPaletteRevision) source)
                    .stellarAscent$paletteRevision();
            final long targetRevision = ((SectionPaletteRevision) target)
                    .stellarAscent$paletteRevision();
            // The source and target palettes must match by revision and by digest, and match state
            // carries over between polls.
            if (!e.match.matches(source, sourceRevision, target, targetRevision,
                    SectionProof::digest)) {
                if (diagnostics) {
                    waiting = "palette " + p + " revisions=" + sourceRevision + "/"
                            + targetRevision + " digests="
                            + e.match.sourceDigest() + "/" + e.match.targetDigest();
                }
                return false;
            }
            // The target needs a render section in the new body's render data before it can be
            // required.
            final var section = data.getRenderSection(p);
            if (section == null) {
                if (diagnostics) {
                    waiting = "section " + p;
                }
                return false;
            }
            prepared.put(e, section);
            return true;
        });
        required.addAll(prepared.values());
        return complete;
    }

    // Asks the server, once per lease, to prioritise the pages behind the frozen
    // sections. The request only affects ordering.
    void requestPriority(final HugeFramePacket proof) {
        if (!HandoffViewPriority.ENABLED || sourceFrame == null
                || destinationFrame == null
                || before == null || before.isRemoved()
                || provisional != null || frozen.isEmpty()
                || frozen.size() > 8192
                || !destinationFrame.session().equals(proof.session())
                || !destinationFrame.body().equals(proof.body())
                || !destinationFrame.patch().equals(proof.patch())) {
            return;
        }
        final var lease = new HandoffViewPriority.Lease(sourceFrame.session(),
                proof.session(), proof.sequence(), proof.body());
        if (lease.equals(prioritySent)) {
            return;
        }
        final var origin = before.getPlot().getCenterChunk();
        // Pages are deduplicated in insertion order, so the nearest-first order of frozen is kept.
        final var pages = new LinkedHashSet<PageKey>();
        for (final var entry : frozen) {
            final var source = entry.source;
            final var page = HandoffViewPriority.page(sourceFrame.patch(), origin.x, origin.z,
                    source.x(), source.y(), source.z());
            if (page != null) {
                pages.add(page);
            }
        }
        // prioritySent is not set on this path, so a later call can still try again.
        if (pages.isEmpty()) {
            return;
        }
        prioritySent = lease;
        final var ordered = List.copyOf(pages);
        // At most 768 pages per packet.
        final int parts = (ordered.size() + 768 - 1) / 768;
        for (int part = 0; part < parts; part++) {
            PacketDistributor.sendToServer(new HugeFrameViewDemandPacket(
                    lease.source(), lease.destination(), lease.sequence(), lease.body(),
                    part, parts, ordered.subList(part * 768,
                            Math.min(ordered.size(), (part + 1) * 768))));
        }
        StellarAscent.LOGGER.info(
                "HANDOFF VIEW PRIORITY SENT: source={} destination={} sequence={} body={} frozenSections={} uniquePages={} parts={}; advisory order only, every original receipt remains required",
                lease.source(), lease.destination(), lease.sequence(), lease.body(),
                frozen.size(), pages.size(), parts);
    }
}
