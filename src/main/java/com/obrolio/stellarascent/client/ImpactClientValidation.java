/*
 * Drives a scripted end-to-end check of planetary impacts in a singleplayer game. The work is
 * split between the client tick and the integrated server thread, and both sides share a volatile
 * stage number. tick applies the client side of the current stage: it locks flight, aims the
 * camera, presses keys, takes screenshots and mines a block. Every 10 ticks it also queues server,
 * which checks the condition for the current stage and moves it on. The stages launch three rock
 * impacts, check the scar in terrain pages, destroy the planet with an iron impact, fly in space,
 * land on debris and mine it. Errors thrown on the server are rethrown on the next client tick,
 * and tick returns true once the run finishes at stage 10 or 11.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.AsteroidScenes;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ImpactCrater;
import com.obrolio.stellarascent.world.huge.NativeTerrainPage;
import com.obrolio.stellarascent.world.huge.PageKey;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class ImpactClientValidation {
    /**
     * Client ticks since start; it drives the overall timeout and the 10-tick cadence for server
     * steps.
     */
    private static int ticks;
    /**
     * Volatile because server writes it on the server thread while tick reads it on the client
     * thread.
     */
    private static volatile int stage;
    /**
     * since holds the game time at which the current stage began; debrisId and debrisSeed together
     * let AsteroidCatalog and AsteroidScenes find the chosen fragment again.
     */
    private static long since, launchedId, debrisId, debrisSeed;
    /**
     * The new crater closest to the observer, picked in stage 1 and used as the camera and terrain
     * target afterwards.
     */
    private static ImpactCrater scar;
    /**
     * Crater ids that existed before the latest launch, so only craters made by that launch count
     * as new.
     */
    private static Set<Long> priorScars = Set.of();
    private static int confirmedImpacts;
    /**
     * Set on the client thread and cleared in a finally block on the server thread, so at most one
     * server step is queued at a time.
     */
    private static volatile boolean busy;
    private static volatile Throwable failure;
    /**
     * Scene point the client camera is turned toward; the server sets it during stage 3 and clears
     * it in stage 4.
     */
    private static volatile Vec3 lookAt;
    /**
     * Block the client started breaking in stage 9; the server then checks that it has become air.
     */
    private static volatile BlockPos mined;
    private static int miningTicks;

    public static boolean tick(Minecraft client) {
        // Surfaces an exception caught on the server thread as a failure on the client thread.
        if (failure != null) throw new IllegalStateException("Impact fixture", failure);
        if (client.player == null || client.level == null) return false;
        // Keeps singleplayer from pausing when the window loses focus, which would stop game time
        // and stall every stage.
        client.options.pauseOnLostFocus = false;
        ticks++;
        // During stages 1 to 3 the player hovers in place so the observer stays near the impact
        // region.
        if (stage >= 1 && stage <= 3) {
            client.player.getAbilities().flying = true;
            client.player.setDeltaMovement(Vec3.ZERO);
        }
        // At the normal 20 ticks per second, 5000 ticks limit the whole run to about 250 seconds.
        if (ticks > 5_000) throw new IllegalStateException("Impact fixture timeout at stage " + stage);
        if (lookAt != null && !ClientUniverse.transit()) {
            // Yaw of atan2(-dx, dz) follows the game's convention that yaw 0 faces +Z. A target
            // along +X gives atan2(-1, 0) = -90 degrees, which faces +X, and the pitch is negated
            // because negative pitch looks up.
            Vec3 delta = lookAt.subtract(client.player.getEyePosition());
            client.player.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
            client.player.setXRot((float) -Math.toDegrees(Math.atan2(
                    delta.y, delta.horizontalDistance())));
        }
        // Takes an afterglow screenshot every 80 ticks while the camera watches the crater.
        if (stage == 3 && ticks % 80 == 0) Screenshot.grab(client.gameDirectory,
                "impact-crater-afterglow.png", client.getMainRenderTarget(), ignored -> {});
        if (stage == 5) {
            // Stage 5 holds the forward key with the view pitched 45 degrees up during
            // spaceflight; stage 6 and later release it.
            client.options.keyUp.setDown(true);
            client.player.setXRot(-45f);
        }
        if (stage >= 6) client.options.keyUp.setDown(false);
        if (stage == 9) {
            // Sets xRotO as well so the interpolated view used for picking is already straight
            // down. Picking waits 15 ticks and happens only once, after which mined stays set.
            client.player.setXRot(90f);
            client.player.xRotO = 90f;
            if (++miningTicks > 15 && mined == null) {
                client.gameRenderer.pick(1f);
                if (client.hitResult instanceof BlockHitResult hit
                        && hit.getType() == HitResult.Type.BLOCK) {
                    mined = hit.getBlockPos();
                    client.gameMode.startDestroyBlock(mined, hit.getDirection());
                }
            }
        }
        if (stage == 10) {
            Screenshot.grab(client.gameDirectory,
                    "impact-debris-mining.png", client.getMainRenderTarget(), ignored -> {});
            return true;
        }
        // Visual-only ending: smoke must have been drawn and an impact sound streamed before the
        // final screenshot.
        if (stage == 11) {
            if (ImpactAftermathClient.drawn() == 0L) throw new IllegalStateException("No smoke draw calls");
            if (ImpactAudio.streamed() == 0) throw new IllegalStateException(
                    "No local impact sound stream");
            Screenshot.grab(client.gameDirectory,
                    "dev163-smoke.png", client.getMainRenderTarget(), ignored -> {});
            StellarAscent.LOGGER.info("IMPACT VISUAL CHECK PASSED: crater-anchored aftermath draws={}",
                    ImpactAftermathClient.drawn());
            return true;
        }
        // After an 80-tick warm-up, a server step is queued every 10 ticks unless one is still
        // pending. The player is looked up by UUID on the server thread because the client and
        // server hold different player objects.
        if (ticks > 80 && ticks % 10 == 0 && !busy) {
            busy = true;
            UUID id = client.player.getUUID();
            client.getSingleplayerServer().execute(() -> {
                try {
                    server(client.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable exception) {
                    failure = exception;
                } finally {
                    busy = false;
                }
            });
        }
        return false;
    }

    private static void command(ServerPlayer player, String text) {
        // Permission level 4 lets operator commands run whatever the player's own permission is.
        player.getServer().getCommands().performPrefixedCommand(
                player.createCommandSourceStack().withPermission(4), text);
    }

    /**
     * Runs one step of the stage machine. Each branch tests its stage's condition, and when none
     * matches the call does nothing and the next queued call tries again.
     */
    private static void server(ServerPlayer player) throws Exception {
        ServerLevel level = player.serverLevel();
        UniverseSavedData data = UniverseSavedData.get(level);
        long now = level.getGameTime();
        UniverseRegistry.Entry entry = UniverseRegistry.entry(0);
        CelestialImpacts cloud = data.impacts(entry.system());

        if (stage == 0) {
            // Stage 0 waits until the player is inside a habitat before it sets up creative flight
            // and fires the first rock launch.
            if (HugeWorldRuntime.habitat(player) == null) return;
            player.setGameMode(GameType.CREATIVE);
            command(player, "spaceflight disable");
            command(player, "weather clear");
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            priorScars = cloud.craters().stream().map(CelestialImpacts.Crater::id)
                    .collect(Collectors.toSet());
            command(player, "stellarimpact launch 0 32 300 rock confirm");
            // The launched fragment is taken to be the last one in the fragment list right after
            // the command.
            launchedId = cloud.fragments().getLast().id();
            stage = 1;
            since = now;
        } else if (stage == 1 && cloud.fragment(launchedId) == null && cloud.craters().stream().anyMatch(
                crater -> crater.body() == entry.body() && !priorScars.contains(crater.id()))) {
            // Stage 1 moves on once the launched fragment is gone and a new crater exists on the
            // entry body. Among the new craters it picks the one whose centre, on the terrain
            // surface in body coordinates, lies closest to the player's body-frame position.
            scar = ImpactCrater.of(cloud.craters().stream().filter(crater -> crater.body()
                    == entry.body() && !priorScars.contains(crater.id())).min(Comparator.comparingDouble(c -> {
                ImpactCrater shape = ImpactCrater.of(c, HugeBody.terrain(entry.spec(),
                        WorldScale.HUGE).halfExtent());
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                Vector3d localPoint = habitat.frame().sceneToBody(new Vector3d(
                        player.getX(), player.getY(), player.getZ()));
                return localPoint.distanceSquared(shape.face().toBody(shape.u(),
                        HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent(), shape.v()));
            })).orElseThrow(), HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent());
            HugeWorldRuntime.Habitat observer = HugeWorldRuntime.habitat(player);
            if (observer != null) {
                Vector3d local = observer.frame().sceneToBody(new Vector3d(
                        player.getX(), player.getY(), player.getZ()));
                Vector3d impact = scar.face().toBody(scar.u(), HugeBody.terrain(entry.spec(),
                        WorldScale.HUGE).halfExtent(), scar.v());
                double distance = local.distance(impact);
                // Fails if the chosen crater centre is more than 8192 blocks from the observer.
                if (distance > 8_192.0) throw new IllegalStateException(
                        "Commanded impact missed observer region: " + distance
                                + " observer=" + local + " impact=" + impact + " scar=" + scar);
                StellarAscent.LOGGER.info("LOCAL IMPACT LOCATION: {} blocks from observer", distance);
            }
            StellarAscent.LOGGER.info("COMMANDED IMPACT CONFIRMED: {} scar={}",
                    ++confirmedImpacts, scar.id());
            // The first two confirmations record the craters again and relaunch while staying in
            // stage 1, so stage 2 starts after three confirmed impacts.
            if (confirmedImpacts < 3) {
                priorScars = cloud.craters().stream().map(CelestialImpacts.Crater::id)
                        .collect(Collectors.toSet());
                command(player, "stellarimpact launch 0 32 300 rock confirm");
                launchedId = cloud.fragments().getLast().id();
                return;
            }
            // Moves the observer to 80 blocks above the terrain surface over the scar centre.
            HugeWorldRuntime.validationImpactArrival(player, 0, scar.face().toBody(
                    scar.u(), HugeBody.terrain(entry.spec(), WorldScale.HUGE).halfExtent() + 80,
                    scar.v()));
            stage = 2;
            since = now;
            StellarAscent.LOGGER.info("IMPACT SCAR CREATED: {}", scar);
        } else if (stage == 2 && now - since > 160) {
            // Stage 2 begins 160 ticks after arrival and counts loaded pages whose decoded
            // snapshot lists the scar id under ImpactScars.
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) return;
            int applied = 0;
            for (PageKey key : habitat.scene().pages()) if (Arrays.stream(NativeTerrainPage.decode(
                    habitat.scene().snapshot(key)).getLongArray("ImpactScars"))
                    .anyMatch(id -> id == scar.id())) applied++;
            // Unless the visual-only property is set, zero pages keeps the stage waiting until
            // 1200 ticks, which is 60 seconds at 20 ticks per second, and then fails.
            if (applied == 0 && !Boolean.getBoolean("stellarascent.hugeClientImpactVisualOnly")) {
                if (now - since < 1_200L) return;
                throw new IllegalStateException(
                        "No native scar after loading its centre within 60 seconds");
            }
            if (applied > 0) StellarAscent.LOGGER.info(
                    "IMPACT TERRAIN PASSED: {} native pages persist scar {}", applied, scar.id());
            StellarAscent.LOGGER.info("IMPACT WORK PROFILE: {}",
                    habitat.scene().impactPerformance());
            // Moves the observer to 400 blocks above the surface and offset 2.2 crater radii in v,
            // so the camera views the crater from one side.
            HugeWorldRuntime.validationImpactArrival(player, 0, scar.face().toBody(
                    scar.u(), habitat.frame().patch().surface().halfExtent() + 400,
                    scar.v() - scar.radius() * 2.2));
            stage = 3;
            since = now;
        } else if (stage == 3 && now - since <= 260L) {
            // For 260 ticks the observer is held still and lookAt tracks the crater centre on the
            // surface.
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) return;
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            player.setDeltaMovement(Vec3.ZERO);
            var target = habitat.frame().bodyToScene(scar.face().toBody(scar.u(),
                    habitat.frame().patch().surface().halfExtent(), scar.v()));
            lookAt = new Vec3(target.x, target.y, target.z);
        } else if (stage == 3 && now - since > 260L) {
            if (Boolean.getBoolean("stellarascent.hugeClientImpactVisualOnly")) {
                stage = 11;
                return;
            }
            // With the visual-only property unset, an iron impact far heavier than the rock
            // launches is fired to destroy the planet.
            command(player, "stellarimpact launch 0 25000 1000000 iron confirm");
            stage = 4;
            since = now;
            lookAt = null;
        } else if (stage == 4 && data.body(entry.system(), entry.body()).mass() <= 0.0) {
            // Stage 4 waits until the body's mass is zero or below and the player has been moved
            // into transit; at that point no habitat may remain in the level.
            if (!UniverseTravel.transit(player)) return;
            if (!HugeWorldRuntime.habitats(level).isEmpty()) throw new IllegalStateException(
                    "Dead planet retained a live habitat");
            command(player, "spaceflight 2000");
            stage = 5;
            since = now;
            StellarAscent.LOGGER.info(
                    "IMPACT DESTRUCTION PASSED: surface retired, observer in space, fragments={}",
                    cloud.fragments().size());
        } else if (stage == 5 && now - since > 160L) {
            // After 160 ticks of spaceflight, both the aftermath rendering and the audio stream
            // must have been used, and some debris must remain.
            if (ImpactAftermathClient.drawn() == 0L) throw new IllegalStateException(
                    "Impact aftermath never rendered");
            if (ImpactAudio.streamed() == 0) throw new IllegalStateException(
                    "Impact blast never reached the native audio stream");
            StellarAscent.LOGGER.info("IMPACT AUDIO PASSED: {} blast streams decoded",
                    ImpactAudio.streamed());
            if (cloud.fragments().isEmpty()) throw new IllegalStateException(
                    "Destruction lost all debris");
            StellarAscent.LOGGER.info(
                    "POST-IMPACT FLIGHT PASSED: /spaceflight 2000, observer={}, native simulation survived 160 ticks",
                    UniverseTravel.observer(player));
            command(player, "spaceflight disable");
            // The smallest fragment by radius becomes the landing target.
            CelestialImpacts.Fragment rock = cloud.fragments().stream()
                    .min(Comparator.comparingDouble(CelestialImpacts.Fragment::radius)).orElseThrow();
            debrisId = rock.id();
            debrisSeed = rock.terrainSeed();
            stage = 6;
            since = now;
        } else if (stage == 6) {
            // Aims at 0.95 of the entry radius above the fragment's current centre. The stage
            // advances only if AsteroidTravel.enter succeeds, and otherwise retries on the next
            // step.
            AsteroidCatalog.Target target = AsteroidCatalog.find(data, entry.system(), debrisId, debrisSeed);
            if (target == null) throw new IllegalStateException("Selected debris lost before landing");
            Vec3 point = target.position(data.age(now)).add(0, target.entryRadius() * .95, 0);
            UniverseTravel.storeAsteroidPosition(player, point, CollisionPhysics.velocity(target.state()));
            if (AsteroidTravel.enter(player, target, point)) {
                stage = 7;
                since = now;
            }
        } else if (stage == 7 && AsteroidTravel.ready(player)) {
            // Scans the column at plot x=0, z=0 from the top of the scene radius downward for the
            // first solid block. The player is placed two blocks above it, facing down, with
            // flight off. If no solid block is found the stage stays at 7.
            AsteroidScenes.Scene scene = AsteroidScenes.get(debrisSeed);
            int base = scene.body.getUserDataTag().getInt("BaseY");
            for (int y = scene.radius; y >= -scene.radius; y--) {
                BlockPos block = PlanetBodyFrame.toPlot(scene.body,
                        new BlockPos(0, base + y, 0));
                if (!level.getBlockState(block).isAir()) {
                    Vec3 at = PlanetBodyFrame.toWorld(scene.body,
                            new Vec3(.5, base + y + 2, .5));
                    TravelTeleport.move(player, at.x, at.y, at.z, 0f, 90f);
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                    player.setDeltaMovement(Vec3.ZERO);
                    stage = 8;
                    since = now;
                    break;
                }
            }
        } else if (stage == 8 && now - since > 160 && !player.onGround()) {
            // Fails if the player has not touched the ground 160 ticks after being placed; a
            // landing before then passes through the next branch.
            throw new IllegalStateException(
                    "No debris ground contact: pos=" + player.position() + " velocity="
                            + player.getDeltaMovement() + " gravity=" + player.isNoGravity()
                            + " flying=" + player.getAbilities().flying
                            + " bound=" + AsteroidTravel.ready(player));
        } else if (stage == 8 && player.onGround()) {
            StellarAscent.LOGGER.info("IMPACT DEBRIS LANDING PASSED: native ground on fragment {}",
                    debrisId);
            stage = 9;
            since = now;
        } else if (stage == 9 && mined != null && now - since > 30) {
            // Thirty ticks after the client started breaking the block, the server-side block must
            // be air.
            if (!level.getBlockState(mined).isAir()) throw new IllegalStateException(
                    "Debris mining packet did not remove native block");
            StellarAscent.LOGGER.info(
                    "IMPACT DEBRIS MINING PASSED: crosshair broke fragment {} at {}",
                    debrisId, mined);
            stage = 10;
        }
    }
}
