/*
 * Runs a staged client-side check of moon rendering: tick advances one step per call, returning
 * false while work remains and true when done. Stage 0 prepares the player on the integrated
 * server. Stages 1 and 2 aim at the moon, take an orbit screenshot, use the telescope and compare
 * sampled terrain with the native crust. surface handles stages 3 to 6: it lands the player
 * through a portal and checks LOD albedo and local light. Static fields carry progress between
 * calls.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.BarrenSurface;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeTerrainGenerator;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.GameType;

import org.joml.Vector3d;

final class MoonOpticsValidation {
    /**
     * stage is the state machine position, from 0 (not started) to 6 (done); moon is the Luna
     * planet index; frames counts aiming ticks before the orbit screenshot; since is the nanoTime
     * each timed wait starts from.
     */
    private static int stage, moon, frames; private static long since;
    /**
     * These are set by tasks on the server thread and read on the client thread: ready once the
     * player is set up, failure for any throwable (rethrown by tick), arrived when the portal
     * arrival callback fires.
     */
    private static volatile boolean ready; private static volatile Throwable failure; private static volatile boolean arrived;

    static boolean tick(Minecraft mc) throws Exception {
        // The huge world must be enabled only before starting; once stage is past 0 this is no
        // longer checked.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null || stage == 0 && !ClientHugeWorld.enabled()) return false;
        mc.options.pauseOnLostFocus = false; mc.options.hideGui = true;
        if (Boolean.getBoolean("stellarascent.hugeClientMoonOnly")) mc.player.getAbilities().flying = true;
        if (failure != null) throw new IllegalStateException("Moon optics", failure);
        if (stage == 0) {
            stage = 1; since = System.nanoTime();
            moon = UniverseRegistry.entries().stream().filter(entry -> entry.spec().name().equals("Luna")).findFirst().orElseThrow().planet();
            UUID id = mc.player.getUUID();
            // The server player is looked up by UUID and changed on the server thread; any
            // throwable is kept in failure and rethrown by a later tick.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
                    HugeWorldRuntime.validationClientBodyPreview(p, moon, false);
                    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TELESCOPE.get())); p.containerMenu.broadcastChanges(); ready = true;
                } catch (Throwable t) { failure = t; }
            });
            return false;
        }
        // since is restarted as stages begin, so each waiting phase gets 100 seconds; the message
        // reports atlas detail, fine tiles, telescope target and coverage.
        if (System.nanoTime() - since > 100_000_000_000L) throw new IllegalStateException("Moon terrain timeout: " + PlanetTerrainAtlas.detail(moon) + " fine=" + TelescopeTerrain.fineCount() + " target=" + StellarTelescope.target() + " coverage=" + HugeSurfaceRenderer.telescopeCoverage());
        if (stage >= 3) return surface(mc);
        if (!ready || !ClientUniverse.transit() || ClientUniverse.planet() != moon) return false;
        if (stage == 1) { if (System.nanoTime() - since < 8_000_000_000L || !mc.player.getMainHandItem().is(ModItems.TELESCOPE.get())) return false;
            var observer = ClientUniverse.renderObserver(mc.gameRenderer.getMainCamera().getPosition(), 1f);
            var target = ClientUniverse.body(UniverseRegistry.entry(moon).body()).subtract(observer);
            var direction = ClientUniverse.cosmicToScene(1f).transform(new Vector3d(target.x, target.y, target.z)).normalize();
            // Turns the scene direction into yaw = atan2(-x, z) and pitch = -asin(y), with y
            // clamped so rounding cannot give NaN; (-1, 0, 0) gives yaw 90, pitch 0.
            FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)), (float) Math.toDegrees(-Math.asin(Math.clamp(direction.y, -1, 1))));
            // The aim is reapplied on the first three qualifying ticks, and the screenshot is
            // taken on the fourth.
            if (++frames < 4) return false;
            try (var picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { picture.writeToFile(mc.gameDirectory.toPath().resolve("barren036-luna-orbit.png")); }
            OrbitalAtmosphere.validate(); mc.options.keyUse.setDown(true); mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
            stage = 2; since = System.nanoTime(); return false;
        }
        if (stage != 2) return true;
        // Every readiness condition must hold on the same tick, including atlas detail of at least
        // 128, at least eight fine tiles and 8 seconds since use began.
        if (PlanetTerrainAtlas.detail(moon) < 128 || !HugeSurfaceRenderer.available(moon) || StellarTelescope.target() != UniverseRegistry.entry(moon).body() || TelescopeTerrain.fineCount(moon) < 8 || !FastSurfaceTextures.ready(moon) || System.nanoTime() - since < 8_000_000_000L) return false;
        FastSurfaceTextures.validate(moon); HugeSurfaceRenderer.validateTelescope();
        var e = UniverseRegistry.entry(moon);
        var source = new PlanetTerrainSource(e.spec(), moon, 100, mc.level.registryAccess(), ClientUniverse.catalog().seed());
        var heights = new HashSet<Integer>(); var colors = new HashSet<Integer>();
        // 56 by 25 points (x steps of 37, z steps of 41) give 1400 samples; each height must equal
        // the native barren generator's first air level.
        for (int x = -1024; x <= 1024; x += 37) for (int z = -512; z <= 512; z += 41) {
            var s = source.at(CubeSurface.Face.TOP, x, z, null);
            if (s.height() != BarrenSurface.firstAir(e.spec().terrainSeed(), CubeSurface.Face.TOP, x, z)) throw new IllegalStateException("Moon relief differs from native crust");
            heights.add(s.height()); colors.add(s.color());
        }
        long half = HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent();
        // A 33 by 33 grid covers the face from -half to +half in sixteenths; for example, half
        // 4096 gives steps of 256. It adds only colours.
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) colors.add(source.at(CubeSurface.Face.TOP, half * x / 16, half * z / 16, null).color());
        // Flat or single-tone terrain fails, since 30 distinct values of each are needed.
        if (heights.size() < 30 || colors.size() < 30) throw new IllegalStateException("Moon relief or native crust weathering is missing");
        try (var picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { picture.writeToFile(mc.gameDirectory.toPath().resolve("optics028-moon.png")); }
        StellarAscent.LOGGER.info("MOON OPTICAL DETAIL PASSED: atlas={} fine tiles={} heights={} material tones={} coverage={}", PlanetTerrainAtlas.detail(moon), TelescopeTerrain.fineCount(), heights.size(), colors.size(), HugeSurfaceRenderer.telescopeCoverage());
        mc.options.keyUse.setDown(false); mc.gameMode.releaseUsingItem(mc.player); stage = 3; return false;
    }

    private static boolean surface(Minecraft mc) throws Exception {
        if (stage == 6) return true;
        // Asks for a portal site at (0, 0) on the top face, then arrives 80 blocks above it on the
        // server thread; errors from either step land in failure.
        if (stage == 3) { stage = 4; since = System.nanoTime(); UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> { var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                HugeWorldRuntime.portalSite(p, moon, CubeSurface.Face.TOP, 0, 0, false).thenAccept(point -> p.server.execute(() -> {
                    try { HugeWorldRuntime.portalArrival(p, moon, new Vector3d(point).add(0, 80, 0), arrival -> arrived = true); }
                    catch (Throwable t) { failure = t; }
                })).exceptionally(t -> { failure = t; return null; });
            });
            return false;
        }
        if (System.nanoTime() - since > 100_000_000_000L) throw new IllegalStateException("Moon local lighting timeout");
        if (!arrived || !ClientHugeWorld.local() || ClientHugeWorld.active().planet() != moon || System.nanoTime() - since < 12_000_000_000L) return false;
        if (FreeFlightCamera.active(mc.player)) FreeFlightCamera.aim(45, 12); else { mc.player.setYRot(45); mc.player.setXRot(12); }
        // The first tick after landing only restarts the timer; stage 5 then holds the view for 8
        // more seconds.
        if (stage == 4) { stage = 5; since = System.nanoTime(); return false; }
        if (System.nanoTime() - since < 8_000_000_000L) return false;
        var e = UniverseRegistry.entry(moon);
        var source = new PlanetTerrainSource(e.spec(), moon, 100, mc.level.registryAccess(), ClientUniverse.catalog().seed());
        int expected = HugeTerrainGenerator.surface(PlanetEnvironment.of(e.spec())).defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        int actual = source.at(CubeSurface.Face.TOP, 0, 0, null).color();
        // Each LOD colour channel must stay between about half and the full native map colour
        for (int shift = 0; shift < 24; shift += 8) {
            // Blue, green and red are checked, alpha is not. With an expected channel of 128, the
            // LOD value passes from 63 to 128, because only values below 128 * 0.5 - 1 = 63 or
            // above 128 fail.
            int a = actual >>> shift & 0xFF, b = expected >>> shift & 0xFF;
            if (a > b || a < b * .5 - 1) throw new IllegalStateException("Moon LOD does not use native rock albedo");
        }
        var light = LocalTerrainLight.color(moon, CubeSurface.Face.TOP);
        // Only the red component of the shared light is checked: it must be finite and within 0 to
        // 1.01.
        if (!Float.isFinite(light.x) || light.x < 0 || light.x > 1.01) throw new IllegalStateException("Moon lightmap unavailable");
        NativeColumnGeometry.validateReadyIndex();
        try (var picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) { picture.writeToFile(mc.gameDirectory.toPath().resolve("optics028-moon-surface-light.png")); }
        StellarAscent.LOGGER.info("MOON SURFACE LIGHTING PASSED: native material={} LOD={} shared sky light={}", Integer.toHexString(expected), Integer.toHexString(actual), light); stage = 6; return true;
    }
    private MoonOpticsValidation() {}
}
