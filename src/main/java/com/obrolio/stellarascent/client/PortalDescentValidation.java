/*
 * Runs a client-tick-driven self-test of descending from orbit and walking through a core
 * projector in a singleplayer session. Stage 1 sets up survival play (creative if a system
 * property is set) and routes the player downward. Stage 2 sends the player to orbit and watches
 * the descent to terrain, failing if gravity drops for too long. Creative runs then check that
 * Space and Shift still move the flying player (stages 20 to 23). Finally a core gateway is
 * opened, and the player is placed before its aperture and walked forward until they drop below
 * -1000 height. Server work goes through server(), with failures rethrown on the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.GatewayValidationSupport;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.portal.GatewayDestinations;
import com.obrolio.stellarascent.world.portal.GatewayGeometry;
import com.obrolio.stellarascent.world.portal.PortalDestination;
import com.obrolio.stellarascent.world.portal.StellarGateways;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;

import gravitychanger.api.GravityChangerAPI;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

final class PortalDescentValidation {
    /**
     * Stage order is 0, 1, 2, then 20 to 23 for creative runs, then 3, 4 and 5; planet is filled
     * in on the server thread.
     */
    private static int stage; private static int ticks; private static int planet;
    private static volatile Throwable failure; private static volatile boolean ready;
    private static BlockPos controller; private static UUID gateway;
    /**
     * portal holds the gateway data last read by the server; sawOrbit latches once orbit has been
     * reached.
     */
    private static volatile CompoundTag portal; private static boolean sawOrbit;
    /**
     * Ensures the collision-receipt delay is requested only once.
     */
    private static boolean delayedReceipts;
    /**
     * falseZeroGravity counts consecutive low-gravity ticks near the ground; controlHeight is the
     * baseline for the flight key checks.
     */
    private static int falseZeroGravity; private static double controlHeight;

    /**
     * Returns true only when the projector walk-through succeeds; it throws on a server failure, a
     * failed check or a timeout.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Portal descent stage " + stage, failure);
        if (mc.player == null || stage == 0 && (!ClientHugeWorld.local() || ClientUniverse.entering())) {
            return false;
        }
        mc.options.pauseOnLostFocus = false; ticks++;
        if (stage == 0 && ticks > 100) {
            stage = 1; ticks = 0;
            server(mc, p -> {
                planet = UniverseTravel.planet(p);
                GatewayValidationSupport.unlock(p, planet);
                SpaceData data = SpaceData.load(p); data.spaceFlyEnabled = false; data.save(p);
                // Boolean.getBoolean reads a JVM system property that defaults to false, so the
                // default is survival.
                p.setGameMode(Boolean.getBoolean(
                        "stellarascent.hugeClientPortalDescentCreative")
                        ? GameType.CREATIVE : GameType.SURVIVAL);
                p.getAbilities().flying = false; p.onUpdateAbilities();
                CoreNetwork.legacyRoute(p, planet, false);
            });
        }
        // Every 40 ticks it logs client state, and queues a matching server-side log line.
        if (stage > 0 && ticks % 40 == 0) {
            StellarAscent.LOGGER.info(
                    "DESCENT CLIENT stage={} ticks={} height={} transit={} entering={} gravity={}"
                    + " flying={} noGravity={} ground={} delta={}",
                    stage, ticks, height(mc), ClientUniverse.transit(), ClientUniverse.entering(),
                    GravityChangerAPI.getGravityStrength(mc.player), mc.player.getAbilities().flying,
                    mc.player.isNoGravity(), mc.player.onGround(), mc.player.getDeltaMovement());
            server(mc, p -> StellarAscent.LOGGER.info(
                    "DESCENT SERVER transit={} gravity={} flying={} motion={} {}",
                    UniverseTravel.transit(p), GravityChangerAPI.getGravityStrength(p),
                    p.getAbilities().flying, p.getDeltaMovement(), HugeWorldRuntime.diagnostics(p)));
        }
        // height is NaN while not local, and every comparison with NaN is false, so this waits for
        // a real height below -1000.
        if (stage == 1 && ticks > 160 && ClientHugeWorld.local() && height(mc) < -1000.0) {
            stage = 2; ticks = 0;
            server(mc, p -> GatewayDestinations.travel(p, planet, PortalDestination.ORBIT));
        }
        if (stage == 2) {
            // Orbit counts as seen once the client is in transit or above 8000 blocks.
            if (ClientUniverse.transit() || height(mc) > 8000.0) sawOrbit = true;
            if (sawOrbit && ClientHugeWorld.local() && !ClientUniverse.entering()
                    && height(mc) < 300.0 && height(mc) > 0.0) {
                if (!delayedReceipts) {
                    ClientHugeWorld.validationDelayCollisionReceipts(2500L);
                    delayedReceipts = true;
                }
                // Between heights 0 and 300, gravity below 0.9 on 21 consecutive ticks throws; any
                // tick at 0.9 or above resets the count.
                if (GravityChangerAPI.getGravityStrength(mc.player) < 0.9) {
                    falseZeroGravity++;
                } else falseZeroGravity = 0;
                if (falseZeroGravity > 20) {
                    throw new IllegalStateException(
                            "Terrain handoff switched Aster descent into zero gravity");
                }
            }
            // A landing counts at a height between -64 and 200 with the player on the ground.
            if (sawOrbit && ClientHugeWorld.local() && !ClientUniverse.entering()
                    && height(mc) < 200.0 && height(mc) > -64.0 && mc.player.onGround()) {
                StellarAscent.LOGGER.info(
                        "ORBIT DESCENT PASSED: creative={} reached terrain, height={}",
                        mc.player.isCreative(), height(mc));
                if (mc.player.isCreative()) {
                    stage = 20; ticks = 0;
                    server(mc, p -> {
                        // Lifts the player 15 blocks and enables flight, so the key checks start
                        // from the air.
                        TravelTeleport.move(p, p.getX(),
                                p.getY() + 15.0, p.getZ());
                        p.setOnGround(false); p.setDeltaMovement(Vec3.ZERO);
                        p.getAbilities().flying = true; p.onUpdateAbilities();
                    });
                } else projector(mc);
            }
        }
        if (stage == 20 && ticks > 40) {
            // After 40 ticks, flight must still be on.
            if (!mc.player.getAbilities().flying) {
                throw new IllegalStateException(
                        "Creative flight was disabled after orbit arrival");
            }
            controlHeight = height(mc); mc.options.keyJump.setDown(true);
            stage = 21; ticks = 0;
        }
        if (stage == 21 && ticks > 40) {
            mc.options.keyJump.setDown(false);
            // Holding jump for 40 ticks must raise the player at least 3 blocks.
            double moved = height(mc) - controlHeight;
            if (moved < 3.0) {
                throw new IllegalStateException(
                        "Creative Space did not ascend after orbit descent: " + moved);
            }
            StellarAscent.LOGGER.info(
                    "ORBIT CREATIVE ASCENT PASSED: Space moved {} blocks", moved);
            controlHeight = height(mc); mc.options.keyShift.setDown(true);
            stage = 22; ticks = 0;
        }
        if (stage == 22 && ticks > 40) {
            mc.options.keyShift.setDown(false);
            // Holding Shift for 40 ticks must lower the player at least 3 blocks.
            double moved = controlHeight - height(mc);
            if (moved < 3.0) {
                throw new IllegalStateException(
                        "Creative Shift did not descend after orbit descent: " + moved);
            }
            StellarAscent.LOGGER.info(
                    "ORBIT CREATIVE DESCENT PASSED: Shift moved {} blocks", moved);
            server(mc, p -> {
                p.getAbilities().flying = false; p.onUpdateAbilities();
            });
            stage = 23; ticks = 0;
        }
        // Once flight is off and the player has landed, the run continues like a survival run.
        if (stage == 23 && ticks > 40 && mc.player.onGround()) projector(mc);
        // Polls the gateway every 20 ticks after the server reports it open.
        if (stage == 3 && ready && ticks % 20 == 0) {
            server(mc, p -> portal = StellarGateways.inspect(p.serverLevel(), gateway));
        }
        // Waits more than 160 ticks and for a source scene in the gateway data.
        if (stage == 3 && portal != null && portal.contains("SourceScene") && ticks > 160) {
            stage = 4; ticks = 0; ready = false;
            server(mc, p -> {
                GatewayGeometry g = GatewayGeometry.load(portal.getCompound("SourceScene"));
                // The target is the aperture's bottom edge moved 2 blocks out along the normal,
                // facing back along -normal; for look (1,0,0), atan2(-1,0) gives a yaw of -90.
                Vec3 at = g.center().subtract(g.up().scale(g.height() * 0.5))
                        .add(g.normal().scale(2.0));
                Vec3 look = g.normal().scale(-1.0);
                TravelTeleport.move(p, at.x, at.y, at.z,
                        (float) Math.toDegrees(Math.atan2(-look.x, look.z)), 0.0f);
                p.setDeltaMovement(Vec3.ZERO); ready = true;
            });
        }
        // After the teleport settles for 80 ticks, holding forward walks the player into the
        // aperture.
        if (stage == 4 && ready && ticks > 80) {
            stage = 5; ticks = 0; mc.options.keyUp.setDown(true);
        }
        if (stage == 5) {
            if (ClientHugeWorld.local() && height(mc) < -1000.0) {
                mc.options.keyUp.setDown(false);
                StellarAscent.LOGGER.info(
                        "GROUNDED CORE PROJECTOR PASSED: walked through with feet on aperture floor");
                return true;
            }
            // Gives up after 160 ticks of walking, releasing the key before throwing.
            if (ticks > 160) {
                mc.options.keyUp.setDown(false);
                throw new IllegalStateException(
                        "Walked through core projector without teleporting: " + portal);
            }
        }
        // No stage may last more than 2200 ticks.
        if (ticks > 2200) throw new IllegalStateException(
                "Descent stopped at stage " + stage + " height=" + height(mc));
        return false;
    }

    /**
     * Maps the player's position into body coordinates and returns its height on the current
     * surface patch, or NaN when the huge world is not local.
     */
    private static double height(Minecraft mc) {
        if (!ClientHugeWorld.local()) return Double.NaN;
        HugeSurfaceFrame f =
                ClientHugeWorld.frame(1f);
        return f.patch().surface().fromBody(
                f.sceneToBody(ClientHugeWorld.vector(mc.player.position()))).height();
    }
    /**
     * Switches to stage 3 and, on the server, sets the controller's gateway to the core
     * destination and opens it; ready is set last.
     */
    private static void projector(Minecraft mc) {
        stage = 3; ticks = 0;
        server(mc, p -> {
            controller = GatewayValidationSupport.controller(p);
            StellarPortalBlockEntity be = (StellarPortalBlockEntity)
                    p.serverLevel().getBlockEntity(controller);
            gateway = be.identity();
            be.configure(planet, PortalDestination.CORE); StellarGateways.open(p, be); ready = true;
        });
    }
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        // The UUID is read on the client thread before the task is queued.
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Throwable t) { failure = t; }
        });
    }
    private PortalDescentValidation() { }
}
