/*
 * Runs a survival movement check on one planet core as a client-tick stage machine, pressing keys
 * on the client and queuing world edits on the integrated server through server(). Stages run in
 * the order 0, 1, 2, 3, 7, 4, 5, 6. The player is routed to the core and dropped ten blocks beside
 * a freshly assembled physics ship, then walks and jumps. Next they are placed 64 blocks up in
 * vacuum, rise by holding jump, and sneak back down until gravity and ground contact return.
 * Server tasks set ready and record exceptions in failure for the next tick to rethrow. Both sides
 * log their state every 20 ticks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import gravitychanger.api.GravityChangerAPI;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Single core-body movement regression: fall, assembled ship drop, walk, jump and vacuum ascent/descent. */
final class CoreMovementValidation {
    /**
     * Stage numbers are not visited in order: 7 runs between 3 and 4.
     */
    private static int stage, ticks;
    private static volatile boolean ready;
    private static volatile Throwable failure;
    /**
     * Body-frame position saved at the start of the walk, jump and ascent stages, used to measure
     * how far the player moved.
     */
    private static Vector3d start;
    /**
     * Highest rise above start seen during stage 7; it is only ever raised, never reset.
     */
    private static double jumpRise;
    private static double shipStart;
    /**
     * Assembled at most once, and its starting y is kept in shipStart so stage 2 can measure the
     * drop.
     */
    private static ServerSubLevel testShip;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Core movement stage " + stage, failure);
        // Returns without counting ticks while there is no player, the world is not local or a
        // universe entry is in progress, so timeouts count only usable ticks.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game running when the window loses focus, so the simulated key presses keep
        // taking effect.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (stage == 0 && ticks > 100) {
            stage = 1; ticks = 0;
            server(mc, p -> {
                // Turns off saved space flight and ability flying and forces survival, so every
                // later stage tests unassisted movement.
                var data = SpaceData.load(p); data.spaceFlyEnabled = false; data.save(p);
                p.setGameMode(GameType.SURVIVAL);
                p.getAbilities().flying = false; p.onUpdateAbilities();
                int planet = HugeWorldRuntime.habitat(p).planet();
                CoreNetwork.defeated(p.serverLevel(), planet, CubeSurface.Face.TOP, 64);
                CoreNetwork.legacyRoute(p, planet, false);
                ready = true;
            });
        }
        // Fires at ticks 20, 40, 60 and so on within each stage; the server half of the log is
        // queued and prints on the server thread.
        if (stage > 0 && ticks % 20 == 0) {
            StellarAscent.LOGGER.info("CORE MOVE CLIENT stage={} t={} body={} gravity={} noGravity={} ground={} delta={} ready={} spacewalk={}",
                    stage, ticks, body(mc), GravityChangerAPI.getGravityStrength(mc.player), mc.player.isNoGravity(),
                    mc.player.onGround(), mc.player.getDeltaMovement(), ClientSpaceState.terrainReady(), ClientSpacewalk.active(mc.player));
            server(mc, p -> StellarAscent.LOGGER.info("CORE MOVE SERVER gravity={} noGravity={} ground={} delta={} {}",
                    GravityChangerAPI.getGravityStrength(p), p.isNoGravity(), p.onGround(),
                    p.getDeltaMovement(), HugeWorldRuntime.diagnostics(p)));
        }
        // Waits for the routing task and for the player to be within 24 blocks of the core
        // landing.
        if (stage == 1 && ready && ticks > 180
                && body(mc).distance(CoreNetwork.landing(ClientHugeWorld.active().planet())) < 24) {
            stage = 2; ticks = 0; ready = false;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                // Puts the player 10 blocks above the landing with no velocity; the survival fall
                // is measured from this point.
                var at = h.frame().bodyToScene(CoreNetwork.landing(h.planet()).add(0, 10, 0));
                TravelTeleport.move(p, at.x, at.y, at.z, 0, 0); p.setDeltaMovement(Vec3.ZERO);
                if (testShip == null) {
                    var seed = h.plot(h.source(p.position()).offset(2, 0, 0));
                    // The seed block is two blocks along x from the player's source position and
                    // is placed through the scene's prepareArrival callback.
                    h.scene().prepareArrival(() -> p.serverLevel().setBlock(seed, Blocks.IRON_BLOCK.defaultBlockState(), 3));
                    var state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:physics_assembler")).defaultBlockState();
                    var face = PhysicsAssemblerBlock.getStickyFacing(state);
                    // The assembler goes on the side opposite its sticky facing, so its sticky
                    // face points at the seed block it assembles from.
                    var assembler = seed.relative(face.getOpposite());
                    p.serverLevel().setBlock(assembler, state, 3);
                    try {
                        var result = SimAssemblyHelper.assembleFromSingleBlock(p.serverLevel(), assembler, seed, true, true);
                        testShip = (ServerSubLevel) result.subLevel(); shipStart = testShip.logicalPose().position().y();
                    } catch (Exception ex) { throw new IllegalStateException("Core assembly failed", ex); }
                }
                ready = true;
            });
        }
        if (stage == 2 && ready && ticks > 140) {
            // Landing height relative to the core landing in the body frame; anything above 1 or
            // below -4 counts as not landed.
            double survivalFall = body(mc).y - CoreNetwork.landing(ClientHugeWorld.active().planet()).y;
            if (survivalFall > 1 || survivalFall < -4)
                throw new IllegalStateException("Survival core fall did not land: height=" + survivalFall);
            // Queued, so a failure here is reported on a later tick with the stage number already
            // set to 3.
            server(mc, p -> {
                // The assembled ship must have dropped a plausible distance and come to rest.
                double fallen = shipStart - testShip.logicalPose().position().y();
                var velocity = RigidBodyHandle.of(testShip).getLinearVelocity(new Vector3d());
                StellarAscent.LOGGER.info("CORE SHIP FALL: dropped={} velocity={} tag={}", fallen, velocity, testShip.getUserDataTag());
                // The ship must have dropped between 3 and 20 blocks from shipStart, for example
                // 10 passes and 2 fails.
                if (fallen < 3 || fallen > 20) throw new IllegalStateException("Core assembled craft must fall and land: " + fallen);
            });
            if (GravityChangerAPI.getGravityStrength(mc.player) < 0.1) throw new IllegalStateException("Core gravity missing");
            // Sets both current and previous yaw to 90 so the held forward key walks in one fixed
            // direction.
            stage = 3; ticks = 0; start = body(mc); mc.player.setYRot(90); mc.player.yRotO = 90;
            mc.options.keyUp.setDown(true);
        }
        // Turn off vanilla gravity on the client partway through the fall stage.
        if (stage == 2 && ready && ticks == 40) mc.player.setNoGravity(true);
        if (stage == 3 && ticks > 20) {
            mc.options.keyUp.setDown(false);
            // Less than 1 block covered in 20 ticks of holding forward counts as frozen.
            if (body(mc).distance(start) < 1) throw new IllegalStateException("Core walking frozen");
            StellarAscent.LOGGER.info("CORE SURVIVAL MOVEMENT PASSED: fell ten blocks, walked {} blocks", body(mc).distance(start));
            // Moves on to stage 7 for the jump, not stage 4.
            stage = 7; ticks = 0; start = body(mc); mc.options.keyJump.setDown(true);
        }
        if (stage == 7) {
            jumpRise = Math.max(jumpRise, body(mc).y - start.y);
            // The jump key is held for only the first 5 ticks; the rest of the stage waits for the
            // landing.
            if (ticks == 5) mc.options.keyJump.setDown(false);
            if (ticks > 120) {
                // Needs a peak rise of at least 1 block and ground contact after 120 ticks.
                if (jumpRise < 1 || !mc.player.onGround()) throw new IllegalStateException("Core jump/landing failed: rise=" + jumpRise);
                StellarAscent.LOGGER.info("CORE JUMP PASSED: rose {} blocks and landed", jumpRise);
                stage = 4; ticks = 0; ready = false;
                server(mc, p -> {
                    var h = HugeWorldRuntime.habitat(p);
                    // 64 blocks above the landing, where the next stage expects zero gravity.
                    var at = h.frame().bodyToScene(CoreNetwork.landing(h.planet()).add(0, 64, 0));
                    TravelTeleport.move(p, at.x, at.y, at.z, 0, 0); p.setDeltaMovement(Vec3.ZERO); ready = true;
                });
            }
        }
        if (stage == 4 && ready && ticks > 60) {
            // Any gravity strength above 1e-6 there means the vacuum was not applied.
            if (GravityChangerAPI.getGravityStrength(mc.player) > 1e-6) throw new IllegalStateException("Expected vacuum above core");
            stage = 5; ticks = 0; start = body(mc); mc.options.keyJump.setDown(true);
        }
        if (stage == 5 && ticks > 40) {
            mc.options.keyJump.setDown(false);
            // Holding jump for 40 ticks must lift the player at least 1 block in vacuum.
            if (body(mc).y - start.y < 1) throw new IllegalStateException("Space did not move player up in vacuum");
            StellarAscent.LOGGER.info("CORE VACUUM ASCENT PASSED: {} blocks", body(mc).y - start.y);
            stage = 6; ticks = 0; mc.options.keyShift.setDown(true);
        }
        if (stage == 6 && ticks > 80) {
            double height = body(mc).y - CoreNetwork.landing(ClientHugeWorld.active().planet()).y;
            // After 80 ticks this is checked every tick until the player is within -4 to 1 of the
            // landing, on the ground, and no longer has vanilla gravity turned off.
            if (height <= 1 && height >= -4 && mc.player.onGround() && !mc.player.isNoGravity()) {
                mc.options.keyShift.setDown(false);
                StellarAscent.LOGGER.info("CORE VACUUM RETURN PASSED: Shift descent, normal falling and landing restored");
                return true;
            }
            // Stage 6 fails at 600 ticks, before the general 800-tick limit below can trigger.
            if (ticks > 600) throw new IllegalStateException("Vacuum descent did not restore core gravity: " + height);
        }
        // ticks resets at each stage change, so each stage gets its own 800-tick limit.
        if (ticks > 800) throw new IllegalStateException("Core movement stalled stage " + stage);
        return false;
    }

    /**
     * Converts the player's scene position into the active body's frame with the same frame(1)
     * call used for the landing comparisons.
     */
    private static Vector3d body(Minecraft mc) { return ClientHugeWorld.frame(1).sceneToBody(ClientHugeWorld.vector(mc.player.position())); }
    /**
     * Looks the player up by UUID on the server thread and stores any exception in failure, so the
     * next client tick rethrows it with the stage number.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        var id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Throwable throwable) { failure = throwable; }
        });
    }
    private CoreMovementValidation() {}
}
