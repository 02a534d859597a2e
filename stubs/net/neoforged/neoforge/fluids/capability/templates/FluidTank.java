// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.templates.FluidTank: only what this project calls.
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** One tank: a capacity, a filter of the fluids it takes, and the fluid it holds. */
public class FluidTank implements IFluidHandler {
    protected Predicate<FluidStack> validator;
    protected FluidStack fluid = FluidStack.EMPTY;
    protected int capacity;

    public FluidTank(int capacity, Predicate<FluidStack> validator) { this.capacity = capacity; this.validator = validator; }

    public int getCapacity() { return capacity; }

    public FluidTank setCapacity(int capacity) { this.capacity = capacity; return this; }

    public FluidStack getFluid() { return fluid; }

    public int getFluidAmount() { return fluid.getAmount(); }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public void setFluid(FluidStack stack) { this.fluid = stack; }

    public boolean isFluidValid(FluidStack stack) { return validator.test(stack); }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(resource)) return 0;
        // Matches by fluid only; NeoForge also requires the same data components.
        if (!fluid.isEmpty() && fluid.getFluid() != resource.getFluid()) return 0;
        int filled = Math.min(capacity - fluid.getAmount(), resource.getAmount());
        if (filled > 0 && action.execute()) { fluid = new FluidStack(resource.getFluid(), fluid.getAmount() + filled); onContentsChanged(); }
        return Math.max(0, filled);
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || resource.getFluid() != fluid.getFluid()) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(fluid.getAmount(), maxDrain);
        if (fluid.isEmpty() || drained <= 0) return FluidStack.EMPTY;
        FluidStack result = new FluidStack(fluid.getFluid(), drained);
        if (action.execute()) { int left = fluid.getAmount() - drained; fluid = left > 0 ? new FluidStack(fluid.getFluid(), left) : FluidStack.EMPTY; onContentsChanged(); }
        return result;
    }

    protected void onContentsChanged() {}

    public FluidTank readFromNBT(HolderLookup.Provider registries, CompoundTag tag) { fluid = FluidStack.parseOptional(registries, tag.getCompound("Fluid")); return this; }

    public CompoundTag writeToNBT(HolderLookup.Provider registries, CompoundTag tag) { tag.put("Fluid", fluid.saveOptional(registries)); return tag; }
}
