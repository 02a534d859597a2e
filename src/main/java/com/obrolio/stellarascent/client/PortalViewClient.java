/*
 * Keeps recently received huge-frame packets, and the universe data sent for them, keyed by
 * session and scoped to the current client level. A frame lives for 100 game ticks after receipt.
 * When Immersive Portals is drawing a portal, packet picks the unexpired frame whose anchor is
 * nearest that portal's destination, within 1024 blocks. The answer is cached per portal for the
 * current tick, and every new frame clears that cache. The mod's render context is reached by
 * reflection, so nothing here links against Immersive Portals directly.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.PortalUniversePacket;
import com.obrolio.stellarascent.network.UniversePacket;
import com.obrolio.stellarascent.universe.GalaxyCoordinates;
import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Stores recently received frame packets and exposes the one nearest the destination of the portal
 * Immersive Portals is currently rendering.
 */
public final class PortalViewClient {
    /**
     * expires is the game time after which the frame is ignored and pruned.
     */
    private record View(HugeFramePacket packet, long expires) {
    }

    private static final Map<UUID, View> frames = new HashMap<>();
    /**
     * Keyed by the same session UUIDs as frames. Entries without a live frame are dropped.
     */
    private static final Map<UUID, UniversePacket> skies = new HashMap<>();
    /**
     * Level the maps belong to. A different level object discards everything.
     */
    private static Object world;
    private static Method rendering;
    private static Method current;
    /**
     * Set before the lookup, so the reflective lookup is attempted only once. If the mod is
     * absent, rendering stays null and no portal is ever reported.
     */
    private static boolean checked;

    static void receive(HugeFramePacket packet) {
        // A new frame may be a closer match, so the per-tick resolutions are dropped.
        resolved.clear();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (world != level) {
            frames.clear();
            skies.clear();
            world = level;
        }
        frames.values().removeIf(v -> v.expires < level.getGameTime());
        skies.keySet().retainAll(frames.keySet());
        // At most 64 sessions are kept. A new session beyond the cap is dropped, while known
        // sessions are still refreshed.
        if (frames.size() < 64 || frames.containsKey(packet.session()))
            frames.put(packet.session(), new View(packet, level.getGameTime() + 100));
    }

    public static void receive(PortalUniversePacket packet) {
        // Galaxy coordinates are installed regardless of the current world.
        GalaxyCoordinates.install(packet.cosmos().seed(), packet.cosmos().coordinates());
        // Sky data is kept only for the current level and for a window whose frame is already
        // held.
        if (world == Minecraft.getInstance().level && frames.containsKey(packet.window()))
            skies.put(packet.window(), packet.cosmos());
    }

    /**
     * Returns the universe data for the frame currently being rendered through a portal.
     */
    static UniversePacket cosmos() {
        HugeFramePacket p = packet();
        return p == null ? null : skies.get(p.session());
    }

    private record Resolved(long tick, HugeFramePacket packet) {
    }

    private static final Map<UUID, Resolved> resolved = new HashMap<>();

    static HugeFramePacket packet() {
        // The maps are plain HashMaps, so off-render-thread callers get null.
        if (!RenderSystem.isOnRenderThread()) return null;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || world != level || frames.isEmpty()) return null;
        Entity portal = renderingPortal();
        if (portal == null) return null;
        long tick = level.getGameTime();
        Resolved cached = resolved.get(portal.getUUID());
        // Repeated lookups for the same portal within one game tick reuse the cached answer,
        // including a null one.
        if (cached != null && cached.tick == tick) return cached.packet;
        Vec3 destination = ImmersivePortalAccess.vector(portal, "getDestPos");
        View best = null;
        // The starting bound is a squared distance, so only anchors closer than 1024 blocks
        // qualify.
        double distance = 1024.0 * 1024;
        for (View view : frames.values()) {
            if (view.expires < level.getGameTime()) continue;
            double d = destination.distanceToSqr(view.packet.anchor());
            if (d < distance) {
                best = view;
                distance = d;
            }
        }
        HugeFramePacket result = best == null ? null : best.packet;
        // The cache is cleared wholesale once it reaches 64 portals.
        if (resolved.size() >= 64) resolved.clear();
        resolved.put(portal.getUUID(), new Resolved(tick, result));
        CorePortalValidation.observed(result);
        return result;
    }

    static Entity renderingPortal() {
        try {
            if (!checked) {
                checked = true;
                if (!ModList.get().isLoaded("immersive_portals")) return null;
                Class<?> type = Class.forName("qouteall.imm_ptl.core.render.context_management.PortalRendering");
                rendering = type.getMethod("isRendering");
                current = type.getMethod("getRenderingPortal");
            }
            // Returns a portal only while Immersive Portals reports that it is rendering one.
            return rendering != null && (boolean) rendering.invoke(null) ? (Entity) current.invoke(null) : null;
        } catch (ReflectiveOperationException ex) {
            // A reflective failure is rethrown unchecked, wrapping the cause.
            throw new IllegalStateException("Optional portal render context unavailable", ex);
        }
    }

    private PortalViewClient() {
    }
}
