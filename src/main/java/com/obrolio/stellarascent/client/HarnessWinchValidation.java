/*
 * Drives a rope winch from a creative motor and checks that a tethered player's rope lengthens,
 * shortens and then holds. It then checks the tether force on a stretched entity. attach must run
 * first: it places the winch and motor and fills the static winch and motor fields that later
 * steps read. The server calls tick with a growing tick count, and phase makes each timed step run
 * once, in order. client runs on the client side and counts ticks on which the local player's
 * tether is live. Any failed check throws IllegalStateException.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.joml.Vector3d;

/** Runs the Simulated rope winch with a real creative motor and a player tether. */
public final class HarnessWinchValidation {
    /**
     * Set by attach; length() and every phase read the rope through it.
     */
    private static RopeWinchBlockEntity winch;
    private static BlockPos motor;
    /**
     * Rope lengths sampled at phases 0, 1 and 2, used by the comparisons in the phases that
     * follow.
     */
    private static double before, extended, retracted;
    /**
     * Client ticks on which the local player had a positive-length tether; phase 4 needs more than
     * 150 of them.
     */
    private static int clientChecks;
    /**
     * Runs from 0 to 5. Each tick threshold advances it once, so a step is not repeated on later
     * ticks.
     */
    private static int phase;

    public static void attach(ServerPlayer p, ServerSubLevel ship, BlockPos anchor) {
        // Resets progress so that a new attach starts the sequence from phase 0.
        phase = 0; clientChecks = 0;
        var block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:rope_winch"));
        p.level().setBlock(anchor, block.defaultBlockState(), Block.UPDATE_ALL);
        winch = (RopeWinchBlockEntity) p.level().getBlockEntity(anchor);
        // The motor goes on the positive side of the winch's rotation axis and faces back toward
        // the winch, so its output meets the winch's shaft.
        var axis = ((IRotate) block).getRotationAxis(winch.getBlockState());
        var direction = Direction.get(Direction.AxisDirection.POSITIVE, axis);
        motor = anchor.relative(direction);
        p.level().setBlock(motor, AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(BlockStateProperties.FACING, direction.getOpposite()), Block.UPDATE_ALL);
        // The motor starts at 0 RPM, so the rope length stays steady until phase 0 powers it.
        rpm(p, 0);
        PlayerTethers.attach(p, anchor);
        check(PlayerTethers.attached(p), "winch harness did not attach");
    }

    public static void tick(ServerPlayer p, ServerSubLevel ship, BlockPos seat, int tick) {
        // At tick 110, record the baseline length and run the motor at -64 RPM.
        if (tick >= 110 && phase == 0) { ++phase; before = length(); rpm(p, -64); }
        // By tick 160, the winch must be turning and the rope must be more than one unit longer
        // than the baseline.
        if (tick >= 160 && phase == 1) { ++phase; extended = length(); check(Math.abs(winch.getSpeed()) > 1f && extended > before + 1.0, "powered winch did not extend a living endpoint: " + winch.getSpeed() + " length=" + extended + " before=" + before); rpm(p, 64); }
        // Reversing to +64 RPM must shorten the rope by more than one unit from the extended
        // length; the motor is then stopped.
        if (tick >= 230 && phase == 2) { ++phase; retracted = length(); check(retracted < extended - 1.0, "reversed motor did not reel harness in: " + retracted + " extended=" + extended); rpm(p, 0); }
        if (tick >= 290 && phase == 3) { ++phase;
            // After 60 ticks with no power, the length may differ from the retracted sample by
            // less than 0.3.
            check(Math.abs(length() - retracted) < .3, "unpowered winch continued reeling");
            smoothPull(p, ship, seat);
        }
        // More than 150 counted client ticks show that the client kept receiving the moving
        // tether.
        if (tick >= 330 && phase == 4) { ++phase; check(clientChecks > 150, "client did not retain live moving-winch state");
            StellarAscent.LOGGER.info("HARNESS WINCH PASSED: actual motor +64/-64/0 RPM, length {} -> {} -> {}; {} live client tether updates", before, extended, retracted, clientChecks);
        }
    }

    /**
     * Checks that a stretched tether changes only velocity. A fake player is tethered to a
     * separate connector, moved 40 blocks away along x, given an outward velocity and ticked once.
     */
    private static void smoothPull(ServerPlayer p, ServerSubLevel ship, BlockPos seat) {
        ServerLevel level = p.serverLevel();
        // A simple rope connector anchor, separate from the winch.
        BlockPos anchor = seat.offset(-2, 3, 2);
        var connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:rope_connector"));
        level.setBlock(anchor, connector.defaultBlockState(), Block.UPDATE_ALL);
        // The connector's position is in the ship's own coordinates, so its world position comes
        // from the ship's logical pose.
        Vec3 world = ship.logicalPose().transformPosition(Vec3.atCenterOf(anchor));
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("92d1b6c0-4356-4ed3-91f7-91b5f2b8e061"), "[Smooth Harness]"));
        fake.setPos(world.add(1, 0, 0));
        check(PlayerTethers.attachEntity(fake, anchor), "native force probe did not attach");
        Vec3 stretched = world.add(40, 0, 0);
        fake.setPos(stretched);
        // The ship's velocity at the connector's block centre serves as the frame the probe moves
        // relative to.
        Vector3d bulk = Sable.HELPER.getVelocity(level, ship, new Vector3d(anchor.getX() + .5, anchor.getY() + .5, anchor.getZ() + .5), new Vector3d());
        // Move outward on top of the ship's velocity; the tether may change velocity but never position.
        fake.setDeltaMovement(new Vec3(bulk.x, bulk.y, bulk.z).add(20, 0, 0).scale(.05));
        Vec3 position = fake.position(), velocity = fake.getDeltaMovement();
        PlayerTethers.tickEntity(fake);
        check(fake.position().equals(position), "rope teleported a stretched player");
        // Example: with the ship at rest, the probe starts at (1, 0, 0) per tick. Its x velocity
        // must drop, and the total change must stay within 0.2 plus a small tolerance.
        check(fake.getDeltaMovement().x < velocity.x && fake.getDeltaMovement().subtract(velocity).length() <= .200001, "rope did not apply bounded inward force");
        PlayerTethers.detach(fake);
        StellarAscent.LOGGER.info("SMOOTH HARNESS PASSED: actual stretched player position unchanged; only bounded inward velocity applied to living endpoint");
    }

    public static void client(Minecraft mc) {
        // Counts one per client tick when any tether belongs to the local player and has a length
        // above zero.
        if (mc.player != null && SpaceEquipmentClient.tethers().stream().anyMatch(t -> t.player().equals(mc.player.getUUID()) && t.length() > 0.0)) clientChecks++;
    }

    private static double length() {
        var rope = winch.getRopeHolder().getOwnedStrand();
        check(rope != null, "moving winch lost its rope");
        // Length is the strand's extension plus its point count, minus two.
        return rope.getExtension() + rope.getPoints().size() - 2.0;
    }

    /**
     * The block at motor must still be the creative motor placed by attach, or the cast fails;
     * this sets its generated speed directly.
     */
    private static void rpm(ServerPlayer p, int speed) { ((CreativeMotorBlockEntity) p.level().getBlockEntity(motor)).generatedSpeed.setValue(speed); }
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    private HarnessWinchValidation() {}
}
