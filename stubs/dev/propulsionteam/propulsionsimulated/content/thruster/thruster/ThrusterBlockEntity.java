// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.FluidThrusterProperties;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterFuelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** A liquid-fuel thruster with a 1000 mb tank; it burns while its fluid is a known fuel. */
public class ThrusterBlockEntity extends AbstractThrusterBlockEntity {
    public static final double BASE_THRUST = 600.0;
    /** Fuel one block burns a tick at full throttle, in mb, before the fuel's consumption multiplier. */
    public static final double BASE_CONSUMPTION = 1.0;
    protected final FluidTank tank = new FluidTank(1000, stack -> getFuelProperties(stack.getFluid()) != null);
    /** Fuel burnt but not yet drained: the fraction below one mb. */
    private double fuelDrainAccumulator;

    public ThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public FluidThrusterProperties getFuelProperties(Fluid fluid) { return ThrusterFuelManager.getProperties(fluid); }
    public FluidTank getFluidHandler(Direction side) { return tank; }
    public FluidStack fluidStack() { return tank.getFluid(); }
    public ThrusterBlockEntity getControllerBE() { return this; }
    /** One tick of thrust and burn, for the given state: a single block or a multiblock. */
    @Override public void updateThrust(BlockState state) { if (isMultiblock()) updateMultiThrust(state); else updateSingleThrust(state); }
    private void updateSingleThrust(BlockState state) { super.updateThrust(state); burn(1); }
    /** A multiblock burns for each of its width³ cells. */
    private void updateMultiThrust(BlockState state) { super.updateThrust(state); burn(width * width * width); }
    /** Drains the whole mb of this tick's burn while the thruster pushes; the fraction waits in the accumulator. */
    private void burn(int cells) {
        FluidThrusterProperties p = getFuelProperties(tank.getFluid().getFluid());
        if (p == null || getCurrentThrust() <= 0) return;
        fuelDrainAccumulator += calculateFuelConsumption(getEffectiveThrottle(), (float) (BASE_CONSUMPTION * p.consumptionMultiplier() * cells), tank.getCapacity());
        int whole = (int) fuelDrainAccumulator;
        fuelDrainAccumulator -= whole;
        tank.drain(whole, IFluidHandler.FluidAction.EXECUTE);
    }
    /** The fuel burnt in one tick, in mb: the throttle share (power) of the burn at full throttle (maxSpeed, mb a tick), at most the tank's capacity. */
    protected double calculateFuelConsumption(float power, float maxSpeed, int capacity) { return Math.min(capacity, (double) power * maxSpeed); }
    @Override public int getFuelAmountMb() { return tank.getFluidAmount(); }

    @Override protected double getRawThrustCap() {
        FluidThrusterProperties p = getFuelProperties(tank.getFluid().getFluid());
        return p == null ? 0 : BASE_THRUST * p.thrustMultiplier();
    }
    @Override protected boolean isWorking() { return !tank.getFluid().isEmpty() && getFuelProperties(tank.getFluid().getFluid()) != null; }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag())); tag.putDouble("FuelDrainAccumulator", fuelDrainAccumulator);
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        tank.readFromNBT(registries, tag.getCompound("Tank")); fuelDrainAccumulator = tag.getDouble("FuelDrainAccumulator");
    }
}
