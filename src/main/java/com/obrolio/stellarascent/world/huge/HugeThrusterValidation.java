/*
 * Runs a scripted server-side check that a Create linked controller, acting through redstone link
 * receivers, powers and then releases a real thruster. prepare places two links against the
 * engine, begin tunes them to one item frequency, turns them into receivers and puts the engine in
 * NORMAL control mode, and tick is then called once per tick to play a fixed timeline of presses,
 * releases, a synthetic transmitter and assertions. The steps share static state: the receiver
 * positions, the frequency key, the tick counter and the synthetic transmitter. A failed
 * expectation throws IllegalStateException; tick returns true once the whole timeline has passed.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3d;

@SuppressWarnings("deprecation")
public final class HugeThrusterValidation {
    /**
     * Set by begin and never cleared in this class.
     */
    public static boolean started;
    /**
     * Positions written by prepare and read by begin, tick and assertSignal.
     */
    private static final List<BlockPos> receivers = new ArrayList<>();
    /**
     * Key taken from the last receiver tuned in begin; both receivers get the same two items, so
     * the key is shared. pressed and Transmitter both read it.
     */
    private static Couple<RedstoneLinkNetworkHandler.Frequency> frequency;
    /**
     * Counts calls to tick and is never reset, so the timeline plays once per server run.
     */
    private static int ticks;
    private static Transmitter distant;

    /**
     * Does nothing unless one of the two system properties is true. Clearing first stops repeated
     * calls from piling up stale positions.
     */
    public static void prepare(ServerLevel level, BlockPos engine) {
        if (!Boolean.getBoolean("stellarascent.hugeClientThrusters") && !Boolean.getBoolean("stellarascent.hugeClientCabin")) return;
        receivers.clear();
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:redstone_link"));
        for (Direction face : List.of(Direction.EAST, Direction.WEST)) {
            BlockPos pos = engine.relative(face);
            receivers.add(pos);
            // Places a link on the east and west neighbour, each facing the direction it was
            // placed in. Flags 3 update neighbours and send the change to clients.
            level.setBlock(pos, block.defaultBlockState().setValue(BlockStateProperties.FACING, face), 3, 0);
        }
    }

    /**
     * Requires prepare to have run in the same level: a missing block entity throws, and a
     * different block at the position fails the cast.
     */
    public static void begin(ServerPlayer player, Object engineObject) {
        AbstractThrusterBlockEntity engine = (AbstractThrusterBlockEntity) engineObject;
        for (BlockPos pos : receivers) {
            RedstoneLinkBlockEntity receiver = (RedstoneLinkBlockEntity) player.level().getBlockEntity(pos);
            if (receiver == null) throw new IllegalStateException("Fixture receiver missing");
            LinkBehaviour link = receiver.getBehaviour(LinkBehaviour.TYPE);
            // The true slot gets amethyst and the false slot gets copper, so both receivers end up
            // with one identical two-item key.
            link.setFrequency(true, new ItemStack(Items.AMETHYST_SHARD));
            link.setFrequency(false, new ItemStack(Items.COPPER_INGOT));
            frequency = link.getNetworkKey();
            // The block state switches to receiver mode only after the frequency is set.
            player.level().setBlockAndUpdate(pos, receiver.getBlockState().setValue(RedstoneLinkBlock.RECEIVER, true));
        }
        engine.setControlMode(AbstractThrusterBlockEntity.ControlMode.NORMAL);
        started = true;
    }

    /**
     * Timeline: presses up to tick 20, release, then zero expected at 38; press again, power
     * expected at 55; with no further presses the input must lapse by 86; a synthetic transmitter
     * then holds power at 100, still holds at 118 after being moved 100000 blocks away, and at 135
     * zero is expected after it is removed and the receivers are forced to a stale 15.
     */
    public static boolean tick(ServerPlayer player, ServerSubLevel ship, Object engineObject) {
        AbstractThrusterBlockEntity engine = (AbstractThrusterBlockEntity) engineObject;
        ServerLevel level = player.serverLevel();
        ticks++;
        // Sends the press on ticks 1, 6, 11 and 16, so the check at tick 20 follows a repeated
        // held input.
        if (ticks <= 20 && ticks % 5 == 1) pressed(player, true);
        if (ticks == 20) {
            assertSignal(level, 15);
            if (engine.getCurrentThrust() <= 0) throw new IllegalStateException("Receiver did not power engine");
            pressed(player, false);
        }
        if (ticks == 38) {
            assertOff(level, engine, "release while moving");
            pressed(player, true);
        }
        if (ticks == 55) {
            assertSignal(level, 15);
            if (engine.getCurrentThrust() <= 0) throw new IllegalStateException("Controller failed to restart engine");
        }
        if (ticks == 86) {
            assertOff(level, engine, "lost-input timeout");
            // The transmitter starts at the first receiver's position and always sends 15 on the
            // shared key.
            distant = new Transmitter(receivers.getFirst());
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, distant);
        }
        if (ticks == 100) {
            assertSignal(level, 15);
            distant.position = player.blockPosition().offset(100000, 0, 0);
        }
        if (ticks == 118) {
            assertSignal(level, 15);
            if (engine.getCurrentThrust() <= 0) throw new IllegalStateException("Live distant transmitter lost engine power");
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, distant);
            // Writes a stale 15 straight into each receiver after the transmitter leaves, so tick
            // 135 checks that this value is brought back to 0.
            for (BlockPos pos : receivers) ((RedstoneLinkBlockEntity) level.getBlockEntity(pos)).setSignal(15);
        }
        if (ticks == 135) {
            assertOff(level, engine, "stale receiver reconciliation");
            engine.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
            StellarAscent.LOGGER.info("HUGE LINKED THRUSTER PASSED: moving controller release, timeout, unlimited distant transmitter, removed transmitter/stale receiver, real engine zero thrust");
            return true;
        }
        // Runs on each tick that has not returned; an angular speed above 0.08 throws.
        if (RigidBodyHandle.of(ship).getAngularVelocity(new Vector3d()).length() > 0.08) {
            throw new IllegalStateException("Centred test rocket unexpectedly spun during controller test");
        }
        return false;
    }

    private static void pressed(ServerPlayer player, boolean pressed) {
        // Sends a press or release for the single captured frequency from the player's current
        // block position.
        LinkedControllerServerHandler.receivePressed(player.level(), player.blockPosition(), player.getUUID(), List.of(frequency), pressed);
    }

    /**
     * Each receiver must report exactly the given power; a missing block entity also fails, and
     * the message shows the value actually read.
     */
    private static void assertSignal(ServerLevel level, int power) {
        for (BlockPos pos : receivers) {
            RedstoneLinkBlockEntity receiver = (RedstoneLinkBlockEntity) level.getBlockEntity(pos);
            if (receiver == null || receiver.getReceivedSignal() != power) {
                throw new IllegalStateException("Receiver power expected " + power + " got " + (receiver == null ? "missing" : receiver.getReceivedSignal()));
            }
        }
    }

    /**
     * Passes only when every receiver reads 0 and the engine's current thrust is exactly 0.
     */
    private static void assertOff(ServerLevel level, AbstractThrusterBlockEntity engine, String scenario) {
        assertSignal(level, 0);
        if (engine.getCurrentThrust() != 0) throw new IllegalStateException("Engine remained powered after " + scenario + ": " + engine.getCurrentThrust());
    }

    private HugeThrusterValidation() {
    }

    /**
     * Minimal network member: it always sends 15, never listens and stays alive until removed. Its
     * position is mutable so tick can move it, and its key is read from the shared field on each
     * call.
     */
    private static final class Transmitter implements IRedstoneLinkable {
        BlockPos position;

        Transmitter(BlockPos pos) {
            this.position = pos;
        }

        @Override public int getTransmittedStrength() { return 15; }
        @Override public void setReceivedStrength(int signal) { }
        @Override public boolean isListening() { return false; }
        @Override public boolean isAlive() { return true; }
        @Override public BlockPos getLocation() { return position; }
        @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return frequency; }
    }
}
