package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ImpactCrater;
import com.obrolio.stellarascent.world.huge.SurfaceLodMesh;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * Drops a commanded impact into natural open ocean and checks the client's surface observations
 * over the crater: the sea over it stays sea, dry ground inside the rim sinks to the crater floor.
 */
final class WetImpactValidation {
    /**
     * Every lookup, command and observation targets planet index 0.
     */
    private static final int PLANET = 0;
    /** Colour that ImpactAftermathClient gives lowered crater samples. */
    private static final int CRATER_GREY = 0x55565A;
    /**
     * ticks and waited belong to the client thread; scan belongs to the server thread.
     */
    private static int ticks, waited, scan;
    /** Written on the server thread and read on the client thread, as are the other volatiles. */
    private static volatile int stage;
    private static volatile boolean busy, arrived, observedSea, siteDry;
    private static volatile Throwable failure;
    private static volatile double siteU, siteV;
    private static volatile ImpactCrater crater;
    /**
     * Server-thread state for the launch: craters present before it, the launched fragment, and
     * the launch time.
     */
    private static Set<Long> priorCraters = Set.of();
    private static long launchedId, since;

    /**
     * Client half: rethrows server failures, confirms the ocean is observed before the launch and
     * checks the crater surface at the end. Returns true once every check has passed.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Wet impact fixture", failure);
        if (mc.player == null || mc.level == null) return false;
        // Nothing counts until the client is in the local huge world and not mid-entry.
        if (stage == 0 && (!ClientHugeWorld.local() || ClientUniverse.entering())) return false;
        // Keeps the game ticking when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        // 5,000 ticks bound the search, the flight of the impactor and the observations.
        if (++ticks > 5_000) throw new IllegalStateException("Wet impact fixture timeout at stage " + stage);
        // From stage 1 on, the observer hovers in place every tick so it stays over the site.
        if (stage >= 1) {
            mc.player.getAbilities().flying = true;
            mc.player.setDeltaMovement(Vec3.ZERO);
        }
        if (stage == 1 && arrived && !observedSea) {
            // The impact waits until the server's surface observations of the site have arrived.
            SurfaceLodMesh.Sample site = ObservedTerrainHorizon.sample(PLANET, CubeSurface.Face.TOP,
                    (long) Math.floor(siteU), (long) Math.floor(siteV), 0.0);
            // A site the generator called sea but that is observed dry (ice, an islet) sends the
            // server on to the next candidate.
            if (site != null && !site.water()) siteDry = true;
            else if (site != null) {
                observedSea = true;
                StellarAscent.LOGGER.info("WET IMPACT SITE OBSERVED: sea surface at height {}", site.height());
            }
        }
        // Stage 3 is checked on the client alone; no more server tasks are queued.
        if (stage == 3) return surface(crater);
        // Only one server task is in flight at a time; busy is cleared even when the task throws.
        if (ticks > 40 && ticks % 5 == 0 && !busy) {
            // Set before queuing, so the next fifth tick cannot queue a second task.
            busy = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    server(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    busy = false;
                }
            });
        }
        return false;
    }

    /**
     * Compares every observed sample inside the rim with what the crater aftermath makes of it.
     * Returns false while the scar or the observations have not reached the client yet.
     */
    private static boolean surface(ImpactCrater c) {
        // The aftermath is only checked while planet 0's frame is active.
        if (ClientHugeWorld.active() == null || ClientHugeWorld.active().planet() != PLANET) return false;
        // A dry probe at the centre sinks once the scar packet is in: one block above the floor,
        // in crater grey.
        SurfaceLodMesh.Sample dry = new SurfaceLodMesh.Sample(64.0, 0x7FB238, false);
        // The aftermath hands back the same instance when it has no scar at that point, so
        // identity shows the scar is still missing.
        SurfaceLodMesh.Sample lowered = ImpactAftermathClient.surface(PLANET, c.face(), c.u(), c.v(), dry);
        // The scar and the observations share one minute from the crater's creation.
        if (lowered == dry) {
            if (++waited > 1_200) throw new IllegalStateException("Impact scar never reached the client: " + c);
            return false;
        }
        // At most one block above the floor. The 1e-9 covers floating error.
        check(lowered.height() <= c.floor(c.u(), c.v()) + 1.0 + 1.0e-9 && lowered.color() == CRATER_GREY
                && !lowered.water(), "Dry crater centre not lowered to the floor: " + lowered + " crater=" + c);
        // Water over the crater is left as it is.
        SurfaceLodMesh.Sample sea = new SurfaceLodMesh.Sample(-2.0, 0x3F76E4, true);
        check(ImpactAftermathClient.surface(PLANET, c.face(), c.u(), c.v(), sea) == sea,
                "Water sample over the crater was changed");
        int wet = 0, sunk = 0, untouched = 0, missing = 0;
        // Large craters are sampled every other block. With radius 20, the 41-wide square shrinks
        // to 21x21 lookups.
        int step = c.radius() >= 16.0 ? 2 : 1;
        for (long u = (long) Math.floor(c.u() - c.radius()); u <= c.u() + c.radius(); u += step)
            for (long v = (long) Math.floor(c.v() - c.radius()); v <= c.v() + c.radius(); v += step) {
                double floor = c.floor(u, v);
                // An infinite floor marks points outside the rim.
                if (floor == Double.POSITIVE_INFINITY) continue;
                SurfaceLodMesh.Sample observed = ObservedTerrainHorizon.sample(PLANET, c.face(), u, v, 0.0);
                if (observed == null) {
                    missing++;
                    continue;
                }
                SurfaceLodMesh.Sample shown = ImpactAftermathClient.surface(PLANET, c.face(), u, v, observed);
                if (observed.water()) {
                    check(shown == observed, "Observed sea over the crater was lowered at " + u + "," + v);
                    wet++;
                } else if (floor + 1.0 < observed.height()) {
                    check(shown.height() <= floor + 1.0 + 1.0e-9 && shown.color() == CRATER_GREY,
                            "Observed dry ground inside the rim kept its height at " + u + "," + v + ": " + shown);
                    sunk++;
                } else {
                    untouched++;
                }
            }
        SurfaceLodMesh.Sample centre = ObservedTerrainHorizon.sample(PLANET, c.face(),
                (long) Math.floor(c.u()), (long) Math.floor(c.v()), 0.0);
        // Waits, within the same minute, for the observations to cover the whole bowl.
        if (missing > 0 || centre == null) {
            if (++waited > 1_200) throw new IllegalStateException("Crater surface never fully observed: missing="
                    + missing + " wet=" + wet + " crater=" + c);
            return false;
        }
        // The centre must be sea, with at least one sea sample kept.
        check(centre.water() && wet > 0, "Crater is not under water: centre=" + centre + " wet=" + wet + " crater=" + c);
        StellarAscent.LOGGER.info(
                "WET IMPACT SURFACE PASSED: crater radius={} depth={} at {},{}; {} sea samples kept, {} dry samples sunk, {} at or below the floor",
                c.radius(), c.depth(), c.u(), c.v(), wet, sunk, untouched);
        return true;
    }

    /**
     * Runs commands at permission level 4 so they succeed whatever the player's own level.
     */
    private static void command(ServerPlayer player, String text) {
        player.getServer().getCommands().performPrefixedCommand(
                player.createCommandSourceStack().withPermission(4), text);
    }

    /**
     * Runs on the server thread. Each call advances at most one stage; a stage that returns early
     * is retried on the next call.
     */
    private static void server(ServerPlayer player) {
        // Everything is looked up again on each call, since each call is a separate server task.
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        UniverseRegistry.Entry entry = UniverseRegistry.entry(PLANET);
        CelestialImpacts cloud = UniverseSavedData.get(level).impacts(entry.system());
        CubeSurface surface = HugeBody.terrain(entry.spec(), WorldScale.HUGE).surface(PLANET);
        if (stage == 0) {
            // Waits until the player has a habitat on the huge world.
            if (HugeWorldRuntime.habitat(player) == null) return;
            // Search the generated terrain of the top face for open sea; no blocks are placed.
            ServerLevel source = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse("stellarascent:huge_source/v1/0/top")));
            // Retried until the source dimension is loaded.
            if (source == null) return;
            ChunkGenerator gen = source.getChunkSource().getGenerator();
            RandomState random = source.getChunkSource().randomState();
            // Two candidates per call over a 16x16 grid, 512 blocks apart, centred on the origin.
            for (int n = 0; n < 2; n++, scan++) {
                // scan counts candidates across calls, and 256 covers the whole grid. It is
                // checked first, so an exhausted grid fails.
                check(scan < 256, "No open natural ocean for the wet impact");
                // Scan 0 gives (-4096, -4096), and scan 255 gives (3584, 3584).
                int u = (scan % 16 - 8) * 512, v = (scan / 16 - 8) * 512;
                if (!openSea(gen, source, random, u, v)) continue;
                // The found candidate is passed over should its site turn out dry.
                scan++;
                // The extra half block centres the site on the block.
                siteU = u + .5;
                siteV = v + .5;
                // Creative lets the player fly while hovering.
                player.setGameMode(GameType.CREATIVE);
                stage = 1;
                // Hover 48 blocks above the sea datum over the middle of the ocean.
                HugeWorldRuntime.portalArrival(player, PLANET, surface.toBody(
                        new CubeSurface.Point(CubeSurface.Face.TOP, siteU, siteV, 48.0)), h -> arrived = true);
                StellarAscent.LOGGER.info("WET IMPACT SITE FOUND: u={} v={} natural ocean", siteU, siteV);
                return;
            }
        } else if (stage == 1 && siteDry) {
            StellarAscent.LOGGER.info("WET IMPACT SITE DRY: u={} v={} observed above water, searching on", siteU, siteV);
            // Clearing both flags makes the client wait for a new arrival and a fresh observation
            // of the next site.
            arrived = false;
            siteDry = false;
            stage = 0;
        } else if (stage == 1 && arrived && observedSea) {
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // A snapshot of the existing crater ids, so stage 2 picks out only the new crater.
            priorCraters = cloud.craters().stream().map(CelestialImpacts.Crater::id).collect(Collectors.toSet());
            int fragments = cloud.fragments().size();
            // A 6,000-block rock at 300 blocks/s falls under the observer; against an Earth-sized
            // body it leaves a crater some 40 blocks across the face.
            command(player, "stellarimpact launch " + PLANET + " 6000 300 rock confirm");
            // The fragment count must grow, or the command refused the launch.
            check(cloud.fragments().size() > fragments, "Wet impact launch was refused");
            // Assumes the command appends its fragment last.
            launchedId = cloud.fragments().getLast().id();
            stage = 2;
            // The launch time starts a 2,400-tick limit on the strike.
            since = now;
        } else if (stage == 2) {
            CelestialImpacts.Crater made = cloud.craters().stream().filter(c -> c.body() == entry.body()
                    && !priorCraters.contains(c.id())).findFirst().orElse(null);
            // The strike is in once the fragment is gone and a new crater on this body exists.
            if (cloud.fragment(launchedId) != null || made == null) {
                check(now - since < 2_400L, "Wet impactor never struck the ocean");
                return;
            }
            ImpactCrater scar = ImpactCrater.of(made, surface.halfExtent());
            double miss = Math.hypot(scar.u() - siteU, scar.v() - siteV);
            // The crater must be on the top face, within 1,024 blocks of the site.
            check(scar.face() == CubeSurface.Face.TOP && miss < 1_024.0,
                    "Wet impact missed the ocean site by " + miss + ": " + scar);
            // An impact off the site brings the observer over its centre, so the bowl is in view.
            if (miss > 64.0) HugeWorldRuntime.portalArrival(player, PLANET, surface.toBody(
                    new CubeSurface.Point(scar.face(), scar.u(), scar.v(), 48.0)), h -> { });
            // crater is written before stage, so the client never reads stage 3 without a crater.
            crater = scar;
            stage = 3;
            StellarAscent.LOGGER.info("WET IMPACT CRATER: {} {} blocks from the site", scar, miss);
        }
    }

    /**
     * Open sea: ocean floor between 8 and 56 on a 5x5 grid 96 blocks apart around the point, and
     * water at y 62 in the base column at its centre.
     */
    private static boolean openSea(ChunkGenerator gen, ServerLevel source, RandomState random, int u, int v) {
        // 25 points 96 blocks apart cover a square 384 blocks across.
        for (int i = -2; i <= 2; i++)
            for (int j = -2; j <= 2; j++) {
                int floor = gen.getBaseHeight(u + i * 96, v + j * 96, Heightmap.Types.OCEAN_FLOOR_WG, source, random);
                if (floor < 8 || floor >= 56) return false;
            }
        // Base column only: the generator's answer, with no blocks placed.
        return gen.getBaseColumn(u, v, source, random).getBlock(62).getFluidState().is(Fluids.WATER);
    }

    /**
     * On the server thread the exception is caught into failure and rethrown on the next client
     * tick.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private WetImpactValidation() {}
}
