package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A native patch whose Sable body is made only when its first page arrives. Until then it keeps
 * the scene position (anchor) and orientation the body will get. All-air pages are queued and
 * published in small batches by pumpAir, so empty sky never delays solid terrain.
 */
public final class LazyNativePatch implements TerrainPager.Scene {
    private final ServerLevel level;
    private final CubeSurface.Patch patch;
    private final Vector3d anchor;
    private final Quaterniond orientation = new Quaterniond();
    private final UUID id;
    private final NativePagePalettes palettes;
    /** All-air pages waiting for pumpAir, in arrival order. */
    private final LinkedHashMap<PageKey, byte[]> air = new LinkedHashMap<>();
    /** Scene revision of each page when its publication was last captured. */
    private final Map<PageKey, Long> captured = new HashMap<>();
    private ServerSubLevel body;
    private NativePatchScene scene;
    private boolean paused;
    private boolean closing;

    public LazyNativePatch(ServerLevel level, CubeSurface.Patch patch, Vector3d anchor, UUID id) {
        this.level = level;
        this.patch = patch;
        // Copied, so later changes to the caller's vector do not move the patch.
        this.anchor = new Vector3d(anchor);
        this.id = id;
        this.palettes = new NativePagePalettes(level.registryAccess());
    }

    public CubeSurface.Patch patch() { return patch; }

    /** Scene position of the patch origin: the body's position once it exists. */
    public Vector3d anchor() {
        // Both getters return copies, so callers cannot move the stored anchor or the body's pose.
        return body == null ? new Vector3d(anchor) : new Vector3d(body.logicalPose().position());
    }

    /** Scene orientation of the patch: the body's orientation once it exists. */
    public Quaterniond orientation() {
        return body == null ? new Quaterniond(orientation) : new Quaterniond(body.logicalPose().orientation());
    }

    /** The Sable body, or null before the first solid page. */
    public ServerSubLevel body() { return body; }

    /** The terrain scene, or null before the first solid page. */
    public NativePatchScene scene() { return scene; }

    public boolean paused() { return paused; }

    /**
     * A paused patch is parked: it takes pages, but players are not handed to it yet; its plot
     * chunks refuse edits and ticks and its body's simulation stops.
     */
    public void paused(boolean paused) {
        this.paused = paused;
        // Before the body exists only the field changes; create then writes the same flag and
        // registration from it.
        if (body != null) {
            body.getUserDataTag().putBoolean("HugeSimulationPaused", paused);
            HugePlanetDynamics.register(body, patch, paused);
        }
    }

    private NativePatchScene create() {
        // The body and scene are made once; later calls reuse them.
        if (scene != null) return scene;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) throw new IllegalStateException("No sub-level container for native terrain");
        // The body is placed at the stored anchor and orientation, so its pose matches what
        // anchor() and orientation() reported before it existed.
        body = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(new Vector3d(anchor), new Quaterniond(orientation),
                new Vector3d(), new Vector3d(1)));
        body.setName("Huge-world native terrain");
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("StellarHugeSurfacePatch", true);
        tag.putUUID("HugeSession", id);
        tag.putBoolean("HugeSimulationPaused", paused);
        HugePatchMass.write(tag, HugePlanetDynamics.inertia(level, (int) patch.surface().body()));
        body.setUserDataTag(tag);
        HugePlanetDynamics.register(body, patch, paused);
        // The forced ticket keeps the body loaded for as long as the patch holds it.
        container.addForceLoadTicket(body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        // The scene reads the pause state through this method, so a later pause reaches chunks
        // created after this point.
        scene = new NativePatchScene(body, patch, this::paused);
        return scene;
    }

    private boolean onlyAir(byte[] bytes) {
        try {
            return palettes.decode(NativeTerrainPage.decode(bytes)).hasOnlyAir();
        } catch (IOException | RuntimeException invalid) {
            // Undecodable bytes count as solid, so they go on to the scene, whose install refuses
            // them.
            return false;
        }
    }

    /**
     * All-air pages are queued for pumpAir; every other page is published at once, making the
     * body if needed.
     */
    @Override
    public boolean install(PageKey key, byte[] bytes) {
        if (closing) return false;
        if (onlyAir(bytes)) {
            // Stored as a copy, so later changes to the caller's array cannot alter the queued
            // page.
            air.put(key, bytes.clone());
            return true;
        }
        // A page that is now solid drops any queued air version, or pumpAir could later overwrite
        // it with air.
        air.remove(key);
        boolean done = create().install(key, bytes);
        // The revision at install is recorded so publicationChanged reports only edits made after
        // this point.
        if (done) captured.put(key, scene.revision(key));
        return done;
    }

    @Override
    public void remove(PageKey key) {
        air.remove(key);
        captured.remove(key);
        if (scene != null) scene.remove(key);
    }

    @Override
    public long revision(PageKey key) { return scene == null ? 0L : scene.revision(key); }

    /** Edited since the pager last captured it. */
    @Override
    public boolean publicationChanged(PageKey key) {
        Long then = captured.get(key);
        // False for a page that was never captured, is still queued air, or has no scene yet.
        return scene != null && then != null && scene.contains(key) && scene.revision(key) != then;
    }

    @Override
    public void publicationCaptured(PageKey key) {
        if (scene != null && scene.contains(key)) captured.put(key, scene.revision(key));
    }

    @Override
    public byte[] snapshot(PageKey key) throws IOException {
        byte[] queued = air.get(key);
        // Queued air is answered from the queue even when the scene holds an older version of the
        // page.
        if (queued != null) return queued.clone();
        if (scene == null) throw new IOException("No native terrain yet");
        return scene.snapshot(key);
    }

    public boolean collisionEmpty(PageKey key) {
        // Queued air counts as collision-empty before it is ever published.
        return air.containsKey(key) || scene != null && scene.collisionEmpty(key);
    }

    /** Publishes up to pages queued air pages. */
    public void pumpAir(int pages) { pumpAir(pages, Long.MAX_VALUE); }

    /** Publishes up to pages queued air pages, stopping once the time budget in nanoseconds is spent. */
    public void pumpAir(int pages, long nanos) {
        if (closing || air.isEmpty()) return;
        // Long.MAX_VALUE means no deadline; adding it to nanoTime would overflow into the past.
        long deadline = nanos == Long.MAX_VALUE ? Long.MAX_VALUE : System.nanoTime() + nanos;
        var it = air.entrySet().iterator();
        // The budget is checked before each page, so a small budget can publish none at all.
        for (int n = 0; n < pages && it.hasNext() && System.nanoTime() < deadline; n++) {
            var entry = it.next();
            // Taken off the queue before installing, so a page the scene refuses is dropped, not
            // retried.
            it.remove();
            // Publishing air still calls create, so a patch fed only air pages gets a body holding
            // nothing but air.
            if (create().install(entry.getKey(), entry.getValue())) captured.put(entry.getKey(), scene.revision(entry.getKey()));
        }
    }

    /**
     * A body that holds only air has no mass to rest on, so the window should add a crust page
     * as support.
     */
    public boolean needsMassSupport() {
        // With no body yet, queued air alone would produce an air-only body.
        if (scene == null) return !air.isEmpty();
        for (PageKey key : scene.pages()) if (!scene.collisionEmpty(key)) return false;
        return true;
    }

    /** Every page is published in the body: none waits as queued air. */
    public boolean physicallyReady(Collection<PageKey> pages) {
        // An empty collection counts as ready.
        for (PageKey key : pages) if (air.containsKey(key) || scene == null || !scene.contains(key)) return false;
        return true;
    }

    /** Stops taking pages; queued air is dropped. The body stays until close. */
    public void beginClose() {
        // With closing set, install refuses pages and pumpAir does nothing.
        closing = true;
        air.clear();
    }

    /** Closes the scene and removes the body. */
    public void close() {
        beginClose();
        if (scene != null) scene.close();
        // The dynamics registration is dropped even when the body was already removed elsewhere.
        if (body != null) HugePlanetDynamics.forget(body.getUniqueId());
        if (body != null && !body.isRemoved()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) container.removeSubLevel(body, SubLevelRemovalReason.REMOVED);
        }
    }
}
