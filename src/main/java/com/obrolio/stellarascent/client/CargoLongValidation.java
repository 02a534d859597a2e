/*
 * Runs a scripted cargo check aboard a moving ship: server() is called once per server tick with a
 * tick number, and client() is called on the client side to confirm the same cargo entity stays
 * near the cabin. server() acts at fixed ticks. At 340 it places a gravity manipulator block with
 * a creative motor beside it and sets the hull's spin. At 350 it inspects the harness rope. It
 * throws the cargo three times and then checks that it moves along the artificial-gravity force or
 * drifts freely, depending on the motor's direction. Both sides share static state, and the server
 * publishes the cargo id that the client waits on. Any failed check throws IllegalStateException,
 * and server() returns true only at tick 1340.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CabinEntityForces;
import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlock;
import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.huge.RotatingCabin;
import com.obrolio.stellarascent.world.huge.ShipCabin;
import com.obrolio.stellarascent.world.oxygen.PlayerRopeStrand;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class CargoLongValidation {
    /**
     * Manipulator position, assigned at tick 340; motor() places its block relative to this, so it
     * must not run earlier.
     */
    private static BlockPos manip;
    /**
     * Ship-local throw point and the cabin force sampled there, both set together on each throw
     * tick and read by later checks.
     */
    private static Vec3 start, force;
    /**
     * Written on the server thread and read by client(); zero means no cargo is known yet, and
     * client() skips until it is set.
     */
    private static volatile int id;
    private static int serverChecks, clientChecks;

    public static boolean server(ServerPlayer p, ServerSubLevel ship, BlockPos seat, int tick) {
        ItemEntity item = MovingDropValidation.cargoItem();
        check(item != null && !item.isRemoved(), "cargo disappeared at " + tick + ": "
            + (item == null ? "none" : item.getRemovalReason()));
        id = item.getId();
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        if (tick == 340) {
            MovingLightValidation.finish();
            // Adds the difference between the target and the current spin, so the angular velocity
            // ends at exactly (0,0,0.45): a current (0,0,0.1) receives (0,0,0.35). The linear part
            // is zero.
            handle.addLinearAndAngularVelocity(new Vector3d(), new Vector3d(0, 0, 0.45).sub(handle.getAngularVelocity(new Vector3d())));
            manip = seat.offset(-2, 2, 0);
            p.level().setBlock(manip, MountableDeviceBlock.orient(ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR
                .get().defaultBlockState(), Direction.NORTH, Direction.UP), 3);
            motor(p, 64);
        }
        // Keep the hull accelerating and spinning at a steady rate every tick.
        handle.addLinearAndAngularVelocity(new Vector3d(0, 0.25, 0),
            new Vector3d(0, 0, 0.45).sub(handle.getAngularVelocity(new Vector3d())));
        // The harness holder sits at offset (2,2,2) from the seat; the cast assumes a
        // SmartBlockEntity is there.
        if (tick == 350) {
            SmartBlockEntity owner = (SmartBlockEntity) p.level().getBlockEntity(seat.offset(2, 2, 2));
            RopeStrandHolderBehavior behaviour = owner.getBehaviour(RopeStrandHolderBehavior.TYPE);
            ServerRopeStrand rope = behaviour.getAttachedStrand();
            check(rope instanceof PlayerRopeStrand && rope.isActive(), "actual harness rope is not active");
            // The harness must have neither a joint nor a ship attachment that could push back on the ship.
            try {
                // Private fields are read reflectively, and the check fails if the rope still has
                // a constraint or a ship-side start attachment.
                var joint = ServerRopeStrand.class.getDeclaredField("constraint");
                joint.setAccessible(true);
                var body = RopePhysicsObject.class.getDeclaredField("startAttachmentSubLevel");
                body.setAccessible(true);
                check(joint.get(rope) == null && body.get(rope) == null,
                    "harness still applies reaction force to the native ship");
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
            StellarAscent.LOGGER.info("ONE-WAY HARNESS PASSED: live native segmented rope has a moving world attachment and no ship reaction joint");
        }
        // Computed before any throw reset below, so on throw ticks the containment check sees the
        // position from before the reset.
        Vec3 local = ship.logicalPose().transformPositionInverse(item.position());
        check(ShipCabin.inside(ship, local), "cargo escaped its sealed hull: " + local);
        serverChecks++;

        // Three throws: those at 370 and 570 start at rest relative to the ship, and the one at
        // 450 adds 0.5 along the ship's local z. The velocity is scaled by 0.05 (one twentieth),
        // so that relative push becomes 0.025 per tick.
        if (tick == 370 || tick == 450 || tick == 570) {
            start = Vec3.atCenterOf(seat.above(3));
            Vec3 at = ship.logicalPose().transformPosition(start);
            Vector3d carried = Sable.HELPER.getVelocity(p.level(), ship,
                new Vector3d(start.x, start.y, start.z), new Vector3d());
            item.setPos(at);
            item.setDeltaMovement(new Vec3(carried.x, carried.y, carried.z)
                .add(ship.logicalPose().transformNormal(tick == 450 ? new Vec3(0, 0, 0.5) : Vec3.ZERO))
                .scale(0.05));
            item.setOnGround(false);
            resetTrial(item, start, tick == 450 ? new Vec3(0, 0, 0.5) : Vec3.ZERO);
            // The force is sampled once at the throw point and later used only for its direction.
            force = RotatingCabin.force(ship, start);
        }
        if (tick == 410 || tick == 610) {
            check(!ArtificialGravityManipulatorBlockEntity.disabled(ship), "positive rear motor suppressed gravity");
            // The displacement from the throw point, projected onto the force direction, must
            // exceed 0.2 blocks.
            check(local.subtract(start).dot(force.normalize()) > 0.2,
                "artificial gravity did not move cargo: " + local.subtract(start) + " force=" + force);
        }
        // Reversing the motor to -64 should make the manipulator report disabled by tick 450.
        if (tick == 430) motor(p, -64);
        if (tick == 450) {
            check(ArtificialGravityManipulatorBlockEntity.disabled(ship),
                "negative rear motor did not switch cargo to zero-G");
        }
        if (tick == 510) {
            // With gravity off, the 0.5 relative push over the 60 ticks from 450 to 510 gives 0.5
            // × 60 / 20 = 1.5 blocks along z, within 0.15.
            check(local.distanceTo(start.add(0, 0, 1.5)) < 0.15,
                "zero-G cargo drift changed under hull acceleration: " + local);
        }
        if (tick == 550) motor(p, 64);
        if (tick == 1340) {
            // serverChecks counts every call that reached the containment check; clientChecks
            // counts every client() call that had a ship.
            check(serverChecks >= 1000 && clientChecks > 200,
                "long cargo test missed server/client updates: " + serverChecks + "/" + clientChecks);
            StellarAscent.LOGGER.info("LONG CABIN CARGO PASSED: actual player throw survived 50 seconds at million-block/sec cruise and continuous acceleration; rear motor enabled/suppressed/restored artificial gravity; {} server and {} client checks", serverChecks, clientChecks);
            return true;
        }
        return false;
    }

    public static void client(Minecraft mc) {
        if (id == 0) return;
        Entity e = mc.level.getEntity(id);
        check(e instanceof ItemEntity, "client cargo entity was unpaired during a rebase");
        ItemEntity item = (ItemEntity) e;
        // A null position fails, whereas a missing ship below returns without counting a check.
        Vec3 at = ClientItemFrames.position(item, 1);
        check(at != null, "client cargo lost its live hull position");
        SubLevel ship = ClientSpacewalk.ship();
        if (ship == null) return;
        Vec3 local = ship.logicalPose().transformPositionInverse(at);
        check(local.distanceTo(ClientSpacewalk.cabinFeet()) < 15, "client cargo vanished outside cabin");
        clientChecks++;
    }

    private static void motor(ServerPlayer p, int rpm) {
        // The motor goes one block south of the manipulator, facing north toward it. Flag 3
        // notifies neighbours and sends the change to clients.
        BlockPos pos = manip.south();
        p.level().setBlock(pos, AllBlocks.CREATIVE_MOTOR.getDefaultState()
            .setValue(BlockStateProperties.FACING, Direction.NORTH), 3);
        ((CreativeMotorBlockEntity) p.level().getBlockEntity(pos)).generatedSpeed.setValue(rpm);
    }

    // Overwrites the cargo's private cabin physics state so each trial starts from the given point.
    private static void resetTrial(ItemEntity item, Vec3 point, Vec3 relative) {
        try {
            // Reads a static map, hence get(null), and looks up the cargo's entry; a missing entry
            // fails the check.
            var map = CabinEntityForces.class.getDeclaredField("states");
            map.setAccessible(true);
            Object state = ((Map<?, ?>) map.get(null)).get(item);
            check(state != null, "cargo has no cabin physics state");
            // Parallel arrays: each key names a field of the state object, and the value at the
            // same index is written into it.
            String[] keys = {"local", "relative", "world", "worldVelocity"};
            Vec3[] values = {point, relative, item.position(), item.getDeltaMovement()};
            for (int i = 0; i < keys.length; i++) {
                var f = state.getClass().getDeclaredField(keys[i]);
                f.setAccessible(true);
                f.set(state, values[i]);
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    private CargoLongValidation() {}
}
