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
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** A liquid-fuel thruster with a 1000 mb tank; it burns while its fluid is a known fuel. */
public class ThrusterBlockEntity extends AbstractThrusterBlockEntity {
    public static final double BASE_THRUST = 600.0;
    protected final FluidTank tank = new FluidTank(1000, stack -> getFuelProperties(stack.getFluid()) != null);

    public ThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public FluidThrusterProperties getFuelProperties(Fluid fluid) { return ThrusterFuelManager.getProperties(fluid); }
    public FluidTank getFluidHandler(Direction side) { return tank; }
    public FluidStack fluidStack() { return tank.getFluid(); }
    public ThrusterBlockEntity getControllerBE() { return this; }
    /** Works the thrust out again now, for the given state. */
    public void updateThrust(BlockState state) { thrusterData.setThrust((float) (getRawThrustCap() * calculateAtmosphericFactor() * getEffectiveThrustPercentage())); }
    @Override public int getFuelAmountMb() { return tank.getFluidAmount(); }

    @Override protected double getRawThrustCap() {
        FluidThrusterProperties p = getFuelProperties(tank.getFluid().getFluid());
        return p == null ? 0 : BASE_THRUST * p.thrustMultiplier();
    }
    @Override protected boolean isWorking() { return !tank.getFluid().isEmpty() && getFuelProperties(tank.getFluid().getFluid()) != null; }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        tank.readFromNBT(registries, tag.getCompound("Tank"));
    }
}
