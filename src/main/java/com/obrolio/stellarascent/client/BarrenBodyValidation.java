/*
 * Visits one airless planet per surface geology in turn and checks, on the client, that its
 * orbital terrain preview is not a blank uniform colour. tick runs once per client tick: the first
 * call picks the bodies, then each body is started by asking the server thread to move the player
 * into its preview, waited on until the client is in transit at that planet with a detailed enough
 * atlas, checked by sampling terrain colours and screenshotted. A server-side failure is stored
 * and rethrown on the next call; true is returned once every body has passed.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeTerrainGenerator;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.HashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;

final class BarrenBodyValidation {
    /**
     * Chosen once; index walks through them and since is 0 while the next body has not been
     * started.
     */
    private static List<UniverseRegistry.Entry> bodies;
    private static int index;
    private static long since;
    /**
     * Set from the server thread, hence volatile.
     */
    private static volatile boolean moved;
    private static volatile Throwable failure;

    /**
     * Returns true once all bodies pass; a timeout, a blank surface or a server failure throws.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (failure != null) throw new IllegalStateException("Barren material fixture", failure);
        if (bodies == null) {
            // Scans systems 0 to 511, stopping early once 6 geologies are found; only the first
            // qualifying planet per geology is kept, and fewer than 4 fails.
            var found = new java.util.EnumMap<PlanetEnvironment.Geology, UniverseRegistry.Entry>(PlanetEnvironment.Geology.class);
            for (int system = 0; system < 512 && found.size() < 6; system++)
                for (var e : UniverseRegistry.inSystem(system))
                    if (e.spec().kind() == UniverseCatalog.Kind.PLANET && PlanetEnvironment.of(e.spec()).airless()
                            && HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent() > 16_000)
                        found.putIfAbsent(PlanetEnvironment.of(e.spec()).geology(), e);
            // Values come out in geology enum order, fixing the visiting order.
            bodies = List.copyOf(found.values());
            if (bodies.size() < 4) throw new IllegalStateException("Insufficient airless fixture materials");
        }
        if (index == bodies.size()) return true;
        var e = bodies.get(index);
        if (since == 0) {
            since = System.nanoTime();
            moved = false;
            var id = mc.player.getUUID();
            // The preview runs on the server thread; the client only sees it through moved and
            // failure.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    HugeWorldRuntime.validationClientBodyPreview(p, e.planet(), false);
                    moved = true;
                } catch (Throwable t) { failure = t; }
            });
            return false;
        }
        // 60 seconds per body, counted from the preview request.
        if (System.nanoTime() - since > 60_000_000_000L) throw new IllegalStateException("Barren orbital preview timed out: " + e.spec().name());
        // Until the client reports transit at the requested planet, the camera is not aimed and
        // nothing is sampled.
        if (!moved || ClientUniverse.planet() != e.planet() || !ClientUniverse.transit()) return false;
        var observer = ClientUniverse.renderObserver(mc.gameRenderer.getMainCamera().getPosition(), 1);
        var target = ClientUniverse.body(e.body()).subtract(observer);
        // The camera is aimed at the body on each waiting tick: yaw from atan2(-x, z) and pitch
        // from -asin(y), clamped so rounding cannot leave asin's domain.
        var direction = ClientUniverse.cosmicToScene(1).transform(new org.joml.Vector3d(target.x, target.y, target.z)).normalize();
        FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
                (float) Math.toDegrees(-Math.asin(Math.clamp(direction.y, -1, 1))));
        // Requires at least 5 seconds in view and atlas detail of 128 or more before judging.
        if (System.nanoTime() - since < 5_000_000_000L || PlanetTerrainAtlas.detail(e.planet()) < 128) return false;
        var source = new PlanetTerrainSource(e.spec(), e.planet(), 100, mc.level.registryAccess(), ClientUniverse.catalog().seed());
        var tones = new HashSet<Integer>();
        long half = HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent();
        // 33 by 33 samples on the top face run from -half to +half in sixteenths, 1089 in all,
        // keeping only distinct colours.
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                tones.add(source.at(CubeSurface.Face.TOP, half * x / 16, half * z / 16, null).color());
        int material = HugeTerrainGenerator.surface(PlanetEnvironment.of(e.spec())).defaultBlockState()
                .getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        // Brightness of a colour is taken as its largest RGB channel.
        int brightest = Math.max(material >>> 16 & 255, Math.max(material >>> 8 & 255, material & 255));
        int minimum = tones.stream().mapToInt(c -> Math.max(c >>> 16 & 255, Math.max(c >>> 8 & 255, c & 255))).min().orElseThrow();
        int maximum = tones.stream().mapToInt(c -> Math.max(c >>> 16 & 255, Math.max(c >>> 8 & 255, c & 255))).max().orElseThrow();
        // Both the distinct-tone count and the brightness spread scale with the surface block's
        // map colour; brightest 200 needs min(30, 50) = 30 tones and a spread of 16, while
        // brightest 20 needs 8 tones and a spread of 1.6.
        if (tones.size() < Math.min(30, Math.max(8, brightest / 4)) || maximum - minimum < brightest * .08)
            throw new IllegalStateException("Blank homogeneous surface: " + tones.size() + " contrast=" + (maximum - minimum));
        var geology = PlanetEnvironment.of(e.spec()).geology();
        try (var image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(mc.gameDirectory.toPath().resolve("barren036-" + geology.name().toLowerCase(java.util.Locale.ROOT) + ".png"));
        }
        StellarAscent.LOGGER.info("BARREN MATERIAL GPU PASSED: {} {} atlas={} weathering tones={}",
                geology, e.spec().name(), PlanetTerrainAtlas.detail(e.planet()), tones.size());
        // Resetting since makes the next call start the following body.
        index++;
        since = 0;
        return false;
    }

    private BarrenBodyValidation() {}
}
