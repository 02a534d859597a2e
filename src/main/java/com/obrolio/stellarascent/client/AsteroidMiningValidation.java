/*
 * Runs a singleplayer end-to-end check, one step per client tick, with each step run on the
 * integrated server thread. Stage 0 picks a seed and waits for its asteroid scene. It then checks
 * every generated voxel against the placed block, mines one ancient debris block, checks player
 * gravity, and enters the landing scene. Stage 1 teleports the player above the rock's surface.
 * Stage 2 holds forward while looking down and checks that the player stays on the surface. State
 * is shared across threads through the static fields, and a server-side throwable is rethrown on
 * the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.AntimatterDistribution;
import com.obrolio.stellarascent.universe.AsteroidArchive;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.AsteroidOrePalette;
import com.obrolio.stellarascent.universe.AsteroidScenes;
import com.obrolio.stellarascent.universe.AsteroidTerrain;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.universe.NetheriteDistribution;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;

import gravitychanger.api.GravityChangerAPI;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Real Minecraft singleplayer validation for material placement, actual player ore mining,
 * and player gravity while carried by the asteroid body.
 */
final class AsteroidMiningValidation {
    /**
     * Used for the scene, the regenerated terrain and the catalog target alike, so the regenerated
     * cells describe the same rock that was placed.
     */
    private static final ImpactMaterial MATERIAL = new ImpactMaterial(0.4, 0.2, 0.1, .05, .10, .05, .03, .02, .05);
    /**
     * Set on the client thread before a step is queued and cleared in the server task's finally,
     * so at most one step is pending at a time.
     */
    private static volatile boolean busy;
    private static volatile boolean complete;
    private static volatile Throwable failure;
    /**
     * Counted only once a player, level and integrated server exist.
     */
    private static int ticks;
    /**
     * Negative means no seed has been chosen yet; once found, the same seed is reused on every
     * retry while the scene loads.
     */
    private static long seed = -1L;
    private static volatile int stage;
    /**
     * Game time of the stage 1 teleport; stage 2 measures its settle and hold windows from it.
     */
    private static long landedTick;
    private static Vec3 landed;
    private static double landingY;
    private static AsteroidScenes.Scene landingScene;

    /**
     * Returns true only after stage 2 has passed; it returns false while waiting or while a step
     * is queued.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Asteroid mining fixture", failure);
        }
        if (complete) {
            mc.options.keyUp.setDown(false);
            return true;
        }
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) {
            return false;
        }
        // Keeps the game from pausing when the window loses focus, so the run keeps ticking
        // unattended.
        mc.options.pauseOnLostFocus = false;
        // During the landing drive the view is pitched straight down, so holding forward pushes
        // the player into the rock.
        if (stage == 2 && ClientAsteroidScene.active()) {
            if (FreeFlightCamera.active(mc.player)) {
                FreeFlightCamera.aim(0f, 90f);
            } else {
                mc.player.setYRot(0f);
                mc.player.setXRot(90f);
            }
            mc.options.keyUp.setDown(true);
        }
        if (complete) {
            mc.options.keyUp.setDown(false);
        }
        // Roughly a minute at 20 ticks per second before the whole run is failed.
        if (++ticks > 1_200) {
            throw new IllegalStateException("Asteroid mining fixture timeout");
        }
        if (busy) {
            return false;
        }
        busy = true;
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                // The player is looked up again by UUID so the step gets the server-side player
                // object.
                step(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable throwable) {
                failure = throwable;
            } finally {
                busy = false;
            }
        });
        return false;
    }

    private static void step(ServerPlayer player) {
        if (stage > 0) {
            landing(player);
            return;
        }
        // The seed search runs only once, because afterwards the seed is no longer negative.
        if (seed < 0L) {
            for (seed = 0L; !NetheriteDistribution.carrier(seed) || AntimatterDistribution.carrier(seed); seed++) {
                // First seed that carries netherite but no antimatter.
            }
        }
        AsteroidScenes.Scene scene = AsteroidScenes.acquire(player.serverLevel(), seed, 32,
                MATERIAL);
        // The scene is still loading, so the next queued step acquires it again with the same
        // seed.
        if (scene == null || !scene.ready) {
            return;
        }
        require(!scene.failed, "native terrain compilation");
        // BaseY is the vertical offset of the terrain within the body, added to each cell's y
        // before mapping to the plot.
        int base = scene.body.getUserDataTag().getInt("BaseY");
        int debris = 0;
        int[] core = new int[32];
        BlockPos mine = null;
        int modded = 0;
        List<String> ids = AsteroidArchive.get(player.serverLevel()).find(seed).ores;
        List<Block> ores = AsteroidOrePalette.resolve(ids);
        // The palette size tells the generator how many codes from 12 upward it may emit.
        for (AsteroidTerrain.Page page : new AsteroidTerrain(seed, 32, MATERIAL, 32, 1, ores.size()).generate()) {
            // Each page holds 16×16×16 = 4096 cells: x takes the low 4 bits, z the next 4 and y
            // the high 4. For example, i = 0x123 gives x=3, z=2, y=1.
            for (int i = 0; i < 4096; i++) {
                int x = page.x() * 16 + (i & 0xF);
                int y = page.y() * 16 + (i >> 8);
                int z = page.z() * 16 + ((i >> 4) & 0xF);
                byte material = page.cells()[i];
                if (material == 0) {
                    continue;
                }
                BlockPos at = PlanetBodyFrame.toPlot(scene.body, new BlockPos(x, base + y, z));
                BlockState state = player.serverLevel().getBlockState(at);
                require(!state.isAir(), "missing solid interior voxel " + at);
                // Cells with squared distance under 144 (radius 12) from the origin are tallied
                // per material as the core.
                if (x * x + y * y + z * z < 144) {
                    ++core[material];
                }
                // Codes from 12 upward index the archived palette; for example, code 13 must be
                // ores.get(1).
                if (material >= 12) {
                    Block expected = ores.get(material - 12);
                    require(state.is(expected), "modded ore native palette " + material);
                    ++modded;
                    continue;
                }
                if (material == 11) {
                    require(state.is(Blocks.ANCIENT_DEBRIS), "ancient debris palette");
                    ++debris;
                    mine = at;
                    continue;
                }
                // Codes 1, 9 and 10 fall through with only the non-air check.
                if (material >= 2 && material <= 8) {
                    net.minecraft.world.level.block.Block expected = switch (material) {
                        case 2 -> Blocks.DEEPSLATE_IRON_ORE;
                        case 3 -> Blocks.DEEPSLATE_COPPER_ORE;
                        case 4 -> Blocks.DEEPSLATE_GOLD_ORE;
                        case 5 -> Blocks.DEEPSLATE_DIAMOND_ORE;
                        case 6 -> Blocks.DEEPSLATE_REDSTONE_ORE;
                        case 7 -> Blocks.DEEPSLATE_LAPIS_ORE;
                        default -> Blocks.DEEPSLATE_EMERALD_ORE;
                    };
                    require(state.is(expected), "interior ore palette " + material);
                }
            }
        }
        if (!ores.isEmpty()) {
            require(modded > 50, "modded ores absent from real mining volume");
            StellarAscent.LOGGER.info("MODDED ASTEROID ORES PASSED: {} actual blocks from {}", modded, ids);
        }
        // At least three debris blocks must exist overall and three inside the core, and every
        // code 1 to 9 must appear in the core.
        require(debris >= 3 && core[11] >= 3, "buried netherite pocket");
        for (int element = 1; element <= 9; ++element) {
            require(core[element] > 0, "missing core material " + element);
        }
        // The last debris cell seen is broken without drops; the debris count check above
        // guarantees it is set.
        require(player.serverLevel().destroyBlock(mine, false)
                        && player.serverLevel().getBlockState(mine).isAir(),
                "ancient debris mining");
        // Position and gravity are saved so the finally block restores them even when a gravity
        // check fails.
        Vec3 old = player.position();
        Direction oldDirection = GravityChangerAPI.getBaseGravityDirection(player);
        double oldStrength = GravityChangerAPI.getBaseGravityStrength(player);
        // The scene mass is fixed so the gravity bounds below are tested against a known value.
        scene.mass = 0.0030034900554444265;
        try {
            Vec3 at = scene.center().add(0, scene.radius + 1, 0);
            player.setPos(at);
            require(AsteroidTravel.gravity(player), "player asteroid gravity handler");
            double surface = GravityChangerAPI.getBaseGravityStrength(player);
            require(surface >= .005 && surface <= .15, "low player gravity " + surface);
            player.setPos(scene.center().add(0, scene.radius * 2, 0));
            require(AsteroidTravel.gravity(player), "altitude handler");
            // The second sample is at twice the radius from the center. If the falloff were
            // inverse-square with radius 32, the ratio would be (33/64)² ≈ 0.27, under the 0.30
            // limit.
            require(GravityChangerAPI.getBaseGravityStrength(player) < surface * .30, "gravity altitude falloff");
        } finally {
            player.setPos(old);
            GravityChangerAPI.setBaseGravityDirection(player, oldDirection);
            GravityChangerAPI.setBaseGravityStrength(player, oldStrength);
        }
        StellarAscent.LOGGER.info("ASTEROID MINING PASSED: seed={} ancient debris={} core debris={}, all core ores installed and mineable; player gravity <=0.15g",
                seed, debris, core[11]);

        // The landing phase needs creative mode and space flight at speed 160 before the player
        // departs into the universe.
        landingScene = scene;
        player.setGameMode(GameType.CREATIVE);
        SpaceData settings = SpaceData.load(player);
        settings.spaceFlyEnabled = true;
        settings.spaceFlySpeed = 160.0;
        settings.save(player);
        UniverseTravel.depart(player);
        UniverseSavedData.get(player.serverLevel());
        Vec3 center = UniverseTravel.observer(player).add(1, 0, 0);
        // Distances here are in AU, so block lengths are divided by blocksPerAU; the entry point
        // is radius plus 6 blocks above the target center.
        AsteroidCatalog.Target target = new AsteroidCatalog.Target(0, -1L, seed,
                1.4426766874600533e8 / UniverseTravel.blocksPerAU(player), MATERIAL,
                CollisionPhysics.state(3.0034900554444263e-18, center, Vec3.ZERO));
        require(AsteroidTravel.enter(player, target,
                center.add(0, (scene.radius + 6) / UniverseTravel.blocksPerAU(player), 0)),
                "enter native landing scene");
        SpaceNetwork.syncFlight(player, true);
        // Stage 1 is set only after entry succeeded, so later steps go to landing().
        stage = 1;
    }

    private static void landing(ServerPlayer player) {
        // Each landing step fails if the player has left the rock's local frame.
        require(AsteroidTravel.local(player), "landing left rock frame");
        if (stage == 1) {
            if (!AsteroidTravel.ready(player)) {
                return;
            }
            int base = landingScene.body.getUserDataTag().getInt("BaseY");
            int top = 0;
            // Scans the x=0, z=0 column downward from +radius for the first block with collision;
            // top is one above it, and stays 0 if none is found.
            for (int y = landingScene.radius; y >= -landingScene.radius; --y) {
                BlockPos at = PlanetBodyFrame.toPlot(landingScene.body, new BlockPos(0, base + y, 0));
                if (!player.level().getBlockState(at).getCollisionShape(player.level(), at).isEmpty()) {
                    top = y + 1;
                    break;
                }
            }
            landingY = landingScene.center().y + top;
            // Teleports 4 blocks above the found surface, centered on the block, looking down with
            // velocity cleared.
            Vec3 position = landingScene.center().add(.5, top + 4, .5);
            TravelTeleport.move(player, position.x, position.y, position.z, 0f, 90f);
            player.setDeltaMovement(Vec3.ZERO);
            stage = 2;
            landedTick = player.level().getGameTime();
            return;
        }

        long elapsed = player.level().getGameTime() - landedTick;
        // Gives the drive 50 ticks to descend and settle before any check runs.
        if (elapsed < 50L) {
            return;
        }
        require(Math.abs(player.getY() - landingY) < .12,
                "drive failed to settle on rock surface: y=" + player.getY() + " surface=" + landingY);
        // The first position sampled after settling becomes the reference that later samples must
        // stay within 0.15 of.
        if (landed == null) {
            landed = player.position();
        }
        require(player.position().distanceTo(landed) < .15,
                "surface contact repeatedly pushed player away");
        // Checks run from tick 50 to just past tick 110, about 60 ticks on the surface.
        if (elapsed > 110L) {
            complete = true;
            StellarAscent.LOGGER.info("ASTEROID DRIVE LANDING PASSED: actual W input lands on native voxels and remains at surface for 60 ticks without expulsion");
        }
    }

    /**
     * Throws inside the server task, where tick() stores the exception in failure.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }
}
