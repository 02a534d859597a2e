package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.oxygen.CabinAir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Measures the air around the sensor while it has wire power: the sealed room it opens into, or
 * else the natural atmosphere. Breathable air sets the block's POWERED state, which the block
 * emits as a full redstone signal.
 */
public final class OxygenSensorBlockEntity extends WiredDeviceBlockEntity {
    private double density;
    /**
     * This default of 0.2 stands until the first powered reading, and on load when the tag has no
     * "BreathableAt".
     */
    private double breathableAt = 0.2;
    private boolean enclosed;
    private int ticks;

    public OxygenSensorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.OXYGEN_SENSOR_ENTITY.get(), pos, state);
    }

    /** Air density as a fraction of a full atmosphere. */
    public double airDensity() { return density; }
    /** The density from which the air counts as breathable here. */
    public double breathableAt() { return breathableAt; }
    /** True when the reading comes from a sealed room rather than the open atmosphere. */
    public boolean enclosed() { return enclosed; }

    /** Samples twice a second on the server. */
    public void tick() {
        // ticks starts at 0, so the first tick samples at once, then every 10th tick follows,
        // which is twice a second at 20 ticks per second.
        if (ticks++ % 10 == 0) sample();
    }

    /** Takes one reading and updates the redstone state; unpowered, it reads nothing. */
    public void sample() {
        if (!(level instanceof ServerLevel server)) return;
        // Each sample spends one unit of wire power, so a running sensor draws one unit per 10
        // ticks.
        boolean powered = refreshPower();
        if (powered) {
            CabinAir.Measurement measurement = CabinAir.measure(server, worldPosition);
            // NaN and infinite readings become 0 and negative ones are raised to 0, so the saved
            // and synced density is always finite and non-negative.
            density = Double.isFinite(measurement.density()) ? Math.max(0.0, measurement.density()) : 0.0;
            breathableAt = measurement.breathableAt();
            enclosed = measurement.enclosed();
        } else {
            density = 0.0;
            enclosed = false;
        }
        // For example, density 0.25 against 0.2 gives a signal and 0.15 does not. An unpowered
        // sensor never signals.
        boolean safe = powered && density >= breathableAt;
        BlockState state = getBlockState();
        if (state.getValue(BlockStateProperties.POWERED) != safe) {
            server.setBlock(worldPosition, state.setValue(BlockStateProperties.POWERED, safe), 3);
            // The second ring of updates reaches blocks that are strongly powered through an
            // adjacent block.
            server.updateNeighborsAt(worldPosition, state.getBlock());
            for (Direction direction : Direction.values()) server.updateNeighborsAt(worldPosition.relative(direction), state.getBlock());
        }
        setChanged();
        // The entity data is sent on every sample, even when unchanged, so client readings follow
        // the latest measurement.
        server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("Density", density);
        tag.putDouble("BreathableAt", breathableAt);
        tag.putBoolean("Enclosed", enclosed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        density = tag.getDouble("Density");
        if (tag.contains("BreathableAt")) breathableAt = tag.getDouble("BreathableAt");
        enclosed = tag.getBoolean("Enclosed");
    }

    /**
     * The update tag carries the full save, including "WirePowered" from the base class.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
