/*
 * Runs a scripted check of player movement in a glass cabin built around a seat on a ship
 * sub-level. The work is split between a server `tick` method and a client `client` method that
 * share static fields. The server advances a phase counter, pins or welds the ship, moves it far
 * above the surface and then low above it, and asserts results at fixed ticks. The client reads
 * that counter, presses movement keys, measures distances in the ship's local frame and sets done
 * flags. The server holds at ticks 199, 329 and 409 until the matching flag is set.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import gravitychanger.api.GravityChangerAPI;

import java.util.EnumSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class HugePlanetCabinValidation {
    /**
     * Server phase counter, raised once per `tick` call and read on the client thread, so it is
     * volatile, like the other fields both sides touch.
     */
    public static volatile int ticks;
    public static volatile boolean passed;
    private static volatile ServerSubLevel ship;
    /**
     * Ship position in the surface body frame; the ship is teleported back here while pinned, and
     * it follows the ship while the ship moves freely.
     */
    private static Vector3d anchor;
    private static volatile BlockPos seat;
    /**
     * Largest displacements measured by `client` in ship-local coordinates and checked by `tick`:
     * horizontal walk, jump height, jetpack rise and walk after landing.
     */
    private static volatile double walked, jumpRise, spaceRise, landingWalk;
    private static Vec3 start;
    /**
     * Done flags are written by the client and end the matching server hold; `landed` is reused by
     * the landing phase.
     */
    private static volatile boolean landed, planetDone, landingDone, spaceDone;
    /**
     * `wait` counts every held tick across all three holds and is never reset, so the 500 limit is
     * a shared budget.
     */
    private static int clientTicks, landingTicks, spaceTicks, wait;
    private static boolean rolled, viewChecked;

    private static boolean moonRequested;
    private static volatile boolean moonReady;
    /**
     * Weld between the ship and the ground body, present only while the ship sits on the surface.
     */
    private static PhysicsConstraintHandle stand;

    /** For the low-gravity cabin fixture, sends the player to Luna first; returns true once the player has arrived. */
    public static boolean prepare(ServerPlayer p) {
        // Without the low-gravity property the player may start at once.
        if (!Boolean.getBoolean("stellarascent.hugeClientLowGravityCabin")) return true;
        if (!moonRequested) {
            // `orElseThrow` fails if system 0 has no body named Luna; `moonRequested` keeps the
            // request from being sent again on later calls.
            moonRequested = true; int moon = UniverseRegistry.inSystem(0).stream().filter(e -> e.spec().name().equals("Luna")).findFirst().orElseThrow().planet();
            // The site resolves later, so the arrival runs on the server thread via `execute`, and
            // errors from either stage go to `HugeRocketValidation.failure`.
            HugeWorldRuntime.portalSite(p, moon, CubeSurface.Face.TOP, 0L, 0L, false).thenAccept(point -> p.server.execute(() -> {
                try { HugeWorldRuntime.portalArrival(p, moon, point, arrival -> moonReady = true); } catch (Throwable t) { HugeRocketValidation.failure = t; }
            })).exceptionally(t -> { HugeRocketValidation.failure = t; return null; });
        }
        return moonReady;
    }

    public static void tick(ServerPlayer p, ServerSubLevel body, Object engine, BlockPos bed) throws Exception {
        if (!Boolean.getBoolean("stellarascent.hugeClientPlanetCabin")) throw new IllegalStateException("Not a planet cabin fixture");
        ticks++;
        ship = body;
        seat = bed;
        // Example: at tick 199 with `planetDone` still false, `ticks` goes back to 198 and the
        // next call reaches 199 again, so later phases cannot start early.
        if ((ticks == 199 && !planetDone) || (ticks == 329 && !spaceDone) || (ticks == 409 && !landingDone)) {
            if (++wait > 500) throw new IllegalStateException("Client did not finish cabin input sequence");
            // Hold at this tick until the client reports the phase as done.
            ticks--;
        }
        HugeSurfaceFrame frame = HugeWorldRuntime.shipValidationFrame(p);
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        double expectedGravity = UniverseRegistry.surfaceGravity((int) frame.patch().surface().body());
        if (ticks == 1) {
            // Zero the engine's digital input and enclose the seat in a glass cabin.
            engine.getClass().getMethod("setDigitalInput", float.class).invoke(engine, 0f);
            for (int x = -5; x <= 5; x++) for (int y = -2; y <= 5; y++) for (int z = -7; z <= 7; z++)
                if (Math.abs(x) == 5 || Math.abs(z) == 7 || y == -2 || y == 5)
                    p.serverLevel().setBlock(bed.offset(x, y, z), Blocks.GLASS.defaultBlockState(), 2, 0);
            // The anchor is stored in body-frame form so it stays fixed to the planet surface when
            // converted back with `bodyToScene`.
            anchor = frame.sceneToBody(new Vector3d(body.logicalPose().position()));
        }
        // Pinned through tick 201 and from tick 330; in between the ship moves freely and the
        // anchor follows it. Because this runs before the phase blocks below, a new anchor set at
        // tick 200 or 330 first takes effect on the next tick.
        if (ticks <= 201 || ticks >= 330) {
            Vector3d at = frame.bodyToScene(new Vector3d(anchor));
            handle.teleport(at, body.logicalPose().orientation());
            // Keep the sub-level pose current in the same tick as the rigid-body teleport.
            body.logicalPose().position().set(at);
            body.updateLastPose();
            body.updateBoundingBox();
            // Adding the negated current velocities leaves the ship with zero linear and angular
            // velocity after each teleport.
            handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).negate(), handle.getAngularVelocity(new Vector3d()).negate());
        } else anchor = frame.sceneToBody(new Vector3d(body.logicalPose().position()));
        // Not recreated during ticks 200 to 329, so the ship is unwelded while it is away from the
        // surface.
        if (stand == null && (ticks < 200 || ticks >= 330)) {
            ServerSubLevel ground = HugeWorldRuntime.shipValidationBody(p);
            // The anchor is the centre of mass in ship-local space, re-expressed in ground-local
            // space through world space.
            Vector3d local = new Vector3d(body.getMassTracker().getCenterOfMass());
            Vector3d attachment = ground.logicalPose().transformPositionInverse(body.logicalPose().transformPosition(new Vector3d(local)));
            // Relative orientation ground⁻¹·ship, so the weld holds the ship at its current
            // attitude; every joint axis is locked.
            Quaterniond alignment = new Quaterniond(ground.logicalPose().orientation()).conjugate().mul(body.logicalPose().orientation());
            stand = SubLevelPhysicsSystem.require(p.serverLevel()).getPipeline().addConstraint(body, ground,
                new GenericConstraintConfiguration(local, attachment, new Quaterniond(), alignment, EnumSet.allOf(ConstraintJointAxis.class)));
        }
        if (ticks == 30) {
            // Dismounting in survival should put the player into a protected cabin with planetary
            // collision.
            p.setGameMode(GameType.SURVIVAL);
            p.stopRiding();
            if (!HugeSpacewalk.cabin(p)) throw new IllegalStateException("Planetary seat exit failed to establish protected cabin collisions");
        }

        // Between ticks 151 and 199 the player must keep ordinary gravity, with strength within
        // 1e-5 of the surface value.
        if (ticks > 150 && ticks < 200 && (HugeSpacewalk.active(p) || p.isNoGravity() || Math.abs(GravityChangerAPI.getGravityStrength(p) - expectedGravity) > 1.0E-5))
            throw new IllegalStateException("Planet cabin lost ordinary gravity at " + ticks);
        if (ticks == 200) {
            // Walk needs at least 1.5, and jump needs a rise between 0.8 and 5.0 ending on the
            // ground.
            if (walked < 1.5 || jumpRise < 0.8 || jumpRise > 5.0 || !landed) throw new IllegalStateException("Planet movement failed: walk=" + walked + " jump=" + jumpRise + " landed=" + landed);
            StellarAscent.LOGGER.info("PLANET CABIN WALK/JUMP PASSED: walked={} jump={} landed={} gravity={}", walked, jumpRise, landed, expectedGravity);
            SeatBlock.sitDown(p.serverLevel(), bed, p);
            // Converts the anchor to face, u and v, then rebuilds it on the same face at a height
            // of `halfExtent() + 2000`, reseating the player before the ship is sent up.
            var local = frame.patch().surface().fromBody(anchor);
            anchor = local.face().toBody(local.u(), frame.patch().surface().halfExtent() + 2000L, local.v());
            if (stand != null) stand.remove();
            stand = null;
        }
        if (ticks == 250) {
            // A creative jetpack is equipped and toggled before dismounting, so the space cabin
            // allows vertical manoeuvring.
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack((ItemLike) OxygenContent.CREATIVE_JETPACK.get()));
            SpaceJetpack.toggle(p);
            p.inventoryMenu.broadcastChanges();
            p.stopRiding();
            if (!HugeSpacewalk.cabin(p)) throw new IllegalStateException("Space cabin failed to activate");
        }
        if (ticks == 330) {
            if (spaceRise < 0.5) throw new IllegalStateException("Space cabin did not retain vertical manoeuvring: " + spaceRise);
            StellarAscent.LOGGER.info("PLANET CABIN SPACE PASSED: vertical movement={}", spaceRise);
            p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            p.inventoryMenu.broadcastChanges();
            var local = frame.patch().surface().fromBody(anchor);
            // Same conversion as the move up, but with a height of `halfExtent() + 120`, so the
            // pinned ship sits near the surface for landing.
            anchor = local.face().toBody(local.u(), frame.patch().surface().halfExtent() + 120L, local.v());
            if (stand != null) stand.remove();
            stand = null;
        }
        if (ticks == 410) {
            // After landing, cabin mode and no-gravity must be gone and gravity must match the
            // surface again.
            if (HugeSpacewalk.active(p) || p.isNoGravity() || Math.abs(GravityChangerAPI.getGravityStrength(p) - expectedGravity) > 1.0E-5)
                throw new IllegalStateException("Landing retained cabin zero gravity");
            if (landingWalk < 1 || !landed) throw new IllegalStateException("Landed cabin player cannot walk/stand: " + landingWalk + " ground=" + landed);
            passed = true;
            StellarAscent.LOGGER.info("PLANET CABIN LANDING PASSED: ordinary surface movement restored, walked={}", landingWalk);
        }
    }

    public static void client(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) return;
        if (ticks == 275) StellarAscent.LOGGER.info("PLANET CABIN JETPACK: active={} equipment={}", SpaceJetpack.active(p), p.getItemBySlot(EquipmentSlot.CHEST));
        // Keeps the scripted inputs running while the window lacks focus.
        mc.options.pauseOnLostFocus = false;
        // Rolling the body orientation must leave the world-space gaze direction unchanged.
        if (ticks >= 305 && ticks < 330 && !rolled && FreeFlightCamera.active(p)) {
            Vec3 gaze = FreeFlightCamera.direction();
            // The body rotation is rolled 0.65 rad about its Z axis; the look direction may move
            // by at most 1e-9.
            FreeFlightCamera.contactOrientation(new Quaterniond(FreeFlightCamera.bodyRotation(1.0F)).rotateZ(0.65));
            rolled = true;
            if (FreeFlightCamera.direction().distanceTo(gaze) > 1.0E-9) throw new IllegalStateException("Automatic body alignment turned the landing camera");
            StellarAscent.LOGGER.info("LANDING GAZE PRESERVATION PASSED: actual 0.65 rad body correction kept the world-space gaze unchanged");
        }
        // Once landing is under way and the cabin is gone, the camera's right vector must be
        // level, with a Y component of at most 1e-3, meaning no roll.
        if (ticks >= 390) {
            if (!ClientSpacewalk.active(p)) {
                if (FreeFlightCamera.active(p)) throw new IllegalStateException("Landing kept the inertial attitude camera");
                Vector3f right = mc.gameRenderer.getMainCamera().rotation().transform(new Vector3f(1, 0, 0));
                if (Math.abs(right.y) > 1.0E-3) throw new IllegalStateException("Moon landing retained camera roll: " + right);
                if (!rolled) throw new IllegalStateException("Landing did not exercise a rolled floating avatar");
                if (!viewChecked) {
                    viewChecked = true;
                    StellarAscent.LOGGER.info("ROLLED MOON LANDING VIEW PASSED: camera upright after deliberately rolled freefall in tilted low-gravity cabin");
                }
            }
        }
        // Start counting once the player stands on the ground outside the space cabin, then keep counting.
        if (ticks >= 60 && ticks < 200 && (clientTicks > 0 || (!ClientSpacewalk.active(p) && p.onGround()))) clientTicks++;
        if (ticks > 100 && ticks < 200 && ticks % 20 == 0)
            StellarAscent.LOGGER.info("PLANET WALK INPUT: clientTicks={} cabin={} ground={} gravity={} velocity={} pos={}",
                clientTicks, ClientSpacewalk.active(p), p.onGround(), GravityChangerAPI.getGravityStrength(p), p.getDeltaMovement(), p.position());
        // An orientation quaternion with |w| of at least 0.99999 allows a rotation of about
        // 2·acos(0.99999) ≈ 0.009 rad; anything larger means the camera picked up the hull's tilt.
        if (ticks > 100 && ticks < 200 && !ClientSpacewalk.active(p)) {
            var rb = EntitySubLevelRotationHelper.getEntityOrientation(p, b -> b.logicalPose(),
                1.0F, EntitySubLevelRotationHelper.Type.CAMERA);
            if (rb != null && Math.abs(rb.w) < 0.99999)
                throw new IllegalStateException("Planetary walking inherited hull roll: " + rb);
        }
        // Counts from the first grounded call at tick 360 or later.
        if (ticks >= 360 && (landingTicks > 0 || p.onGround())) landingTicks++;
        // Counts every call in ticks 270 to 329, including calls while the server holds at 329, so
        // it can still reach 55.
        if (ticks >= 270 && ticks < 330) spaceTicks++;
        // Forward is held for 20 counts on the planet (31 to 50) and for 20 after landing (16 to
        // 35); jump is held for 5 counts (71 to 75) and in space for 20 (11 to 30).
        mc.options.keyUp.setDown((ticks < 200 && clientTicks >= 31 && clientTicks < 51)
            || (ticks >= 360 && landingTicks >= 16 && landingTicks < 36));
        mc.options.keyJump.setDown((ticks < 200 && clientTicks >= 71 && clientTicks < 76)
            || (ticks >= 270 && ticks < 330 && spaceTicks >= 11 && spaceTicks < 31));
        // Key states are set before this return, so inputs apply even before the client sub-level
        // is known.
        if (ship == null || ticks < 60) return;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        // This is null until the ship's sub-level exists in the client container, and measuring is
        // skipped until then.
        SubLevel body = container.getSubLevel(ship.getUniqueId());
        if (body == null) return;
        Vec3 local = body.logicalPose().transformPositionInverse(p.position());
        if (ticks >= 150 && ticks < 200 && ClientSpacewalk.active(p)) throw new IllegalStateException("Client still uses space cabin on planet");
        if (ticks < 200) {
            // Until walking starts, the baseline is refreshed each call and the player faces the
            // seat, so the walk heads across the cabin.
            if (clientTicks <= 30) { start = local; faceCabinCentre(p, body, local); }
            if (clientTicks >= 31 && clientTicks < 65 && start != null) walked = Math.max(walked, Math.hypot(local.x - start.x, local.z - start.z));
            // The baseline is reset after the walk so the jump rise is measured from the standing
            // height.
            if (clientTicks >= 65 && clientTicks < 71) start = local;
            if (clientTicks >= 71 && clientTicks < 120 && start != null) jumpRise = Math.max(jumpRise, local.y - start.y);
            // Count 115 falls after the jump window, so being on the ground here means the player
            // has come back down.
            if (clientTicks >= 115 && p.onGround()) { landed = true; planetDone = true; }
        }
        if (ticks >= 270 && ticks < 330) {
            if (spaceTicks <= 10) start = local;
            if (spaceTicks >= 11 && spaceTicks < 55 && start != null) spaceRise = Math.max(spaceRise, local.y - start.y);
            if (spaceTicks >= 55) { spaceDone = true; }
        }
        if (ticks >= 360) {
            if (landingTicks < 16) { start = local; faceCabinCentre(p, body, local); }
            if (landingTicks >= 16 && start != null) landingWalk = Math.max(landingWalk, Math.hypot(local.x - start.x, local.z - start.z));
            // `landed` is overwritten with the current ground state each call from count 55, so
            // the server's check at 410 sees the latest value.
            if (landingTicks >= 55) { landed = p.onGround(); landingDone = true; }
        }
        // After 160 held ticks in total, the client must have left the space cabin.
        if (ticks >= 409 && wait > 160 && ClientSpacewalk.active(p)) throw new IllegalStateException("Client still uses space cabin after landing");
    }

    /** Turns the player horizontally toward the seat at the centre of the cabin, with a level pitch. */
    private static void faceCabinCentre(Player p, SubLevel body, Vec3 local) {
        // The seat block's centre is at +0.5 on X and Z. The ship-local offset with Y zeroed is
        // turned into world space by `transformNormal`, which rotates without translating.
        Vector3d direction = body.logicalPose().transformNormal(new Vector3d(seat.getX() + 0.5 - local.x, 0, seat.getZ() + 0.5 - local.z));
        // Yaw is atan2(-x, z) in degrees: direction (0,0,1) gives 0°, and (-1,0,0) gives 90°.
        p.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        p.setXRot(0);
    }

    private HugePlanetCabinValidation() {}
}
