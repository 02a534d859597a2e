/*
 * Gravimeter block entity. While fed wire power, it measures the acceleration felt at its position
 * and stores it as a total g value plus three mount-relative components. It sets the block's POWER
 * redstone level from the g value and syncs the readings to clients. tick refreshes power on every
 * call and samples on every fourth powered tick. refreshPower zeroes the readings and the redstone
 * level whenever power is lost. Clients ease the shown values from the previous reading to the new
 * one over four ticks after each update is loaded.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.AutopilotPower;
import com.obrolio.stellarascent.physics.DeviceWirePower;
import com.obrolio.stellarascent.physics.GravityReadout;
import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.physics.OrientedCabinCollision;
import com.obrolio.stellarascent.physics.SpinGravity;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.RotatingCabin;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class GravimeterBlockEntity extends BlockEntity {
    private Vec3 components = Vec3.ZERO;
    /**
     * Start value for the display easing; it is snapshotted in loadAdditional.
     */
    private Vec3 previousComponents = Vec3.ZERO;
    private double gs;
    private double previousGs;
    /**
     * Game time of the last loadAdditional, when the easing starts.
     */
    private long changedAt;
    /**
     * Tick counter that only advances while powered, because of the short-circuit in tick.
     */
    private int sample;
    public final AutopilotPower power = new AutopilotPower();
    private boolean powered;

    public boolean powered() {
        return powered;
    }

    public IEnergyStorage powerInput(Direction side) {
        return DeviceWirePower.input(this, power, side);
    }

    public GravimeterBlockEntity(BlockPos position, BlockState state) {
        super(ModBlocks.GRAVIMETER_ENTITY.get(), position, state);
    }

    public double gs() {
        return gs;
    }

    public Vec3 directionalGs() {
        return components;
    }

    public Vec3 displayComponents(float partialTick) {
        if (level == null) return components;
        // Progress runs from 0 at changedAt to 1 four ticks later; for example, 2 ticks plus a
        // partial tick of 0.5 gives 0.625.
        float progress = Math.clamp(
            (level.getGameTime() - changedAt + partialTick) / 4F,0F,1F);
        return previousComponents.lerp(components,progress);
    }

    public double displayGs(float partialTick) {
        if (level == null) return gs;
        float progress = Math.clamp(
            (level.getGameTime() - changedAt + partialTick) / 4F,0F,1F);
        return previousGs + (gs - previousGs) * progress;
    }

    /** Refreshes power every tick and samples on every fourth powered tick. */
    public void tick() {
        refreshPower();
        if (powered && sample++ % 4 == 0)
            sample();
    }

    /** Consumes wire power and clears the reading and redstone output while unpowered. */
    public void refreshPower() {
        if (level == null || level.isClientSide) return;
        boolean now = DeviceWirePower.consume(this, power);
        // A flip in the powered state alone is enough to trigger a client update.
        boolean cleared = now != powered;
        powered = now;
        if (!powered) {
            // While unpowered, a change is also flagged if any reading or the redstone level was
            // still non-zero.
            cleared |= gs != 0.0 || components.lengthSqr() != 0.0
                || getBlockState().getValue(BlockStateProperties.POWER) != 0;
            previousGs = 0.0F;
            gs = 0.0F;
            components = previousComponents = Vec3.ZERO;
            BlockState state = getBlockState();
            if (state.getValue(BlockStateProperties.POWER) != 0) {
                level.setBlock(worldPosition,
                    state.setValue(BlockStateProperties.POWER,0),3);
                // Neighbours are notified so that redstone consumers re-read the dropped level.
                level.updateNeighborsAt(worldPosition,state.getBlock());
            }
        }
        if (cleared) {
            setChanged();
            // Flag 2 sends the block to clients, which then receive the update packet.
            level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),2);
        }
    }

    public void sample() {
        if (level == null || level.isClientSide) return;
        refreshPower();
        if (!powered) return;
        // The instanceof test below also covers a position that is not on any ship.
        SubLevel ship = HandPush.body(level,worldPosition);
        Vec3 local = Vec3.atCenterOf(worldPosition);
        Vec3 world = HandPush.world(ship,local);
        Vec3 componentForce = Vec3.ZERO;
        boolean directionalForceExists = true;
        if (ship instanceof ServerSubLevel server) {
            var frame = HugeShipPhysics.solarFrame(level,world,server);
            // With no solar frame, the height is infinite, so the reading takes the
            // far-from-surface branch; this means frame is never null in the else branch.
            double surfaceHeight = frame == null ? Double.POSITIVE_INFINITY
                : frame.frame().patch().surface().fromBody(
                    frame.frame().sceneToBody(new Vector3d(
                        world.x,world.y,world.z)))
                    .height();
            if (surfaceHeight > 384.0) {
                // Far from any surface only the rotating cabin's own force is measured.
                directionalForceExists = false;
                componentForce = RotatingCabin.force(server,local);
            } else {
                Vec3 inertial = HugeShipPhysics.acceleration(
                    level,world,Vec3.ZERO,frame.id());
                // The conjugate of the ship's orientation turns the world-space acceleration into
                // ship-local axes.
                componentForce = OrientedCabinCollision.rotate(new Quaterniond(
                        server.logicalPose().orientation()).conjugate(),inertial);
            }
        } else {
            // Outside a server sub-level, a fixed downward vector of length 32 is measured.
            componentForce = new Vec3(0D,-32.0D,0D);
        }
        // The up direction of the mount is the opposite of FACING; for example, FACING DOWN gives
        // (0, 1, 0).
        Vec3 mountUp = Vec3.atLowerCornerOf(getBlockState().getValue(BlockStateProperties.FACING)
            .getOpposite().getNormal());
        components = GravityReadout.components(componentForce,
            getBlockState().getValue(BlockStateProperties.FACING),MountableDeviceBlock.up(
                getBlockState().getValue(BlockStateProperties.FACING),
                getBlockState().getValue(MountableDeviceBlock.ROLL)));
        if (!Double.isFinite(components.lengthSqr()))
            components = Vec3.ZERO;
        // Near a surface the full magnitude counts. Far from one, only the part along mountUp
        // counts, clamped at zero. Both are divided by the standard gravity to give g.
        double measuredGs = (directionalForceExists
            ? componentForce.length() : Math.max(0.0D, componentForce.dot(mountUp)))
            / SpinGravity.standard();
        gs = measuredGs;
        if (!Double.isFinite(gs))
            gs = 0F;
        BlockState blockState = getBlockState();
        // SpinGravity.signal turns the g value into the redstone level, and the block is rewritten
        // only when that level changes.
        int desiredPower = SpinGravity.signal(gs);
        if (blockState.getValue(BlockStateProperties.POWER) != desiredPower) {
            level.setBlock(worldPosition,
                blockState.setValue(BlockStateProperties.POWER,desiredPower),3);
            level.updateNeighborsAt(worldPosition,blockState.getBlock());
        }
        setChanged();
        // Every sample is sent to clients, even when the values did not change.
        level.sendBlockUpdated(worldPosition,getBlockState(),getBlockState(),2);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide) return;
        // On the server the readings start at zero on load and are restored only by the next
        // refreshPower and sample.
        powered = false;
        previousGs = 0F;
        gs = 0F;
        components = previousComponents = Vec3.ZERO;
        refreshPower();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Powered",powered);
        tag.putDouble("G",gs);
        tag.putDouble("RightG",components.x);
        tag.putDouble("UpG",components.y);
        tag.putDouble("OutG",components.z);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Snapshot the current visual before overwriting it so the display eases from it.
        previousComponents = displayComponents(0F);
        previousGs = displayGs(0F);
        // Resetting changedAt to now restarts the four-tick easing from the snapshot taken above.
        changedAt = level == null ? 0L : level.getGameTime();
        powered = tag.getBoolean("Powered");
        gs = tag.getDouble("G");
        components = new Vec3(tag.getDouble("RightG"),tag.getDouble("UpG"),tag.getDouble("OutG"));
        // An unpowered tag also clears the previous values, so the display drops to zero at once
        // instead of easing.
        if (!powered) {
            previousGs = 0F;
            gs = 0F;
            components = previousComponents = Vec3.ZERO;
        }
    }

    /**
     * The client update tag is the full saved data, which loadAdditional reads on arrival.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
