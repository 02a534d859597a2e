/*
 * Replaces how the sub-level renderer picks and orders sections for each render layer. At the head
 * of every renderChunkedSubLevel call, it refreshes the meshed-section list whenever the mesh
 * revision or section count changes. It then culls that list by occlusion, view distance and
 * frustum into per-RenderType lists, and for the translucent layer builds a far-to-near order and
 * schedules a few transparency resorts. The iterator redirect later in the same call hands those
 * cached lists, or terrain batches built from them, to the draw loop in place of the original
 * list. The resize and close injects drop the cached state, and the readiness and block-entity
 * queries rebuild their indexes lazily from NativeMeshRevision.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.MeshLayers;
import com.obrolio.stellarascent.client.MeshMembership;
import com.obrolio.stellarascent.client.NativeArenaLifecycle;
import com.obrolio.stellarascent.client.NativeBlockEntitySections;
import com.obrolio.stellarascent.client.NativeConservativeVisibilityProbe;
import com.obrolio.stellarascent.client.NativeDistanceDiagnostics;
import com.obrolio.stellarascent.client.NativeMeshRevision;
import com.obrolio.stellarascent.client.NativeOcclusionReference;
import com.obrolio.stellarascent.client.NativeOcclusionValidation;
import com.obrolio.stellarascent.client.NativeReadySections;
import com.obrolio.stellarascent.client.NativeSectionOcclusion;
import com.obrolio.stellarascent.client.NativeSectionReadiness;
import com.obrolio.stellarascent.client.NativeSectionVisibility;
import com.obrolio.stellarascent.client.NativeTerrainBatches;
import com.obrolio.stellarascent.client.NativeTransparency;
import com.obrolio.stellarascent.client.NativeViewDistance;
import com.obrolio.stellarascent.client.NativeWaterOrder;
import com.obrolio.stellarascent.client.NativeWaterOrderValidation;
import com.obrolio.stellarascent.client.NativeWaterOrderView;
import com.obrolio.stellarascent.client.RenderWorkMeter;
import com.obrolio.stellarascent.client.SectionReadinessIndex;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.IdentityHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The HEAD inject on renderChunkedSubLevel must run before the iterator redirect in the same call,
 * because the redirect reads the translucent flag, the layer lists and the ordered list that the
 * inject fills.
 */
@Mixin(value = VanillaChunkedSubLevelRenderData.class, remap = false)
public abstract class NativeTranslucencyMixin implements NativeBlockEntitySections, NativeOcclusionReference,
        NativeReadySections, NativeDistanceDiagnostics, NativeArenaLifecycle, NativeWaterOrderView {
    /**
     * Chebyshev chunk distance from the eye to the farthest visible section; it is reset to 0 on
     * each visibility rebuild and only raised when the stellarascent.hugeClientPerformance
     * property is set.
     */
    @Unique private int stellarAscent$farthest;
    /**
     * Created lazily by stellarAscent$readySections and nulled by the resize HEAD inject and by
     * close, so the next query rebuilds it against the current section list.
     */
    @Unique private SectionReadinessIndex<SectionRenderDispatcher.RenderSection> stellarAscent$coverage;
    @Unique private SectionReadinessIndex<SectionRenderDispatcher.RenderSection> stellarAscent$completedCoverage;
    /**
     * When true, occlusion and terrain batching are skipped and the plain per-layer or ordered
     * lists are returned to the draw loop.
     */
    @Unique private boolean stellarAscent$reference;
    @Unique private boolean stellarAscent$wasSpectator;
    @Unique private boolean stellarAscent$wasConservativeProbe;
    /**
     * Number of sections that passed the occlusion stage in the last sort, before distance and
     * frustum culling.
     */
    @Unique private int stellarAscent$candidates;

    @Override
    public int stellarAscent$farthestVisibleChunk() {
        return this.stellarAscent$farthest;
    }

    @Override
    public int stellarAscent$visibleSections() {
        // The list stays null until the first visibility rebuild after creation or resize, so 0 is
        // reported then.
        return this.stellarAscent$visible == null ? 0 : this.stellarAscent$visible.size();
    }

    @Override
    public java.util.Collection<SectionRenderDispatcher.RenderSection> stellarAscent$visibleMeshes() {
        return this.stellarAscent$visible == null ? java.util.List.of() : this.stellarAscent$visible;
    }

    @Override
    public Object stellarAscent$coverageToken() {
        // Calling readySections first guarantees the index exists and is current before the token
        // is handed out.
        this.stellarAscent$readySections();
        return this.stellarAscent$coverage;
    }

    @Override
    public long stellarAscent$coverageRevision() {
        this.stellarAscent$readySections();
        return this.stellarAscent$coverage.addressRevision();
    }

    @Override
    public it.unimi.dsi.fastutil.longs.LongSet stellarAscent$coverageChanges(long previous) {
        // The changes are read only after the index has been brought up to the current readiness
        // version.
        this.stellarAscent$readySections();
        return this.stellarAscent$coverage.addressUpdates(previous);
    }

    @Override
    public Object stellarAscent$completedToken() {
        this.stellarAscent$completedSections();
        return this.stellarAscent$completedCoverage;
    }

    @Override
    public long stellarAscent$completedRevision() {
        this.stellarAscent$completedSections();
        return this.stellarAscent$completedCoverage.addressRevision();
    }

    @Override
    public it.unimi.dsi.fastutil.longs.LongSet stellarAscent$completedChanges(long previous) {
        this.stellarAscent$completedSections();
        return this.stellarAscent$completedCoverage.addressUpdates(previous);
    }

    @Override
    public it.unimi.dsi.fastutil.longs.LongSet stellarAscent$completedSections() {
        // Sections are keyed by section coordinates taken from their block origin, so origin (32,
        // -16, 48) becomes section (2, -1, 3); a section counts as completed once its compiled
        // data is not UNCOMPILED.
        if (this.stellarAscent$completedCoverage == null)
            this.stellarAscent$completedCoverage = new SectionReadinessIndex<>(section -> {
                BlockPos p = section.getOrigin();
                return net.minecraft.core.SectionPos.asLong(
                        p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4);
            }, section -> section.getCompiled()
                    != SectionRenderDispatcher.CompiledSection.UNCOMPILED);
        // The version is read once so that the incremental change list covers exactly the span
        // from the index's own revision to this value.
        long version = NativeMeshRevision.readiness();
        return this.stellarAscent$completedCoverage.update(this.allRenderSections, version,
                NativeMeshRevision.readinessUpdates(this.stellarAscent$completedCoverage.revision(), version));
    }

    @Override
    public it.unimi.dsi.fastutil.longs.LongSet stellarAscent$readySections() {
        // Uses the same section key as the completed index, but readiness here comes from the
        // section's current-mesh flag rather than compile state.
        if (this.stellarAscent$coverage == null)
            this.stellarAscent$coverage = new SectionReadinessIndex<>(section -> {
                BlockPos p = section.getOrigin();
                return net.minecraft.core.SectionPos.asLong(
                        p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4);
            }, section -> ((NativeSectionReadiness) (Object) section).stellarAscent$currentMesh());
        long version = NativeMeshRevision.readiness();
        return this.stellarAscent$coverage.update(this.allRenderSections, version,
                NativeMeshRevision.readinessUpdates(this.stellarAscent$coverage.revision(), version));
    }

    @Override
    public void stellarAscent$referenceVisibility(boolean reference) {
        this.stellarAscent$reference = reference;
        // Dropping the frustum forces the next sort to rebuild the visible lists under the new
        // mode.
        this.stellarAscent$frustum = null;
    }

    @Override
    public int stellarAscent$candidateCount() {
        return this.stellarAscent$candidates;
    }

    /**
     * Starting at Long.MIN_VALUE makes the first block-entity query rebuild the list.
     */
    @Unique
    private long stellarAscent$entityRevision = Long.MIN_VALUE;
    /**
     * -1 never equals a list size, so the first query always passes the rebuild check.
     */
    @Unique
    private int stellarAscent$entitySectionCount = -1;
    @Unique
    private ObjectList<SectionRenderDispatcher.RenderSection> stellarAscent$entitySections = new ObjectArrayList<>();
    @Unique
    private MeshMembership<SectionRenderDispatcher.RenderSection> stellarAscent$entityMembership;

    @Shadow @Final private ClientSubLevel subLevel;

    @Shadow @Final private Vector3d origin;
    @Unique
    private NativeTerrainBatches stellarAscent$batches;

    @Shadow @Final private ObjectList<SectionRenderDispatcher.RenderSection> allRenderSections;

    @Shadow @Final private SectionRenderDispatcher sectionRenderDispatcher;

    @Unique
    private ObjectArrayList<SectionRenderDispatcher.RenderSection> stellarAscent$ordered;
    @Unique
    private NativeWaterOrder<SectionRenderDispatcher.RenderSection> stellarAscent$waterFilter;

    @Override
    public ObjectList<SectionRenderDispatcher.RenderSection> stellarAscent$blockEntitySections() {
        long revision = NativeMeshRevision.value();
        // The list is rebuilt when the mesh revision moved or the section list changed size;
        // otherwise the cached list is returned unchanged.
        if (revision != this.stellarAscent$entityRevision
                || this.stellarAscent$entitySectionCount != this.allRenderSections.size()) {
            if (this.stellarAscent$entityMembership == null)
                this.stellarAscent$entityMembership = new MeshMembership<>(section ->
                        !section.getCompiled().getRenderableBlockEntities().isEmpty());
            this.stellarAscent$entitySections = this.stellarAscent$entityMembership.update(
                    this.allRenderSections,
                    NativeMeshRevision.meshUpdates(this.stellarAscent$entityRevision, revision));
            this.stellarAscent$entitySectionCount = this.allRenderSections.size();
            this.stellarAscent$entityRevision = revision;
        }
        return this.stellarAscent$entitySections;
    }

    @Override
    public NativeTerrainBatches stellarAscent$terrainBatches() {
        return this.stellarAscent$batches;
    }

    /**
     * Read once when the class initializes, from a JVM system property, and passed to the water
     * filter on every translucent pass.
     */
    @Unique
    private static final boolean stellarAscent$referenceWaterOrder =
            Boolean.getBoolean("stellarascent.referenceNativeWaterOrder");
    @Unique
    private ObjectArrayList<SectionRenderDispatcher.RenderSection> stellarAscent$visible;
    @Unique
    private ObjectArrayList<SectionRenderDispatcher.RenderSection> stellarAscent$meshed;
    @Unique
    private MeshMembership<SectionRenderDispatcher.RenderSection> stellarAscent$membership;
    @Unique
    private MeshLayers<SectionRenderDispatcher.RenderSection, RenderType> stellarAscent$layerIndex;
    /**
     * Every meshed section with translucent geometry, sorted far to near from
     * stellarAscent$waterEye, regardless of whether it is currently visible.
     */
    @Unique
    private ObjectArrayList<SectionRenderDispatcher.RenderSection> stellarAscent$waterOrder;
    /**
     * Eye position at which stellarAscent$waterOrder was last sorted.
     */
    @Unique
    private Vec3 stellarAscent$waterEye;
    @Unique
    private long stellarAscent$waterRevision = Long.MIN_VALUE;
    /**
     * Identity-based set of currently visible translucent sections, which the water filter
     * combines with the sorted order.
     */
    @Unique
    private java.util.Set<SectionRenderDispatcher.RenderSection> stellarAscent$visibleWater =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Per-layer visible section lists; the lists are cleared and refilled on each rebuild rather
     * than removed, so their instances are reused.
     */
    @Unique
    private IdentityHashMap<RenderType, ObjectArrayList<SectionRenderDispatcher.RenderSection>> stellarAscent$layers =
            new IdentityHashMap<>();
    @Unique
    private long stellarAscent$meshRevision = Long.MIN_VALUE;
    @Unique
    private int stellarAscent$meshSectionCount = -1;
    @Unique
    private NativeSectionOcclusion stellarAscent$occlusion;
    @Unique
    private NativeSectionVisibility stellarAscent$frustum;
    @Unique
    private boolean stellarAscent$translucent;
    /**
     * Rotating position used to spread transparency resorts across the ordered list over
     * successive frames; only resize resets it.
     */
    @Unique
    private int stellarAscent$cursor;

    /**
     * Start time shared by the visibility measurement and the whole-call measurement taken at
     * RETURN.
     */
    @Unique
    private long stellarAscent$renderStarted;
    @Unique
    private int stellarAscent$viewDistance = -1;

    /**
     * Runs after resize so that every cache derived from the old allRenderSections is dropped and
     * rebuilt by the next sort; the coverage indexes are dropped separately at HEAD.
     */
    @Inject(method = "resize", at = @At("RETURN"))
    private void stellarAscent$resize(CallbackInfo ci) {
        if (this.stellarAscent$waterFilter != null) this.stellarAscent$waterFilter.reset();
        this.stellarAscent$ordered = null;
        this.stellarAscent$visible = null;
        this.stellarAscent$meshed = null;
        this.stellarAscent$membership = null;
        this.stellarAscent$layerIndex = null;
        this.stellarAscent$occlusion = null;
        this.stellarAscent$frustum = null;
        this.stellarAscent$cursor = 0;
        this.stellarAscent$entitySectionCount = -1;
        this.stellarAscent$entityRevision = Long.MIN_VALUE;
        this.stellarAscent$entityMembership = null;
        this.stellarAscent$waterOrder = null;
        this.stellarAscent$waterEye = null;
        if (this.stellarAscent$entitySections != null) this.stellarAscent$entitySections.clear();
        if (this.stellarAscent$visibleWater != null) this.stellarAscent$visibleWater.clear();
        if (this.stellarAscent$layers != null) this.stellarAscent$layers.values().forEach(ObjectArrayList::clear);
        // The batches object is kept and told about the new section list instead of being
        // discarded.
        if (this.stellarAscent$batches != null) this.stellarAscent$batches.resized(this.allRenderSections);
    }

    @Inject(method = "renderChunkedSubLevel", at = @At("HEAD"))
    private void stellarAscent$sort(RenderType layer, ShaderInstance shader, Matrix4f matrix, double x,
            double y, double z, CallbackInfo ci) {
        this.stellarAscent$renderStarted = RenderWorkMeter.start();
        NativeOcclusionValidation.capture(this, layer, shader, matrix, x, y, z);
        long revision = NativeMeshRevision.value();
        // The meshed list is rebuilt when it is missing, when the mesh revision moved, or when the
        // section count changed.
        if (this.stellarAscent$meshed == null || revision != this.stellarAscent$meshRevision
                || this.stellarAscent$meshSectionCount != this.allRenderSections.size()) {
            if (this.stellarAscent$membership == null)
                this.stellarAscent$membership = new MeshMembership<>(
                        section -> !section.getCompiled().hasNoRenderableLayers());
            // The same changed list feeds both membership and the layer index so that both update
            // only those sections.
            java.util.List<SectionRenderDispatcher.RenderSection> changed = NativeMeshRevision.meshUpdates(
                    this.stellarAscent$meshRevision, revision);
            this.stellarAscent$meshed = this.stellarAscent$membership.update(this.allRenderSections, changed);
            if (this.stellarAscent$layerIndex == null)
                this.stellarAscent$layerIndex = new MeshLayers<>(
                        section -> ((NativeCompiledLayersAccess) section.getCompiled()).stellarAscent$layers(),
                        RenderType[]::new);
            this.stellarAscent$layerIndex.update(this.stellarAscent$membership, this.stellarAscent$meshed, changed);
            this.stellarAscent$meshRevision = revision;
            this.stellarAscent$meshSectionCount = this.allRenderSections.size();
            // Clearing the frustum forces the visible lists below to be rebuilt against the new
            // meshed list.
            this.stellarAscent$frustum = null;
        }

        Pose3dc pose = this.subLevel.renderPose();
        // The camera is moved into sub-level local space through the inverse render pose;
        // occlusion, frustum and distance tests all use this local eye.
        Vector3d localEye = pose.transformPositionInverse(new Vector3d(x, y, z));
        boolean conservativeProbe = NativeConservativeVisibilityProbe.active();
        // Toggling the probe changes which candidates are used, so the visible lists must be
        // rebuilt.
        if (conservativeProbe != this.stellarAscent$wasConservativeProbe) {
            this.stellarAscent$wasConservativeProbe = conservativeProbe;
            this.stellarAscent$frustum = null;
        }
        // The occlusion helper is built only outside probe mode and rebuilt when it no longer
        // matches the current section list, so it is always non-null when the occlusion branch
        // below runs.
        if (!conservativeProbe && (this.stellarAscent$occlusion == null
                || !this.stellarAscent$occlusion.matches(this.allRenderSections)))
            this.stellarAscent$occlusion = new NativeSectionOcclusion(this.allRenderSections);
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        boolean spectator = player != null && player.isSpectator();
        if (spectator != this.stellarAscent$wasSpectator) {
            this.stellarAscent$wasSpectator = spectator;
            this.stellarAscent$frustum = null;
        }
        // Spectator, reference and probe modes bypass occlusion and take every meshed section as a
        // candidate.
        ObjectList<SectionRenderDispatcher.RenderSection> candidates = spectator
                || this.stellarAscent$reference || conservativeProbe
                ? this.stellarAscent$meshed
                : this.stellarAscent$occlusion.visible(localEye, revision, this.stellarAscent$meshed);
        if (conservativeProbe) NativeConservativeVisibilityProbe.used(candidates.size());
        this.stellarAscent$candidates = candidates.size();
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        int distance = net.minecraft.client.Minecraft.getInstance().options.renderDistance().get();
        // A change of render distance alters distance culling, so it forces a rebuild.
        if (distance != this.stellarAscent$viewDistance) { this.stellarAscent$viewDistance = distance; this.stellarAscent$frustum = null; }
        // The previous visibility result is reused while the camera matrix, projection,
        // orientation and local eye still match; otherwise the per-layer lists are rebuilt from
        // the candidates.
        if (this.stellarAscent$frustum == null || !this.stellarAscent$frustum.matches(
                matrix, projection, pose.orientation(), localEye)) {
            // The water filter is invalidated because the visible translucent set is about to
            // change.
            if (this.stellarAscent$waterFilter != null) this.stellarAscent$waterFilter.invalidate();
            this.stellarAscent$frustum = new NativeSectionVisibility(matrix, projection, pose.orientation(), localEye);
            if (this.stellarAscent$visible == null)
                this.stellarAscent$visible = new ObjectArrayList<>(this.stellarAscent$meshed.size());
            else this.stellarAscent$visible.clear();
            // View-distance culling applies only when this sub-level is the huge world body.
            boolean terrain = ClientHugeWorld.body() == this.subLevel;
            // Floor rather than truncation keeps negative positions in the right chunk: x = -1.5
            // gives chunk -1, not 0.
            long eyeChunkX = (long) Math.floor(localEye.x / 16.0);
            long eyeChunkZ = (long) Math.floor(localEye.z / 16.0);
            this.stellarAscent$farthest = 0;
            this.stellarAscent$layers.values().forEach(ObjectArrayList::clear);
            for (SectionRenderDispatcher.RenderSection section : candidates) {
                BlockPos origin = section.getOrigin();
                if (terrain && !NativeViewDistance.containsChunks(
                        origin.getX(), origin.getZ(), eyeChunkX, eyeChunkZ, distance)) continue;
                if (!this.stellarAscent$frustum.visible(origin.getX(), origin.getY(), origin.getZ())) continue;
                this.stellarAscent$visible.add(section);
                // Each visible section is appended to the list of every layer it has geometry in,
                // creating a layer list the first time that type appears.
                for (RenderType type : this.stellarAscent$layerIndex.get(section)) {
                    ObjectArrayList<SectionRenderDispatcher.RenderSection> sections =
                            this.stellarAscent$layers.get(type);
                    if (sections == null) {
                        sections = new ObjectArrayList<>();
                        this.stellarAscent$layers.put(type, sections);
                    }
                    sections.add(section);
                }
            }
            // Origin x = 80 is chunk 5; with the eye in chunk 2 that gives 3, and the largest of
            // the x and z distances over all visible sections is kept.
            if (Boolean.getBoolean("stellarascent.hugeClientPerformance"))
                for (SectionRenderDispatcher.RenderSection section : this.stellarAscent$visible) {
                    BlockPos p = section.getOrigin();
                    this.stellarAscent$farthest = Math.max(this.stellarAscent$farthest,
                            (int) Math.max(Math.abs((p.getX() >> 4) - eyeChunkX),
                                    Math.abs((p.getZ() >> 4) - eyeChunkZ)));
                }
            // The visible water set mirrors the translucent layer list, or stays empty when no
            // translucent section is visible.
            this.stellarAscent$visibleWater.clear();
            java.util.List<SectionRenderDispatcher.RenderSection> water =
                    this.stellarAscent$layers.get(RenderType.translucent());
            if (water != null) this.stellarAscent$visibleWater.addAll(water);
        }
        RenderWorkMeter.end("Native visibility", this.stellarAscent$renderStarted);

        // This flag tells the iterator redirect in the same call which branch to take;
        // non-translucent layers stop here.
        this.stellarAscent$translucent = layer == RenderType.translucent();
        if (!this.stellarAscent$translucent) return;
        Vector3d p = this.subLevel.renderPose().transformPositionInverse(new Vector3d(x, y, z));
        Vec3 eye = new Vec3(p.x, p.y, p.z);
        // The order is re-sorted when it is missing, when the mesh revision changed, or when the
        // eye moved more than 0.5 blocks; moving 0.4 blocks gives 0.16 ≤ 0.25, so the old order is
        // kept.
        if (this.stellarAscent$waterOrder == null || this.stellarAscent$waterRevision != revision
                || this.stellarAscent$waterEye == null
                || this.stellarAscent$waterEye.distanceToSqr(eye) > 0.25) {
            if (this.stellarAscent$waterFilter != null) this.stellarAscent$waterFilter.invalidate();
            long started = RenderWorkMeter.start();
            if (this.stellarAscent$waterOrder == null) this.stellarAscent$waterOrder = new ObjectArrayList<>();
            else this.stellarAscent$waterOrder.clear();
            // All meshed sections are scanned, not just visible ones, so the sorted order stays
            // valid while the visible set changes.
            for (SectionRenderDispatcher.RenderSection section : this.stellarAscent$meshed)
                if (!section.getCompiled().isEmpty(layer)) this.stellarAscent$waterOrder.add(section);
            // Reversing the distance comparator puts the farthest section first, giving
            // back-to-front order for blending.
            this.stellarAscent$waterOrder.sort(java.util.Comparator
                    .<SectionRenderDispatcher.RenderSection>comparingDouble(s ->
                            s.getOrigin().distToCenterSqr(eye)).reversed());
            this.stellarAscent$waterEye = eye;
            this.stellarAscent$waterRevision = revision;
            RenderWorkMeter.end("Native transparency reorder", started);
        }
        if (this.stellarAscent$waterFilter == null) this.stellarAscent$waterFilter = new NativeWaterOrder<>();
        // The filter combines the full sorted order with the visible translucent set; the result
        // drives both the draw order and resort scheduling.
        this.stellarAscent$ordered = this.stellarAscent$waterFilter.update(
                this.stellarAscent$waterOrder, this.stellarAscent$visibleWater,
                NativeTranslucencyMixin.stellarAscent$referenceWaterOrder);
        int count = this.stellarAscent$ordered.size();
        int scheduled = 0;
        // At most 64 sections are inspected and at most 8 resorts scheduled per call; with count 0
        // the loop does not run, so floorMod never sees a zero divisor.
        for (int i = 0; i < Math.min(count, 64) && scheduled < 8; i++) {
            // Indexing from the end walks the far-to-near list from the nearest section backward:
            // with count 10, cursor 0 gives index 9, cursor 1 gives index 8, and cursor 10 wraps
            // to 9 again.
            SectionRenderDispatcher.RenderSection section = this.stellarAscent$ordered.get(
                    count - 1 - Math.floorMod(this.stellarAscent$cursor++, count));
            if (section.getCompiled().isEmpty(layer)) continue;
            BlockPos origin = section.getOrigin();
            // The eye is given relative to the section origin, which is the frame the per-section
            // sort check uses.
            Vec3 relative = eye.subtract(origin.getX(), origin.getY(), origin.getZ());
            // A resort is requested only when the section reports that it needs one from this eye
            // position, and only such requests count toward the limit of 8.
            if (((NativeTransparency) (Object) section).stellarAscent$sortFrom(relative)) {
                section.resortTransparency(layer, this.sectionRenderDispatcher);
                scheduled++;
            }
        }
    }

    /**
     * Replaces the list iterator in renderChunkedSubLevel, so the original list is ignored and the
     * cached lists from the HEAD inject of the same call are drawn instead.
     */
    @Redirect(method = "renderChunkedSubLevel", at = @At(value = "INVOKE", target =
            "Lit/unimi/dsi/fastutil/objects/ObjectList;iterator()Lit/unimi/dsi/fastutil/objects/ObjectListIterator;"))
    private ObjectListIterator<SectionRenderDispatcher.RenderSection> stellarAscent$order(
            ObjectList<SectionRenderDispatcher.RenderSection> original, RenderType layer, ShaderInstance shader,
            Matrix4f matrix, double x, double y, double z) {
        if (!this.stellarAscent$translucent) {
            ObjectArrayList<SectionRenderDispatcher.RenderSection> visible = this.stellarAscent$layers.get(layer);
            // A layer with no visible sections draws nothing.
            if (visible == null || visible.isEmpty())
                return ObjectLists.<SectionRenderDispatcher.RenderSection>emptyList().iterator();
            // Reference mode returns the unbatched visible list.
            if (this.stellarAscent$reference) return visible.iterator();
            if (this.stellarAscent$batches == null)
                this.stellarAscent$batches = new NativeTerrainBatches();
            // Batches are created on first use and receive the meshed list and membership along
            // with the visible list; the draw loop iterates whatever the batches return.
            return this.stellarAscent$batches.draw(this.subLevel, layer, shader,
                    this.origin, this.stellarAscent$meshed, this.stellarAscent$membership,
                    visible, x, y, z).iterator();
        }
        // Translucent passes use the filtered far-to-near order in place of a layer list.
        if (this.stellarAscent$reference) return this.stellarAscent$ordered.iterator();
        if (this.stellarAscent$batches == null)
            this.stellarAscent$batches = new NativeTerrainBatches();
        return this.stellarAscent$batches.draw(this.subLevel, layer, shader, this.origin,
                this.stellarAscent$meshed, this.stellarAscent$membership,
                this.stellarAscent$ordered, x, y, z).iterator();
    }

    /**
     * Runs at the head of resize; the readiness indexes are recreated lazily by the next coverage
     * or completion query.
     */
    @Inject(method = "resize", at = @At("HEAD"))
    private void stellarAscent$resizeCoverage(CallbackInfo ci) {
        this.stellarAscent$coverage = null;
        this.stellarAscent$completedCoverage = null;
    }

    /**
     * Releases the water filter and the batches and drops the indexes; the other cached lists are
     * left as they are.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void stellarAscent$releaseBatches(CallbackInfo ci) {
        this.stellarAscent$coverage = null;
        this.stellarAscent$completedCoverage = null;
        if (this.stellarAscent$waterFilter != null) {
            this.stellarAscent$waterFilter.reset();
            this.stellarAscent$waterFilter = null;
        }
        this.stellarAscent$ordered = null;
        if (this.stellarAscent$batches != null) {
            this.stellarAscent$batches.close();
            this.stellarAscent$batches = null;
        }
    }

    /** Verifies the water order and fails if verification altered the scheduler's state. */
    @Override
    public void stellarAscent$validateWaterOrder() {
        // Values are captured before verification and compared afterward by reference, so any
        // replacement of the cursor, eye or ordered list by verify is detected.
        int cursor = this.stellarAscent$cursor;
        Vec3 eye = this.stellarAscent$waterEye;
        ObjectArrayList<SectionRenderDispatcher.RenderSection> ordered = this.stellarAscent$ordered;
        NativeWaterOrderValidation.verify(this.stellarAscent$waterFilter, this.stellarAscent$waterOrder,
                this.stellarAscent$visibleWater, ordered, eye);
        if (cursor != this.stellarAscent$cursor || eye != this.stellarAscent$waterEye
                || ordered != this.stellarAscent$ordered) throw new IllegalStateException(
                "Water-order witness changed live scheduler inputs");
    }

    /**
     * Ends the timer started at HEAD, so this measurement covers the whole call, including the
     * draws.
     */
    @Inject(method = "renderChunkedSubLevel", at = @At("RETURN"))
    private void stellarAscent$measure(RenderType layer, ShaderInstance shader, Matrix4f matrix, double x,
            double y, double z, CallbackInfo ci) {
        RenderWorkMeter.end("Native terrain passes", this.stellarAscent$renderStarted);
    }
}
